package com.valretix.callback;

/**
 * Receives the one load result of a banner block, after every platform of the block has reported.
 */
public interface LoadListener {

    void onAdLoaded(String blockId);

    void onAdLoadFailed(String blockId, int errorCode, String errorMsg);
}
