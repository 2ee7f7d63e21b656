/*
 * Immutable feed ad request that the app assembles through its Builder, which has setters for the
 * block id, ad count and image size only.
 */
package com.valretix.ads.api;

/**
 * The app's feed ad request: block id, number of ads and the image size it accepts. The video
 * size is not set by any caller and stays 0.
 */
public class AdSlotConfig {
    private String blockId;
    private int adNum;
    private int imageWidth;
    private int imageHeight;
    private int videoWidth;
    private int videoHeight;

    private AdSlotConfig() {
    }

    public String getBlockId() {
        return blockId;
    }

    public int getAdNum() {
        return adNum;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Builds an AdSlotConfig.
     */
    public static class Builder {
        private String blockId;
        private int adNum;
        private int imageWidth;
        private int imageHeight;

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setAdNum(int adNum) {
            this.adNum = adNum;
            return this;
        }

        /**
         * Width and height are set together; a later call replaces both, and without any call both
         * stay 0.
         */
        public Builder setImageSize(int width, int height) {
            this.imageWidth = width;
            this.imageHeight = height;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new object, so configs already
         * built do not change when the same builder is reused.
         */
        public AdSlotConfig build() {
            AdSlotConfig config = new AdSlotConfig();
            config.blockId = blockId;
            config.adNum = adNum;
            config.imageWidth = imageWidth;
            config.imageHeight = imageHeight;
            return config;
        }
    }
}
