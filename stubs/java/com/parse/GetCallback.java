// Stand-in for the Parse SDK's com.parse.GetCallback.
package com.parse;

public interface GetCallback<T> {

    void done(T object, ParseException e);
}
