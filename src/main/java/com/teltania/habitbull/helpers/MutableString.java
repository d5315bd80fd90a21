package com.teltania.habitbull.helpers;

/**
 * A string holder that a called method can fill in, e.g. with a message about its result.
 */
public class MutableString {

    private String message = "";

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
