// Stand-in for Google Play services' com.google.android.gms.common.Scopes.
package com.google.android.gms.common;

public class Scopes {

    public static final String FITNESS_ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";
    public static final String FITNESS_BODY_READ = "https://www.googleapis.com/auth/fitness.body.read";
}
