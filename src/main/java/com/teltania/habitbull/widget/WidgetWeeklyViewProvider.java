/*
 * Refreshes every weekly widget of this provider. Each widget gets the shared collection binding
 * from WidgetListViewProvider.bindCollection, a weekday header image and a title for the week it
 * currently shows. It also gets three buttons that send WidgetService intents carrying its id to
 * move its week back, forward or to the current week. The date shown is read per widget from
 * shared preferences, under a key that ends in the widget id; when that key is absent, the current
 * time is used. After the views are pushed, the data-change notice makes WidgetWeeklyViewFactory
 * rebuild the rows for that week.
 */
package com.teltania.habitbull.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.services.WidgetService;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.WidgetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Home-screen widget showing one week per habit (rows by {@link WidgetWeeklyViewFactory}), with buttons to
 * page to the previous, next and current week.
 */
public class WidgetWeeklyViewProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// WidgetUtils asks for an update without real widget ids, so update all widgets of this provider
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetWeeklyViewProvider.class));

		// Both settings are read once, before the loop, because they are the same for every
		// widget. The week start is stored as a string holding a Calendar day constant, and
		// defaults to MONDAY (2). Integer.valueOf throws NumberFormatException if the stored text
		// is not a number.
		boolean isDarkWidgetMode = PersistentData.getInstance(context).isDarkWidgetMode();
		int weekStartDay = Integer.valueOf(SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_start_of_week, String.valueOf(Calendar.MONDAY)));

		for (int appWidgetId : allWidgetIds) {
			RemoteViews views = WidgetListViewProvider.bindCollection(context, appWidgetId, WidgetWeeklyViewService.class,
					R.layout.widget_weeklyview, R.id.widget_weeklyview_root, R.id.widget_weeklyview, R.id.widget_weeklyview_empty);

			// the widget theme, and the weekday names in the order of the week start setting
			views.setTextColor(R.id.widget_weeklyview_current, context.getResources().getColor(isDarkWidgetMode ? R.color.white : R.color.dark_grey));
			// Only a Sunday start has its own header image. Any other setting, Saturday included,
			// gets the Monday-first image, in the dark or light variant.
			if (isDarkWidgetMode) {
				views.setImageViewResource(R.id.widget_weeklyview_week_header,
						weekStartDay == Calendar.SUNDAY ? R.drawable.calendar_week_sunday_dark : R.drawable.calendar_week_dark);
			} else {
				views.setImageViewResource(R.id.widget_weeklyview_week_header,
						weekStartDay == Calendar.SUNDAY ? R.drawable.calendar_week_sunday : R.drawable.calendar_week);
			}

			// the title names the week currently shown
			long currentlyShownTime = SharedPrefsUtils.getLongSharedPrefsPermissions(context, "shared_pref_weekly_currently_shown_date" + appWidgetId, Calendar.getInstance().getTimeInMillis());
			Calendar weekStart = Calendar.getInstance();
			weekStart.setTimeInMillis(currentlyShownTime);
			// Steps back one day at a time to the configured first weekday, at most six steps. For
			// example, a shown Thursday with a Monday start goes back three days to Monday, and
			// weekEnd then lands on Sunday. weekStartDay must be a Calendar day constant from 1 to
			// 7, or this loop never ends.
			while (weekStart.get(Calendar.DAY_OF_WEEK) != weekStartDay) {
				weekStart.add(Calendar.DATE, -1);
			}
			Calendar weekEnd = (Calendar) weekStart.clone();
			weekEnd.add(Calendar.DATE, 6);
			// The title reads, for example, "3 Mar - 9 Mar", with month names in the device
			// locale.
			SimpleDateFormat formatter = new SimpleDateFormat("d MMM", Locale.getDefault());
			views.setTextViewText(R.id.widget_title, formatter.format(weekStart.getTime()) + " - " + formatter.format(weekEnd.getTime()));

			// previous, next and current week
			int switchFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			// Adding the widget id to each button's constant keeps the PendingIntents of different
			// widgets apart. Without it, intents that differ only in extras would collapse into
			// one, and FLAG_UPDATE_CURRENT would give every widget the last widget's id. These are
			// immutable because nothing fills them in, unlike the collection template.
			views.setOnClickPendingIntent(R.id.widget_prev, PendingIntent.getService(context,
					WidgetUtils.WIDGET_WEEKLYVIEW_PREV_RAND_CONSTANT + appWidgetId,
					WidgetService.getWidgetServiceSwitchWeeksIntent(context, true, appWidgetId), switchFlags));
			views.setOnClickPendingIntent(R.id.widget_next, PendingIntent.getService(context,
					WidgetUtils.WIDGET_WEEKLYVIEW_NEXT_RAND_CONSTANT + appWidgetId,
					WidgetService.getWidgetServiceSwitchWeeksIntent(context, false, appWidgetId), switchFlags));
			views.setOnClickPendingIntent(R.id.widget_weeklyview_current, PendingIntent.getService(context,
					WidgetUtils.WIDGET_WEEKLYVIEW_CURRENT_RAND_CONSTANT + appWidgetId,
					WidgetService.getWidgetServiceSwitchWeekCurrentIntent(context, appWidgetId), switchFlags));

			appWidgetManager.updateAppWidget(appWidgetId, views);
			// Done after updateAppWidget so the factory rebuilds its rows for the week that was
			// just applied.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_weeklyview);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
