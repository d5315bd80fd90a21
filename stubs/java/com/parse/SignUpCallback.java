// Stand-in for the Parse SDK's com.parse.SignUpCallback.
package com.parse;

public interface SignUpCallback {

    void done(ParseException e);
}
