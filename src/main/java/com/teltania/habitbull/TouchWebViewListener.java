/*
 * Opens WebViewActivity when a touch on the view is a tap, not a drag. The down event records the
 * start point, move events mark a drag once either axis passes the threshold, and the up event
 * launches only if no drag was marked.
 */
package com.teltania.habitbull;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.activities.WebViewActivity;
import com.teltania.habitbull.utils.ActivityUtils;
import com.teltania.habitbull.utils.ScreenUtils;

public class TouchWebViewListener implements View.OnTouchListener {

    boolean moveOccured = false;
    float posX = 0;
    float posY = 0;
    /**
     * Distance in pixels from the down point before the touch counts as a drag.
     */
    float MOVE_OCCURED_THRESHOLD = 10;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                moveOccured = false;
                posX = event.getX();
                posY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE :
                // Each axis is checked on its own: from (100, 200), a move to (105, 208) is still
                // a tap, but (115, 200) passes 10 on x and counts as a drag.
                if(Math.abs(event.getX() - posX) > MOVE_OCCURED_THRESHOLD || Math.abs(event.getY() - posY) > MOVE_OCCURED_THRESHOLD) {
                    moveOccured = true;
                }
                break;
            case MotionEvent.ACTION_UP :
                if(!moveOccured) {
                    ScreenUtils.fixDefaultOrientation(v.getContext());
                    // Turns off the pin lock only when the context is a HabitActivity; other
                    // contexts are caught here and the launch still proceeds.
                    try {
                        ((HabitActivity)v.getContext()).setPinLockOnStop(false);
                    } catch(ClassCastException cce) {
                        cce.printStackTrace();
                    }
                    Intent intent = new Intent(v.getContext(), WebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ActivityUtils.startActivityWithTransitionIfApplicable(intent, (FragmentActivity)v.getContext(), 5);
                }
                break;
        }
        // Runs for every touch event and returns true, so this listener consumes the whole
        // gesture.
        v.performClick();
        return true;
    }
}
