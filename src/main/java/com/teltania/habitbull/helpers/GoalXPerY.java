package com.teltania.habitbull.helpers;

import android.util.SparseArray;

/**
 * Represents a Goal which consists of having X times of a certain activity per
 * Y day(s). (X times of activity Y per day(s)). This Y is represented by
 * the @PerY enum, which has a constant integer value, a getter and a method
 * to get the enum constant back from its integer value.
 */
public class GoalXPerY extends Goal  {

    private int numberOfTimesX;
    private PerY perY;

    public GoalXPerY(int numberOfTimesX, PerY perY, int target) {
        this.numberOfTimesX = numberOfTimesX;
        this.perY = perY;
        super.setTarget(target);
    }

    public int getNumberOfTimesX() {
        return numberOfTimesX;
    }

    public void setNumberOfTimesX(int numberOfTimesX) {
        this.numberOfTimesX = numberOfTimesX;
    }

    public PerY getPerY() {
        return perY;
    }

    public void setPerY(PerY perY) {
        this.perY = perY;
    }

    /**
     * Enum definining which values exist for y in "X times of a certain activity per Y day(s)"
     */
    public enum PerY {
        /**
         * These ints are the keys valueOf(int) looks up; renumbering them changes which constant a
         * stored int maps back to.
         */
        WEEK(0), MONTH(1), YEAR(2);

        private final int value;
        private PerY(int value) {
            this.value = value;
        }

        /**
         * Filled once by the static block below from values().
         */
        private static SparseArray<PerY> map = new SparseArray<PerY>();

        static {
            for (PerY perY : PerY.values()) {
                map.put(perY.value, perY);
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads Enum.valueOf(String) by parameter type; an int with no constant, such as 3,
         * returns null.
         */
        public static PerY valueOf(int perYInt) {
            return map.get(perYInt);
        }
    }

}
