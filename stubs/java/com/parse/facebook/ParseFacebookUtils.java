// Stand-in for com.parse.facebook.ParseFacebookUtils: links a Parse user to the Facebook account of the
// current Facebook access token (there is none unless a test sets one).
package com.parse.facebook;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONObject;

import java.util.Collection;

public class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    /* Without a Facebook session the log-in is cancelled: the callback gets no user and no error. */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, final LogInCallback callback) {
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) {
                    callback.done(null, null);
                } else {
                    ParseUser.logInWithInBackground(AUTH_TYPE, object.optString("id"), callback);
                }
            }
        }).executeAsync();
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static void unlinkInBackground(ParseUser user, SaveCallback callback) {
        user.unlinkFrom(AUTH_TYPE);
        user.saveInBackground(callback);
    }
}
