package com.teltania.habitbull.utils;

import java.util.HashMap;
import java.util.Map;

/*
 * The habit categories (level 1, then its level 2 categories) by their English names, as the category list of
 * the server holds them. The app refers to a category by its key: the English name without '&', ' ' and '-',
 * in lower case, which is also the name of the string resource showing it.
 */
public class CategoryUtils {

    private static final String[][] CATEGORIES = {
            {"Health & Fitness", "Exercise", "Running", "Walking", "Cycling", "Swimming", "Yoga", "Stretching", "Gym"},
            {"Food & Drink", "Eat Healthy", "Drink Water", "Eat Fruit & Vegetables", "No Sugar", "No Snacking", "Cook At Home"},
            {"Quit Bad Habits", "Quit Smoking", "Drink Less Alcohol", "No Fast Food", "Less Social Media", "Less TV", "Stop Nail Biting"},
            {"Mind & Wellbeing", "Meditate", "Gratitude", "Journal", "Sleep Early", "Go Outside"},
            {"Learning & Skills", "Read", "Learn A Language", "Practice An Instrument", "Study", "Write"},
            {"Work & Productivity", "Wake Up Early", "Plan The Day", "Inbox Zero", "Deep Work", "No Procrastination"},
            {"Family & Friends", "Call Family", "Meet Friends", "Quality Time", "Random Act Of Kindness"},
            {"Home & Money", "Clean Up", "Make The Bed", "Save Money", "Track Expenses", "No Impulse Buying"},
            {"Other", "Other Habit"}
    };

    // category key -> English name
    public static final Map<String, String> categoryKeyToEnglish = new HashMap<String, String>();
    static {
        for (String[] categories : CATEGORIES) {
            for (String category : categories) {
                categoryKeyToEnglish.put(category.replace("&", "").replace(" ", "").replace("-", "").toLowerCase(), category);
            }
        }
    }
}
