/*
 * Builds and pushes the list widgets on the home screen. onUpdate refreshes every widget of this
 * provider, not only the ids passed in. For each one it builds the views with bindCollection,
 * applies them, and then reports a data change so that the collection's factory reloads its rows.
 * The grid and weekly providers also use bindCollection. It points a widget's collection at a
 * RemoteViewsService, colours the root, title and empty view from the dark-widget setting, and
 * sets one click template that each row's fill-in intent completes into a WidgetService call.
 */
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
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetListViewProvider.class))) {
			RemoteViews views = bindCollection(context, appWidgetId, WidgetListViewService.class, R.layout.widget_listview,
					R.id.widget_listview_root, R.id.widget_listview, R.id.widget_listview_empty);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			// updateAppWidget alone may leave the launcher showing cached rows. This call makes
			// the factory reload its data, so changed habits appear.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * The widget's views in the widget theme, with its collection filled by the given RemoteViewsService and
	 * the template that the items' fill-in intents to WidgetService complete.
	 */
	static RemoteViews bindCollection(Context context, int appWidgetId, Class<?> serviceClass, int layoutId,
									  int rootId, int collectionId, int emptyId) {
		Intent serviceIntent = new Intent(context, serviceClass);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent.filterEquals ignores extras, so intents for widgets 7 and 9 would otherwise count
		// as the same intent and could share one factory. Writing the intent's own URI, which
		// includes the id extra, into its data keeps them apart.
		serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		views.setRemoteAdapter(collectionId, serviceIntent);
		// The empty view replaces the collection whenever the factory reports zero items.
		views.setEmptyView(collectionId, emptyId);

		boolean isDarkWidgetMode = PersistentData.getInstance(context).isDarkWidgetMode();
		int textColor = context.getResources().getColor(isDarkWidgetMode ? R.color.white : R.color.dark_grey);
		views.setInt(rootId, "setBackgroundColor", context.getResources().getColor(isDarkWidgetMode ? R.color.dark_theme_grey_bg : R.color.very_light_grey));
		views.setTextColor(R.id.widget_title, textColor);
		views.setTextColor(emptyId, textColor);

		// From Android 12 (S) a PendingIntent must declare whether it can change. This template
		// must be mutable so that each item's fill-in intent can add its extras when tapped.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		// The widget id as request code gives each widget its own template, so FLAG_UPDATE_CURRENT
		// does not overwrite another widget's one.
		PendingIntent template = PendingIntent.getService(context, appWidgetId,
				WidgetService.getEmptyWidgetServiceIntent(context, WidgetService.INTENT_ACTION_TO_RUNNING), flags);
		views.setPendingIntentTemplate(collectionId, template);
		return views;
	}
}
