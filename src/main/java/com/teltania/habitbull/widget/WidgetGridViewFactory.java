/*
 * Supplies the rows of a home-screen widget grid. onDataSetChanged loads habits and their streak
 * statistics from DBAccess into two parallel lists, and getViewAt builds each row from the same
 * index in both, so the lists must stay aligned. A shared-preferences flag chooses between
 * refreshing one row and reloading everything, and it is cleared after every refresh. Users
 * without access or a premium flag get an empty grid.
 */
package com.teltania.habitbull.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.services.WidgetService;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.RestrictionUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetGridViewFactory implements RemoteViewsService.RemoteViewsFactory{

	private Context context;
	private ArrayList<Habit> habits;
	private int appWidgetId;
	private ArrayList<ReturnStreak> returnStreaks;

	
	public WidgetGridViewFactory(Context context, Intent intent){
		this.context = context;
		// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id; the value is
		// only passed on to the row click intents.
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	@Override
	public int getCount() {
		// habits stays null until the first onDataSetChanged, so the grid reports zero rows before
		// that.
		return habits != null
				? habits.size() 
			   : 0;
	}
	 

	@Override
	public RemoteViews getViewAt(final int position) {
		// Each row's background keeps the habit colour's RGB but fixes alpha at 160 of 255, making
		// it semi-transparent.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_gridview_row);

		Habit habit = habits.get(position);
		rv.setTextViewText(R.id.widget_habit_title, habit.getName());

		// Rounds to whole numbers with grouping separators, e.g. 66.7 becomes "67%".
		String percent = String.format("%1$,.0f", returnStreaks.get(position).getPercentSuccessful()) + "%";

		int streak = returnStreaks.get(position).getCurrentStreak();

		//set background
		rv.setInt(R.id.widget_outer, "setBackgroundColor", Color.argb(160, Color.red(habit.getColor()) , Color.green(habit.getColor()) , Color.blue(habit.getColor())));

		//percent text
		rv.setTextViewText(R.id.widget_percent, percent);
		//habit streak  length
		rv.setTextViewText(R.id.widget_streak, String.valueOf(streak));

		// This fill-in intent is merged into the collection's click template, so tapping a row
		// carries this habit and the widget id.
		rv.setOnClickFillInIntent(R.id.widget_outer, 
				WidgetService.getWidgetServiceFillInIntentGoToApp(habit, appWidgetId));

		return rv;
	}


	@Override
	public void onCreate() {
		returnStreaks = new ArrayList<>();
	}

	
	@Override
	public void onDestroy() {
		//do nothing
	}

	
	@Override
	public RemoteViews getLoadingView() {
		return null;    // the host's own loading view
	}
	
	@Override
    public int getViewTypeCount() {
        return 1;
    }

	@Override
    public long getItemId(int position) {
        // The position serves as the id, which changes when a full reload reorders habits;
        // hasStableIds returns false to match.
        return position;
    }

	@Override
    public boolean hasStableIds() {
        return false;
    }
	
	@Override
	public void onDataSetChanged() {
		//the widget only shows habits for users with access and premium (or extras) enabled, otherwise it is cleared
		boolean userLoggedIn = LoginUtils.checkIfUserHasAccess(context);
		// This already requires userLoggedIn, so the check below passes exactly when this is true.
		boolean isPremiumWidgetsOK = userLoggedIn
									&& (SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_enabled", false)
						  			|| SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_extras_enabled", false));

		if (userLoggedIn && isPremiumWidgetsOK){
			boolean updatedOneRow = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_widget_only_update_one_row_gridview", false);

			//only update one row in the widget (not whole adapter again)
			if (habits != null && !habits.isEmpty() && returnStreaks != null && !returnStreaks.isEmpty() && updatedOneRow){
				// The row index is read with default 0 and used directly as the position in both
				// lists.
				int index = SharedPrefsUtils.getIntSharedPrefsPermissions(context, "shared_pref_row_to_be_updated_id_gridview", 0);

				// Re-reads the habit by name so the row shows its current data, then recomputes
				// the streak from that fresh habit.
				habits.set(index, DBAccess.getInstance(context).getHabit(habits.get(index).getName()));

				Habit habit = habits.get(index);
				returnStreaks.set(index, DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(habit));
			//update the whole adapter
			}else{
				habits = DBAccess.getInstance(context).getAllHabits();
				// Streaks are built only after this call, so they follow the list it leaves.
				RestrictionUtils.limitNrOfHabits(context, habits, false);

				returnStreaks.clear();
				for (Habit dbHabit : habits){
					returnStreaks.add(DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(dbHabit));
				}
			}
			//reset
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_widget_only_update_one_row_gridview", false);
		//clear contents
		}else{
			// On the first call both lists are still null, so they are created rather than
			// cleared.
			if (habits != null){
				habits.clear();
				returnStreaks.clear();
			}else{
				habits = new ArrayList<>();
				returnStreaks = new ArrayList<>();
			}
		}
		
	}

}
