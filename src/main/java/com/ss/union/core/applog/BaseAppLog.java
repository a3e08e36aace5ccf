/*
 * Collects analytics events and session boundaries as tasks in one queue. WorkerThread drains that
 * queue: it first registers the device, then handles one task at a time and uploads all pending
 * events whenever the queue runs empty. loadStats fills the ids from SharedPreferences and
 * onRegisterResponse from the register answer; both rewrite the shared header, and headFormatter
 * copies that header into each request. A successful upload also resends the batches left in the
 * local store. A crash is written straight to that store before the previous handler runs.
 */
package com.ss.union.core.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.util.Logger;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.StringUtils;

import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app log. Events, sessions and device registration are tasks for one worker thread, which
 * registers the device at getDeviceRegisterUrl, keeps the ids it returns in the header, and uploads
 * the events through createRequest whenever it has no other task waiting. A crash is logged before
 * it is handed on to the previous handler.
 */
public abstract class BaseAppLog implements Thread.UncaughtExceptionHandler {

    private static final String PREFS = "applog_stats";

    /** Picks the given keys out of the header for a batch. */
    public interface EventHeadFormatter {
        /**
         * Keys missing from the header are left out of the result rather than sent as null.
         */
        JSONObject format(String[] keys);
    }

    public enum TaskType {
        EVENT, UA_UPDATE, REGISTER, SESSION_START, SESSION_END
    }

    /**
     * value holds the Event for EVENT, the force flag for REGISTER and the string for UA_UPDATE;
     * the session tasks leave it null.
     */
    public static class Task {
        public final TaskType type;
        public Object value;

        public Task(TaskType type) {
            this.type = type;
        }
    }

    /**
     * These statics are shared by every instance. updateHeader reads accountType and openId, and
     * sessionKey is stamped on each event built while a session is open.
     */
    protected static final AtomicInteger accountType = new AtomicInteger();
    protected static volatile String openId;
    /**
     * Once this is set, enqueue drops new tasks and the worker loop ends after its current task.
     */
    protected static volatile boolean stopped;
    protected static volatile String userAgent;
    protected static volatile String sessionKey;

    protected boolean initialized;
    protected final JSONObject header = new JSONObject();
    protected Thread.UncaughtExceptionHandler defaultHandler;
    protected final Context appContext;
    /**
     * Events wait here between handle and flush; both lock the list, so flush can copy and clear
     * it in one step.
     */
    protected final LinkedList<LogEntities.Event> pendingEvents = new LinkedList<>();
    protected final AtomicBoolean backupBusy = new AtomicBoolean();
    protected final EventHeadFormatter headFormatter = new EventHeadFormatter() {
        @Override
        public JSONObject format(String[] keys) {
            JSONObject head = new JSONObject();
            // Locked because updateHeader may rewrite the header from another thread while a
            // request is being built.
            synchronized (header) {
                for (String key : keys) {
                    Object value = header.opt(key);
                    if (value != null) {
                        try {
                            head.put(key, value);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return head;
        }
    };
    protected final LogEntities.UploadCallback uploadCallback = new LogEntities.UploadCallback() {
        @Override
        public void onUploaded(JSONObject batch, boolean success) {
            Logger.d("AppLog", "batch sent: " + success);
        }
    };
    protected String openUdid;
    protected String clientUdid;
    protected String installId;
    protected String deviceId;

    /**
     * The queue is unbounded, so enqueue never blocks; WorkerThread's loop is the consumer that
     * takes from it.
     */
    private final LinkedBlockingQueue<Task> tasks = new LinkedBlockingQueue<>();
    /**
     * Read and written only by the session tasks on the worker thread.
     */
    private long sessionStart;

    protected BaseAppLog(Context context) {
        this.appContext = context;
    }

    protected abstract BaseLocalAppLog getLocalAppLog(Context context);

    protected abstract BaseAppLogRequest createRequest(JSONObject eventList);

    protected abstract String[] getHeaderKeys();

    protected abstract String getDeviceRegisterUrl();

    /** Fills the header with what is known of the app and the device. */
    protected boolean initHeader(JSONObject res, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            res.put("package", context.getPackageName());
            res.put("app_version", info.versionName);
            res.put("version_code", info.versionCode);
            res.put("os", "Android");
            res.put("os_version", Build.VERSION.RELEASE);
            res.put("os_api", Build.VERSION.SDK_INT);
            res.put("device_model", Build.MODEL);
            res.put("language", Locale.getDefault().getLanguage());
            // Height is written first, so a screen 1080 wide and 1920 high gives 1920*1080.
            res.put("resolution", dm.heightPixels + "*" + dm.widthPixels);
            res.put("display_density", dm.densityDpi);
            // Gives whole hours from the raw offset, ignoring daylight time; integer division
            // truncates, so +5:30 gives 5 and -3:30 gives -3.
            res.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000);
            res.put("access", NetworkClient.getNetworkTypeName(context));
            return true;
        } catch (Exception e) {
            Logger.w("AppLog", "init header failed: " + e);
            // False tells the caller that the header may be only partly filled.
            return false;
        }
    }

    /** Loads the ids kept from earlier starts; a new install gets its own udids. */
    protected void loadStats() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS, 0);
        openUdid = sp.getString("openudid", "");
        clientUdid = sp.getString("clientudid", "");
        // If either udid is missing, both are made anew so the two always come from the same
        // install; openudid is a UUID with its dashes removed, which leaves 32 hex digits.
        if (StringUtils.isEmpty(openUdid) || StringUtils.isEmpty(clientUdid)) {
            openUdid = UUID.randomUUID().toString().replace("-", "");
            clientUdid = UUID.randomUUID().toString();
            sp.edit().putString("openudid", openUdid).putString("clientudid", clientUdid).apply();
        }
        deviceId = sp.getString("device_id", "");
        installId = sp.getString("install_id", "");
        // The header must take the loaded ids before any register or upload copies it.
        updateHeader();
    }

