package com.teltania.habitbull.helpers;

/**
 * Class that represents the most simple goal for a habit: Everyday you do something, the goal is to
 * do it X times every day. In the goals can also be adjusted such that the recurring interval
 * may not be 1 day, but for example 2 days.
 */
public class GoalEveryDay extends Goal {

    /**
     * Defaults to 1, so a goal built from a target alone recurs daily; the setter accepts 0 and
     * negatives.
     */
    private int recurringIntervalDays = 1;

    public GoalEveryDay (int target) {
        super.setTarget(target);
    }

    public void setRecurringIntervalDays(int recurringIntervalDays) {
        this.recurringIntervalDays = recurringIntervalDays;
    }

    public int getRecurringIntervalDays() {
        return recurringIntervalDays;
    }
}
