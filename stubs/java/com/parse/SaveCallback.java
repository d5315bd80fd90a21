// Stand-in for the Parse SDK's com.parse.SaveCallback.
package com.parse;

public interface SaveCallback {

    void done(ParseException e);
}