    /** Puts the ids and the account into the header. */
    protected void updateHeader() {
        synchronized (header) {
            try {
                // The same openudid value is also sent under the udid key.
                header.put("openudid", openUdid);
                header.put("udid", openUdid);
                header.put("clientudid", clientUdid);
                header.put("device_id", deviceId);
                header.put("install_id", installId);
                header.put("ut", accountType.get());
                // A null openId becomes an empty string, so the key stays in the header.
                header.put("open_id", openId == null ? "" : openId);
            } catch (Exception ignored) {
            }
        }
    }

    /** Keeps the ids of a device register answer, and tells AppConfig once a device id is known. */
    protected void onRegisterResponse(JSONObject rc, boolean isFromCache) {
        if (rc == null) {
            return;
        }
        String did = rc.optString("device_id", "");
        // An answer without a device id changes nothing, so the old ids stay. install_id falls
        // back to the current value when the answer lacks it.
        if (!StringUtils.isEmpty(did)) {
            deviceId = did;
            installId = rc.optString("install_id", installId);
            appContext.getSharedPreferences(PREFS, 0).edit()
                    .putString("device_id", deviceId).putString("install_id", installId).apply();
            updateHeader();
            AppConfig.notifyFlowReady();
        }
    }

    /** Registers the device when it has no id yet, or always when forced. */
    public void registerDevice(boolean force) {
        Task task = new Task(TaskType.REGISTER);
        // Stored as a Boolean; register treats anything but TRUE as not forced.
        task.value = force;
        enqueue(task);
    }

    public void enqueue(Task task) {
        if (!stopped) {
            tasks.offer(task);
        }
    }

    public void onEvent(String platform, String category, String label, long duration, long value,
                        boolean usePlayInterval, JSONObject extra) {
        Task task = new Task(TaskType.EVENT);
        // The event is built at call time, so it takes the sessionKey current then. An event
        // logged before a queued SESSION_START has been handled carries no session id.
        task.value = newEvent(platform, category, label, duration, value, extra);
        enqueue(task);
    }

    private static LogEntities.Event newEvent(String platform, String category, String label, long duration,
                                              long value, JSONObject extra) {
        LogEntities.Event event = new LogEntities.Event();
        event.platform = platform;
        event.category = category;
        event.label = label;
        event.duration = duration;
        event.value = value;
        event.extJson = extra;
        event.timestamp = System.currentTimeMillis();
        event.sessionId = sessionKey;
        return event;
    }

    /** A resume with no session open starts one. */
    public void onResume(Activity activity) {
        enqueue(new Task(TaskType.SESSION_START));
    }

