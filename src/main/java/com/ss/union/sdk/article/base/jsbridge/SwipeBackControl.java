/*
 * Lets a page host turn off its swipe-back gesture.
 */
package com.ss.union.sdk.article.base.jsbridge;

public interface SwipeBackControl {
    void disableSwipeBack();
}
