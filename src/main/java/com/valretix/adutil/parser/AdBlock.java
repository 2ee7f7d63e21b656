package com.valretix.adutil.parser;

import com.valretix.core.bean.AggregationConfigParser;

/**
 * One appBlockIdList entry of the typed config: block id, show rate and show limit ("0" means no
 * limit).
 */
public class AdBlock extends AggregationConfigParser.AppBlockInfo {

    public String getBlockId() {
        return ourBlockId;
    }

    public double getRate() {
        return rate;
    }

    public String getShowLimit() {
        return showLimit;
    }
}
