/*
 * Callback receiving an int state and a hasPhone toggle flag.
 */
package com.ss.union.login.sdk.app;

public interface VisitorHasBindListener {
    void onState(int state);

    void onToggle(boolean hasPhone);
}
