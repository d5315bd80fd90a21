// Stand-in for the Parse SDK's com.parse.ParseUser: the signed-in user and the users saved on this device,
// kept in a process-wide store (there is no Parse server here).
package com.parse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class ParseUser {

    private static final Map<String, ParseUser> savedUsers = new LinkedHashMap<>();
    private static ParseUser currentUser;
    private static boolean automaticUser;

    private final Map<String, Object> data = new HashMap<>();
    private String objectId;
    private boolean anonymous;
    private String password;
    private final Map<String, String> authData = new HashMap<>();
    private boolean isNew;

    /* As in Parse: once enabled, getCurrentUser() answers a new anonymous user when nobody is signed in;
     * it is registered when it is first saved.
     */
    public static synchronized void enableAutomaticUser() {
        automaticUser = true;
    }

    public static synchronized ParseUser getCurrentUser() {
        if (currentUser == null && automaticUser) {
            currentUser = new ParseUser();
            currentUser.anonymous = true;
        }
        return currentUser;
    }

    public static synchronized void logOut() {
        currentUser = null;
    }

    public static ParseQuery<ParseUser> getQuery() {
        return new ParseQuery<>();
    }

    static synchronized ParseUser findFirst(Map<String, Object> constraints) {
        for (ParseUser saved : savedUsers.values()) {
            boolean matches = true;
            for (Map.Entry<String, Object> constraint : constraints.entrySet()) {
                if (!Objects.equals(saved.data.get(constraint.getKey()), constraint.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return saved.copy();
            }
        }
        return null;
    }

    public synchronized void put(String key, Object value) {
        data.put(key, value);
    }

    public synchronized Object get(String key) {
        return data.get(key);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /* As in Parse: signing up the anonymous current user keeps its data and makes it a regular user.
     * Fails with 202/203 if another user of this device has the username/e-mail.
     */
    public void signUpInBackground(SignUpCallback callback) {
        // The work runs and the callback fires at once on the calling thread, unlike Parse, which
        // works in the background and calls back on the main thread.
        ParseException error = null;
        synchronized (ParseUser.class) {
            synchronized (this) {
                Object username = data.get("username");
                Object email = data.get("email");
                if (username == null || "".equals(username)) {
                    error = new ParseException(200, "bad or missing username");
                } else if (password == null || password.equals("")) {
                    error = new ParseException(201, "password is required");
                }
                for (ParseUser saved : savedUsers.values()) {
                    if (error != null) {
                        break;
                    }
                    if (saved.objectId.equals(objectId)) {
                        continue;
                    }
                    if (username.equals(saved.data.get("username"))) {
                        error = new ParseException(202, "username " + username + " already taken");
                    } else if (email != null && email.equals(saved.data.get("email"))) {
                        error = new ParseException(203, "the email address " + email + " has already been taken");
                    }
                }
                if (error == null) {
                    anonymous = false;
                    isNew = true;
                }
            }
            if (error == null) {
                try {
                    save();
                } catch (ParseException e) {
                    error = e;
                }
                currentUser = this;
            }
        }
        callback.done(error);
    }

    /* Fails with 101 if no user of this device has this username and password. */
    public static void logInInBackground(String username, String password, LogInCallback callback) {
        ParseUser user = null;
        synchronized (ParseUser.class) {
            for (ParseUser saved : savedUsers.values()) {
                if (Objects.equals(username, saved.data.get("username")) && Objects.equals(password, saved.password)) {
                    user = saved.copy();
                    currentUser = user;
                    break;
                }
            }
        }
        callback.done(user, user == null ? new ParseException(101, "invalid login parameters") : null);
    }

    /* Logs in the user linked to this account of the given service; if there is none, the anonymous
     * current user (or a new user) is linked to it and is new.
     */
    public static void logInWithInBackground(String authType, String authId, LogInCallback callback) {
        ParseUser user = null;
        ParseException error = null;
        synchronized (ParseUser.class) {
            for (ParseUser saved : savedUsers.values()) {
                if (authId.equals(saved.authData.get(authType))) {
                    user = saved.copy();
                    break;
                }
            }
            if (user == null) {
                user = currentUser != null && currentUser.isAnonymous() ? currentUser : new ParseUser();
                synchronized (user) {
                    user.authData.put(authType, authId);
                    user.anonymous = false;
                    user.isNew = true;
                }
                try {
                    user.save();
                } catch (ParseException e) {
                    error = e;
                }
            }
            currentUser = user;
        }
        callback.done(user, error);
    }

    public synchronized boolean isLinked(String authType) {
        return authData.containsKey(authType);
    }

    public synchronized void unlinkFrom(String authType) {
        authData.remove(authType);
    }

    public synchronized boolean isNew() {
        return isNew;
    }

    /**
     * Saving here only stores a copy in memory and never throws, whereas Parse's save goes over
     * the network and can fail.
     */
    public void save() throws ParseException {
        synchronized (ParseUser.class) {
            synchronized (this) {
                if (objectId == null) {
                    objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                }
                savedUsers.put(objectId, copy());
            }
        }
    }

    public void saveInBackground(SaveCallback callback) {
        ParseException error = null;
        try {
            save();
        } catch (ParseException e) {
            error = e;
        }
        if (callback != null) {
            callback.done(error);
        }
    }

    /**
     * Only the key-value data and the anonymous flag come back from the saved copy, and the linked
     * accounts, password and new-user flag stay as they were; Parse reloads the whole object from
     * the server.
     */
    public void fetch() throws ParseException {
        synchronized (ParseUser.class) {
            ParseUser saved = objectId == null ? null : savedUsers.get(objectId);
            if (saved == null) {
                throw new ParseException(101, "object not found for fetch");
            }
            synchronized (this) {
                data.clear();
                data.putAll(saved.data);
                anonymous = saved.anonymous;
            }
        }
    }

    public boolean isAuthenticated() {
        synchronized (ParseUser.class) {
            return this == currentUser && objectId != null;
        }
    }

    synchronized boolean isAnonymous() {
        return anonymous;
    }

    private synchronized ParseUser copy() {
        ParseUser copy = new ParseUser();
        copy.data.putAll(data);
        copy.objectId = objectId;
        copy.anonymous = anonymous;
        copy.password = password;
        copy.authData.putAll(authData);
        return copy;
    }
}
