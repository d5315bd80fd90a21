/*
 * Hands each widget's list adapter request a new WidgetListViewFactory built from the application
 * context and the request intent.
 */
package com.teltania.habitbull.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListViewFactory(this.getApplicationContext(), intent);
    }

}
