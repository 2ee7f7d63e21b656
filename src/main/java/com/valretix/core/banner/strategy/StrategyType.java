package com.valretix.core.banner.strategy;

/**
 * How a banner block picks the platform to show among its ready ones.
 */
public enum StrategyType {
    /** The ready platform with the highest priority. */
    Prior
}
