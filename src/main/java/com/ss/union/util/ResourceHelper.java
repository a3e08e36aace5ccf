package com.ss.union.util;

import android.content.Context;

/**
 * Looks the SDK's resources up by type and name in the host app's package, so that the SDK
 * needs no generated R class of its own. The app context comes from the running process.
 */
public class ResourceHelper {

    private static ResourceHelper instance;

    private final Context context;

    private ResourceHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ResourceHelper getInstance() {
        if (instance == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new ResourceHelper(app);
            } catch (Exception e) {
                throw new IllegalStateException("no application context", e);
            }
        }
        return instance;
    }

    /** The id of resource name of the given type ("id", "layout", "string" ...), or 0. */
    public int getResourceId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
