/*
 * Holds the settings for one ad request: how many ads, what size and which block id. The
 * constructor is private, so instances come only from the nested Builder. build() clamps the
 * count, then copies the builder's fields into a new instance.
 */
package com.meizu.ads.api;

public final class AdSlotParams {
    private int adCount;
    private ADSize adSize;
    private String blockId;

    private AdSlotParams() {
    }

    public static class Builder {
        private int adCount;
        private ADSize adSize;
        private String blockId;

        public Builder() {
        }

        public AdSlotParams build() {
            AdSlotParams adSlotParams = new AdSlotParams();
            // Negative counts become 1 and counts above 3 become 3, while 0 to 3 pass through
            // unchanged. For example, setAdCount(5) yields 3 and setAdCount(-4) yields 1. The
            // clamp also rewrites the builder's own field.
            if (this.adCount < 0) {
                this.adCount = 1;
            } else if (this.adCount > 3) {
                this.adCount = 3;
            }
            adSlotParams.adCount = this.adCount;
            adSlotParams.blockId = this.blockId;
            adSlotParams.adSize = this.adSize;
            return adSlotParams;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setAdSize(ADSize adSize) {
            this.adSize = adSize;
            // A null size is replaced by full width and auto height. If setAdSize is never called,
            // though, adSize stays null in the built params.
            if (this.adSize == null) {
                this.adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
            }
            return this;
        }

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }
    }

    public static class ADSize {
        /**
         * Width and height are stored exactly as given, so these negative markers can share the
         * fields with positive sizes.
         */
        public static final int AUTO_HEIGHT = -2;
        public static final int FULL_WIDTH = -1;
        private int height;
        private int width;

        public ADSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return this.height;
        }

        public int getWidth() {
            return this.width;
        }
    }

    public int getAdCount() {
        return this.adCount;
    }

    public ADSize getAdSize() {
        return this.adSize;
    }

    public String getBlockId() {
        return this.blockId;
    }
}
