// Stand-in for com.actionbarsherlock.view.MenuInflater (ActionBarSherlock).
package com.actionbarsherlock.view;

import android.content.Context;

public class MenuInflater {

    private final android.view.MenuInflater mInflater;

    public MenuInflater(Context context) {
        mInflater = new android.view.MenuInflater(context);
    }

    public void inflate(int menuRes, Menu menu) {
        mInflater.inflate(menuRes, menu);
    }
}
