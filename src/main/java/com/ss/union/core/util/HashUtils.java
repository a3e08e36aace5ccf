package com.ss.union.core.util;

public class HashUtils {

    /** The MD5 of s as lower-case hex, or null on failure. */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        String digest = SignUtils.digest(s, "MD5");
        return digest.isEmpty() ? null : digest;
    }
}
