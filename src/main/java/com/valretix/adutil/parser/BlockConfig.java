package com.valretix.adutil.parser;

import com.valretix.core.bean.AggregationConfigParser;

/**
 * One thirdPartyAppInfo entry of the typed config: a platform's name and its app key and secret.
 */
public class BlockConfig extends AggregationConfigParser.ThirdPartyAppInfo {

    public String getName() {
        return thirdPartyName;
    }

    public String getAppId() {
        return thirdPartyAppkey;
    }

    public String getAppSecret() {
        return thirdPartyAppsecret;
    }
}
