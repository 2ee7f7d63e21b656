package com.valretix.common.utils;

import java.security.NoSuchAlgorithmException;

/**
 * Signs the request token sent in the AUTHORIZATION header (SHA-256, lower-case hex).
 */
public class SignUtils {

    private SignUtils() {
    }

    public static String sign(String content) {
        try {
            return HashUtils.digest("SHA-256", content);
        } catch (NoSuchAlgorithmException e) {
            return HashUtils.encode(content);
        }
    }
}
