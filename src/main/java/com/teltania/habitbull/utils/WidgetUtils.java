package com.teltania.habitbull.utils;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltania.habitbull.R;
import com.teltania.habitbull.widget.WidgetGridViewProvider;
import com.teltania.habitbull.widget.WidgetListViewProvider;
import com.teltania.habitbull.widget.WidgetWeeklyViewProvider;

/**
 * Utility class primarily dealt with to update user Widgets.
 */
public class WidgetUtils {
	
	/// Static var
	public static final int WIDGET_WEEKLYVIEW_PREV_RAND_CONSTANT = 68394;
	public static final int WIDGET_WEEKLYVIEW_NEXT_RAND_CONSTANT = 85939;
	public static final int WIDGET_WEEKLYVIEW_CURRENT_RAND_CONSTANT = 24685;
	
	/**
	 * Sends an update broadcast to every widget type that we have.
	 * 
	 * @param contextFinal The current application {@link Context}
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void completelyRefreshWidgets(Context contextFinal) {

		// Below Honeycomb nothing is broadcast, so widgets keep their current content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			// Update the list view widget.
			Intent listViewIntent = new Intent(contextFinal, WidgetListViewProvider.class);
			// Each provider gets its own explicit ACTION_APPWIDGET_UPDATE broadcast. A widget type
			// added later must get its own block here, or it is never refreshed by this method.
			listViewIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] ids = { R.xml.widget_listview_info };
			listViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			contextFinal.sendBroadcast(listViewIntent);

			// Update the grid view widget.
			Intent gridViewIntent = new Intent(contextFinal, WidgetGridViewProvider.class);
			gridViewIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] gridIds = { R.xml.widget_gridview_info };
			gridViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, gridIds);
			contextFinal.sendBroadcast(gridViewIntent);

			// Update the weekly view widget.
			Intent weeklyViewIntent = new Intent(contextFinal, WidgetWeeklyViewProvider.class);
			weeklyViewIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] weeklyIds = { R.xml.widget_weeklyview_info };
			weeklyViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, weeklyIds);
			contextFinal.sendBroadcast(weeklyViewIntent);
		}

	}

}
