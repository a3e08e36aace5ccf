package com.ss.union.util;

/** Whether the SDK runs as a debug build; follows the Logger's debug switch. */
public class DebugConfig {

    private static final DebugConfig INSTANCE = new DebugConfig();

    public static DebugConfig getInstance() {
        return INSTANCE;
    }

    public boolean isDebug() {
        return Logger.isDebug();
    }
}
