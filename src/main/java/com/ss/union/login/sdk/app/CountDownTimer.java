/*
 * Counts down whole seconds from a start timestamp toward zero and reports each remaining value to
 * a TickListener. start works out how much of the duration is left and schedules message 101 on
 * its own MessageHandler one second later. Each delivery to handleMsg decrements the count and
 * reschedules until it reaches zero.
 */
package com.ss.union.login.sdk.app;

import android.os.Message;

import com.ss.union.util.MessageHandler;

public final class CountDownTimer implements MessageHandler.MessageCallback {
    private long startTime;
    private long duration;
    private long remainingTime;
    private TickListener listener;
    private MessageHandler handler;

    public CountDownTimer(long startTime, int durationInSeconds, TickListener listener) {
        this.startTime = startTime;
        this.duration = durationInSeconds;
        this.listener = listener;
        this.handler = new MessageHandler(this);
    }

    public void start() {
        long currentTime = System.currentTimeMillis();
        // startTime is in milliseconds and duration in seconds, and the division truncates: a
        // start 5,500 ms ago with a 60 s duration gives 60 - 5 = 55.
        this.remainingTime = this.duration - (currentTime - this.startTime) / 1000L;
        if (this.remainingTime <= 0L) {
            this.remainingTime = 0L;
        } else {
            this.handler.sendEmptyMessageDelayed(101, 1000L);
        }

        if (this.listener != null) {
            this.listener.onTick(this.remainingTime);
        }
    }

    public void restart(long startTime, int durationInSeconds) {
        // Removing the pending tick first keeps a single message chain; two chains would each
        // decrement, counting down twice per second.
        this.stop();
        this.startTime = startTime;
        this.duration = durationInSeconds;
        this.start();
    }

    public void stop() {
        this.handler.removeMessages(101);
    }

    @Override
    public void handleMsg(Message message) {
        --this.remainingTime;
        if (this.remainingTime <= 0L) {
            this.remainingTime = 0L;
        } else {
            this.handler.sendEmptyMessageDelayed(101, 1000L);
        }

        if (this.listener != null) {
            this.listener.onTick(this.remainingTime);
        }

    }

    public interface TickListener {
        void onTick(long remainingSeconds);
    }
}
