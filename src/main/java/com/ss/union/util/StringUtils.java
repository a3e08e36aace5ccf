package com.ss.union.util;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class StringUtils {

    /**
     * Key of the mix_mode=1 field encoding: each UTF-8 byte is XORed with it and written as two
     * lower-case hex digits, so the server reads a field back by the same steps in reverse.
     */
    static final int MIX_KEY = 0x05;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** URL-encodes s as UTF-8; null stays null. */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Encodes a mix_mode=1 request field (see MIX_KEY); an empty or null field gives "". */
    public static String encodeString(String s) {
        if (isEmpty(s)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : s.getBytes("UTF-8")) {
                sb.append(String.format("%02x", (b ^ MIX_KEY) & 0xff));
            }
        } catch (Exception e) {
            return s;
        }
        return sb.toString();
    }

    public static String mapToJson(Map<String, String> map) {
        return map == null ? "null" : new JSONObject(map).toString();
    }
}
