/*
 * Gives three system calls one entry point each, choosing at class load between a base
 * implementation and one for API 17 and later. Location time behaves the same on both. The user
 * agent and the media playback gesture are handled only on API 17 and later, where any Throwable
 * is swallowed.
 */
package com.ss.union.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.webkit.WebSettings;

public class SysCompat {

    static SysImpl impl = Build.VERSION.SDK_INT >= 17 ? new SysImplApi17() : new SysImpl();

    private static class SysImpl {

        public long getLocationTime(Location location) {
            return location.getTime();
        }

        /**
         * Below API 17 no user agent is fetched, so callers get null.
         */
        public String getUserAgent(Context context) {
            return null;
        }

        /**
         * Does nothing below API 17.
         */
        public void setMediaPlaybackGesture(WebSettings setting, boolean require){

        }
    }

    @TargetApi(17)
    private static class SysImplApi17 extends SysImpl {

        @Override
        public long getLocationTime(Location location) {
            return location.getTime();
        }

        /**
         * Returns null if getDefaultUserAgent throws, the same result as on older versions.
         */
        @Override
        public String getUserAgent(Context context) {
            String userAgent = null;
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {

            }

            return userAgent;
        }

        @Override
        public void setMediaPlaybackGesture(WebSettings setting, boolean require) {
            try {
                setting.setMediaPlaybackRequiresUserGesture(require);
            } catch (Throwable e) {

            }
        }
    }

    public static long getLocationTime(Location location) {
        return impl.getLocationTime(location);
    }

    public static String getUserAgent(Context context) {
        return impl.getUserAgent(context);
    }

    public static void setMediaPlaybackGesture(WebSettings setting, boolean require){
        impl.setMediaPlaybackGesture(setting, require);
    }

}
