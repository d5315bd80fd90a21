/*
 * Array helpers for numeric series: distinct values, median, median absolute deviation, an outlier
 * test built on them, min and max with or without outliers, value removal and zero-padded slicing.
 * The outlier test calls getMedian and getDistinct, and both sort the Double array they receive in
 * place. The double[] entry points therefore box into a fresh array first, which leaves the
 * caller's order intact.
 */
package com.teltania.habitbull.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class MathUtils {

    /**
     * Multiplier on the median absolute deviation for the band test used when that deviation is
     * zero.
     */
    private static final double THRESHOLD = 3;

    /**
     * The result comes out sorted ascending as a side effect of the boxed overload.
     */
    public static double[] getDistinct(double[] array) {
        return toPrimitiveDouble(getDistinct(toObjectDouble(array)));
    }

    /**
     * Sorts the caller's array in place, then keeps the first of each run of equal values, so
     * [3,1,3,2] gives [1,2,3]. Requires at least one element, because array[0] is read
     * unconditionally.
     */
    public static Double[] getDistinct(Double[] array) {
        int size = array.length;
        Arrays.sort(array);
        ArrayList<Double> distinctArray = new ArrayList<Double>();
        distinctArray.add(array[0]);
        for (int i = 1; i < size; i++) {
            // compareTo treats NaN as equal to NaN and 0.0 as different from -0.0.
            if (array[i].compareTo(array[i-1]) != 0) {
                distinctArray.add(array[i]);
            }
        }
        return distinctArray.toArray(new Double[0]);
    }

    /**
     * Sorts the caller's array in place; even sizes average the two middle values, so [4,1,3,2]
     * gives 2.5, odd [5,1,3] gives 3, and an empty array gives 0.0.
     */
    public static double getMedian(Double[] array) {
        int size = array.length;
        Arrays.sort(array);
        if (size == 0) {
            return 0.0;
        }
        else if (size%2 == 0) {
            return ((array[size/2] + array[size/2 - 1])/ 2.0);
        }
        return  array[size/2];
    }

    /**
     * Median of each value's distance from the given median: [1,2,3,4] around 2.5 gives distances
     * [1.5,0.5,0.5,1.5] and a result of 1.0.
     */
    public static double getMedianAbsDev(Double[] array, double median) {
        int size = array.length;
        Double[] absOfDevs = new Double[size];
        for (int i = 0; i < size; i++) {
            absOfDevs[i] = Math.abs(array[i] - median);
        }
        return getMedian(absOfDevs);
    }

    public static boolean isOutlier(double[] array, double value) {
        return isOutlier(toObjectDouble(array), value);
    }

    /**
     * The median is taken over all values but the deviation over distinct values only; a non-empty
     * array is required because getDistinct reads its first element.
     */
    public static boolean isOutlier(Double[] array, double value) {
        double median = getMedian(array);
        double absoluteMedianDev = getMedianAbsDev(getDistinct(array), median);
        double treshold = THRESHOLD * absoluteMedianDev;

        boolean notInThreshold = false;
        if (Double.compare(Math.abs(value), median + treshold) > 0 ||
                Double.compare(Math.abs(value), median - treshold) < 0) {
            notInThreshold = true;
        }

        // A non-zero deviation lets the modified z-score decide: for [1,2,3,4,100] the median is 3
        // and the deviation 1, so 100 scores 0.6745*97 = 65.4 > 3.5 and is an outlier, while 1
        // scores 1.35 and is not.
        if (Double.compare(absoluteMedianDev, 0) != 0) {
            double measurement = (0.6745 * (Math.abs(value - median))) / absoluteMedianDev;
            return Double.compare(measurement, 3.5) > 0;
        }

        // Reached only when the deviation is zero, so the band collapses to the median and any
        // value whose absolute value differs from it counts as an outlier: [10,10,10] flags 11 but
        // not 10.
        return notInThreshold;
    }

    public static Double[] toObjectDouble(double[] array) {
        int arrayLength = array.length;
        Double[] toReturn = new Double[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            toReturn[i] = Double.valueOf(array[i]);
        }
        return toReturn;
    }

    /**
     * Unboxing throws NullPointerException on a null element.
     */
    public static double[] toPrimitiveDouble(Double[] array) {
        int arrayLength = array.length;
        double[] toReturn = new double[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            toReturn[i] = array[i];
        }
        return toReturn;
    }

    /**
     * Smallest value that is not an outlier relative to the whole array, with a fresh boxed copy
     * and sorts for each element. Returns Double.MAX_VALUE when the array is empty or every value
     * is an outlier; [1,2,3,4,100] gives 1.
     */
    public static double getMinValueNoOutliers(double[] valuesEachDay) {

        double toReturn = Double.MAX_VALUE;
        int index = valuesEachDay.length;
        if (valuesEachDay.length > 0) {
            for (int i = 0; i < index; i++) {
                if (!isOutlier(valuesEachDay, valuesEachDay[i])) {
                    if (Double.compare(toReturn, valuesEachDay[i]) > 0) {
                        toReturn = valuesEachDay[i];
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Mirror of the minimum search: [1,2,3,4,100] gives 4 because 100 is excluded, and the empty
     * or all-outlier case returns -Double.MAX_VALUE.
     */
    public static double getMaxValueNoOutliers(double[] valuesEachDay) {

        // -Double.MAX_VALUE is the most negative finite double, whereas Double.MIN_VALUE would be
        // the smallest positive one.
        double toReturn = -Double.MAX_VALUE;
        int index = valuesEachDay.length;
        if (valuesEachDay.length > 0) {
            for (int i = 0; i < index; i++) {
                if (!isOutlier(valuesEachDay, valuesEachDay[i])) {
                    if (Double.compare(toReturn, valuesEachDay[i]) < 0) {
                        toReturn = valuesEachDay[i];
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Plain minimum, with the same Double.MAX_VALUE result for an empty array.
     */
    public static double getMinValue(double[] valuesEachDay) {

        double toReturn = Double.MAX_VALUE;
        int index = valuesEachDay.length;
        if (valuesEachDay.length > 0) {
            for (int i = 0; i < index; i++) {
                if (Double.compare(toReturn, valuesEachDay[i]) > 0) {
                    toReturn = valuesEachDay[i];
                }
            }
        }
        return toReturn;
    }

    public static double getMaxValue(double[] valuesEachDay) {

        double toReturn = -Double.MAX_VALUE;
        int index = valuesEachDay.length;
        if (valuesEachDay.length > 0) {
            for (int i = 0; i < index; i++) {
                if (Double.compare(toReturn, valuesEachDay[i]) < 0) {
                    toReturn = valuesEachDay[i];
                }
            }
        }
        return toReturn;
    }

    /**
     * Returns a new array without any element equal to value under Double.compare, keeping order,
     * so [1,2,1,3] minus 1 gives [2,3]; the first pass counts matches so the result can be sized
     * exactly.
     */
    public static double[] removeElementsFromArray(double[] arrayOfValues, double value) {

        int length = arrayOfValues.length;
        int counter = 0;
        boolean[] flags = new boolean[length];
        for (int i = 0; i < length; i++) {
            if (Double.compare(arrayOfValues[i], value) == 0) {
                counter++;
                flags[i] = true;
            }
            else {
                flags[i] = false;
            }
        }
        double[] tempToReturn = new double[length-counter];
        int index = 0;
        for (int i = 0; i < length; i++) {
            if (!flags[i]) {
                tempToReturn[index] = arrayOfValues[i];
                index++;
            }
        }
        return tempToReturn;
    }

    /**
     * Builds nrZerosBefore zeros followed by nrValuesCopy values from startIndex, so [5,6,7,8]
     * with start 1, 2 zeros and 2 values gives [0,0,6,7]; startIndex + nrValuesCopy must not
     * exceed the source length.
     */
    public static int[] copyArray(int[] arrayOfValues, int startIndex, int nrZerosBefore, int nrValuesCopy) {

        int totalLength = nrValuesCopy + nrZerosBefore;
        int[] tempToReturn = new int[totalLength];

        int index = 0;
        for (int i = 0; i < totalLength; i++) {
            if (i < nrZerosBefore) {
                tempToReturn[i] = 0;
            }
            else {
                tempToReturn[i] = arrayOfValues[startIndex+index];
                index++;
            }
        }

        return tempToReturn;
    }

    /**
     * Same layout as the int version, padded with 0.0.
     */
    public static double[] copyArray(double[] arrayOfValues, int startIndex, int nrZerosBefore, int nrValuesCopy) {

        int totalLength = nrValuesCopy + nrZerosBefore;
        double[] tempToReturn = new double[totalLength];

        int index = 0;
        for (int i = 0; i < totalLength; i++) {
            if (i < nrZerosBefore) {
                tempToReturn[i] = 0.0d;
            }
            else {
                tempToReturn[i] = arrayOfValues[startIndex+index];
                index++;
            }
        }

        return tempToReturn;
    }

    /**
     * Same layout, padded with false.
     */
    public static boolean[] copyArray(boolean[] arrayOfValues, int startIndex, int nrZerosBefore, int nrValuesCopy) {

        int totalLength = nrValuesCopy + nrZerosBefore;
        boolean[] tempToReturn = new boolean[totalLength];

        int index = 0;
        for (int i = 0; i < totalLength; i++) {
            if (i < nrZerosBefore) {
                tempToReturn[i] = false;
            }
            else {
                tempToReturn[i] = arrayOfValues[startIndex+index];
                index++;
            }
        }

        return tempToReturn;
    }

}
