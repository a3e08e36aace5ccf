package com.ss.union.common;

/** Work that runs on a thread of its own once started. */
public abstract class BaseTask extends Thread {

    @Override
    public abstract void run();
}
