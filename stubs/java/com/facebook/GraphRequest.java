// Stand-in for the Facebook SDK's com.facebook.GraphRequest: the "me" request answers with the profile
// carried by the access token; the callback runs at once on the calling thread.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        if (accessToken == null) {
            callback.onCompleted(null, new GraphResponse(new FacebookRequestError(FacebookRequestError.Category.LOGIN_RECOVERABLE,
                    "An active access token must be used to query information about the current user.")));
            return;
        }
        // Always fills id, name, email and gender, and no fields parameter is read. The Graph API
        // returns only the fields requested, which default to id and name.
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.userId);
            me.put("name", accessToken.name);
            me.put("email", accessToken.email);
            me.put("gender", accessToken.gender);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onCompleted(me, new GraphResponse(null));
    }
}
