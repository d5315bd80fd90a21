/*
 * Fills a list with one row per habit, showing the habit name in its own color, the current
 * streak, the best streak and the success percentage. habits[i] and returnStreak[i] are paired by
 * index, so the two arrays must line up and returnStreak must hold at least habits.length entries,
 * since getCount counts habits only. Recycled rows reuse the four cell views cached in a
 * ViewHolder stored as the row's tag.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;

public class HabitCompareTableAdapter extends BaseAdapter
{
    /**
     * Row source; its length sets the row count.
     */
    private Habit[] habits;
    /**
     * Stats for the habit at the same index in habits.
     */
    ReturnStreak[]  returnStreak;
    private LayoutInflater lInflater;
    private Context        context;

    public HabitCompareTableAdapter (Context context, Habit[] habits, ReturnStreak[] returnStreak)
        {
            lInflater = LayoutInflater.from (context);
            this.habits = habits;
            this.returnStreak = returnStreak;
            this.context = context;
        }

    @Override
    public int getCount ()
        {
            return habits.length;
        }

    @Override
    public Object getItem (int i)
        {
            // Returns the position itself rather than a habit object.
            return i;
        }

    @Override
    public long getItemId (int i)
        {
            return i;
        }

    //this is so the list is NOT clickable
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup viewGroup)
        {
            // Reused rows come back with their holder in the tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder;

            if (convertView == null)
                {
                    convertView = lInflater.inflate (R.layout.item_habit_compare_table_row, null);
                    holder = new ViewHolder ();
                    holder.cell1 = (TextView) convertView.findViewById (R.id.item_habit_compare_table_row_first_cell);
                    holder.cell2 = (TextView) convertView.findViewById (R.id.item_habit_compare_table_row_second_cell);
                    holder.cell3 = (TextView) convertView.findViewById (R.id.item_habit_compare_table_row_third_cell);
                    holder.cell4 = (TextView) convertView.findViewById (R.id.item_habit_compare_table_row_fourth_cell);
                    convertView.setTag (holder);
                }
            else
                {
                    holder = (ViewHolder) convertView.getTag ();
                }
            holder.cell1.setText (habits[position].getName ());
            holder.cell1.setTextColor (habits[position].getColor ());
            holder.cell2.setText (String.valueOf (returnStreak[position].getCurrentStreak ()));
            holder.cell3.setText (String.valueOf (returnStreak[position].getMaxStreak ()));
            // Formats with grouping and one decimal in the default locale, then appends a percent
            // sign, e.g. 87.456 becomes "87.5%" and 1234.5 becomes "1,234.5%".
            holder.cell4.setText (String.format ("%1$,.1f", returnStreak[position].getPercentSuccessful ()) + "%");

            // Only the three number cells turn white in dark mode; the name cell keeps the habit's
            // own color set above.
            if (PersistentData.getInstance (context).isDarkMode ())
            {
                holder.cell2.setTextColor (context.getResources().getColor(R.color.white));
                holder.cell3.setTextColor (context.getResources().getColor(R.color.white));
                holder.cell4.setTextColor (context.getResources().getColor(R.color.white));
            }

            return convertView;
        }

    /**
     * Caches the four cell views of one inflated row.
     */
    static class ViewHolder
        {
            TextView  cell1;
            TextView  cell2;
            TextView  cell3;
            TextView  cell4;
        }

}
