// Stand-in for com.actionbarsherlock.view.Menu (ActionBarSherlock): the platform menu under the library's name.
package com.actionbarsherlock.view;

public interface Menu extends android.view.Menu {
}
