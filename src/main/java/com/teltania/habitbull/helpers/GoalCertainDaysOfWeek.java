/*
 * A Goal that stores seven independent day-of-week flags plus the target held by Goal. The
 * constructor sets every flag and passes the target on to Goal.setTarget. The setters change one
 * day each, and nothing checks that at least one day stays selected, so a goal with no days is
 * accepted.
 */
package com.teltania.habitbull.helpers;

/**
 * A goal for a habit that is only to be done on certain days of the week, X times on each of
 * those days.
 */
public class GoalCertainDaysOfWeek extends Goal {

    /**
     * Each flag is independent; all false is accepted here, as are all true.
     */
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    public GoalCertainDaysOfWeek(boolean monday, boolean tuesday, boolean wednesday, boolean thursday,
                                 boolean friday, boolean saturday, boolean sunday, int target) {
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
        // The target lives in Goal and is set through its setter; this class adds no field of its
        // own for it.
        super.setTarget(target);
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }
}
