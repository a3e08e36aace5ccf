package com.ss.union.core.db;

import com.ss.union.core.db.model.GamePeriod;

import java.util.Stack;

/** The stored play periods. */
public interface GamePeriodStore {

    /** The new period's row id, or -1 on failure. */
    long insertGamePeriod(long startTime, long endTime);

    /** The number of rows changed. */
    int updateGamePeriod(long id, long startTime, long endTime);

    void deleteGamePeriod(long id);

    /** Every stored period, marked paused, the newest on the bottom and the oldest on top. */
    Stack<GamePeriod> queryGamePeriods();
}
