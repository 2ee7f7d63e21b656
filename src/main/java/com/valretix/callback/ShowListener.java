package com.valretix.callback;

/**
 * Receives the display events of a shown banner: display, show error, click and close.
 */
public interface ShowListener {

    void onAdDisplay(String blockId);

    void onAdError(String blockId, int errorCode, String errorMsg);

    void onAdClicked(String blockId);

    void onAdClose(String blockId);
}
