/*
 * Records foreground play time as periods with start and end times, kept in two in-memory stacks
 * for today and the previous day and mirrored in a GamePeriodStore. Call init first: it sets the
 * static store and loads saved periods, deleting any older than yesterday. recordPeriod is driven
 * by resume (false) and pause (true) ticks; it extends, splits or closes periods and moves today
 * into yesterday when the day changes. toJson summarises both days, and uploadPeriods sends that
 * summary as an app log event at most once a minute.
 */
package com.ss.union.game.sdk;

import android.content.Context;

import com.ss.union.core.db.GamePeriodStore;
import com.ss.union.core.db.model.GamePeriod;
import com.ss.union.util.Logger;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.common.applog.LocalAppLog;

import java.util.Calendar;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePeriodManager {
    /**
     * Static and set only by init; every method that reads or writes the store throws
     * NullPointerException before init has run.
     */
    private static GamePeriodStore storage;
    private static GamePeriodManager instance;
    /**
     * Periods that start on the current day, with the newest on top.
     */
    private Stack<GamePeriod> currentPeriods = new Stack<GamePeriod>();
    /**
     * Periods of the previous day. At a day change their store rows are deleted and the whole
     * stack is replaced by today's.
     */
    private Stack<GamePeriod> previousPeriods = new Stack<GamePeriod>();
    private Context context;
    /**
     * recordPeriod sets this on its first call, so the first upload waits at least a minute.
     */
    private long lastUploadTime;

    private GamePeriodManager() {
    }

    /**
     * Calendar.getInstance uses the default time zone, so day boundaries follow local midnight.
     */
    private long startOfDay(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static GamePeriodManager getInstance() {
        if (instance == null) {
            synchronized (GamePeriodManager.class) {
                if (instance == null) {
                    instance = new GamePeriodManager();
                }
            }
        }
        return instance;
    }

    private void insertPeriod(GamePeriod period) {
        long id = storage.insertGamePeriod(period.startTime, period.endTime);
        // The store id is kept only when it is positive, so a failed insert leaves period.id
        // unchanged.
        if (id > 0) {
            period.id = id;
        }
        Logger.d("GamePeriodManager", "insertGamePeriod id: " + id);
    }

    /**
     * Pops every period and deletes its row by id, leaving the stack empty; a null stack is
     * ignored.
     */
    private void deletePeriods(Stack<GamePeriod> periods) {
        if (periods == null) {
            return;
        }
        while (!periods.empty()) {
            GamePeriod p = periods.pop();
            if (p != null) {
                storage.deleteGamePeriod(p.id);
            }
        }
    }

    private boolean isSameDay(long first, long second) {
        return startOfDay(first) == startOfDay(second);
    }

    private long endOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    private void updatePeriod(GamePeriod period) {
        Logger.d("GamePeriodManager", "update GamePeriod result: " + storage.updateGamePeriod(period.id, period.startTime, period.endTime));
    }

    private void loadPeriods() {
        Stack<GamePeriod> load = storage.queryGamePeriods();
        if (load.empty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long startOfToday = startOfDay(now);
        // Yesterday's midnight is found by stepping back 24 hours from now and truncating to the
        // start of that day.
        long startOfLastDay = startOfDay(now - 24 * 3600 * 1000);
        // Popping reverses the order the store returned. Each period is sorted by its start day:
        // today's go to currentPeriods, yesterday's to previousPeriods, and older ones are deleted
        // from the store.
        while (!load.empty()) {
            GamePeriod period = load.pop();
            if (isSameDay(startOfToday, period.startTime)) {
                currentPeriods.push(period);
            } else if (isSameDay(startOfLastDay, period.startTime)) {
                previousPeriods.push(period);
            } else {
                storage.deleteGamePeriod(period.id);
            }
        }
        Logger.d("GamePeriodManager", "init: " + toJson());
    }

    private void uploadPeriods() {
        long now = System.currentTimeMillis();
        long interval = now - lastUploadTime;
        // Returns unless at least 60 000 ms have passed since lastUploadTime, which is moved to
        // now before the send.
        if (interval < 60 * 1000) {
            return;
        }
        lastUploadTime = now;
        String periodJson = toJson();
        Logger.d("GamePeriodManager", "upload game period: " + periodJson);
        JSONObject jsonObject = null;
        // Any parse or put failure is logged and leaves jsonObject null, so no event is sent.
        try {
            JSONObject periodTime = new JSONObject(periodJson);
            jsonObject = new JSONObject();
            jsonObject.put("sdk_play_time", periodTime);
        } catch (Exception e) {
            Logger.e("GamePeriodManager", e.getMessage(), e);
        }
        if (jsonObject != null) {
            AppLogger.trackEventFull(context, "umeng", "SDKPlay_time", "game_play_time", 0, 0, true, jsonObject);
        }
    }

    /**
     * @return 所有记录的总时长
     * @throws JSONException
     */
    public long fillPeriodJson(JSONObject jsonObject, Stack<GamePeriod> periods, String key) throws JSONException {
        // Writes keys key+1 through key+5 with the lengths (end minus start) of up to five
        // periods, and key+"all" with their sum, which is also returned. Stack.toArray runs from
        // bottom to top, so slot 1 is the first period pushed. Example: seven periods of 10, 20,
        // 30, 40, 50, 60 and 70 ms under "1_" give 1_1=10 through 1_4=40, 1_5=50+60+70=180, and
        // 1_all=280.
        if (periods != null && !periods.empty()) {
            long total = 0;
            Object[] items = periods.toArray();
            GamePeriod[] periodArray = new GamePeriod[periods.size()];
            int count = 0;
            for (Object obj : items) {
                if (obj instanceof GamePeriod) {
                    periodArray[count++] = (GamePeriod) obj;
                }
            }
            // Slots with no period get 0, so all five keys are always written.
            for (int k = 0; k < 5; k++) {
                if (periodArray.length > k) {
                    GamePeriod p = periodArray[k];
                    long interval = p.endTime - p.startTime;
                    jsonObject.put(key + (k +1), interval);
                    total += interval;
                } else {
                    jsonObject.put(key + (k +1), 0);
                }

            }
            if (periodArray.length > 5) {
                // periods beyond the fifth are added onto the fifth slot
                for (int k = 5; k < periodArray.length; k++) {
                    long last = jsonObject.getLong(key + 5);
                    GamePeriod p = periodArray[k];
                    last += (p.endTime - p.startTime);
                    total += (p.endTime - p.startTime);
                    jsonObject.put(key + 5, last);
                }
            }
            jsonObject.put(key + "all", total);
            return total;
        } else {
            // A null or empty stack still writes all six keys as 0.
            jsonObject.put(key + 1, 0);
            jsonObject.put(key + 2, 0);
            jsonObject.put(key + 3, 0);
            jsonObject.put(key + 4, 0);
            jsonObject.put(key + 5, 0);
            jsonObject.put(key + "all", 0);
            return 0;
        }
    }

    public void init(Context context) {
        // The store must be set before loadPeriods reads it; context is only needed later, for
        // uploads.
        storage = LocalAppLog.getInstance(context);
        loadPeriods();
        this.context = context;
    }

    /**
     * @param isPause true:out false:come
     */
    public void recordPeriod(boolean isPause) {
        Logger.d("GamePeriodManager", "recordGamePeriod isPause : " + isPause);
        long now = System.currentTimeMillis();
        if (lastUploadTime == 0) {
            lastUploadTime = now;
        }
        // With no period open today, a resume opens one starting now, tries an upload and stores
        // it; a pause with nothing open is ignored.
        if (currentPeriods.empty()) {
            if (!isPause) {
                GamePeriod cp = new GamePeriod(now);
                currentPeriods.push(cp);
                uploadPeriods();
                insertPeriod(cp);
            }
        } else {
            // The top of currentPeriods is the period being worked on. Each branch below depends
            // on whether it was paused and whether now is still on its start day.
            GamePeriod prePeriod = currentPeriods.peek();
            Logger.d("GamePeriodManager", "prePeriod id:" + prePeriod.id + "size : " + currentPeriods.size());
            boolean isSameDay = isSameDay(now, prePeriod.startTime);
            if (isPause) {
                // If the top period is already paused, another pause only matters after midnight:
                // today's periods then become yesterday's, and the old yesterday is deleted.
                if (prePeriod.paused) {
                    if (!isSameDay) {
                        deletePeriods(previousPeriods);
                        previousPeriods = currentPeriods;
                        currentPeriods = new Stack<GamePeriod>();
                    }
                } else {
                    if (isSameDay) {
                        // On the same day, the end time and paused flag are changed in memory
                        // only; no updatePeriod call is made here.
                        prePeriod.endTime = now;
                        prePeriod.paused = isPause;
                    } else {
                        // Crossing midnight while running: the period is closed at 23:59:59.999 of
                        // its start day and saved, and the time after midnight becomes a new
                        // paused period from 00:00 to now. Example: a period started at 23:50 and
                        // paused at 00:10 ends at 23:59:59.999, and a new one spans 00:00 to
                        // 00:10.
                        prePeriod.endTime = endOfDay(prePeriod.startTime);
                        updatePeriod(prePeriod);
                        deletePeriods(previousPeriods);
                        previousPeriods = currentPeriods;
                        currentPeriods = new Stack<GamePeriod>();


                        GamePeriod nextPeriod = new GamePeriod(startOfDay(now));
                        nextPeriod.endTime = now;
                        nextPeriod.paused = isPause;
                        insertPeriod(nextPeriod);
                        currentPeriods.push(nextPeriod);
                    }
                }
            } else {
                if (prePeriod.paused) {
                    if (isSameDay) {
                        long splitLength = 60000;
                        // Resuming on the same day after a pause: a gap over 60 000 ms starts a
                        // new period at now, while a shorter gap stretches the paused period to
                        // now, so a 45 s gap counts as play time. The paused flag stays set, so
                        // later resume ticks keep extending through this branch.
                        if (Math.abs(now - prePeriod.endTime) > splitLength) {
                            Logger.d("GamePeriodManager", "create new period: " + (now - prePeriod.endTime) + "id:" + prePeriod.id);
                            GamePeriod nextPeriod = new GamePeriod(now);
                            currentPeriods.push(nextPeriod);
                            insertPeriod(nextPeriod);
                        } else {
                            prePeriod.endTime = now;
                            updatePeriod(prePeriod);
                        }
                    } else {
                        // Resuming on a later day after a pause: today's periods become
                        // yesterday's, and a new period starting now is the only entry for the new
                        // day.
                        deletePeriods(previousPeriods);
                        previousPeriods = currentPeriods;

                        GamePeriod nextPeriod = new GamePeriod(now);
                        insertPeriod(nextPeriod);


                        currentPeriods = new Stack<GamePeriod>();
                        currentPeriods.push(nextPeriod);
                    }
                } else {
                    if (isSameDay) {
                        // Running on the same day, each resume tick moves the end to now and saves
                        // it, which is how a foreground period grows.
                        prePeriod.endTime = now;
                        updatePeriod(prePeriod);
                    } else {
                        // Running across midnight: the same split as the pause case, but the part
                        // after midnight is pushed and stays unpaused, so later ticks extend it.
                        deletePeriods(previousPeriods);
                        prePeriod.endTime = endOfDay(prePeriod.startTime);
                        updatePeriod(prePeriod);

                        GamePeriod nextPeriod = new GamePeriod(startOfDay(now));
                        nextPeriod.endTime = now;
                        nextPeriod.paused = isPause;
                        insertPeriod(nextPeriod);

                        previousPeriods = currentPeriods;
                        currentPeriods = new Stack<GamePeriod>();
                        currentPeriods.push(nextPeriod);
                    }
                }
            }
            if (!isPause) {
                //前台的时候每分钟上传一次
                uploadPeriods();
            }
        }
    }

    public String toJson() {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            long total = 0;
            // The older non-empty day always goes under "1_" and the other under "2_". With no
            // previous-day periods, today is "1_" and the empty previous day fills "2_" with
            // zeros. "all" sums both days, and any exception leaves the result an empty string.
            if (previousPeriods == null || previousPeriods.size() == 0) {
                total += fillPeriodJson(jsonObject, currentPeriods, "1_");
                total += fillPeriodJson(jsonObject, previousPeriods, "2_");
            } else {
                total += fillPeriodJson(jsonObject, previousPeriods, "1_");
                total += fillPeriodJson(jsonObject, currentPeriods, "2_");
            }
            jsonObject.put("all", total);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
