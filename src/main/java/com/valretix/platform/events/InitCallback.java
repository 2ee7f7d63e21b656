package com.valretix.platform.events;

/**
 * Result of a third-party SDK initialization.
 */
public interface InitCallback {

    void success();

    void fail(Throwable throwable);
}
