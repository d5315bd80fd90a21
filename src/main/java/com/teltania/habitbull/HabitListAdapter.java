/*
 * Adapts a list of habits to rows, with different content for active and inactive habits. For an
 * active habit it reads streak, success percentage and goal target from DBAccess, tints the row of
 * the habit the first calendar fragment shows in single-habit mode, and picks today's status icon
 * from the color scheme. Tapping or long-pressing that icon records today's value through
 * HabitUtils.setUnits and then asks HabitActivity to refresh. Inactive rows are dimmed and show
 * only name and color. The status bitmaps are built once in the constructor and shared by every
 * row, and the context must be an Activity (a HabitActivity for the tap handlers).
 */
package com.teltania.habitbull;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.fragments.CalendarFragment;
import com.teltania.habitbull.fragments.LeftDrawerFragment;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.helpers.User;
import com.teltania.habitbull.utils.BitmapUtils;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.HabitUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HabitListAdapter extends ArrayAdapter<Habit>
{

    /**
     * Row layout inflated for both active and inactive habits, so a recycled row fits either
     * branch of getView.
     */
    int              layoutResourceId;
    Context          context;
    /**
     * Backing list read by getCount, getItem and getView.
     */
    ArrayList<Habit> habits                     = null;
    Bitmap           circleInnerRed;
    Bitmap           circleInnerGreen;
    Bitmap           circleInnerYellow;
    Bitmap           circleInnerGray;
    Bitmap           circleInnerBlue;
    Bitmap           circleInnerYellowLight;
    Bitmap           cross;
    Bitmap           crossYellow;
    Bitmap           check;
    /**
     * Reread from shared preferences on every bind, so a scheme change shows on the next redraw
     * without a new adapter.
     */
    String           colorScheme;
    boolean          flashReminder              = false;
    /**
     * When true the layout has no today-status frame, and every use of habitSuccessToday is
     * guarded by this flag.
     */
    boolean          isSmallLeftDrawer          = false;
    /**
     * Path to HabitActivity and its calendar fragments, used to find which habit is on screen.
     */
    LeftDrawerFragment leftDrawerFragment;
    User user;
    Habit            currentHabitToEditAlarmOf;
    HabitHolder      currentHabitHolderToEditAlarmOf;

    public HabitListAdapter (Context context, int layoutResourceId, ArrayList<Habit> habits, LeftDrawerFragment leftDrawerFragment, boolean flashReminder, boolean isSmallLeftDrawer)
        {
            // The list also goes to ArrayAdapter, but the overridden getCount and getItem read the
            // habits field instead.
            super (context, layoutResourceId, habits);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.habits = habits;

            this.leftDrawerFragment = leftDrawerFragment;
            // Calls getUser on the fragment, so leftDrawerFragment must be non-null here.
            this.user = leftDrawerFragment.getUser();

            // Six circle bitmaps that differ only in color, each 40dp square with the sixth
            // argument at 0.40 of that size, built once here so getView does no bitmap work per
            // row.
            this.circleInnerRed = BitmapUtils.returnCircleBitmap (ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.40f, BitmapUtils.COLOR_RED);
            this.circleInnerGreen = BitmapUtils.returnCircleBitmap (ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.40f, BitmapUtils.COLOR_GREEN);
            this.circleInnerYellow = BitmapUtils.returnCircleBitmap (ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.40f, BitmapUtils.COLOR_YELLOW);
            this.circleInnerGray = BitmapUtils.returnCircleBitmap (ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.40f, BitmapUtils.COLOR_GRAY);
            this.circleInnerBlue = BitmapUtils.returnCircleBitmap (ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.40f, BitmapUtils.COLOR_BLUE);
            this.circleInnerYellowLight = BitmapUtils.returnCircleBitmap (ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.40f, BitmapUtils.COLOR_YELLOW_LIGHT);

            // Drawable icons scaled to the same 40dp box as the circles so they can take turns in
            // the same ImageView.
            this.cross = BitmapUtils.returnScaledBitmap (context, R.drawable.cross, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));
            this.crossYellow = BitmapUtils.returnScaledBitmap (context, R.drawable.crossyellow, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));
            this.check = BitmapUtils.returnScaledBitmap (context, R.drawable.check, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));

            this.flashReminder = flashReminder;

            this.isSmallLeftDrawer = isSmallLeftDrawer;
        }

    @Override
    public int getCount ()
        {
            // Counts the habits field, so the row count follows setHabits.
            return habits.size ();
        }


    @Override
    public Habit getItem (int position)
        {
            return habits.get (position);
        }


    /**
     * Branches on the habit's active flag, and each branch builds or reuses the same HabitHolder
     * layout, then resets every field it relies on because the row may last have shown the other
     * kind of habit.
     */
    public View getView (final int positionFinal, View rowView, ViewGroup parent)
    {
        if (habits.get(positionFinal).getIsActive())    //for a active habit
        {
            // Falls back to scheme 0 when no preference is stored.
            colorScheme = SharedPrefsUtils.getStringSharedPrefsDefault (context, R.string.pref_color_scheme, context.getString (R.string.pref_color_scheme_0));
            HabitHolder holder = null;

            if (rowView == null)
            {
                // Casts the context, so the adapter must be created with an Activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater ();
                rowView = inflater.inflate (layoutResourceId, parent, false);

                holder = new HabitHolder ();
                holder.habitTitle = (TextView) rowView.findViewById (R.id.habit_title);
                holder.habitColor =  rowView.findViewById (R.id.habit_color_view);
                holder.habitScore = (TextView) rowView.findViewById (R.id.habit_score);
                holder.habitPercentage = (TextView) rowView.findViewById (R.id.habit_percentage);
                holder.habitSettings = (ImageView) rowView.findViewById (R.id.habitsettings);
                holder.habitAlarm = (ImageView) rowView.findViewById (R.id.alarmtoggle);
                // In a small drawer this holder field stays null.
                if (!isSmallLeftDrawer) holder.habitSuccessToday = (FrameLayout) rowView.findViewById (R.id.habitsuccesstoday);
                holder.pBarTarget = (ProgressBar) rowView.findViewById (R.id.left_drawer_progress_bar_target);
                holder.linkImage = (ImageView) rowView.findViewById (R.id.left_drawer_row_link_image);

                rowView.setTag (holder);

            }
            else
            {
                holder = (HabitHolder) rowView.getTag ();
            }

            final Habit habit = habits.get(positionFinal);

            //Populate streak and completion
            ReturnStreak returnStreak = DBAccess.getInstance (getContext()).getStreakAndPossibleStreakCompletionUntilToday (habit);
            // Stats come from the habit's whole history up to today.
            int streak = returnStreak.getCurrentStreak ();
            double percentSuccessful = returnStreak.getPercentSuccessful();
            // A target of zero or below means no goal, so the progress bar is hidden.
            int target = returnStreak.getGoal().getTarget();

            // An inactive habit's row hides these views, so they are shown again before filling
            // them in.
            holder.habitScore.setVisibility(View.VISIBLE);
            holder.habitPercentage.setVisibility(View.VISIBLE);
            holder.habitSettings.setVisibility(View.VISIBLE);
            holder.habitAlarm.setVisibility(View.VISIBLE);
            if (!isSmallLeftDrawer) holder.habitSuccessToday.setVisibility(View.VISIBLE);
            if (target > 0)
            {
                // Progress is the streak as a truncated percentage of the target, e.g. streak 3
                // and target 7 give 3 / 7.0 * 100 = 42.86, shown as 42. ProgressBar clamps values
                // above its max.
                holder.pBarTarget.setProgress((int)(streak / Double.valueOf(target) * 100));
                holder.pBarTarget.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.pBarTarget.setVisibility(View.GONE);
            }

            // Restores full opacity and the plain backgrounds, since a recycled row may still
            // carry an inactive row's 0.5 alpha or the highlight tint below.
            rowView.findViewById (R.id.habit_linlayout).setAlpha (1);
            ((LinearLayout) rowView.findViewById (R.id.habit_linlayout)).setBackgroundColor (PersistentData.getInstance (getContext()).isDarkMode() ? context.getResources().getColor(R.color.dark_theme_grey_bg) : context.getResources().getColor(R.color.very_light_grey));
            ((LinearLayout) rowView.findViewById (R.id.habit_non_color_view)).setBackgroundColor (PersistentData.getInstance (getContext()).isDarkMode() ? context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker) : context.getResources().getColor(R.color.white));

            //set background of the habit depending on the habit selected/displayed
            if (leftDrawerFragment != null &&
                    leftDrawerFragment.getHabitActivity() != null &&
                    leftDrawerFragment.getHabitActivity().getCalendarFragments() != null &&
                    leftDrawerFragment.getHabitActivity().getCalendarFragments().length > 0 &&
                    leftDrawerFragment.getHabitActivity().getCalendarFragments()[0] != null)
            {
                // Only the first calendar fragment decides which habit is highlighted.
                CalendarFragment currentFragment = leftDrawerFragment.getHabitActivity().getCalendarFragments()[0];
                //only color left drawer row background if switching to another single habit
                if (currentFragment.getCalendarView() != null && !currentFragment.getCalendarView().isWeeklyMode())
                {
                    // Matching is by name, so every habit sharing the displayed habit's name gets
                    // the tint.
                    if (currentFragment.getCurrentHabit().getName().equals(habit.getName()))
                    {
                        int color;
                        if (PersistentData.getInstance (getContext()).isDarkMode())
                        {
                            color = context.getResources().getColor(R.color.hb_green);
                        }
                        else
                        {
                            color = context.getResources().getColor(R.color.hb_purple);
                        }
                        // Alpha 30 of 255 gives a faint wash (about 12% opacity) of green in dark
                        // mode or purple in light mode over the row's inner background.
                        int alpha = 30;
                        int red = Color.red (color);
                        int green = Color.green (color);
                        int blue = Color.blue (color);
                        int alphaColor = Color.argb (alpha, red, green, blue);
                        ((LinearLayout) rowView.findViewById (R.id.habit_non_color_view)).setBackgroundColor (alphaColor);
                    }
                }
            }


            holder.habitTitle.setText (habit.getName());
            holder.habitColor.setBackgroundColor (habit.getColor());
            holder.habitScore.setText (String.valueOf(streak));
            // Rounds to a whole number with grouping, e.g. 66.6 is shown as "67%".
            holder.habitPercentage.setText (String.format ("%1$,.0f", percentSuccessful) + "%");

            holder.habitTitle.setTextColor (context.getResources().getColor(PersistentData.getInstance (getContext()).isDarkMode() ? R.color.white : R.color.dark_grey));
            holder.habitScore.setTextColor (context.getResources().getColor(PersistentData.getInstance (getContext()).isDarkMode() ? R.color.white : R.color.dark_grey));
            holder.habitPercentage.setTextColor (context.getResources().getColor(PersistentData.getInstance (getContext()).isDarkMode() ? R.color.white : R.color.dark_grey));

            // These two icons end up hidden on active rows as well, overriding the VISIBLE set
            // earlier in this branch.
            holder.habitSettings.setVisibility (View.GONE);
            holder.habitAlarm.setVisibility (View.GONE);

            //Today button set image and set today button on click listener
            final Calendar cal = Calendar.getInstance ();
            // Today's date key, built from day, the zero-based Calendar.MONTH and year. Both
            // strings are captured by the listeners, so a tap records against the day the row was
            // last bound.
            final String date = DateTimeUtils.dayMonthYearToString (cal.get (Calendar.DAY_OF_MONTH), cal.get (Calendar.MONTH),
                    cal.get (Calendar.YEAR));
            // Display form of today: day without a leading zero, short month name and four-digit
            // year, in the default locale.
            final String dateString = new SimpleDateFormat ("d MMM yyyy").format(cal.getTime());

            if (!isSmallLeftDrawer)  //dont show the success today image if it is a small drawer
            {
                ImageView habitSuccessTodayImage = (ImageView) holder.habitSuccessToday.findViewById (R.id.habitsuccesstoday_1);
                // Resets image and alpha first, because a recycled row may hold the faded yellow
                // cross at alpha 120.
                habitSuccessTodayImage.setImageResource (R.drawable.alarmtoggle);
                habitSuccessTodayImage.setAlpha (255);  //revert to full alpha

                // Querying from today to today returns one-day arrays, so index 0 below is today.
                ReturnStreak returnStreakToday = DBAccess.getInstance (context).getStreakAndPossibleStreakCompletion (habit, date, date);
                // A blank value means nothing is entered for today, which leads to the gray
                // circle.
                if (returnStreakToday.getValues()[0] != Habit.getBlankValue ())
                {
                    // Success shows green for scheme 0, blue for scheme 1, and the check for any
                    // other scheme.
                    if (returnStreakToday.getDaySuccessful()[0])
                    {
                        if (colorScheme.equals (context.getResources().getString (R.string.pref_color_scheme_0))) habitSuccessTodayImage.setImageBitmap (circleInnerGreen);
                        else if (colorScheme.equals (context.getResources().getString (R.string.pref_color_scheme_1))) habitSuccessTodayImage.setImageBitmap (circleInnerBlue);
                        else habitSuccessTodayImage.setImageBitmap (check);
                    }
                    else if (returnStreakToday.getNeedsToBeSuccessful()[0])
                    {
                        // A required day that failed shows the cross in scheme 2 and the red
                        // circle in any other scheme.
                        if (colorScheme.equals (context.getResources().getString (R.string.pref_color_scheme_2))) habitSuccessTodayImage.setImageBitmap (cross);
                        else habitSuccessTodayImage.setImageBitmap (circleInnerRed);
                    }
                    else
                    {
                        // A day that is neither successful nor required shows yellow for scheme 0,
                        // light yellow for scheme 1, and otherwise a faded yellow cross.
                        if (colorScheme.equals (context.getResources().getString (R.string.pref_color_scheme_0))) habitSuccessTodayImage.setImageBitmap (circleInnerYellow);
                        else if (colorScheme.equals (context.getResources().getString (R.string.pref_color_scheme_1))) habitSuccessTodayImage.setImageBitmap (circleInnerYellowLight);
                        else
                        {
                            habitSuccessTodayImage.setImageBitmap (crossYellow);
                            habitSuccessTodayImage.setAlpha (120);  //make it less opaque
                        }

                    }
                }
                else //not yet entered - set grey color
                {
                    habitSuccessTodayImage.setImageBitmap (circleInnerGray);
                }

                // Listeners are set on every bind, replacing those left on a recycled row, so they
                // act on this row's position.
                holder.habitSuccessToday.setOnClickListener (new View.OnClickListener ()
                {
                    public void onClick (View v)
                    {
                        // The habit is read again at tap time. The second argument is false for a
                        // tap and true for a long press, and both then refresh the habit by name
                        // through HabitActivity, so the context must be one.
                        HabitUtils.setUnits(context, false, habits.get(positionFinal), date, dateString, false, false);
                        ((HabitActivity) context).refreshHabit (habits.get(positionFinal).getName(), true);
                    }
                });

                holder.habitSuccessToday.setOnLongClickListener (new View.OnLongClickListener ()
                    {
                        public boolean onLongClick (View v)
                        {
                            HabitUtils.setUnits(context, true, habits.get(positionFinal), date, dateString, false, false);
                            ((HabitActivity) context).refreshHabit (habits.get(positionFinal).getName(), true);
                            // Returning true consumes the long press, so the plain click does not
                            // also fire.
                            return true;
                        }
                    });

            }

            //populate other habit parameters
            if (habit.getGoogleFitDataType() != null) holder.linkImage.setVisibility(View.VISIBLE);
            else holder.linkImage.setVisibility(View.GONE);

            // Link icon is set above only when the habit has a Google Fit data type.
            return rowView;
        }
        else        //show inactive habit list row
        {
            // Holder setup here matches the active branch, so a row can be recycled from one kind
            // of habit to the other.
            colorScheme = SharedPrefsUtils.getStringSharedPrefsDefault (context, R.string.pref_color_scheme, context.getString (R.string.pref_color_scheme_0));
            HabitHolder holder = null;

            if (rowView == null)
            {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater ();
                rowView = inflater.inflate (layoutResourceId, parent, false);

                holder = new HabitHolder ();
                holder.habitTitle = (TextView) rowView.findViewById (R.id.habit_title);
                holder.habitColor =  rowView.findViewById (R.id.habit_color_view);
                holder.habitScore = (TextView) rowView.findViewById (R.id.habit_score);
                holder.habitPercentage = (TextView) rowView.findViewById (R.id.habit_percentage);
                holder.habitSettings = (ImageView) rowView.findViewById (R.id.habitsettings);
                holder.habitAlarm = (ImageView) rowView.findViewById (R.id.alarmtoggle);
                if (!isSmallLeftDrawer) holder.habitSuccessToday = (FrameLayout) rowView.findViewById (R.id.habitsuccesstoday);
                holder.pBarTarget = (ProgressBar) rowView.findViewById (R.id.left_drawer_progress_bar_target);
                holder.linkImage = (ImageView) rowView.findViewById (R.id.left_drawer_row_link_image);

                rowView.setTag (holder);
            }
            else
            {
                holder = (HabitHolder) rowView.getTag ();
            }

            Habit habit = habits.get(positionFinal);

            holder.habitTitle.setText (habit.getName());
            holder.habitColor.setBackgroundColor (habit.getColor());
            // Hides every stat view the active branch shows, so a recycled active row leaves
            // nothing behind.
            holder.habitScore.setVisibility (View.GONE);
            holder.habitPercentage.setVisibility (View.GONE);
            holder.habitSettings.setVisibility (View.GONE);
            holder.habitAlarm.setVisibility (View.GONE);
            if (!isSmallLeftDrawer)  //not show if it is a small drawer
            {
                holder.habitSuccessToday.setVisibility (View.GONE);
            }
            holder.pBarTarget.setVisibility (View.GONE);
            holder.linkImage.setVisibility (View.GONE);

            //gray the row significantly to show inactive
            rowView.findViewById (R.id.habit_linlayout).setAlpha (0.5f);
            ((LinearLayout) rowView.findViewById (R.id.habit_linlayout)).setBackgroundColor (PersistentData.getInstance (getContext()).isDarkMode() ? context.getResources().getColor(R.color.dark_theme_grey_bg) : context.getResources().getColor(R.color.light_grey_transparent));
            ((LinearLayout) rowView.findViewById (R.id.habit_non_color_view)).setBackgroundColor (PersistentData.getInstance (getContext()).isDarkMode() ? context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker) : context.getResources().getColor(R.color.white));

            // Inactive rows get no click listeners set here.
            return rowView;
        }
    }


    /**
     * Returns the same list object the adapter reads, not a copy.
     */
    public ArrayList<Habit> getHabits ()
        {
            return habits;
        }


    /**
     * Swaps the list that getCount, getItem and getView read, while ArrayAdapter's own add and
     * remove still act on the list passed to the constructor.
     */
    public void setHabits (ArrayList<Habit> habits)
        {
            this.habits = habits;
        }


    public Bitmap getCircleInnerRed ()
        {
            return circleInnerRed;
        }


    /**
     * Used on the next bind that shows a failed required day; rows already drawn keep the old
     * bitmap.
     */
    public void setCircleInnerRed (Bitmap circleInnerRed)
        {
            this.circleInnerRed = circleInnerRed;
        }


    public Bitmap getCircleInnerGreen ()
        {
            return circleInnerGreen;
        }


    public void setCircleInnerGreen (Bitmap circleInnerGreen)
        {
            this.circleInnerGreen = circleInnerGreen;
        }


    public Bitmap getCircleInnerYellow ()
        {
            return circleInnerYellow;
        }


    public void setCircleInnerYellow (Bitmap circleInnerYellow)
        {
            this.circleInnerYellow = circleInnerYellow;
        }


    public Bitmap getCircleInnerGray ()
        {
            return circleInnerGray;
        }


    public void setCircleInnerGray (Bitmap circleInnerGray)
        {
            this.circleInnerGray = circleInnerGray;
        }


    /**
     * Caches one row's views. habitSuccessToday is null for rows built with isSmallLeftDrawer set.
     */
    private class HabitHolder
    {
        TextView  habitTitle;
        View      habitColor;
        TextView  habitScore;
        TextView  habitPercentage;
        ImageView habitSettings;
        FrameLayout habitSuccessToday;
        ImageView  habitAlarm;
        ProgressBar pBarTarget;
        ImageView linkImage;
    }

    public void setFlashReminder (boolean flashReminder)
        {
            this.flashReminder = flashReminder;
        }

}
