package com.valretix.ads.api;

/**
 * Base of an ad request: the block id the request is for.
 */
public abstract class AdCallback {
    private String blockId;

    protected AdCallback(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockId() {
        return blockId;
    }
}
