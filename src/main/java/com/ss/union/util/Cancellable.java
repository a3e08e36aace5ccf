package com.ss.union.util;

/** A flag that one thread sets to cancel work that another thread checks it in. */
public class Cancellable {

    private volatile boolean flag;

    public void setFlag() {
        flag = true;
    }

    public boolean isFlag() {
        return flag;
    }
}
