/*
 * Wraps the forum web API in static helpers. Each network method builds a list of form parameters,
 * wraps them in a ConnectionUtils.StringAPICall and calls ConnectionUtils.callApi up to
 * CONNECTION_ATTEMPTS times. Every request carries an apiKey, and every one except
 * checkUsernameExists also carries the device guid read from shared preferences. Methods return
 * the server's raw string, and unwrapPosts turns a post-list string into Post objects.
 * getUsernameInHandler and initializeDiscussion run the blocking call on a new Thread and pass
 * results back to an Android Handler in a Bundle, while setFireBaseTokenAsync starts a thread with
 * no reply.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.teltania.habitbull.helpers.Post;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionUtils {

    /**
     * Values for the discussionType argument of initializeDiscussion, which compares them with
     * equals to choose ordering and endpoint.
     */
    public static final String NEW = "new";
    public static final String TOP = "top";
    public static final String HOT = "hot";
    public static final String FAVOURITES = "favourites";

    /**
     * Values sent as the orderType form parameter by getPosts; initializeDiscussion picks one per
     * discussion type.
     */
    public static final String API_INPUT_HOT = "hot";
    public static final String API_INPUT_VOTE = "vote";
    public static final String API_INPUT_DATE = "date";

    /**
     * Sent as the ordering parameter: getPosts picks DESCENDING when descendingOrder is true and
     * ASCENDING otherwise.
     */
    public static final String ASCENDING = "asc";
    public static final String DESCENDING = "desc";

    /**
     * Upper bound on callApi calls in every retry loop below; a loop stops earlier as soon as its
     * own success test passes.
     */
    private static final int CONNECTION_ATTEMPTS = 3;

    public static final int OFFSET_DISCUSSIONS = 0;
    public static final int LIMIT_DISCUSSIONS = 15;

    // USERNAME JSON RETURN
    public static final String USERNAME_EXISTS = "exists";
    /**
     * getUsernameInHandler compares the getUsername result with this marker and skips JSON parsing
     * when it matches.
     */
    public static final String USERNAME_NOT_EXISTS = "not exists";

    // POST JSON RETURN
    public static final String POST_ID = "ForumPostId";
    /**
     * JSON keys read from each post object by unwrapPosts; the flag keys are read as ints and
     * count as true only when equal to 1.
     */
    public static final String POST_CONTENT = "PostText";
    public static final String POST_TIMESTAMP = "tstamp";
    public static final String POST_UPVOTES = "UpVotes";
    public static final String POST_DOWNVOTES = "DownVotes";
    public static final String POST_HAS_UPVOTED = "HasUpVoted";
    public static final String POST_HAS_DOWNVOTED = "HasDownVoted";
    public static final String POST_IS_OWN_POST = "OwnPost";
    public static final String POST_IS_FAVOURITE = "IsFavourite";
    public static final String POST_HAS_CHILDREN = "HasChildren";
    public static final String POST_AUTHOR = "UserName";
    public static final String POST_AUTHOR_KARMA = "CurrentRating";

    /**
     * Bundle keys for data handed to Handlers; the category, posts, toast, username and score keys
     * are written by the two thread methods in this class.
     */
    public static final String CATEGORY_TO_PASS = "category_to_pass";
    public static final String JSON_POSTS_TO_PASS = "json_posts_to_pass";
    public static final String POSITION_TO_PASS = "position_to_pass";
    public static final String PARENT_COMMENT_ID_TO_PASS = "parent_comment_id_to_pass";
    public static final String USERNAME_TO_PASS = "username_to_pass";
    public static final String SCORE_TO_PASS = "score_to_pass";

    public static final String DISPLAY_TOAST = "display_toast";

    /**
     * Keys read from the first object of the getUsername JSON reply; they are the same strings as
     * POST_AUTHOR and POST_AUTHOR_KARMA.
     */
    public static final String JSON_USERNAME = "UserName";
    public static final String JSON_SCORE = "CurrentRating";


    // API URL's;
    private static final String URL_GET_POSTS = "https://api.forum-service.example:8000/forumPostGet";
    /**
     * Each endpoint is used by exactly one method below, and some methods pick between two
     * endpoints using a boolean argument.
     */
    private static final String URL_ADD_POST = "https://api.forum-service.example:8000/forumPostAdd";
    private static final String URL_DELETE_POST = "https://api.forum-service.example:8000/forumPostDelete";
    private static final String URL_EDIT_POST = "https://api.forum-service.example:8000/forumPostUpdate";
    private static final String URL_UPVOTE = "https://api.forum-service.example:8000/forumPostUpVote";
    private static final String URL_DOWNVOTE = "https://api.forum-service.example:8000/forumPostDownVote";
    private static final String URL_USERNAME_GET = "https://api.forum-service.example:8000/userNameGet";
    private static final String URL_USERNAME_SET = "https://api.forum-service.example:8000/userNameUpdate";
    private static final String URL_USERNAME_CHECK = "https://api.forum-service.example:8000/userNameCheckExists";
    private static final String URL_GET_POST = "https://api.forum-service.example:8000/forumPostGetPost";
    private static final String URL_GET_FAVOURITES = "https://api.forum-service.example:8000/forumPostGetFavourites";
    private static final String URL_FAVOURITE = "https://api.forum-service.example:8000/forumPostAddFavourite";
    private static final String URL_UNFAVOURITE = "https://api.forum-service.example:8000/forumPostDeleteFavourite";
    private static final String URL_FIREBASETOKEN_SET = "https://api.forum-service.example:8000/firebaseTokenUpdate";


    /**
     * Returns at once: a new thread runs getUsername and then sends a single Message with the
     * username and score to refreshUsernameHandler, which receives it on the Handler's own looper
     * thread.
     */
    public static void getUsernameInHandler(final Context context, final Handler refreshUsernameHandler) {

        Thread refreshUsernameThread = new Thread() {
            public void run() {
                String username = getUsername(context);
                try {
                    // Score stays 0 whenever the reply is the not-exists marker, the error marker
                    // or empty. In those cases the raw marker string goes into the Bundle as the
                    // username, so the Handler can tell these cases apart by comparing.
                    int score = 0;
                    if (!username.equals(DiscussionUtils.USERNAME_NOT_EXISTS) && !username.equals(ConnectionUtils.ApiResult.ERROR.toString()) && !username.equals("")) {
                        // Only element 0 of the array is read. If parsing throws, the catch prints
                        // the trace and no Message is sent to the Handler.
                        JSONArray jsonFull = new JSONArray(username);
                        JSONObject jsonPost = jsonFull.getJSONObject(0);
                        username = jsonPost.getString(DiscussionUtils.JSON_USERNAME);
                        // optInt falls back to 0 when CurrentRating is absent or not a number,
                        // while getString throws if UserName is missing.
                        score = jsonPost.optInt(DiscussionUtils.JSON_SCORE, 0);
                    }
                    Bundle b = new Bundle();
                    Message msg = new Message();

                    b.putString(USERNAME_TO_PASS, username);
                    b.putInt(SCORE_TO_PASS, score);

                    msg.setData(b);
                    refreshUsernameHandler.sendMessage(msg);
                } catch (
                        JSONException e
                        ) {
                    e.printStackTrace();
                }
            }
        }

                ;
        refreshUsernameThread.start();
    }

    /**
     * Blocking call that returns the raw reply: a JSON array for a known user, a marker string, or
     * the error marker once all attempts fail. If the guid preference is unset, an empty guid is
     * sent.
     */
    public static String getUsername(Context context) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();
        String username = "";
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");

        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_USERNAME_GET, httpParams);

        boolean successful = false;
        int attempts = 0;

        // Any reply other than the error marker ends the loop. For example, if attempt 1 throws
        // and attempt 2 returns JSON, attempts is 2 and the JSON is returned.
        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                username = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
                username = ConnectionUtils.ApiResult.ERROR.toString();
            }

            if (!username.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
                successful = true;
            }

            attempts++;
        }

        return username;
    }

    /**
     * Only an exact SUCCESS reply stops the retries; any other reply is retried, and the last
     * reply is returned. An IOException leaves returnString as it was, so if every attempt throws
     * the result is the empty string.
     */
    public static String setUsername(Context context, String username) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();
        String returnString = "";
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");

        httpParams.add(new BasicNameValuePair("newUserName", username));
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_USERNAME_SET, httpParams);

        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
            }

            if (returnString.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }

    /**
     * A null token skips the request entirely. Otherwise the token is registered for platform
     * android under the stored guid, retrying until a SUCCESS reply; the reply is not returned.
     */
    public static void setFireBaseToken(Context context, String firebaseToken) {
        if (firebaseToken != null) {
            ArrayList<NameValuePair> httpParams = new ArrayList<>();

            String returnString = "";
            String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");

            httpParams.add(new BasicNameValuePair("firebasetoken", firebaseToken));
            httpParams.add(new BasicNameValuePair("platform", "android"));
            httpParams.add(new BasicNameValuePair("guid", guid));
            httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

            ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_FIREBASETOKEN_SET, httpParams);

            boolean successful = false;
            int attempts = 0;

            while (attempts < CONNECTION_ATTEMPTS && !successful) {
                try {
                    returnString = ConnectionUtils.callApi(apiCall);
                } catch (IOException e) {
                    //There was an error making the connection
                }

                if (returnString.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
                    successful = true;
                }

                attempts++;
            }
        }
    }

    /**
     * Runs setFireBaseToken on a new thread so the caller does not block; completion and failure
     * are not reported back.
     */
    public static void setFireBaseTokenAsync(final Context context, final String firebaseToken) {
        Thread refreshThread = new Thread() {
            public void run() {
                setFireBaseToken(context, firebaseToken);
            }
        };
        refreshThread.start();
    }


    /**
     * Creates a post with the given postId sent as parentId, so the same call is used for both
     * top-level posts and replies. The reply string is returned as is.
     */
    public static String addPost(Context context, String postText, int postId, int categoryId) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("postText", postText));
        httpParams.add(new BasicNameValuePair("parentId", String.valueOf(postId)));
        httpParams.add(new BasicNameValuePair("categoryId", String.valueOf(categoryId)));
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_ADD_POST, httpParams);

        String returnString = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
            }

            // Unlike the other retry loops, both the error marker and an empty reply cause a
            // retry. Since an IOException leaves returnString unchanged, three throwing attempts
            // return the empty string.
            if (!returnString.equals(ConnectionUtils.ApiResult.ERROR.toString()) && !returnString.equals("")) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }

    /**
     * Deletes by postId for the stored guid. It retries until the reply is exactly SUCCESS and
     * returns the last reply, or the empty string if every attempt throws.
     */
    public static String deletePost(Context context, int postId) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("postId", String.valueOf(postId)));
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_DELETE_POST, httpParams);

        String returnString = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
            }

            if (returnString.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }

    /**
     * Replaces the text of postId with postText. It uses the same SUCCESS-only retry rule as
     * deletePost, so callers should compare the result with SUCCESS.
     */
    public static String editPost(Context context, String postText, int postId) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("postText", postText));
        httpParams.add(new BasicNameValuePair("postId", String.valueOf(postId)));
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_EDIT_POST, httpParams);

        String returnString = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
            }

            if (returnString.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }

    /**
     * Sends only userName and apiKey, with no guid. Any reply other than the error marker is
     * returned, and callers can compare it with USERNAME_EXISTS or USERNAME_NOT_EXISTS.
     */
    public static String checkUsernameExists(String username) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("userName", username));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_USERNAME_CHECK, httpParams);

        String returnString = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
                returnString = ConnectionUtils.ApiResult.ERROR.toString();
            }

            if (!returnString.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }

    /**
     * Loads the first page of a discussion on a new thread and sends one Message carrying the
     * posts JSON, the categoryId and the displayToast flag to refreshDiscussionHandler.
     */
    public static void initializeDiscussion(final Context context, final Handler refreshDiscussionHandler, boolean respectTime, final int categoryId, final int currentPostsShown, final boolean displayToast, final String discussionType) {
        Thread refreshThread = new Thread() {
            public void run() {
                // All four branches request parentId 1, offset 0, descending order, with
                // currentPostsShown as the limit. Favourites and new both order by date, and only
                // favourites sets getFavourites, which switches the endpoint. For example, TOP
                // with 30 shown requests 30 posts ordered by vote. An unrecognised discussionType
                // yields an empty string and makes no request.
                String postsJSON = discussionType.equals(FAVOURITES) ? getPosts(context, 1, categoryId, currentPostsShown, 0, true, API_INPUT_DATE, true) : // Favourites
                        discussionType.equals(NEW) ? getPosts(context, 1, categoryId, currentPostsShown, 0, true, API_INPUT_DATE, false) : // New Posts
                                discussionType.equals(TOP) ? getPosts(context, 1, categoryId, currentPostsShown, 0, true, API_INPUT_VOTE, false) : // Top Posts
                                        discussionType.equals(HOT) ? getPosts(context, 1, categoryId, currentPostsShown, 0, true, API_INPUT_HOT, false) : ""; // Hot posts
                Bundle b = new Bundle();
                Message msg = new Message();

                b.putString(JSON_POSTS_TO_PASS, postsJSON);
                b.putInt(CATEGORY_TO_PASS, categoryId);
                b.putBoolean(DISPLAY_TOAST, displayToast);

                msg.setData(b);
                refreshDiscussionHandler.sendMessage(msg);
            }
        };
        refreshThread.start();
    }

    /**
     * Fetches a page of posts under parentId in categoryId. limit and offset are sent as decimal
     * strings, and orderType is sent as given. The raw JSON is returned, or the error marker after
     * CONNECTION_ATTEMPTS failures, which unwrapPosts turns into an empty list.
     */
    public static String getPosts(Context context, int parentId, int categoryId, int limit, int offset, boolean descendingOrder, String orderType, boolean getFavourites) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("parentId", String.valueOf(parentId)));
        httpParams.add(new BasicNameValuePair("categoryId", String.valueOf(categoryId)));
        httpParams.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        httpParams.add(new BasicNameValuePair("offset", String.valueOf(offset)));

        if(descendingOrder) {
            httpParams.add(new BasicNameValuePair("ordering", DESCENDING));
        } else {
            httpParams.add(new BasicNameValuePair("ordering", ASCENDING));
        }

        httpParams.add(new BasicNameValuePair("orderType", orderType));

        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        String postsJSON;

        ConnectionUtils.StringAPICall apiCall;
        // Both endpoints receive the same parameters; only the target URL changes.
        if (getFavourites) {
            apiCall = new ConnectionUtils.StringAPICall(URL_GET_FAVOURITES, httpParams);
        } else {
            apiCall = new ConnectionUtils.StringAPICall(URL_GET_POSTS, httpParams);
        }

        postsJSON = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                postsJSON = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
                postsJSON = ConnectionUtils.ApiResult.ERROR.toString();
            }

            // Any non-error reply counts as success, including an empty string, so the loop stops
            // on it.
            if (!postsJSON.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
                successful = true;
            }

            attempts++;
        }

        return postsJSON;
    }

    /**
     * Fetches a single post by id. The reply is returned for unwrapPosts to parse, and the error
     * marker is returned after three failed attempts.
     */
    public static String getPost(Context context, int postId) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("postId", String.valueOf(postId)));
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_GET_POST, httpParams);

        String returnString = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
                returnString = ConnectionUtils.ApiResult.ERROR.toString();
            }

            if (!returnString.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }

    /**
     * Parses a JSON array of post objects into Post instances. categoryId comes from the argument,
     * not the JSON. The error marker gives an empty list.
     */
    public static ArrayList<Post> unwrapPosts(String postsJSON, int categoryId) {
        ArrayList<Post> posts = new ArrayList<>();

        // A string that is not the error marker but is not a JSON array, such as an empty reply,
        // throws in the JSONArray constructor and is caught below, so the result is also empty.
        if (!postsJSON.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
            try {
                JSONArray jsonFull = new JSONArray(postsJSON);
                for (int i = 0; i < jsonFull.length(); i++) {
                    JSONObject jsonPost = jsonFull.getJSONObject(i);

                    // Each getString or getInt throws when its key is missing. Posts parsed before
                    // the failing element stay in the list, so a bad element at index 2 still
                    // returns posts 0 and 1.
                    Post currentPost = new Post(
                            jsonPost.getString(DiscussionUtils.POST_CONTENT),
                            jsonPost.getInt(DiscussionUtils.POST_ID),
                            categoryId,
                            jsonPost.getString(DiscussionUtils.POST_AUTHOR),
                            jsonPost.getString(DiscussionUtils.POST_TIMESTAMP),
                            jsonPost.getInt(DiscussionUtils.POST_UPVOTES),
                            jsonPost.getInt(DiscussionUtils.POST_DOWNVOTES),
                            jsonPost.getInt(DiscussionUtils.POST_HAS_UPVOTED) == 1,
                            jsonPost.getInt(DiscussionUtils.POST_HAS_DOWNVOTED) == 1,
                            jsonPost.getInt(DiscussionUtils.POST_IS_OWN_POST) == 1,
                            jsonPost.getInt(DiscussionUtils.POST_IS_FAVOURITE) == 1,
                            jsonPost.getInt(DiscussionUtils.POST_HAS_CHILDREN) == 1,
                            jsonPost.optInt(DiscussionUtils.POST_AUTHOR_KARMA, 0));
                    posts.add(currentPost);
                }
            } catch (
                    JSONException e
                    ) {

                e.printStackTrace();
            }
        }

        return posts;
    }
    /**
     * Sends an up or down vote for postId to one of two endpoints chosen by upVote. Any non-error
     * reply ends the retries and is returned unchanged.
     */
    public static String postVote(Context context, boolean upVote, int postId) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("postId", String.valueOf(postId)));
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall;
        if (upVote) {
            apiCall = new ConnectionUtils.StringAPICall(URL_UPVOTE, httpParams);
        } else {
            apiCall = new ConnectionUtils.StringAPICall(URL_DOWNVOTE, httpParams);
        }

        String returnString = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
                returnString = ConnectionUtils.ApiResult.ERROR.toString();
            }

            if (!returnString.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }

    /**
     * Adds or removes postId from the user's favourites depending on add. Retries continue until
     * the reply is exactly SUCCESS, and the empty string is returned if every attempt throws.
     */
    public static String postFavourite(Context context, boolean add, int postId) {
        ArrayList<NameValuePair> httpParams = new ArrayList<>();

        httpParams.add(new BasicNameValuePair("postId", String.valueOf(postId)));
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        httpParams.add(new BasicNameValuePair("guid", guid));
        httpParams.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

        ConnectionUtils.StringAPICall apiCall;
        if (add) {
            apiCall = new ConnectionUtils.StringAPICall(URL_FAVOURITE, httpParams);
        } else {
            apiCall = new ConnectionUtils.StringAPICall(URL_UNFAVOURITE, httpParams);
        }

        String returnString = "";
        boolean successful = false;
        int attempts = 0;

        while (attempts < CONNECTION_ATTEMPTS && !successful) {
            try {
                returnString = ConnectionUtils.callApi(apiCall);
            } catch (IOException e) {
                //There was an error making the connection
            }

            if (returnString.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
                successful = true;
            }

            attempts++;
        }

        return returnString;
    }


}
