/*
 * Starts another activity, optionally for a result. On Lollipop and later it passes
 * scene-transition animation options; on older releases it does a plain start, so callers need no
 * version check of their own.
 */
package com.teltania.habitbull.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ActivityUtils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startActivityWithTransitionIfApplicable(Intent i, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // makeSceneTransitionAnimation exists only from API 21; TargetApi silences lint, while
            // the SDK check guards the call at run time.
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle();
            activity.startActivity(i, options);
        } else {
            activity.startActivity(i);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startActivityWithTransitionIfApplicable(Intent intent, Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle();
            activity.startActivityForResult(intent, requestCode, options);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

}
