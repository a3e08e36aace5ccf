package com.ss.union.core.util;

import java.security.MessageDigest;

public class SignUtils {

    /** The digest of s by algorithm ("MD5" ...) as lower-case hex, or "" on failure. */
    public static String digest(String s, String algorithm) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