    /** A pause ends the open session and logs its length. */
    public void onPause(Activity activity) {
        enqueue(new Task(TaskType.SESSION_END));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            JSONObject crash = new JSONObject();
            crash.put("crash", String.valueOf(ex));
            // The crash is written straight to the local store instead of being queued, because
            // the worker may never reach a queued task; the next successful flush sends it.
            getLocalAppLog(appContext).insertBatch(
                    batchOf(newEvent("umeng", "crash", thread.getName(), 0, 0, crash)).toString());
        } catch (Throwable ignored) {
        }
        // Reached even when logging the crash failed, so the crash always gets to the previous
        // handler if one is set.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private JSONObject batchOf(LogEntities.Event... events) throws Exception {
        JSONArray list = new JSONArray();
        for (LogEntities.Event event : events) {
            list.put(event.toJson());
        }
        JSONObject batch = new JSONObject();
        batch.put("event", list);
        return batch;
    }

    private void register(boolean force) {
        // Without force, a device that already has an id skips the request.
        if (!force && !StringUtils.isEmpty(deviceId)) {
            return;
        }
        try {
            String response = BaseAppLogRequest.postJson(getDeviceRegisterUrl(),
                    new JSONObject().put("header", headFormatter.format(getHeaderKeys())));
            if (response != null) {
                onRegisterResponse(new JSONObject(response), false);
            }
        } catch (Exception e) {
            Logger.w("AppLog", "device register failed: " + e);
        }
    }

    private void flush() {
        LogEntities.Event[] events;
        synchronized (pendingEvents) {
            // The list is copied and cleared under the lock and sent outside it, so the lock is
            // not held during the network call.
            events = pendingEvents.toArray(new LogEntities.Event[0]);
            pendingEvents.clear();
        }
        try {
            // Stored batches are resent only after a new batch got through; with no new events
            // nothing is resent. Each stored batch is deleted before it is resent, and
            // BaseAppLogRequest.send stores a failed resend again as a new row.
            if (events.length > 0 && createRequest(batchOf(events)).send()) {
                BaseLocalAppLog local = getLocalAppLog(appContext);
                for (String[] kept : local.queryBatches()) {
                    local.deleteBatch(kept[0]);
                    createRequest(new JSONObject(kept[1])).send();
                }
            }
        } catch (Exception e) {
            Logger.w("AppLog", "flush failed: " + e);
        }
    }

    private void handle(Task task) {
        switch (task.type) {
            case REGISTER:
                // A null or non-Boolean value counts as not forced.
                register(Boolean.TRUE.equals(task.value));
                break;
            case UA_UPDATE:
                userAgent = (String) task.value;
                break;
            case EVENT:
                synchronized (pendingEvents) {
                    pendingEvents.add((LogEntities.Event) task.value);
                }
                break;
            case SESSION_START:
                // A SESSION_START while a session is open is ignored, so repeated resumes keep one
                // session.
                if (sessionKey == null) {
                    sessionKey = UUID.randomUUID().toString();
                    sessionStart = System.currentTimeMillis();
                    // onEvent queues the launch event behind any waiting tasks; it reads
                    // sessionKey at that moment, which was just set.
                    onEvent("umeng", "session", "launch", 0, 0, false, null);
                }
                break;
            case SESSION_END:
                if (sessionKey != null) {
                    // Duration is the wall time since the start, so a start at 1,000 ms and an end
                    // at 61,000 ms logs 60000. The event is built before sessionKey is cleared, so
                    // it carries the session id.
                    onEvent("umeng", "session", "terminate", System.currentTimeMillis() - sessionStart, 0, false, null);
                    sessionKey = null;
                }
                break;
        }
    }

    /** The worker: registers the device, then runs the tasks and uploads between them. */
    public class WorkerThread extends Thread {

        public WorkerThread() {
            super("AppLogWorker");
            // A daemon thread does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // Runs once before any task, without force, so only a device with no stored id sends a
            // register request here.
            register(false);
            while (!stopped) {
                try {
                    handle(tasks.take());
                    // Uploads only once the queue has drained, so a burst of events goes out as
                    // one batch.
                    if (tasks.isEmpty()) {
                        flush();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the worker; events still pending in memory are not sent.
                    return;
                }
            }
        }
    }
}
