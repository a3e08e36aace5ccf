package com.ss.union.core.db.model;

/** One stretch of play time, in epoch milliseconds; a new one ends where it starts. */
public class GamePeriod {

    public long id;
    public long startTime;
    public long endTime;
    public boolean paused;

    public GamePeriod(long startTime) {
        this.startTime = startTime;
        this.endTime = startTime;
    }
}
