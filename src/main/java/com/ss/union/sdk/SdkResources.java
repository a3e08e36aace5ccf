package com.ss.union.sdk;

import java.util.HashMap;
import java.util.Map;

/** The string ids of the current flavour by key, filled by BaseSdk through initStringIds. */
public class SdkResources {

    static final Map<String, Integer> STRING_IDS = new HashMap<>();

    public static Map<String, Integer> getStringIds() {
        return STRING_IDS;
    }

    /** The string id for key, or 0 when the flavour has none. */
    public static int getStringId(String key) {
        Integer id = STRING_IDS.get(key);
        return id == null ? 0 : id;
    }
}
