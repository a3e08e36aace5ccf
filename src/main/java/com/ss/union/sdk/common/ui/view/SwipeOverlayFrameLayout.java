/*
 * Watches every touch passing through the frame for a fling and reports a mostly horizontal one to
 * the SwipeListener. The events are not consumed, so children still get them.
 */
package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A frame that tells its listener of a horizontal fling across it. */
public class SwipeOverlayFrameLayout extends FrameLayout {

    public interface SwipeListener {
        boolean onSwipeLeft();

        boolean onSwipeRight();
    }

    private SwipeListener listener;
    private boolean swipeEnabled = true;
    private final GestureDetector detector;

    public SwipeOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || listener == null || !swipeEnabled) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // A fling counts only if it covers at least a quarter of the width and its
                // horizontal travel is at least twice its vertical. E.g. in a 400 px frame, 120
                // across and 50 down passes, while 120 across and 70 down fails.
                if (Math.abs(dx) < getWidth() / 4f || Math.abs(dx) < 2 * Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                // Rightward travel calls onSwipeRight, and the listener's answer becomes the
                // fling's result.
                return dx > 0 ? listener.onSwipeRight() : listener.onSwipeLeft();
            }
        });
    }

    public void setOnSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do, and its result is ignored so
        // dispatch goes on normally.
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
