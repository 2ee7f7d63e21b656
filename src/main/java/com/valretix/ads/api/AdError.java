package com.valretix.ads.api;

import com.valretix.ads.a.BaseAdError;

/**
 * An error of an ad load or of a bound ad: a code and a message.
 */
public class AdError extends BaseAdError {

    public AdError(int code, String msg) {
        super(code, msg);
    }
}
