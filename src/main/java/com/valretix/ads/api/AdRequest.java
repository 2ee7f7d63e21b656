package com.valretix.ads.api;

/**
 * A self-render native ad request: the block id and opaque options passed on to the platforms.
 */
public class AdRequest extends AdCallback {
    private Object options;

    private AdRequest(String blockId, Object options) {
        super(blockId);
        this.options = options;
    }

    public Object getOptions() {
        return options;
    }

    /**
     * Builds an AdRequest.
     */
    public static class Builder {
        private String blockId;
        private Object options;

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setOptions(Object options) {
            this.options = options;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(blockId, options);
        }
    }
}
