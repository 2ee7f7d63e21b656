package com.valretix.ads.checker.task;

/**
 * Receives the outcome of an integration check: the report text, or the error that stopped it.
 */
public interface CheckListener {

    void onResult(String result);

    void onError(String error);
}
