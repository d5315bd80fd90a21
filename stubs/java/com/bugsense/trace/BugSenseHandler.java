// Stand-in for the BugSense crash reporter's com.bugsense.trace.BugSenseHandler: nothing is reported.
package com.bugsense.trace;

public class BugSenseHandler {

    public static void addCrashExtraData(String key, String value) {
    }
}
