/*
 * Sorts by ascending index. Null configs, the same object or equal indexes compare as 0, so a
 * stable sort keeps them in input order.
 */
package com.valretix.core.splash;

import com.valretix.core.bean.AggregationConfigParser;

import java.util.Comparator;

/**
 * Orders prior splash platform configs by their index, smallest first.
 */
class PriorityComparator implements Comparator<AggregationConfigParser.BlockConfig> {

    @Override
    public int compare(AggregationConfigParser.BlockConfig o1, AggregationConfigParser.BlockConfig o2) {
        if (o1 == null || o2 == null || o1 == o2 || o1.index == o2.index) {
            return 0;
        }
        return o1.index > o2.index ? 1 : -1;
    }
}
