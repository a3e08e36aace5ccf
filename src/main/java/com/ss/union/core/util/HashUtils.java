package com.ss.union.core.util;

import java.security.MessageDigest;

public class HashUtils {

    /** The MD5 of s as lower-case hex, or null on failure. */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
