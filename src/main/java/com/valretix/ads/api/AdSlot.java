/*
 * Immutable express native ad request built through its Builder: the block id goes to AdCallback,
 * and the express view size and ad count are kept for the platforms. Builder fields left unset
 * pass through as null or 0, since build does no checking.
 */
package com.valretix.ads.api;

import com.meizu.ads.api.AdSlotParams;

/**
 * An express native ad request: the block id, the size of the ad views and the number of ads.
 */
public class AdSlot extends AdCallback {
    private AdSlotParams.ADSize expressSize;
    private int adCount;

    private AdSlot(String blockId, AdSlotParams.ADSize expressSize, int adCount) {
        super(blockId);
        this.expressSize = expressSize;
        this.adCount = adCount;
    }

    public AdSlotParams.ADSize getExpressSize() {
        return expressSize;
    }

    public int getAdCount() {
        return adCount;
    }

    /**
     * Builds an AdSlot.
     */
    public static class Builder {
        private String blockId;
        private AdSlotParams.ADSize expressSize;
        private int adCount;

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setExpressSize(AdSlotParams.ADSize expressSize) {
            this.expressSize = expressSize;
            return this;
        }

        /**
         * The count is stored as given; zero or negative values are not rejected here.
         */
        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(blockId, expressSize, adCount);
        }
    }
}
