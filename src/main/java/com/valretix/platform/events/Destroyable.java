package com.valretix.platform.events;

/**
 * A platform that releases its ads when its activity is destroyed.
 */
public interface Destroyable {

    void onDestroy();
}
