// Stand-in for com.actionbarsherlock.app.ActionBar (ActionBarSherlock): passes on to the platform action bar.
package com.actionbarsherlock.app;

import android.view.View;

public class ActionBar {

    private final android.app.ActionBar mActionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mActionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mActionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setCustomView(View view) {
        mActionBar.setCustomView(view);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void show() {
        mActionBar.show();
    }
}
