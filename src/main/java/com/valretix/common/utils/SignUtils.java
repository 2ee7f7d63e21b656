package com.valretix.common.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs the request token sent in the AUTHORIZATION header (SHA-256, lower-case hex).
 */
public class SignUtils {

    private SignUtils() {
    }

    public static String sign(String content) {
        byte[] input = String.valueOf(content).getBytes(Charset.forName("UTF-8"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return HashUtils.encode(content);
        }
    }
}
