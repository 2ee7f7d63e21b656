package com.valretix.core;

/**
 * Result of a config load: onSuccess with the loaded data, or onFailure with a code and message.
 */
public interface ConfigCallback {

    void onSuccess(Object... data);

    void onFailure(int code, String msg);
}
