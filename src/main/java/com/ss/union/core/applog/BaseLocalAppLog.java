/*
 * Keeps unsent event batches and play periods in two SQLite tables of one database. BaseAppLog
 * inserts a batch when a send fails or a crash occurs. Later it reads the batches oldest first and
 * deletes each one before resending it. The GamePeriodStore methods insert, update, delete and
 * list periods. Every method is synchronized on the helper, so calls from different threads run
 * one at a time.
 */
package com.ss.union.core.applog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.union.core.db.GamePeriodStore;
import com.ss.union.core.db.model.GamePeriod;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The app log's local store (SQLite): event batches that could not be sent yet, and the play
 * periods.
 */
public abstract class BaseLocalAppLog extends SQLiteOpenHelper implements GamePeriodStore {

    private static final String DB_NAME = "ss_app_log.db";

    protected BaseLocalAppLog(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /** The header keys kept with the local records. */
    protected abstract String[] getLocalHeaderKeys();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run this again without touching stored rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS batch (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS game_period (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER, end_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only creates tables that are missing; existing rows are kept.
        onCreate(db);
    }

    public synchronized long insertBatch(String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return getWritableDatabase().insert("batch", null, values);
    }

    /** The kept batches, oldest first, as {id, value}. */
    public synchronized List<String[]> queryBatches() {
        List<String[]> batches = new ArrayList<>();
        // Ordered by the autoincrement id, which follows insert order.
        Cursor cursor = getReadableDatabase().query("batch", new String[]{"_id", "value"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // The id is read as a string so it can go straight to deleteBatch.
                batches.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        } finally {
            cursor.close();
        }
        return batches;
    }

    public synchronized void deleteBatch(String id) {
        getWritableDatabase().delete("batch", "_id = ?", new String[]{id});
    }

    @Override
    public synchronized long insertGamePeriod(long startTime, long endTime) {
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        return getWritableDatabase().insert("game_period", null, values);
    }

    @Override
    public synchronized int updateGamePeriod(long id, long startTime, long endTime) {
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        return getWritableDatabase().update("game_period", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public synchronized void deleteGamePeriod(long id) {
        getWritableDatabase().delete("game_period", "_id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public synchronized Stack<GamePeriod> queryGamePeriods() {
        Stack<GamePeriod> periods = new Stack<>();
        Cursor cursor = getReadableDatabase().query("game_period", new String[]{"_id", "start_time", "end_time"},
                null, null, null, null, "start_time DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                GamePeriod period = new GamePeriod(cursor.getLong(1));
                period.id = cursor.getLong(0);
                period.endTime = cursor.getLong(2);
                // Every period read back from storage is marked paused.
                period.paused = true;
                periods.push(period);
            }
        } finally {
            cursor.close();
        }
        return periods;
    }
}
