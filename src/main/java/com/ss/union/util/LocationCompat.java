/*
 * Picks one implementation by SDK_INT when the class loads and routes every requestSingleUpdate
 * call to it.
 */
package com.ss.union.util;

import android.annotation.TargetApi;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

/**
 * Calls LocationManager.requestSingleUpdate on API level 9 and later;
 * on older versions the request does nothing.
 */

public class LocationCompat {
    static LocationImpl impl;

    static {
        if (Build.VERSION.SDK_INT >= 9) {
            impl = new LocationImplApi9();
        } else {
            impl = new LocationImpl();
        }
    }

    public static void requestSingleUpdate(LocationManager locationManager,
                                           String provider, LocationListener listener, Looper looper) {
        impl.requestSingleUpdate(locationManager, provider, listener, looper);
    }

    @TargetApi(11)
    static class LocationImplApi9 extends LocationImpl {
        @Override
        public void requestSingleUpdate(LocationManager locationManager,
                                        String provider, LocationListener listener, Looper looper) {
            locationManager.requestSingleUpdate(provider, listener, looper);
        }
    }

    /**
     * Fallback that ignores all its arguments, so the listener gets no callback and
     * locationManager is never dereferenced.
     */
    static class LocationImpl {
        public void requestSingleUpdate(LocationManager locationManager,
                                        String provider, LocationListener listener, Looper looper) {
        }
    }
}
