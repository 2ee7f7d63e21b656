package com.valretix.core.splash;

/**
 * Receives the events the platform wrappers of a strategy emit.
 */
public interface EventSink {

    void onEvent(PlatformEvent e);
}
