/*
 * Shows one image fitted to the view, zoomable between 1x and 4x and pannable while zoomed. Two
 * matrices combine. base fits the drawable into the view, and fit() rebuilds it on each new
 * bitmap, size change or fit-mode change. matrix holds the user's zoom and pan, and scale tracks
 * its zoom factor. apply() sets base followed by matrix as the image matrix. Each touch goes to
 * the scale detector first, then to the tap and scroll detector.
 */
package com.ss.union.sdk.common.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed by pinch or double tap and panned while zoomed.
 */
public class ImageViewTouch extends ImageView {

    /** Told of a double tap. */
    public interface OnDoubleTapListener {
        void onDoubleTap();
    }

    private final Matrix base = new Matrix();
    private final Matrix matrix = new Matrix();
    /**
     * The user's zoom on top of the fit, kept between 1 and 4 by zoomTo; 1 means no user zoom.
     */
    private float scale = 1f;
    private boolean fitToWidth;
    private OnClickListener clickListener;
    private OnDoubleTapListener doubleTapListener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleTap();
                }
                // Toggles the zoom: any zoom above 1 goes back to 1, otherwise it goes to 2, over
                // 200 ms.
                animateZoomTo(scale > 1f ? 1f : 2f, 200);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Drags pan only while zoomed; at scale 1 they are consumed without effect.
                if (scale > 1f) {
                    matrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so multiplying gives the new
                // absolute zoom; e.g. 1.5 × 1.2 gives 1.8.
                zoomTo(scale * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
        fit();
    }

    public void setMyOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setDoubleTapListener(OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    /** Lets the image go. */
    public void clear() {
        setImageDrawable(null);
        scale = 1f;
        matrix.reset();
    }

    /** Zooms to scale over durationMillis. */
    public void animateZoomTo(float target, long durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(scale, target);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomTo((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** True while the zoomed image can still move dx before its edge. */
    public boolean canScroll(int dx) {
        // Maps the drawable's bounds through base plus matrix to find its on-screen edges. A
        // positive dx asks whether the left edge is still beyond the left side, and any other dx
        // whether the right edge is beyond the right side. An unzoomed image never scrolls, so the
        // pager turns the page.
        if (scale <= 1f || getDrawable() == null) {
            return false;
        }
        RectF rect = new RectF(getDrawable().getBounds());
        Matrix m = new Matrix(base);
        m.postConcat(matrix);
        m.mapRect(rect);
        return dx > 0 ? rect.left < 0 : rect.right > getWidth();
    }

    private void zoomTo(float target) {
        // Clamps to [1, 4], then scales by the ratio to the current zoom around the view's centre;
        // e.g. going from 2 to 3 posts a 1.5 scale.
        target = Math.max(1f, Math.min(4f, target));
        matrix.postScale(target / scale, target / scale, getWidth() / 2f, getHeight() / 2f);
        scale = target;
        // Back at exactly 1 (the clamp yields 1f itself), pan and rounding leftovers are discarded
        // so the image sits at its plain fit.
        if (scale == 1f) {
            matrix.reset();
        }
        apply();
    }

    private void fit() {
        Drawable d = getDrawable();
        base.reset();
        // Skipped until the view has a width and the drawable has one, which also avoids dividing
        // by zero; base then stays identity.
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0) {
            float sx = getWidth() / (float) d.getIntrinsicWidth();
            // Fit-to-width uses the width ratio alone; otherwise the smaller ratio, so the whole
            // image fits. E.g. a 1000×500 image in a 500×500 view gives s = 0.5, centred 125 px
            // down. An image taller than the view gets no negative offset and is top-aligned.
            float s = fitToWidth ? sx : Math.min(sx, getHeight() / (float) d.getIntrinsicHeight());
            base.postScale(s, s);
            base.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2f,
                    Math.max(0, (getHeight() - d.getIntrinsicHeight() * s) / 2f));
        }
        apply();
    }

    private void apply() {
        Matrix m = new Matrix(base);
        m.postConcat(matrix);
        setImageMatrix(m);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Always consumes the touch so both detectors see each whole gesture.
        return true;
    }
}
