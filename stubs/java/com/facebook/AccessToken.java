// Stand-in for the Facebook SDK's com.facebook.AccessToken: there is no token unless a test sets one,
// and a token carries the profile of the Facebook user it was issued for.
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    final String userId;
    final String name;
    final String email;
    final String gender;

    public AccessToken(String userId, String name, String email, String gender) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.gender = gender;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
