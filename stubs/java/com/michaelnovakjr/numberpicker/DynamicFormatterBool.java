// Stand-in for com.michaelnovakjr.numberpicker.DynamicFormatterBool (HabitBull's fork of michaelnovakjr's number picker).
package com.michaelnovakjr.numberpicker;

// Picker position is the value itself: -1 empty, 0 no, 1 yes.
public class DynamicFormatterBool implements NumberPicker.Formatter {

    private static final String NO = "No";
    private static final String YES = "Yes";

    @Override
    public String toString(int value) {
        if (value == 0) {
            return NO;
        } else if (value == 1) {
            return YES;
        }
        return "";
    }

    @Override
    public int fromString(String str) {
        String s = str.trim();
        if (s.length() == 0) {
            return -1;
        } else if (s.equalsIgnoreCase(NO)) {
            return 0;
        } else if (s.equalsIgnoreCase(YES)) {
            return 1;
        }
        return Integer.parseInt(s);
    }
}
