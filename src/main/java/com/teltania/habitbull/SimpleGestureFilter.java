/*
 * Turns raw touch events into swipe directions and double taps for a SimpleGestureListener; the
 * owning screen passes the events in through onTouchEvent. The wrapped GestureDetector calls back
 * onFling and onDoubleTap. onFling keeps only the dominant axis, and both of its thresholds are
 * scaled by screen density.
 */
package com.teltania.habitbull;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects swipes (a fling clearly along one axis) and double taps on the events it is given,
 * and reports them to its SimpleGestureListener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /**
     * Both minimums are in dp; at density 2.0 a swipe must travel more than 200 pixels at more
     * than 200 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 100;
    private static final int SWIPE_MIN_VELOCITY_DP = 100;

    private GestureDetector detector;
    private SimpleGestureListener listener;
    private float density;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        this.detector = new GestureDetector(context, this);
        this.listener = listener;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The start event can be missing, and then no swipe is reported.
        if (e1 == null || e2 == null) {
            return false;
        }
        float deltaX = e2.getX() - e1.getX();
        float deltaY = e2.getY() - e1.getY();
        float minDistance = SWIPE_MIN_DISTANCE_DP * density;
        float minVelocity = SWIPE_MIN_VELOCITY_DP * density;

        // Equal movement on both axes counts as horizontal. Screen y grows downward, so a negative
        // deltaY is an upward swipe.
        if (Math.abs(deltaY) > Math.abs(deltaX)) {
            if (Math.abs(deltaY) > minDistance && Math.abs(velocityY) > minVelocity) {
                listener.onSwipe(deltaY < 0 ? SWIPE_UP : SWIPE_DOWN);
                return true;
            }
        } else {
            if (Math.abs(deltaX) > minDistance && Math.abs(velocityX) > minVelocity) {
                listener.onSwipe(deltaX < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }

    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }
}
