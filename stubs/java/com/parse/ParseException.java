// Stand-in for the Parse SDK's com.parse.ParseException (an error from the sign-in service, with its code).
package com.parse;

public class ParseException extends Exception {

    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
