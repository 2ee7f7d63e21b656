package com.valretix.core.config;

/**
 * Typed config processor of the splash type: splash reads its config through ConfigManager, so
 * this keeps nothing.
 */
public class SplashConfigProcessor extends BaseConfigManager {
}
