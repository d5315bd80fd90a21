package com.teltania.habitbull.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.teltania.habitbull.utils.DiscussionUtils;
import com.teltania.habitbull.utils.LoginUtils;

/**
 * A service responsible for handling instance id onTokenRefresh events.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Only send the token if the user has access
        if(LoginUtils.checkIfUserHasAccess(getBaseContext()))
        {
            // The token is sent only when the user has access. Otherwise this refresh is dropped
            // and nothing here sends it later.
            DiscussionUtils.setFireBaseTokenAsync(getBaseContext(), refreshedToken);
        }

    }

}
