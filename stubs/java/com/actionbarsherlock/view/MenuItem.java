// Stand-in for com.actionbarsherlock.view.MenuItem (ActionBarSherlock).
package com.actionbarsherlock.view;

public interface MenuItem {

    int getItemId();
}
