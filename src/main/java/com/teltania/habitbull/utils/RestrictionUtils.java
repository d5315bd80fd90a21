/*
 * Caps a caller's habit list in place by clearing its tail through subList, keeping the first five
 * entries, or the first hundred once a sharing flag is set. The flag comes from a
 * shared-preferences lookup under "shared_pref_features_unlocked_by_sharing" with false passed as
 * the fallback, so the lower cap applies until that key is stored.
 */
package com.teltania.habitbull.utils;

import android.content.Context;

import com.teltania.habitbull.helpers.Habit;

import java.util.ArrayList;

public class RestrictionUtils {

    public final static int MAX_HABITS_FREE_VERSION_BEFORE_SHARING = 5;
    public final static int MAX_HABITS_FREE_VERSION_AFTER_SHARING = 100;

    public static void limitNrOfHabits(Context context,
                                       ArrayList<Habit> allHabits,
                                       boolean isPro) {

        boolean isFeatureUnlockedBySharing =
                SharedPrefsUtils.getBoolSharedPrefsPermissions(context,
                        "shared_pref_features_unlocked_by_sharing", false);

        if (isFeatureUnlockedBySharing) {
            if (allHabits.size() > MAX_HABITS_FREE_VERSION_AFTER_SHARING) {
                allHabits.subList(MAX_HABITS_FREE_VERSION_AFTER_SHARING,
                        allHabits.size()).clear();
            }
        }
        else {
            // Clearing the subList view removes those elements from allHabits itself; with 7
            // habits and no flag, indices 5 and 6 are removed.
            if (allHabits.size() > MAX_HABITS_FREE_VERSION_BEFORE_SHARING) {
                allHabits.subList(MAX_HABITS_FREE_VERSION_BEFORE_SHARING,
                        allHabits.size()).clear();
            }
        }
    }

}
