// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig: no config is fetched, so every
// boolean answers the default, false.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return false;
    }
}
