// Stand-in for the Parse SDK's com.parse.ParseAnonymousUtils.
package com.parse;

public class ParseAnonymousUtils {

    public static boolean isLinked(ParseUser user) {
        return user.isAnonymous();
    }
}
