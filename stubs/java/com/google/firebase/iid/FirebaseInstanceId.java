// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: this app instance's messaging token,
// made on first use and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Drops this instance's token; the next getToken() makes a new one (as after a token refresh). */
    public synchronized void deleteInstanceId() throws java.io.IOException {
        token = null;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
