package com.valretix.common.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes cache keys into file-name-safe strings (MD5, lower-case hex).
 */
public class HashUtils {

    private HashUtils() {
    }

    /**
     * A null input is hashed as the text "null".
     */
    public static String encode(String source) {
        try {
            return digest("MD5", source);
        } catch (NoSuchAlgorithmException e) {
            // Every JVM and Android runtime ships MD5; fall back to the hash code all the same.
            return Integer.toHexString(String.valueOf(source).hashCode());
        }
    }

    /**
     * The lower-case hex digest of the UTF-8 bytes of the text (null is hashed as "null").
     */
    static String digest(String algorithm, String source) throws NoSuchAlgorithmException {
        byte[] input = String.valueOf(source).getBytes(Charset.forName("UTF-8"));
        byte[] digest = MessageDigest.getInstance(algorithm).digest(input);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
