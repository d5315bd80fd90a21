/*
 * Holds fixed constants read elsewhere: string identifiers, a release and a dev pair of app id and
 * client key, and a retry count of three; none is computed at run time.
 */
package com.teltania.habitbull.utils;

public class SettingsUtils {

    //Bugsense ID
    public static final String BUGSENSE_ID = "YOUR_BUGSENSE_ID";

    //Parse Constants;
    public static final String PARSE_APP_ID_HABITBULL = "YOUR_PARSE_APP_ID";
    public static final String PARSE_CLIENT_KEY_HABITBULL = "YOUR_PARSE_CLIENT_KEY";

    public static final String PARSE_APP_ID_HABITBULLDEV = "YOUR_PARSE_DEV_APP_ID";
    public static final String PARSE_CLIENT_KEY_HABITBULLDEV = "YOUR_PARSE_DEV_CLIENT_KEY";

    //Number of attempts to re-upload to parse

    public static final int PARSE_RETRY_ATTEMPTS = 3;
}
