/*
 * Receives each AdEvent dispatched to it, one call per event.
 */
package com.valretix.core.splash;

/**
 * Receives AdEvents.
 */
public interface AdEventListener {
    void onEvent(AdEvent e);
}
