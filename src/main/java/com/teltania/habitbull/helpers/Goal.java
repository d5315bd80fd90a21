package com.teltania.habitbull.helpers;

/**
 * Basis-class for a goal a user can choose to have when creating a habit. It's not really
 * possible to directly instantiate a goal (it's only possible to instantiate its sub-classes),
 * therefore it's an abstract class.
 */
public abstract class Goal {

    /**
     * Package-private so subclasses here can read it directly; 0 until setTarget is called.
     */
    int target;

    /**
     * Setter
     * @param target the target for this goal.
     */
    public void setTarget(int target) {
        this.target = target;
    }

    /**
     * Getter
     * @return the target of that goal.
     */
    public int getTarget() {
        return target;
    }

}
