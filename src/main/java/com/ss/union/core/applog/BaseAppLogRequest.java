package com.ss.union.core.applog;

import android.content.Context;

import com.ss.union.util.Logger;
import com.ss.union.util.NetworkClient;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One upload of an event batch: the batch gets the header, is POSTed as JSON to getLogUrl and
 * counts as sent when the server answers "success". A batch that is not sent is kept in the local
 * log for a later try.
 */
public abstract class BaseAppLogRequest {

    protected final Context context;
    protected final JSONObject params;
    protected final LinkedList<LogEntities.Event> events;
    protected final AtomicBoolean busyBackup;
    protected final BaseAppLog.EventHeadFormatter headFormatter;
    protected final LogEntities.UploadCallback uploadCallback;

    public BaseAppLogRequest(Context context, JSONObject params, LinkedList<LogEntities.Event> events,
                             AtomicBoolean busyBackup, BaseAppLog.EventHeadFormatter headFormatter,
                             LogEntities.UploadCallback uploadCallback) {
        this.context = context;
        this.params = params;
        this.events = events;
        this.busyBackup = busyBackup;
        this.headFormatter = headFormatter;
        this.uploadCallback = uploadCallback;
    }

    protected abstract BaseLocalAppLog getLocalLog(Context context);

    protected abstract String getLogUrl();

    protected abstract String getErrorLogUrl();

    protected abstract String getExtraParams();

    protected abstract String[] getRequestHeaderKeys();

    /** Sends the batch; returns whether the server took it. */
    public boolean send() {
        boolean success = false;
        busyBackup.set(true);
        try {
            if (headFormatter != null) {
                params.put("header", headFormatter.format(getRequestHeaderKeys()));
            }
            String response = postJson(getLogUrl() + getExtraParams(), params);
            success = response != null && "success".equals(new JSONObject(response).optString("message"));
        } catch (Exception e) {
            Logger.w("AppLog", "send batch failed: " + e);
        } finally {
            busyBackup.set(false);
        }
        if (!success) {
            getLocalLog(context).insertBatch(params.toString());
        }
        if (uploadCallback != null) {
            uploadCallback.onUploaded(params, success);
        }
        return success;
    }

    /** POSTs body to url as JSON; the reply, or null when it has none. */
    static String postJson(String url, JSONObject body) throws Exception {
        return NetworkClient.postBytes(-1, url, body.toString().getBytes("UTF-8"),
                NetworkClient.CompressType.NONE, "application/json; charset=utf-8");
    }
}
