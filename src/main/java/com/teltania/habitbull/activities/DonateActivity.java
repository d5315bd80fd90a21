/*
 * Lets the user buy one of three donation items through in-app billing and thanks them with an
 * animation. onCreate sets up the billing helper and the action bar, and onResume wires the three
 * buttons, each of which picks an item code and calls startPurchase. startPurchase chains
 * asynchronous callbacks: an inventory query, an optional consume of an earlier purchase of the
 * same item, the purchase flow, and a final consume. The purchase flow's result comes back through
 * onActivityResult, which hands it to the helper first.
 */
package com.teltania.habitbull.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.teltania.habitbull.R;
import com.teltania.habitbull.billing.IabHelper;
import com.teltania.habitbull.billing.IabResult;
import com.teltania.habitbull.billing.Inventory;
import com.teltania.habitbull.billing.Purchase;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.services.TrackEventService;
import com.teltania.habitbull.utils.ScreenUtils;

public class DonateActivity extends GoogleAnalyticsSherlockFragmentActivity {
	
	Context context;

	public static Menu menu;
	
	// Debug tag, for logging
	private final String tag = "DonateActivity";
	
	private View customActionBarView;
	
	// Layout view and animations
	private LinearLayout optionsLayout;
	private LinearLayout resultLayout;

	// The helper object
	IabHelper billingHelper;

	String selectedSku = "donate_s_4_eur_001";

	// Codes of the donation-purchase
	private final String smallDonationSku = "donate_s_4_eur_001";
	private final String mediumDonationSku = "donate_m_8_eur_001";
	private final String largeDonationSku = "donate_l_40_eur_001";
	
	String userGuid = "";
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		context = this;
		
		// Read once here and reused by every tracking call on this screen, including the button
		// clicks.
		userGuid = DBAccess.getInstance(context).getUser().getGUID().toString();
		
		TrackEventService.trackEvent(context, "com.teltania.lifr.TrackEventService.intent.action.torunning", System.currentTimeMillis(), 40, userGuid);

		// Create the helper, passing it our context and the public key to verify signatures with
		billingHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
	
