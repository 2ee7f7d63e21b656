package com.valretix.listener;

/**
 * Tells the app when an interstitial block has an ad ready, or why it has none.
 */
public interface BlockListener {

    void onBlockReady(String blockId);

    void onBlockError(String blockId, int errorCode, String errorMsg);
}
