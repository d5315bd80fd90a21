/*
 * Gives the widget host a new grid factory for each request, passing the application context and
 * the intent that holds the widget id.
 */
package com.teltania.habitbull.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetGridViewService extends RemoteViewsService {
	
	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetGridViewFactory(this.getApplicationContext(), intent);
	}
}
