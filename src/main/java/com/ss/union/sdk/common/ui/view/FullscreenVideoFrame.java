/*
 * Hosts a page's fullscreen video and turns a back-key release into a hide request to its
 * Listener.
 */
package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/** Holds a page's fullscreen video; the back key hides it. */
public class FullscreenVideoFrame extends FrameLayout {

    public interface Listener {
        void onHide();
    }

    private Listener listener;

    public FullscreenVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the frame take focus so it receives key events.
        setFocusableInTouchMode(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumed only while visible with a listener set; otherwise the key falls through.
        if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE && listener != null) {
            listener.onHide();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
