/*
 * Holds one tracked habit's settings as a serializable value object: its kind, name, colour, value
 * range and step, streak rule, reminder time, wording and active flag. Two constructors build the
 * two kinds: a yes/no habit with a fixed range and streak rule, and a numeric habit whose range
 * and rule the caller chooses. Both constructors map the given colour through HabitUtils.colorDict
 * and read a default verb and noun from string resources. A copy constructor and plain getters and
 * setters let callers clone a habit and then edit it field by field, and the setters assign values
 * as given.
 */
package com.teltania.habitbull.helpers;

import android.content.Context;
import android.util.SparseArray;

import com.teltania.habitbull.R;
import com.teltania.habitbull.utils.HabitUtils;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Habit implements Serializable {
	/**
	 * Fixed serial version, so habits serialized earlier still deserialize after the class is
	 * recompiled, as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 3404667591386651913L;
	private HabitType habitType;
	private String name; 
	/**
	 * Copied by the copy constructor and exposed through its getter and setter, but neither value
	 * constructor assigns it, so it stays 0 until setColorPalette is called.
	 */
	private int colorPalette;
	private int color; //Either the palette value looked up in HabitUtils.colorDict or the given color itself.
	private String description; 
	private int order;
	/**
	 * Lower end of the logged value range; the yes/no constructor fixes the range to 0 through 1.
	 */
	private double minBound;
	private double maxBound;
	private double defaultValue;
	/**
	 * Together with streakBound this forms the streak rule, for example GREATER_THAN_OR_EQUAL_TO
	 * with a bound of 10; the yes/no constructor uses EQUAL_TO with a bound of 1.
	 */
	private StreakOperator streakOperator;
	private double streakBound;
	/**
	 * Step size for values; the yes/no constructor sets it to 1.
	 */
	private double grain;
	private boolean doRemind;
	private int reminderHour;
	private int reminderMinute;
	private String verb;
	private String noun;
	private boolean isActive;
	/**
	 * Stored and copied exactly as given; nothing in this class reads its content.
	 */
	private String googleFitDataType;

	/**
	 * Streak comparison with an explicit integer code for each constant; getValue and valueOf(int)
	 * convert between the code and the constant in both directions.
	 */
	public enum StreakOperator {
	    SMALLER_THAN(0), SMALLER_THAN_OR_EQUAL_TO(1), GREATER_THAN(2), GREATER_THAN_OR_EQUAL_TO(3), EQUAL_TO(4), NOT_EQUAL_TO(5);

	    private final int value;
	    /**
	     * Maps each code to its constant and is filled once by the static block below; it is
	     * declared before that block so that it is not null when the loop runs.
	     */
	    private static SparseArray<StreakOperator> map = new SparseArray<StreakOperator>();

	    StreakOperator(int value) {
	        this.value = value;
	    }

	    static {
	        for (StreakOperator streakOperator : StreakOperator.values()) {
	            map.put(streakOperator.value, streakOperator);
	        }
	    }

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Returns null for a code that has no constant, such as 6 or -1, because SparseArray.get
	     * returns null for a missing key. This overload sits beside the compiler-generated
	     * valueOf(String).
	     */
	    public static StreakOperator valueOf(int streakOperator) {
	        return map.get(streakOperator);
	    }
	}
	
	/**
	 * Habit kind with the codes 0 and 1, converted the same way as StreakOperator; valueOf
	 * likewise returns null for any other code.
	 */
	public enum HabitType {
	    NUMBER(0), BOOL(1);

	    private final int value;
	    private static SparseArray<HabitType> map = new SparseArray<HabitType>();

	    HabitType(int value) {
	        this.value = value;
	    }

	    static {
	    	for (HabitType trackingType : HabitType.values()) {
	            map.put(trackingType.value, trackingType);
	        }
	    }

	    public int getValue() {
	        return value;
	    }

	    public static HabitType valueOf(int trackingType) {
	        return map.get(trackingType);
	    }
	}

	/**
	 * Builds a yes/no habit whose range 0 to 1, step 1 and streak rule EQUAL_TO 1 are fixed, so it
	 * takes no bound, step or operator parameters. The context is used only to read the default
	 * verb and noun and is not kept.
	 */
	public Habit(Context context, String name, String description, double defaultValue, int color, int order, boolean doRemind, int reminderHour, int reminderMinute, boolean isActive, String googleFitDataType) { //BOOL
		super();
		habitType = HabitType.BOOL;
		this.name = name;
		//if one of predefined colors, set it to palette value, else use the given color as is
		Integer colorPaletteValue = HabitUtils.colorDict.get(color); 
		if (colorPaletteValue != null) {
			this.color = colorPaletteValue;
		} else {
			this.color = color;
		}
		this.description = description;
		this.order = order;
		minBound = 0;
		maxBound = 1;
		this.defaultValue = defaultValue;
		streakOperator = StreakOperator.EQUAL_TO;
		streakBound = 1;
		grain = 1;
		this.doRemind = doRemind;
		this.reminderHour = reminderHour;
		this.reminderMinute = reminderMinute;
		verb = context.getString(R.string.doo);
		noun = context.getString(R.string.something);
		this.isActive = isActive;
		this.googleFitDataType = googleFitDataType;
	}
	
	/**
	 * Builds a numeric habit and stores the range, default value, step and streak rule exactly as
	 * given, without checking, for example, that minBound is not above maxBound.
	 */
	public Habit(Context context, String name, String description, double minBound, double maxBound, double defaultValue, double grain, double streakBound, StreakOperator streakOperator, int color, int order, boolean doRemind, int reminderHour, int reminderMinute, boolean isActive, String googleFitDataType) { //NUMBER
		super();
		habitType = HabitType.NUMBER;
		this.name = name;
		//if one of predefined colors, set it to palette value, else use the given color as is
		Integer colorPaletteValue = HabitUtils.colorDict.get(color); 
		if (colorPaletteValue != null) {
			this.color = colorPaletteValue;
		} else {
			this.color = color;
		}
		this.description = description;
		this.order = order; 
		this.minBound = minBound;
		this.maxBound = maxBound;
		this.defaultValue = defaultValue;
		this.streakOperator = streakOperator;
		this.streakBound = streakBound;
		this.grain = grain;
		this.doRemind = doRemind;
		this.reminderHour = reminderHour;
		this.reminderMinute = reminderMinute;
		verb = context.getString(R.string.doo);
		noun = context.getString(R.string.something);
		this.isActive = isActive;
		this.googleFitDataType = googleFitDataType;
	}
	
	//Copy constructor
	public Habit(Habit otherHabit) {
		super();
		// Shallow copy field by field: the strings and enum constants are shared, which is
		// harmless because they are immutable, and colorPalette is carried over, unlike in the
		// value constructors.
		habitType = otherHabit.habitType;
		name = otherHabit.name;
		colorPalette = otherHabit.colorPalette;
		color = otherHabit.color;
		description = otherHabit.description;
		order = otherHabit.order;
		minBound = otherHabit.minBound;
		maxBound = otherHabit.maxBound;
		defaultValue = otherHabit.defaultValue;
		streakOperator = otherHabit.streakOperator;
		streakBound = otherHabit.streakBound;
		grain = otherHabit.grain;
		doRemind = otherHabit.doRemind;
		reminderHour = otherHabit.reminderHour;
		reminderMinute = otherHabit.reminderMinute;
		verb = otherHabit.verb;
		noun = otherHabit.noun;
		isActive = otherHabit.isActive;
		googleFitDataType = otherHabit.googleFitDataType;
	}

	public String getName() { 
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getColorPalette() {
		return colorPalette;
	}

	public void setColorPalette(int colorPalette) {
		this.colorPalette = colorPalette;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public double getMinBound() {
		return minBound;
	}

	public void setMinBound(double minBound) {
		this.minBound = minBound;
	}

	public double getMaxBound() {
		return maxBound;
	}

	public void setMaxBound(double maxBound) {
		this.maxBound = maxBound;
	}

	public double getGrain() {
		return grain;
	}

	public void setGrain(double grain) {
		this.grain = grain;
	}
	
	public double getStreakBound() {
		return streakBound;
	}

	public void setStreakBound(double streakBound) {
		this.streakBound = streakBound;
	}

	public StreakOperator getStreakOperator() {
		return streakOperator;
	}

	public void setStreakOperator(StreakOperator streakOperator) {
		this.streakOperator = streakOperator;
	}

	public double getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
	public HabitType getHabitType() {
		return habitType;
	}

	public void setHabitType(HabitType habitType) {
		this.habitType = habitType;
	}
	
	/**
	 * Returns one shared marker value, Integer.MIN_VALUE widened to the double -2147483648.0,
	 * which is the same for every habit.
	 */
	public static double getBlankValue() {
		return blankValue;
	}
	
	public boolean isDoRemind() {
		return doRemind;
	}

	public void setDoRemind(boolean doRemind) {
		this.doRemind = doRemind;
	}

	public int getReminderMinute() {
		return reminderMinute;
	}

	public void setReminderMinute(int reminderMinute) {
		this.reminderMinute = reminderMinute;
	}

	public int getReminderHour() {
		return reminderHour;
	}

	public void setReminderHour(int reminderHour) {
		this.reminderHour = reminderHour;
	}
	
	public String getVerb() {
		return verb;
	}

	public String getNoun() {
		return noun;
	}
	
	public void setVerb(String verb) {
		this.verb = verb;
	}

	public void setNoun(String noun) {
		this.noun = noun;
	}
	
	public void setIsActive(boolean active) {
		this.isActive = active;
	}
	
	public boolean getIsActive() {
		return this.isActive;
	}

	public void setGoogleFitDataType(String googleFitDataType) {
		this.googleFitDataType = googleFitDataType;
	}

	public String getGoogleFitDataType() {
		return googleFitDataType;
	}

	//Data flags
	private static final double blankValue = Integer.MIN_VALUE;
}
