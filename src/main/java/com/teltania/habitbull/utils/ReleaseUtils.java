/*
 * Reports whether the app was built debuggable by testing the FLAG_DEBUGGABLE bit of its
 * application info.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ReleaseUtils {

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
