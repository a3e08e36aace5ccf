/*
 * Defines the event record the app log queues and its JSON form, and the callback told how each
 * batch upload ended.
 */
package com.ss.union.core.applog;

import org.json.JSONException;
import org.json.JSONObject;

/** The app log's records. */
public class LogEntities {

    /** One tracked event. */
    public static class Event {
        public String platform;
        public String category;
        public String label;
        public long duration;
        public long value;
        public JSONObject extJson;
        public long timestamp;
        public String sessionId;

        public JSONObject toJson() throws JSONException {
            // extJson is copied by parsing its text again, so the fields written next do not
            // change the caller's object; an extJson key with the same name as a fixed field is
            // overwritten.
            JSONObject json = extJson != null ? new JSONObject(extJson.toString()) : new JSONObject();
            json.put("platform", platform);
            json.put("category", category);
            // label and session_id are left out when null; the other fields are always written.
            if (label != null) {
                json.put("label", label);
            }
            json.put("duration", duration);
            json.put("value", value);
            json.put("datetime", timestamp);
            if (sessionId != null) {
                json.put("session_id", sessionId);
            }
            return json;
        }
    }

    /** Told whether a batch reached the server. */
    public interface UploadCallback {
        void onUploaded(JSONObject batch, boolean success);
    }
}
