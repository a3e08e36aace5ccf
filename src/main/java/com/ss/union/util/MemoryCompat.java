/*
 * Returns total device memory from a MemoryInfo on API 16 and later, and 0 below that; the
 * implementation is chosen once when the class loads.
 */
package com.ss.union.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.os.Build;

public class MemoryCompat {
    static MemoryImpl impl;

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            impl = new MemoryImplApi16();
        } else {
            impl = new MemoryImpl();
        }
    }

    public static long getTotalMemory(ActivityManager.MemoryInfo outInfo) {
        return impl.getTotalMemory(outInfo);
    }

    private static class MemoryImpl {
        /**
         * Below API 16 the result is 0 and outInfo is not read.
         */
        public long getTotalMemory(ActivityManager.MemoryInfo outInfo) {
            return 0;
        }
    }

    @TargetApi(16)
    private static class MemoryImplApi16 extends MemoryImpl {
        @Override
        public long getTotalMemory(ActivityManager.MemoryInfo outInfo) {
            // Only reads totalMem and does not fill outInfo, so it must be populated beforehand.
            return outInfo.totalMem;
        }
    }
}
