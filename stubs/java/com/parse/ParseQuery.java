// Stand-in for the Parse SDK's com.parse.ParseQuery: searches the users saved on this device.
package com.parse;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseQuery<T extends ParseUser> {

    private final Map<String, Object> constraints = new LinkedHashMap<>();

    ParseQuery() {
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        constraints.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void getFirstInBackground(GetCallback<T> callback) {
        // Calls back before returning, on this thread; Parse queries in the background.
        ParseUser found = ParseUser.findFirst(constraints);
        if (found == null) {
            callback.done(null, new ParseException(101, "no results found for query"));
        } else {
            callback.done((T) found, null);
        }
    }
}
