package com.teltania.habitbull;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.SharedPrefsUtils;

/**
 * Receives the license-check result. Every callback casts context to Activity, so context must be
 * an Activity, and licenseHandler must be set before a check can report back.
 */
public class GooglePlayLicensing implements LicenseCheckerCallback{
	
	Context context;
	
	private boolean allowed;
    private LicenseChecker licenseChecker;
    private Handler licenseHandler;
    // Placeholder salt; set the app's own 20 random bytes here
    private static final byte[] salt = new byte[] {
    					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    					0, 0, 0, 0, 0, 0, 0, 0
    																					};
    
    
    
	/** This is the callback for Application licensing verification functionality.
	 * 
	 * @param reason An integer that contains a code to describe the reason 
	 * the application is being allowed access.
	 */
	@Override
	public void allow(int reason) {
        // A result can arrive after the user has left; nothing is touched on a finishing Activity.
        if (((Activity) context).isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        // Should allow user access.
        hideProgress(context.getString(2131493344));
        // The flag is stored before the activity is finished and restarted below, so the restarted
        // instance can read the allowed state.
        SharedPrefsUtils.putBoolean(context, "shared_pref_google_play_licensing_allowed", true);
            	// isAlwaysAllowed overrides the stored flag.
            	if(PersistentData.getInstance(context).isAlwaysAllowed()) {
            		allowed = true;
            	}
            	else {
                allowed = SharedPrefsUtils.getBoolean(context, "shared_pref_google_play_licensing_allowed", false);
            }
        
        
        ((Activity) context).finish();
        
        // restart the activity
        context.startActivity(((Activity) context).getIntent());
    }
	
	
	/** This is the callback for Application licensing verification functionality.
	 * 
	 * @param reason An integer that contains a code to describe the reason 
	 * the application is being denied access.
	 */
	@Override
	public void dontAllow(int reason) {

        if (((Activity) context).isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        // Should not allow access: show the license dialog,
        // the retry variant if the check should be retried.
        hideProgress(((Activity) context).getString(2131493343));
        // Policy.RETRY means the response could not be confirmed, so dialog id 1 offers a retry;
        // every other denial shows dialog id 0.
        showLicenseDialog(reason == Policy.RETRY);
        
	}
	
	
	/** This is the callback for Application licensing verification functionality.
	 * 
	 * @param errorCode An integer that represents an error code that identifies 
	 * the type of error the licensing system encountered. 
	 */
	@Override
	public void applicationError(int errorCode) {
        if (((Activity) context).isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        // The license checker library was set up or called incorrectly.
        String result = String.format(((Activity) context).getString(R.string.application_error),
        							errorCode);
        
        hideProgress(result);

	}

		
    /**
     * License callbacks come on a background thread, so UI changes are posted to licenseHandler.
     */
    private void hideProgress(final String result) {
        licenseHandler.post(new Runnable() {

            @Override
            public void run() {
                ((Activity) context). setProgressBarIndeterminateVisibility(false);
            }

        });
    }
    
    
    /**
     * Dialog ids 1 and 0 must match the ids the Activity's onCreateDialog handles.
     */
    private void showLicenseDialog(final boolean retry) {
        licenseHandler.post(new Runnable() {

            @Override
            public void run() {
                ((Activity) context).setProgressBarIndeterminateVisibility(false);
                ((Activity) context).showDialog(retry ? 1 : 0);
            }

        });
    }

	
	public LicenseChecker getLicenseChecker() {
		return licenseChecker;
	}


	public void setLicenseChecker(LicenseChecker licenseChecker) {
		this.licenseChecker = licenseChecker;
	}

	
	public Handler getLicenseHandler() {
		return licenseHandler;
	}


	/**
	 * The Handler posts to the looper of the thread that created it, so it should be created on
	 * the main thread.
	 */
	public void setLicenseHandler(Handler licenseHandler) {
		this.licenseHandler = licenseHandler;
	}


	public void setAllow(boolean allowed) {
		this.allowed = allowed;
		
	}
	
	
}
