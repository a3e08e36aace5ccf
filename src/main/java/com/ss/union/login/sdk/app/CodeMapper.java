/*
 * Translates an integer code through the shared static codeMap when the passed flag is true and
 * the map holds an entry for it; otherwise returns the code unchanged.
 */
package com.ss.union.login.sdk.app;

import java.util.HashMap;

public class CodeMapper {
    public static boolean enabled = false;
    public static HashMap<Integer, Integer> codeMap = null;

    public static int mapCode(int code, boolean enabled) {
        if (enabled && codeMap != null && !codeMap.isEmpty()) {
            Integer mapped = codeMap.get(code);

            if (mapped != null) {
                code = mapped;
            }
        }

        return code;
    }
}
