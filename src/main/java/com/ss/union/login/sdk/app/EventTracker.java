/*
 * Sends analytics events to AppLogger under the category fixed at construction. Every method drops
 * the call when the context is null or the tag is empty. The variants with extras build a
 * JSONObject holding only the values that are set; the timed variant also passes a duration.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.text.TextUtils;

import com.ss.union.sdk.common.applog.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    private String category;
    private boolean enabled;

    public EventTracker(String category) {
        this.category = category;
        this.enabled = true;
    }

    public void reportEvent(Context context, String tag) {
        if (context != null && !TextUtils.isEmpty(tag)) {
            AppLogger.trackEvent(context, this.category, tag);
        }
    }

    public void reportEventWithType(Context context, String tag, String eventType) {
        // Passing code 0 means no error_code key is written, because the with-code method treats
        // zero as "no code".
        reportEventWithCode(context, tag, eventType, 0);
    }

    public void reportEventWithCode(Context context, String tag, String eventType, int code) {
        if (context != null && !TextUtils.isEmpty(tag)) {
            JSONObject json = new JSONObject();

            try {
                if (!TextUtils.isEmpty(eventType)) {
                    json.put("event_type_value", eventType);
                }

                // Zero is never sent, and a null or empty eventType is also left out, so the
                // object is empty when neither is given.
                if (code != 0) {
                    json.put("error_code", code);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            AppLogger.trackEventWithExtras(context, this.category, tag, json);
        }
    }

    public void reportTimedEvent(Context context, String tag, String eventType, long duration, int code) {
        if (context != null && !TextUtils.isEmpty(tag)) {
            JSONObject json = new JSONObject();

            try {
                if (!TextUtils.isEmpty(eventType)) {
                    json.put("event_type_value", eventType);
                }

                if (code != 0) {
                    json.put("error_code", code);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            AppLogger.trackTimedEvent(context, this.category, tag, duration, json);
        }
    }
}
