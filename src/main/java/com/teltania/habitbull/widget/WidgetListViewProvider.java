package com.teltania.habitbull.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.services.WidgetService;

/**
 * Home-screen widget listing today's habits (rows by {@link WidgetListViewFactory}).
 */
public class WidgetListViewProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// WidgetUtils asks for an update without real widget ids, so update all widgets of this provider
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetListViewProvider.class));

		for (int appWidgetId : allWidgetIds) {
			// the service that fills the list of this widget
			Intent serviceIntent = new Intent(context, WidgetListViewService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_listview);
			views.setRemoteAdapter(R.id.widget_listview, serviceIntent);
			views.setEmptyView(R.id.widget_listview, R.id.widget_listview_empty);

			if (PersistentData.getInstance(context).isDarkWidgetMode()) {
				views.setInt(R.id.widget_listview_root, "setBackgroundColor", context.getResources().getColor(R.color.dark_theme_grey_bg));
				views.setTextColor(R.id.widget_title, context.getResources().getColor(R.color.white));
				views.setTextColor(R.id.widget_listview_empty, context.getResources().getColor(R.color.white));
			} else {
				views.setInt(R.id.widget_listview_root, "setBackgroundColor", context.getResources().getColor(R.color.very_light_grey));
				views.setTextColor(R.id.widget_title, context.getResources().getColor(R.color.dark_grey));
				views.setTextColor(R.id.widget_listview_empty, context.getResources().getColor(R.color.dark_grey));
			}

			// the rows complete this intent to WidgetService with their fill-in intents
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags |= PendingIntent.FLAG_MUTABLE;
			}
			PendingIntent template = PendingIntent.getService(context, appWidgetId,
					WidgetService.getEmptyWidgetServiceIntent(context, WidgetService.INTENT_ACTION_TO_RUNNING), flags);
			views.setPendingIntentTemplate(R.id.widget_listview, template);

			appWidgetManager.updateAppWidget(appWidgetId, views);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
