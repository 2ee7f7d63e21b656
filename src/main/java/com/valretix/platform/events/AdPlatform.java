package com.valretix.platform.events;

/**
 * Marker of every ad platform (the platform bases implement it), so platforms of any ad type can
 * be handed to the ad checker.
 */
public interface AdPlatform {
}
