package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.util.Log;
import com.teltania.habitbull.helpers.Day;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.ReturnStreak;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DBAccess {
	
	private Context context;
	
	/**
	 * Gets the habit's category from the db for the specified habit. 
	 * @param habitId - The specified habit.
	 * @return - The habit's category name or null if not exists/success.
	 */
	public String getHabitCategory(Habit habitId) {
		String habitCategoryName = null;
		Cursor c = null;
		String query = "SELECT HabitCategoryLevel2Name "
				+ "FROM HabitCategory AS hcat "
				+ "  INNER JOIN Habit h "
				+ "     ON hcat.HabitCategoryId = h.HabitCategoryId "
				+ "WHERE h.HabitName = ?;";
		
		String[] values = new String[] { habitId.getName() };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			
			if(c != null) {
				int index = c.getColumnIndex("HabitCategoryLevel2Name");
				
				if(c.getCount() < 1) {
					//We found no Habit Category for the Habit we selected!!
					Log.wtf("DBAccess", "No habit category.");
					return habitCategoryName;
				}
				while (c.moveToNext()) {
					habitCategoryName = c.getString(index);
				}
				Log.v("DBAccess", "Habit Category retrieved.");
			} else {
				Log.v("DBAccess", "Habit Category could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit Category could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitCategoryName;
	}
	
	/**
	 * Get the habit's category id for the specified habit
	 * @param habit - The specified habit.
	 * @return - The habit's category id or -1.
	 */
	public int getHabitCategoryId(Habit habit) {
		int habitCategoryId = -1;
		Cursor c = null;
		String query = "SELECT HabitCategoryId "
				+ "FROM Habit h "
				+ "WHERE h.HabitName = ?;";

		String[] values = new String[] { habit.getName() };

		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			if(c != null) {
				int index = c.getColumnIndex("HabitCategoryId");

				if(c.getCount() < 1) {
					// The habit probably doesn't exist in the database
					Log.wtf("DBAccess", "No habit category id.");
					return habitCategoryId;
				}
				while (c.moveToNext()) {
					habitCategoryId = c.getInt(index);
				}
				Log.v("DBAccess", "Habit Category Id retrieved.");
			} else {
				Log.v("DBAccess", "Habit Category Id could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit Category Id could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitCategoryId;
	}
	
	/**
	 * Gets the colour int (RGB) for the specified habit.
	 * @param habitId - Habit to get the colour for.
	 * @return - Colour int or 0 if not succeeded.
	 */
	public int getHabitColour(Habit habitId) {
		int color = 0;
		Cursor c = null;
		String query = "SELECT ColourValue "
				+ "FROM Colour AS col "
				+ "  INNER JOIN Habit h "
				+ "     ON col.ColourId = h.ColourId "
				+ "WHERE h.HabitName = ?;";
		
		String[] values = new String[] { habitId.getName() };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			if(c != null) {
				int index = c.getColumnIndex("ColourValue");
				if(c.getCount() < 1) {
					//We found no Colour for the Habit we selected
					Log.wtf("DBAccess", "No habit colour.");
					return color;
				}
				while (c.moveToNext()) {
					color = Color.parseColor(c.getString(index));
				}
				Log.v("DBAccess", "Habit Colour retrieved.");
			} else {
				Log.v("DBAccess", "Habit Colour could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit Colour could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return color;
	}
	
	/**
	 * Gets the number of active habits. Equivalent to getHabitCount(false)
	 * @return - The number of active habits.
	 */
	public int getHabitCount() {
		return getHabitCount(false);
	}
	
	/**
	 * Gets the number of habits. If includeNonActivated is true, habits that are not
	 * active will also be returned in this count.
	 * @param includeNonActivated - True to include inactive habits in the count.
	 * @return - The number of habits found in the database.
	 */
	public int getHabitCount(boolean includeNonActivated) {
		int habitCount = 0;
		Cursor c = null;
		String query = "SELECT COUNT(1) AS HabitCount ";
		
		if(includeNonActivated) {
			query += "FROM Habit ;";
		} else {
			query += "FROM Habit "
					+ "WHERE IsActive = 1;";
		}
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);	
			if(c != null) {
				c.moveToFirst();
				habitCount = c.getInt(c.getColumnIndex("HabitCount"));
				Log.v("DBAccess", "Habit count retrieved.");
			} else {
				Log.v("DBAccess", "Habit count cannot be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit count cannot be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitCount;
	}
	
	/**
	 * Using the habit's name and date, the data is retrieved for that point if it exists. If
	 * no data exists or the query fails, null is returned.
	 * @param habit - The habit to get data from
	 * @param date - The specific date in which the habit information is gathered for (yyyy-mm-dd format)
	 * @return - If no data exists, null is returned. If successful, the data for that date. 
	 */
	public Day getHabitData(Habit habit, String date) {
		Double data = 0D;
		Cursor c = null;
		String query = "SELECT    hd.Value AS Value "
				+ "FROM HabitData AS hd "
				+ "  INNER JOIN Habit AS h "
				+ "    ON hd.HabitId = h.HabitId "
				+ "  INNER JOIN CalendarDate cd "
				+ "     ON hd.CalendarDateId = cd.CalendarDateId "
				+ "WHERE HabitName = ? "
				+ "  AND h.IsActive = 1 "
				+ "  AND cd.CalendarDate = ?";
		
		String[] values = new String[] { habit.getName(), date };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			
			if(c != null) {
				int index = c.getColumnIndex("Value");
				if(c.getCount() < 1) {
					//We found no HabitData for the Habit we selected on the given date
					Log.v("DBAccess", "HabitData does not exist for specified parameters.");
					return null;
				}
				while (c.moveToNext()) {
					data = c.getDouble(index);
				}
				Log.v("DBAccess", "HabitData retrieved.");
			} else {
				Log.v("DBAccess", "HabitId cannot be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "HabitId cannot be retrieved.");
			e.printStackTrace();
			return null;
		} finally {
			if(c != null) { c.close(); }
		}
		
		return new Day(habit, date, data);
	}
	
	/**
	 * The habit's setting to sort by is retrieved. If
	 * habit order could not be retrieved, null is returned.
	 * @return - The habit order setting or null if unsuccessful.
	 */
	public String getHabitOrderSetting() {
		String habitOrder = null;
		Cursor c = null;

		String query = "SELECT SettingValue "
				+ "FROM AppSetting "
				+ "WHERE SettingName = 'Habit Order Type';";
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);
			
			if(c != null) {
				int index = c.getColumnIndex("SettingValue");
				
				if(c.getCount() < 1) {
					// The habit order type has not been set or is unretrievable.
					Log.v("DBAccess", "AppSetting Habit Order Type could not be retrieved.");
					return habitOrder;
				}
				while (c.moveToNext()) {
					habitOrder = c.getString(index);
				}
				Log.v("DBAccess", "AppSetting Habit Order Type retrieved.");
			} else {
				Log.v("DBAccess", "AppSetting Habit Order Type could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "AppSetting Habit Order Type could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitOrder;
	}
	
	/**
	 * Given a habit, the habit type is retrieved. If habit type could not be
	 * retrieved, null is returned.
	 * @return - The habit type or null if unsuccessful.
	 */
	public String getHabitType(Habit habit) {
		String habitType = null;
		Cursor c = null;
		String query = "SELECT ht.HabitTypeName AS HabitTypeName "
				+ "FROM HabitType AS ht "
				+ "  INNER JOIN Habit AS h "
				+ "     ON ht.HabitTypeId = h.HabitTypeId "
				+ "WHERE HabitName = ? "
				+ "  AND h.IsActive = 1 ";
		
		String[] values = new String[] { habit.getName() };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			
			if(c != null) {
				int index = c.getColumnIndex("HabitTypeName");
				if(c.getCount() < 1) {
					//We found no HabitType for the Habit we selected
					Log.e("DBAccess", "HabitType does not exist for specified parameters.");
					return null;
				}
				while (c.moveToNext()) {
					habitType = c.getString(index);
				}
				Log.v("DBAccess", "HabitTypeName retrieved.");
			} else {
				Log.v("DBAccess", "HabitTypeName cannot be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "HabitTypeName cannot be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitType;
	}
	
	/**
	 * The last data collection date-time is retrieved. If it could not be retrieved,
	 * then null is returned.
	 * @return - The last data collection date-time or null if unsuccessful.
	 */
	public String getLastDataCollectionDateTime() {
		String lastCollectionDateTime = null;
		Cursor c = null;

		String query = "SELECT AppInfoValue "
    		+ "FROM AppInfo "
    		+ "WHERE AppInfoName = 'Last Data Collection';";
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);
			
			if(c != null) {
				c.moveToFirst();
				lastCollectionDateTime = c
						.getString(c.getColumnIndex("AppInfoValue"));
				Log.v("DBAccess", "Last Data Collection datetime retrieved.");
			} else {
				Log.v("DBAccess", "Last Data Collection datetime could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Last Data Collection datetime could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return lastCollectionDateTime;
	}
	
	/**
	 * The minimum date is retrieved from the CalendarDate table and stored in the String array.
	 * The maximum date is retrieved from the CalendarDate table and stored in the String array.
	 * This is returned.
	 * @return - String array of length 2 with min and max dates respectively.
	 */
	public String[] getMinAndMaxDates() {
		String[] minMaxDates = new String[2];
		Cursor minCursor = null;
		Cursor maxCursor = null;
		
		String minQuery = "SELECT   MIN(CalendarDate) AS minDate "
				+ "FROM CalendarDate;";
		
		String maxQuery = "SELECT   MAX(CalendarDate) AS maxDate "
				+ "FROM CalendarDate;";
		
		try {
			minCursor = DBHelper.getInstance(context).getDatabase().rawQuery(minQuery, null);
			maxCursor = DBHelper.getInstance(context).getDatabase().rawQuery(maxQuery, null);
			
			if(minCursor != null && maxCursor != null) {
				minCursor.moveToFirst();
				maxCursor.moveToFirst();
				
				minMaxDates[0] = minCursor.getString(minCursor
						.getColumnIndex("minDate"));
				minMaxDates[1] = maxCursor.getString(maxCursor
						.getColumnIndex("maxDate"));
				
				Log.v("DBAccess", "Min and Max dates from CalendarDate retrieved.");
			} else {
				Log.v("DBAccess", "Min and Max dates from CalendarDate could not be retrieved.");
			}
		} catch(SQLException e) {
			Log.e("DBAccess", "Min and Max dates from CalendarDate could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(minCursor != null) { minCursor.close(); }
			if(maxCursor != null) { maxCursor.close(); }
		}
		
		return minMaxDates;
	}
	
	private final HashMap<String, ReturnStreak> cachedStreaks = new HashMap<String, ReturnStreak>();
	
	/**
	 * Using the habit, the cached streak data is looked up (computed first if missing).
	 * The streak and todayPossibleStreakCompletion are determined for
	 * the dates specified and returned inside a ReturnStreak object.
	 * @param habit - Habit to get streak and possible completion for.
	 * @param startDate - The starting date to perform the query (Inclusive start date, yyyy-mm-dd format)
	 * @param endDate - The ending date to perform the query (Inclusive end date, yyyy-mm-dd format)
	 * @return - Returns a streak object for that habit and date range specified. 
	 */
	public ReturnStreak getStreakAndPossibleStreakCompletion(Habit habit, String startDate, String endDate) {
		String habitName = habit.getName();
		ReturnStreak streak = cachedStreaks.get(habitName);
		if(streak == null) {
			getStreakAndPossibleStreakCompletion(habit);
			streak = cachedStreaks.get(habitName);
		}

		return streak.getReturnStreakFor(startDate, endDate);
	}
	
	/**
	 * Using the habit, the streak and todayPossibleStreakCompletion are determined
	 * from the minimum calendar date until today and returned inside a ReturnStreak object.
	 * @param habit - Habit to get streak and possible completion for.
	 * @return - Returns a streak object for that habit up to today. 
	 */
	public ReturnStreak getStreakAndPossibleStreakCompletionUntilToday(Habit habit) {
		// Get the minimum and maximum valid dates to analyze
		String[] minMax = getMinAndMaxDates();
		
		// Get current date
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String startDate = minMax[0];
		String endDate = dt.format(new Date());
		
		return getStreakAndPossibleStreakCompletion(habit, startDate, endDate);
	}

}