		// Start setup; the listener is called once setup completes.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(tag, "Problem setting up In-app Billing: " + result);
				}

			}
		});
		
		// Requesting a window feature must happen before setContentView, so this order has to
		// stay.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.donate_activity_layout);
		this.getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		
        // Custom action bar on Honeycomb and later
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && this.getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayShowCustomEnabled(true);
        	getSupportActionBar().setDisplayShowTitleEnabled(false);
        	customActionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        	TextView title_text = (TextView)customActionBarView.findViewById(R.id.title_view);
        	title_text.setText(getString(R.string.subtitle_menu_donate));
        	
        	getSupportActionBar().setCustomView(customActionBarView);
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	getSupportActionBar().show();
        }

		// The caller receives RESULT_OK whether or not a donation is made.
		setResult(Activity.RESULT_OK, new Intent());
	}
	
	
	@Override
	public void onStart() {
		ScreenUtils.onActivityStart(context);
		super.onStart();
		  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		ScreenUtils.onActivityStop(context);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the views are looked up and the listeners rebound each time the
		// screen returns.
		initViews();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingHelper != null) {
			billingHelper = null;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true only for the result of its own purchase flow (request code 1001
		// below); any other result goes to the normal handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// make a regular request processing
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(tag, "onActivityResult handled by IABUtil.");
		}
	}
	
	
	private void initViews() {
    	optionsLayout = (LinearLayout) findViewById(R.id.donate_options_layout);
    	resultLayout = (LinearLayout) findViewById(R.id.donate_result_layout);
    	
    	Button donate_small_btn = (Button) findViewById(R.id.donate_small_btn);
    	Button donate_medium_btn = (Button) findViewById(R.id.donate_medium_btn);
    	Button donate_large_btn = (Button) findViewById(R.id.donate_large_btn);

        // Set listeners for button clicks
    	donate_small_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Track the event
			    TrackEventService.trackEvent(context, "com.teltania.lifr.TrackEventService.intent.action.torunning", System.currentTimeMillis(), 41, userGuid);
				selectedSku = smallDonationSku;
				startPurchase();
			}
		});
    	donate_medium_btn.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    		    // Track the event
    		    TrackEventService.trackEvent(context, "com.teltania.lifr.TrackEventService.intent.action.torunning", System.currentTimeMillis(), 42, userGuid);
    			selectedSku = mediumDonationSku;
    			startPurchase();
    		}
    	});
    	donate_large_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Track the event
			    TrackEventService.trackEvent(context, "com.teltania.lifr.TrackEventService.intent.action.torunning", System.currentTimeMillis(), 43, userGuid);
				selectedSku = largeDonationSku;
				startPurchase();
			}
    		
    	});

	}
	
	
	/**
	 * The callbacks are built inner-first because each one captures the one it calls next:
	 * inventory query, then the optional relaunch consume, then purchase, then consume.
	 */
	void startPurchase() {
		final Activity activity = this;
		// Copied into a final local so the whole callback chain uses the item chosen at click
		// time, even if selectedSku changes before the callbacks run.
		final String sku = selectedSku;
		
		final boolean[] mBusy = new boolean[1]; /* array to allow its members to be changed */
		
		IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
			
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d(tag, "Consume finished");

				// re-enable purchases
				mBusy[0] = false;
			}
		};
		
		final IabHelper.OnConsumeFinishedListener finalConsumeListener = consumeListener;
		
		// On success the item is consumed at once so the same donation can be bought again later;
		// the thanks animation starts without waiting for the consume to finish.
		IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
			
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				Log.d(tag, "Purchase finished");

				// Covers both a user cancel and a billing error; either way only the error toast
				// is shown.
				if (result.isFailure()) {
					// user canceled or error
					// re-enable purchases
					mBusy[0] = false;
					
					showPaymentError();
					return;
				}
				
				// success, purchase is ready for consumption!
				// consume items!
				billingHelper.consumeAsync(info, finalConsumeListener);
				
				// and start show Thanks animation
				showThanksAnimation();
			}
		};
		
		final IabHelper.OnIabPurchaseFinishedListener finalPurchaseListener = purchaseListener;
		
		// consumes a previous purchase, then launches the billing flow again
		IabHelper.OnConsumeFinishedListener relaunchConsumeListener = new IabHelper.OnConsumeFinishedListener() {
			
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d(tag, "Consume finished");

				billingHelper.launchPurchaseFlow(activity, sku, 1001,
						finalPurchaseListener);
			}
		};
		
		final IabHelper.OnConsumeFinishedListener finalRelaunchConsumeListener = relaunchConsumeListener;
		
		IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				
				// A failed inventory query does not stop the donation; the purchase flow is
				// started directly and the owned-item check is skipped.
				if (result.isFailure()) {
					Log.d(tag, "Inventory query finished: failure");
					
					// rerun w/o checking inventory
					billingHelper.launchPurchaseFlow(activity, sku, 1001,
					finalPurchaseListener);
					return;
				}
				
				Log.d(tag, "Inventory query finished: success");
				// For example, if an earlier large donation was never consumed, the inventory
				// still holds that item, so it is consumed first and the purchase flow starts from
				// the relaunch callback.
				if (inventory.hasPurchase(sku)) {
					// we have already bought this item before!
					Purchase prevPurchase = inventory.getPurchase(sku);
					billingHelper.consumeAsync(prevPurchase, finalRelaunchConsumeListener);
				}
				else {
					// no prev purchase -> launch billing flow
					billingHelper.launchPurchaseFlow(activity, sku, 1001,
								finalPurchaseListener);
				}
			}
		};
		
		final IabHelper.QueryInventoryFinishedListener finalInventoryListener = inventoryListener;
		
        if (!mBusy[0]) {
            mBusy[0] = true;
            
            // First start by query inventory
            billingHelper.queryInventoryAsync(finalInventoryListener);
            // then will consume and launch purchase one by one...
        }

	}
	
	
	void showPaymentError() {
		String msg = "Payment problem :( Please don't give up and give it another try later!";
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	
	@SuppressLint("NewApi")
	void showThanksAnimation() {
		// hide options
		optionsLayout.setVisibility(View.GONE);
		
		// and start show thanks
		final TextView thankYouTxt = (TextView) findViewById(R.id.donate_result_msg);
		
		// Scales the message up from its current size; each call to this method makes it larger
		// again.
		thankYouTxt.setTextSize(thankYouTxt.getTextSize()*1.5f);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			thankYouTxt.setRotation(90f);
		}

        // Honeycomb and later: flip the message a few times
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			resultLayout.setVisibility(View.VISIBLE);
		
			// Pivot values of 0.5 relative to the view rotate it around its own center.
			RotateAnimation flip =new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			flip.setDuration(1000);
			flip.setAnimationListener( new Animation.AnimationListener() {
				int repeatCount = 0;
				@Override
				public void onAnimationEnd(Animation animation) {
					// repeatCount goes up at each start, so it is 1, 2 and then 3 at the three
					// ends; the first two ends restart the animation, giving three full turns of
					// one second each.
					if(repeatCount<3)
						thankYouTxt.startAnimation(animation);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {				
				}
				@Override
				public void onAnimationStart(Animation animation) {
					++repeatCount;					
				}
			});
			thankYouTxt.startAnimation(flip);
					
		}
		else {
			// Without animation support the message is only shown.
			resultLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.options_menu, menu);
		// The menu is kept in a static field, so it outlives this activity instance.
		this.setMenu(menu);
		
    	return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false; /* returned value */
        
        /* Handle item selection */
        switch(item.getItemId()) {
    
            // Going up closes this screen and opens the calendar screen as a new activity.
            case android.R.id.home:                
		        finish();
		
		        Intent intent = new Intent(context, CalendarActivity.class);
		        startActivity(intent);
                ret = true;
                break;
                
            default: break;
        }
        // Items not handled here are passed to the superclass.
        return ret ? ret : super.onOptionsItemSelected(item);		
	}
		

	public Context getContext() {
		return context;
	}


	public void setContext(Context context) {
		this.context = context;
	}


	public Menu getMenu() {
		return menu;
	}


	public void setMenu(Menu menu) {
		ProfileActivity.menu = menu;
	}
	
}
