// Stand-in for the Parse SDK's com.parse.LogInCallback.
package com.parse;

public interface LogInCallback {

    void done(ParseUser user, ParseException e);
}
