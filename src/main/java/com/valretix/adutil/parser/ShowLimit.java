package com.valretix.adutil.parser;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Impression counter of one block or platform key, kept by BlockRegistry.
 */
public class ShowLimit {

    private final AtomicInteger count = new AtomicInteger();

    public int getCount() {
        return count.get();
    }

    public void increase() {
        count.incrementAndGet();
    }

    @Override
    public String toString() {
        return "ShowLimit{count=" + count.get() + "}";
    }
}
