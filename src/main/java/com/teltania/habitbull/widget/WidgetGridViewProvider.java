package com.teltania.habitbull.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.teltania.habitbull.R;

/**
 * Home-screen widget showing a tile per habit with its streak and percentage (tiles by {@link WidgetGridViewFactory}).
 */
public class WidgetGridViewProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// WidgetUtils asks for an update without real widget ids, so update all widgets of this provider
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetGridViewProvider.class))) {
			RemoteViews views = WidgetListViewProvider.bindCollection(context, appWidgetId, WidgetGridViewService.class,
					R.layout.widget_gridview, R.id.widget_gridview_root, R.id.widget_gridview, R.id.widget_gridview_empty);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_gridview);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
