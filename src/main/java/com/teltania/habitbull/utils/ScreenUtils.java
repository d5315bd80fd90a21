package com.teltania.habitbull.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenUtils {

    // Height of the week header row, relative to one calendar row
    private static final double CALENDAR_HEADER_UNITS = .625;
    private static final int CALENDAR_MONTH_ROWS = 6;
    private static final int CALENDAR_COLUMNS = 7;

    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    public static Point getScreenSize() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    // One row of the calendar: the cells are as high as they are wide
    public static double getCalendarFragmentUnitHeight(int width) {
        return ((double) width) / CALENDAR_COLUMNS;
    }

    // Six rows of a month plus the week header
    public static int getCalendarFragmentHeight(int width) {
        double unit = getCalendarFragmentUnitHeight(width);
        return (int) Math.round(unit * CALENDAR_MONTH_ROWS + unit * CALENDAR_HEADER_UNITS);
    }

    // Keeps the current orientation while a dialog or flow is open, so it is not recreated
    public static void fixDefaultOrientation(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    public static void unFixDefaultOrientation(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static void onActivityStart(Context context) {
        fixDefaultOrientation(context);
    }

    public static void onActivityStop(Context context) {
        unFixDefaultOrientation(context);
    }
}
