/*
 * Shows the premium upgrade screen, loads store prices and ownership through the billing library,
 * and turns purchases into local permission flags. onCreate picks the theme, starts the
 * BillingProcessor, pulls the user's online preferences from Parse, fills the feature texts, and
 * uses a remote config flag to choose between the one-time purchase buttons and the subscription
 * button. When billing is ready, onBillingInitialized clears the premium flags, rebuilds them from
 * the owned purchases, sets the SKU ids, queries prices, and refreshes the price labels on the
 * main thread. A finished purchase, reported through onProductPurchased or onActivityResult, sets
 * the flags and resets the last data collection time. It also arms a flag so onPostResume can
 * offer account registration to anonymous users.
 */
package com.teltania.habitbull.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.transition.Explode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltania.habitbull.R;
import com.teltania.habitbull.StrikeThroughTagHandler;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.ActivityUtils;
import com.teltania.habitbull.utils.AlertDialogUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the billing handler for the BillingProcessor it creates, so library callbacks land in
 * the IBillingHandler methods near the end of the class.
 */
public class PremiumActivity extends GoogleAnalyticsFragmentActivity implements BillingProcessor.IBillingHandler {

	/**
	 * Bundle keys used by makeRequestBundle for the method name, the API version and the package
	 * name.
	 */
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final int REFERRAL_EMAIL_COUNT = 3;

    //menu object
    public static Menu menu;
    /**
     * Custom action bar view inflated in onCreate, holding the screen title.
     */
    private View titleView;
	/**
	 * Points at this activity, so anonymous listeners, handlers and the purchase thread can reach
	 * a Context without a qualified this.
	 */
	private Context context = this;
	/**
	 * Its "subscriptions" boolean decides in onCreate which button layout shows, and in the price
	 * handler whether the note in subscription_sub is hidden.
	 */
	private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
	/**
	 * Set to true after a successful payment and consumed once by onPostResume.
	 */
	private boolean showWarningDialog = false;
	/**
	 * Price texts from the store, shown in the price labels; each stays "-" until a price query
	 * returns that SKU.
	 */
	private String currentSkuPrice_Standard = "-";
	private String currentSkuPrice_Extras = "-";
	private String currentSkuPrice_More_Extras = "-";
	private String currentSkuPrice_Subscription = "-";
	// views in this activity
	private LinearLayout premiumButtonsLayout;
	private TextView standardPremiumPriceTextView;
	private TextView extrasPremiumPriceTextView;
	private Button standardPremiumButton;
	private Button extrasPremiumButton;
	private Button subscriptionButton;
	private LinearLayout subscriptionButtonsLayout;
	private TextView subscriptionPriceTextView;
	private TextView notSubscriptionBasedTextView;
	/**
	 * Created and initialized in onCreate; all ownership checks, price queries and purchase flows
	 * go through it.
	 */
	BillingProcessor bp;
	/**
	 * Filled in onCreate from the local database user's GUID.
	 */
	private String guid = "";

	/**
	 * Static SKU ids shared by all instances; they stay null until setUpSKUs runs inside
	 * onBillingInitialized, so comparisons made earlier see null.
	 */
	private static String sku_freemium_standard;
	private static String sku_freemium_extras;
	private static String sku_freemium_more_extras;
	private static String sku_premium_subscription;

	/**
     * Called when the activity starts.
     */
    @SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be applied before super.onCreate and setContentView so the views
		// inflate with the dark or light style.
		if (PersistentData.getInstance(getApplicationContext()).isDarkMode()) {
			setTheme(R.style._habitbullcustomdark);
		} else {
			setTheme(R.style._habitbullcustom);
		}

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; this one enables the
		// indeterminate progress shown by blockActivity.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Passing this as the handler routes initialization, purchase and error callbacks back
		// into this activity.
		bp = new BillingProcessor(this, "YOUR_LICENSE_KEY", this);
		// Starts connecting to the billing service; onBillingInitialized is called later, once the
		// connection is ready.
		bp.initialize();
		// Reads the GUID of the locally stored user from the database.
		guid = DBAccess.getInstance(this).getUser().getGUID().toString();

		// refresh the parse user and copy its online prefs into the shared prefs
		ParseUser parseUser = ParseUser.getCurrentUser();
		// fetch refreshes the current Parse user from the server before its online prefs are
		// copied into the shared prefs; on a ParseException the shared prefs are left as they
		// were.
		try {
			parseUser.fetch();
			SharedPrefsOnlineUtils.sendAllOnlinePrefsFromParseToSharedPrefs(context, parseUser);
		} catch(ParseException pe) {
			// ignore
		}

		// request the action bar feature
	    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    // The dark and light layouts share the same view ids, so every findViewById below works
	    // with either one.
	    if (PersistentData.getInstance(context).isDarkMode()) {
			setContentView(R.layout.premium_dialog_dark);
		} else {
			setContentView(R.layout.premium_dialog);
		}

	    // Sets the explode enter transition on API 21 and above.
	    setupWindowAnimations();
	    // The decor background is set to white in both themes.
	    getWindow().getDecorView().setBackgroundColor(Color.WHITE);

	    // remove default title bar
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null)
	    {
	        // Hides the default action bar. The block below shows it again with a custom title
	        // view.
	        getActionBar().hide();
	    }

	    // Each text is an HTML string resource rendered through Html.fromHtml, so markup in the
	    // resources becomes styled text.
	    TextView premiumDialogMainText = (TextView) findViewById(R.id.premium_dialog_main_text);
	    premiumDialogMainText.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text)));
	    TextView premiumDialogMainTextSub = (TextView) findViewById(R.id.premium_dialog_main_text_sub);
	    premiumDialogMainTextSub.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_sub)));
	    TextView premiumDialogMainTextSub2 = (TextView) findViewById(R.id.premium_dialog_main_text_sub2);
	    premiumDialogMainTextSub2.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_sub2)));
	    TextView premiumFeatPaid0 = (TextView)findViewById(R.id.premium_dialog_feat_paid_0);
	    LinearLayout premiumFeatPaid0Layout = (LinearLayout)findViewById(R.id.premium_dialog_feat_paid_0_linlayout);
	    // The first paid feature row is forced visible here, whatever the layout declares.
	    premiumFeatPaid0Layout.setVisibility(View.VISIBLE);
	    premiumFeatPaid0.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_feat_paid_0)));
	    TextView premiumDialogFeatPaid1 = (TextView)findViewById(R.id.premium_dialog_feat_paid_1);
	    premiumDialogFeatPaid1.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_feat_paid_1)));
	    TextView premiumDialogFeatPaid2 = (TextView)findViewById(R.id.premium_dialog_feat_paid_2);
	    premiumDialogFeatPaid2.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_feat_paid_2)));
	    TextView premiumDialogFeatPaid3 = (TextView)findViewById(R.id.premium_dialog_feat_paid_3);
	    premiumDialogFeatPaid3.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_feat_paid_3)));
	    TextView premiumDialogFeatPaid4 = (TextView)findViewById(R.id.premium_dialog_feat_paid_4);
	    premiumDialogFeatPaid4.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_feat_paid_4)));
	    TextView premiumDialogFeatPaid5 = (TextView)findViewById(R.id.premium_dialog_feat_paid_5);
	    premiumDialogFeatPaid5.setText(Html.fromHtml(getResources().getString(R.string.premium_title_text_feat_paid_5)));
	    // premium_dialog_feat_paid_6 is set later on when we get the subscription price from google play
	    TextView premiumDialogFeatPaid7 = (TextView)findViewById(R.id.premium_dialog_feat_paid_7);
	    // These two billing notes are literal English strings, not string resources.
	    premiumDialogFeatPaid7.setText(Html.fromHtml("You will be billed automatically each month until the subscription is canceled"));
		TextView premiumDialogFeatPaid8 = (TextView)findViewById(R.id.premium_dialog_feat_paid_8);
		premiumDialogFeatPaid8.setText(Html.fromHtml("The subscription can be canceled any time within Google Play Subscriptions"));

		// Fetch the views in this activity
		standardPremiumButton = (Button)findViewById(R.id.premium_button_subscription_monthly);
		// The extras button and label are bound to the annual ids, and the standard ones (above
		// and below) to the monthly ids.
		extrasPremiumButton = (Button)findViewById(R.id.premium_button_subscription_annual);
		// The subscription button sits in its own layout, which is shown or hidden separately from
		// the one-time purchase buttons.
		subscriptionButton = (Button)findViewById(R.id.subscription_button);
		standardPremiumPriceTextView = (TextView)findViewById(R.id.premium_dialog_price_text_monthly);
		extrasPremiumPriceTextView = (TextView)findViewById(R.id.premium_dialog_price_text_annual);
		subscriptionPriceTextView = (TextView)findViewById(R.id.subscription_price_text_monthly);
		// Holds a note that is hidden once prices load, if subscriptions are enabled.
		notSubscriptionBasedTextView = (TextView)findViewById(R.id.subscription_sub);
		premiumButtonsLayout = (LinearLayout)findViewById(R.id.premium_buttons);
		subscriptionButtonsLayout = (LinearLayout)findViewById(R.id.subscription_button_layout);

		// With the flag on, only the subscription layout is visible; the one-time buttons are
		// hidden whatever has been bought.
		if(remoteConfig.getBoolean("subscriptions")){
			premiumButtonsLayout.setVisibility(View.GONE);
			subscriptionButtonsLayout.setVisibility(View.VISIBLE);
		}else{
			// With the flag off, the subscription layout is hidden and the one-time buttons depend
			// on the stored flags.
			subscriptionButtonsLayout.setVisibility(View.GONE);
			// hide the purchase buttons once premium is bought, unless it is only a trial
			if (SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_enabled", false)
			 && !SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_trial_enabled", false)) {
				// Example: premium_enabled true and premium_trial_enabled false hides the buttons;
				// if both are true the buttons stay visible so the trial user can buy.
				premiumButtonsLayout.setVisibility(View.GONE);
			} else {
				premiumButtonsLayout.setVisibility(View.VISIBLE);
			}
		}

		// set up a custom action bar title
		blockActivity();
		// Builds the custom title only when an action bar exists; it is shown at the end even
		// though it was hidden above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
			// Create and set the new actionbar view with the following text
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated without a parent, which the InflateParams suppression on onCreate covers;
			// the action bar sizes it when set as the custom view.
			titleView = inflater.inflate(R.layout.title_view, null);
	        TextView titleTextView = (TextView) titleView.findViewById(R.id.title);
	        titleTextView.setText(getString(R.string.premium));
	        getActionBar().setCustomView(titleView);
	        // The up arrow sends android.R.id.home to onOptionsItemSelected, which finishes this
	        // screen and opens CalendarActivity.
	        getActionBar().setDisplayHomeAsUpEnabled(true); // enable back button
	        getActionBar().show();
		}

		// In dark mode, the heart, the nine premium icons and the nine star images are all tinted
		// with the same green color resource.
		if (PersistentData.getInstance(context).isDarkMode()) {
			ImageView heart = (ImageView) findViewById(R.id.heart);
			ImageView premiumIcon1 = (ImageView) findViewById(R.id.premium_icon_1);
			ImageView premiumIcon2 = (ImageView) findViewById(R.id.premium_icon_2);
			ImageView premiumIcon3 = (ImageView) findViewById(R.id.premium_icon_3);
			ImageView premiumIcon4 = (ImageView) findViewById(R.id.premium_icon_4);
			ImageView premiumIcon5 = (ImageView) findViewById(R.id.premium_icon_5);
			ImageView premiumIcon6 = (ImageView) findViewById(R.id.premium_icon_6);
			ImageView premiumIcon7 = (ImageView) findViewById(R.id.premium_icon_7);
			ImageView premiumIcon8 = (ImageView) findViewById(R.id.premium_icon_8);
			ImageView premiumIcon9 = (ImageView) findViewById(R.id.premium_icon_9);
			ImageView stars1 = (ImageView) findViewById(R.id.stars_1);
			ImageView stars2 = (ImageView) findViewById(R.id.stars_2);
			ImageView stars3 = (ImageView) findViewById(R.id.stars_3);
			ImageView stars4 = (ImageView) findViewById(R.id.stars_4);
			ImageView stars5 = (ImageView) findViewById(R.id.stars_5);
			ImageView stars6 = (ImageView) findViewById(R.id.stars_6);
			ImageView stars7 = (ImageView) findViewById(R.id.stars_7);
			ImageView stars8 = (ImageView) findViewById(R.id.stars_8);
			ImageView stars9 = (ImageView) findViewById(R.id.stars_9);

			heart.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon1.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon2.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon3.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon4.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon5.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon6.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon7.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon8.setColorFilter(context.getResources().getColor(R.color.hb_green));
			premiumIcon9.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars1.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars2.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars3.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars4.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars5.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars6.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars7.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars8.setColorFilter(context.getResources().getColor(R.color.hb_green));
			stars9.setColorFilter(context.getResources().getColor(R.color.hb_green));
		}

		// The caller always gets RESULT_OK with an empty intent, whether or not a purchase
		// happens.
		setResult(Activity.RESULT_OK, new Intent());
    }

	/**
	 * Returns the absolute gap between two dates in the given unit; TimeUnit.convert truncates.
	 * Example: 08:30 and 10:00 are 5,400,000 ms apart, which gives 1 in HOURS or 90 in MINUTES, in
	 * either argument order.
	 */
	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
		long diffInMillies = date2.getTime() - date1.getTime();
		return timeUnit.convert(Math.abs(diffInMillies), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Disables the two one-time purchase buttons and shows the progress indicator until the price
	 * handler calls unblockActivity; the subscription button is not touched.
	 */
	private void blockActivity() {
		// disable the purchase buttons
		standardPremiumButton.setEnabled(false);
		extrasPremiumButton.setEnabled(false);
		// and display a progress bar
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	/**
	 * Reverses blockActivity; called by the main-thread handler once the price labels have been
	 * written.
	 */
	private void unblockActivity() {
		// remove the progress bar and enable the purchase buttons
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
		standardPremiumButton.setEnabled(true);
		extrasPremiumButton.setEnabled(true);
	}

	/**
	 * The orientation is fixed before super.onStart and released in onStop and again in onDestroy.
	 */
	@Override
	public void onStart() {
		// This method calls the same named method in ScreenUtils
    	ScreenUtils.fixDefaultOrientation(this);

		super.onStart();
    }

	@Override
	public void onStop() {
		super.onStop();

		// This method calls the same named method in ScreenUtils
    	ScreenUtils.unFixDefaultOrientation(this);
    }

	/**
	 * Click listeners are attached on every resume; each call replaces the listeners set on the
	 * previous resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This needs the button fields, so it relies on onCreate having already bound them.
		initializeAfterAllow();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This method calls the same named method in ScreenUtils
    	ScreenUtils.unFixDefaultOrientation(this);
    }

	/**
	 * Handles the result of a purchase request (request code 1001)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // Only request code 1001 is handled; other codes fall through with no action.
	    if (requestCode == 1001) {
	        // Any result other than RESULT_OK, including a user cancel, goes to paymentCancelled.
	        if (resultCode == Activity.RESULT_OK) {
		        try {
		            Log.d("test", "mylog onActivityResult 1001");
		            // The purchase data extra is a JSON string; only its productId field is used
		            // here.
		            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		            JSONObject json = new JSONObject(purchaseData);
		            final String purchasedSku = json.getString("productId");
		            // Analytics, the pref writes, the database update and the Parse upload run on
		            // a new background thread, so the UI calls below do not wait for them.
		            new Thread() {
						public void run() {

							try {
								Bundle params = new Bundle();
								params.putString(FirebaseAnalytics.Param.ITEM_ID, purchasedSku);
								// An analytics failure is swallowed so the flag updates still run.
								FirebaseAnalytics.getInstance(context).logEvent("ecommerce_purchase", params);
							} catch (Exception ex) {

							}

							// only grant what the billing library has confirmed as owned
							boolean ownedByBilling = bp.isPurchased(purchasedSku) || bp.isSubscribed(purchasedSku);

							// Flags are set only if the billing library reports the SKU as
							// purchased or subscribed. Example: the standard SKU sets
							// premium_enabled only; any other owned SKU, extras or subscription,
							// also sets premium_extras_enabled.
							if (ownedByBilling) {
								if (purchasedSku.equals(sku_freemium_standard)) {
									SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
								} else {
									SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
									SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_extras_enabled", true);
								}

								// only with the subscription, "premium_subscr_once_bought" becomes true
								if (purchasedSku.equals(sku_premium_subscription)) {
									SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
									SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_extras_enabled", true);
									SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_subscr_once_bought", true);
								}
							}

							// update the datetime for data requesting purposes
							try {
								// Parses a fixed calendar date in the default time zone, which
								// gives local midnight, and stores it as the last data collection
								// time.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
								Date parsed = format.parse("2000-01-01");
								DBAccess.getInstance(context).setLastDataCollectionDateTime(new Timestamp(parsed.getTime()));
							} catch (java.text.ParseException ex) {
								// ignore
							}

							// get all currently saved prefs, including our new recent premium update
							// and send it all to parse
							ParseUser user = ParseUser.getCurrentUser();
							// Reads the shared prefs after the flag writes above, so the upload to
							// Parse includes the new premium state.
							SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(context, user, true);
						}
					}.start();
							
		        } catch (JSONException e) {
		            // A JSON failure skips the background thread, but the success toast and
		            // warning flag below still run because they sit outside this try.
		            e.printStackTrace();
		        }
		        
		         // Runs on the UI thread right away, possibly before the background thread has
		         // written the flags.
		         paymentSucceeded();
		         // Deferred so onPostResume shows the registration warning once the activity is
		         // back in the foreground.
		         showWarningDialog = true;
	        }
	        else {
	        	// Shows the failure toast and re-enables the two one-time purchase buttons.
	        	paymentCancelled();
	        }
	    }
	}
	
	// This is where we set all the SKUs which we want to be purchasable as products on the market
	private static void setUpSKUs() {

		// Called from onBillingInitialized before the price queries, which read these fields when
		// building their requests.
		sku_freemium_standard = "habitbull_freemium_001";
		sku_freemium_extras = "habitbull_freemium_002";
		sku_freemium_extras = "habitbull_freemium_002";
		sku_freemium_more_extras = "habitbull_freemium_003";
		sku_premium_subscription = "sub_premium";
	}
	
	// Returns the level of premium bought
	// standard: Level = 1
	// extras or subscription: Level = 2
	// if nothing is bought, return -1
	private int hasBoughtPremium() {
		// Starts at -1 and raises the level by ownership. Example: standard bought gives 1 and
		// extras is not checked; extras alone gives 2; an active subscription gives 2 whatever was
		// bought before.
		int level = -1;

		if (bp.isPurchased(sku_freemium_standard)) {
			Log.d("Test", "mylog isPurchased: " + sku_freemium_standard);
			level = 1;
		} else if (bp.isPurchased(sku_freemium_extras)) {
			Log.d("Test", "mylog isPurchased: " + sku_freemium_extras);
			level = 2;
		}
		if (bp.isSubscribed(sku_premium_subscription)) {
			Log.d("Test", "mylog isSubscribed: " + sku_premium_subscription);
			level = 2;
		}

		return level;
	}

	/**
	 * Builds a bundle holding the method name, API version 2 and this app's package name, under
	 * the keys declared at the top.
	 */
	protected Bundle makeRequestBundle(String method) {
	    Bundle request = new Bundle();
	    request.putString(BILLING_REQUEST_METHOD, method);
	    request.putInt(BILLING_REQUEST_API_VERSION, 2);
	    request.putString(BILLING_REQUEST_PACKAGE_NAME, getPackageName());
	    return request;
	}

	/**
	 * Runs after onResume has finished; the flag is cleared before the dialog opens, so each
	 * payment triggers at most one dialog.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();

		if (showWarningDialog) {
			showWarningDialog = false;
			showWarningDialog();
		}
	}
	
	/**
	 * The subscription button disables only itself, while the two one-time buttons disable each
	 * other so only one purchase flow starts at a time.
	 */
	private void initializeAfterAllow() {

		subscriptionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				subscriptionButton.setEnabled(false);
				
				// Send the payment request
				sendPayment(sku_premium_subscription);
			}
		});
		
		standardPremiumButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				standardPremiumButton.setEnabled(false);
				extrasPremiumButton.setEnabled(false);
				
				// Send the payment request
				sendPayment(sku_freemium_standard);
			}
		});
		
		extrasPremiumButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				standardPremiumButton.setEnabled(false);
				extrasPremiumButton.setEnabled(false);
				
				// Send the payment request
				sendPayment(sku_freemium_extras);
			}
		});

	}
	
	/**
	 * The subscription SKU is sent through subscribe and the others through purchase; the outcome
	 * returns through onProductPurchased or onBillingError.
	 */
	private void sendPayment(String sku) {
		
		// google billing sdk
		Log.d("Test", "mylog sendPayment: " + sku);
		if (sku == sku_premium_subscription) {
			bp.subscribe(this, sku);
		} else {
			bp.purchase(this, sku);
		}
		
	}
	
	
	private void paymentCancelled() {
		// This toast appears for any non-OK result, a user cancel included.
		Toast.makeText(this, "Payment problem :( Please don't give up and give it another try later!", Toast.LENGTH_LONG).show();
		
		// enable the main buttons again
		standardPremiumButton.setEnabled(true);
		// Only the two one-time purchase buttons are re-enabled here, not the subscription button.
		extrasPremiumButton.setEnabled(true);
		
	}
	
	
	/**
	 * Called from both onActivityResult and onProductPurchased, so one purchase can show the toast
	 * twice if both paths fire.
	 */
	private void paymentSucceeded() {
		
		Toast.makeText(this, "Payment successful! Thank you :)", Toast.LENGTH_LONG).show();

		hideButtons();

	}
	
	private void hideButtons() {
		
		TextView subscriptionOptionsText = (TextView)findViewById(R.id.subscription_options_text);
	}
	
	/**
	 * Shows the register-account dialog if either anonymous flag is set; the two keys mark
	 * anonymous users created before and after the login system.
	 */
	private void showWarningDialog() {

		if (context != null) {
			// Show a warning about logging in, register accounts, if conditions are ok
			boolean userIsAnon = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "parse_user_var_is_anon_from_after_login_system", false);
			boolean userIsAnon_old = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "parse_user_var_is_anon_from_before_login_system", false);
			if (userIsAnon || userIsAnon_old) {
				AlertDialogUtils.showWarningRegisterAccountDialog(context);
			}
		}
	}

	/**
	 * The TargetApi annotation covers the transition API, and the runtime check keeps older
	 * devices from reaching it; the explode lasts 500 ms.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupWindowAnimations() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Explode explode = new Explode();
			explode.setDuration(500);
			getWindow().setEnterTransition(explode);
		}
	}

	/**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflates an empty menu resource, so the action bar has no extra items; the menu is kept
    	// in the static field through setMenu.
    	getMenuInflater().inflate(R.menu.empty_menu, menu);
    	setMenu(menu);
        return true;
    }
    
    /**
     * This hook is called whenever an item in your options menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            
            // Respond to the action bar's Up button
            case android.R.id.home:
            	// Finishes this screen and then explicitly opens CalendarActivity, with a
            	// transition where the helper applies one.
            	this.finish();
            	Intent i = new Intent(this, CalendarActivity.class);
            	ActivityUtils.startActivityWithTransitionIfApplicable(i, this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Returns the static options menu object of this class.
	 */
    public Menu getMenu() {
		// Returns the static menu, which holds the menu from the last onCreateOptionsMenu of any
		// instance, or null before the first.
		return menu;
	}

    /**
     * Stores the given menu in the static menu of this class
     */
	public void setMenu(Menu inputMenu) {
		// Writes the static field, so one instance's call replaces the menu seen by all others.
		menu = inputMenu;
	}

	@Override
	public void onBillingInitialized() {

	    // Called by the billing library once initialize has connected; it rebuilds the premium
	    // flags, sets up the SKUs and starts the price queries.
	    Log.d("Test", "mylog onBillingInitialized");
		// Posts to the main looper so the unavailable toast is shown on the UI thread.
		Handler toastHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(context, R.string.inappbillingunavailable, Toast.LENGTH_LONG).show();
			}
		};

		// Posts to the main looper because it writes to views; the labels use the price fields as
		// they stand when the message is handled, and a field not yet filled shows "-".
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				// update the texts in this class with the correct results
				standardPremiumPriceTextView.setText(getString(R.string.nodataexport) + "\r\n(" + currentSkuPrice_Standard + ")");
				// The tag handler is given for tags that Html.fromHtml passes on; the strike part
				// wraps the more-extras price next to the subscription price and the save label.
				subscriptionPriceTextView.setText(Html.fromHtml(getString(R.string.fullpackage)
						+ " <strike>(" + currentSkuPrice_More_Extras + ")</strike>"
						+ " <font color=#8bbd77>(" + currentSkuPrice_Subscription + ")</font>"
						+ "<br/><font color=#8bbd77><b>" + context.getString(R.string.save) + "</b></font>",
						null, new StrikeThroughTagHandler()));
				// The dark and light versions differ only in the color of the extras price and of
				// the save label.
				if (PersistentData.getInstance(context).isDarkMode()) {
					extrasPremiumPriceTextView.setText(Html.fromHtml(getString(R.string.fullpackage) + "<br/>"
									+ "<strike>(" + currentSkuPrice_More_Extras + ")</strike><br/>"
									+ "<font color=#8bbd77>(" + currentSkuPrice_Extras + ")</font>"
									+ "<br/><font color=#8bbd77><b>" + context.getString(R.string.save) + "</b></font>",
							null, new StrikeThroughTagHandler()));
				} else {
					extrasPremiumPriceTextView.setText(Html.fromHtml(getString(R.string.fullpackage) + "<br/>"
									+ "<strike>(" + currentSkuPrice_More_Extras + ")</strike><br/>"
									+ "<font color=#491717>(" + currentSkuPrice_Extras + ")</font>"
									+ "<br/><font color=#491717><b>" + context.getString(R.string.save) + "</b></font>",
							null, new StrikeThroughTagHandler()));
				}

				// hide the 'not subscription based' note when subscriptions are enabled
				if (remoteConfig.getBoolean("subscriptions")) {
					// Hides the not-subscription note when subscriptions are on, matching the
					// layout choice made in onCreate.
					notSubscriptionBasedTextView.setVisibility(View.GONE);
				}

				// Re-enables the purchase buttons and hides the progress indicator that
				// blockActivity turned on in onCreate.
				unblockActivity();
			};
		};

		// reset the premium flags to false, they are set again below if applicable
		SharedPrefsUtils
				.updateBoolSharedPrefsPermissions(context, "premium_enabled", false);
		// All three flags are cleared before the async load, so until it succeeds every premium
		// feature reads as off.
		SharedPrefsUtils
				.updateBoolSharedPrefsPermissions(context, "premium_extras_enabled", false);
		// reset this to false just in case
		SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_subscr_once_bought", false);

		// verify purchase by loading purchases from google
		// and set the features to true if applicable
		bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {

			// Runs when owned purchases have been loaded; the first three checks only log, and the
			// three after them write the flags.
			@Override
			public void onPurchasesSuccess() {
				Log.d("Test", "mylog loadOwnedPurchasesFromGoogleAsync onPurchasesSuccess");

				if (bp.isPurchased(sku_freemium_standard)) {
					Log.d("Test", "mylog loadOwnedPurchasesFromGoogleAsync isPurchased: " + sku_freemium_standard);
				}
				if (bp.isPurchased(sku_freemium_extras)) {
					Log.d("Test", "mylog loadOwnedPurchasesFromGoogleAsync isPurchased: " + sku_freemium_extras);
				}
				if (bp.isSubscribed(sku_premium_subscription)) {
					Log.d("Test", "mylog loadOwnedPurchasesFromGoogleAsync isSubscribed: " + sku_premium_subscription);
				}

				// Example: a user who owns standard and has an active subscription ends with
				// premium, extras and once-bought all true.
				if (bp.isPurchased(sku_freemium_standard)) {
					SharedPrefsUtils
							.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
				}
				// Extras grants both premium and extras; nothing in this callback clears a flag
				// set by an earlier check.
				if (bp.isPurchased(sku_freemium_extras)) {
					SharedPrefsUtils
							.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
					SharedPrefsUtils
							.updateBoolSharedPrefsPermissions(context, "premium_extras_enabled", true);
				}
				// Only an active subscription sets premium_subscr_once_bought.
				if (bp.isSubscribed(sku_premium_subscription)) {
					SharedPrefsUtils
							.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
					SharedPrefsUtils
							.updateBoolSharedPrefsPermissions(context, "premium_extras_enabled", true);
					SharedPrefsUtils
							.updateBoolSharedPrefsPermissions(context, "premium_subscr_once_bought", true);
				}
			}

			@Override
			public void onPurchasesError() {
				// On failure only a log line is written, so the flags stay false as reset above.
				Log.d("Test", "mylog loadOwnedPurchasesFromGoogleAsync onPurchasesError");
			}
		});

		// Fills the static SKU fields before the price queries below read them.
		setUpSKUs();
		// Price queries and the label update run only with a live billing connection; otherwise
		// only the unavailable toast is posted.
		if (bp.isConnected()) {

			// update the subscription price text with the current gplay sub price
			bp.getSubscriptionListingDetailsAsync(sku_premium_subscription, new BillingProcessor.ISkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(@Nullable List<SkuDetails> products) {
					// With no product returned, the subscription price stays "-" and feature row 6
					// keeps its layout text.
					if (products == null || products.isEmpty()) {
						return;
					}
					// Takes the first entry, since the query asks for the subscription SKU alone.
					currentSkuPrice_Subscription = products.get(0).priceText;
					Log.d("Test", "mylog currentSkuPrice_Subscription: " + currentSkuPrice_Subscription);
					TextView premiumDialogFeatPaid6 = (TextView) findViewById(R.id.premium_dialog_feat_paid_6);
					// Example: a priceText of "$1.99" gives "$1.99/month" in feature row 6.
					premiumDialogFeatPaid6.setText(Html.fromHtml(currentSkuPrice_Subscription + "/month"));
				}

				@Override
				public void onSkuDetailsError(String error) {

				}
			});

			// update the texts with the current gplay prices
			ArrayList< String > skuList = new ArrayList <> ();
			// The three one-time SKUs are queried together in one request.
			skuList.add(sku_freemium_standard);
			skuList.add(sku_freemium_extras);
			skuList.add(sku_freemium_more_extras);
			bp.getPurchaseListingDetailsAsync(skuList, new BillingProcessor.ISkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(@Nullable List<SkuDetails> products) {

					// iterate over the prices and update their texts
					if (products != null) {
						// Each product is matched by id to its price field; unknown ids are
						// ignored, and SKUs missing from the reply keep their previous value.
						for (int i = 0; i < products.size(); i++) {
							if (products.get(i).productId.equals(sku_freemium_standard)) {
								currentSkuPrice_Standard = products.get(i).priceText;
							} else if (products.get(i).productId.equals(sku_freemium_extras)) {
								currentSkuPrice_Extras = products.get(i).priceText;
							} else if (products.get(i).productId.equals(sku_freemium_more_extras)) {
								currentSkuPrice_More_Extras = products.get(i).priceText;
							}
						}
					}

					// Logs the three price fields after the matching loop, including any still at
					// "-".
					Log.d("Test", "mylog currentSkuPrice_Standard: " + currentSkuPrice_Standard);
					Log.d("Test", "mylog currentSkuPrice_Extras: " + currentSkuPrice_Extras);
					Log.d("Test", "mylog currentSkuPrice_More_Extras: " + currentSkuPrice_More_Extras);
				}

				@Override
				public void onSkuDetailsError(String error) {

				}
			});

			// send this handler message now, after starting the google play queries
			handler.sendEmptyMessage(1);
		} else {
			// billing is not connected, show the unavailable message
			toastHandler.sendEmptyMessage(1);

		}
	}

	/**
	 * The flag mapping is the same as in onActivityResult, but without an ownership check: any
	 * product other than the standard SKU also grants extras.
	 */
	@Override
	public void onProductPurchased(@NonNull String productId, @Nullable PurchaseInfo details) {

		Log.d("test", "mylog onProductPurchased");
		if (productId.equals(sku_freemium_standard)) {
			SharedPrefsUtils
					.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
		} else {
			SharedPrefsUtils
					.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
			SharedPrefsUtils
					.updateBoolSharedPrefsPermissions(context, "premium_extras_enabled", true);
		}

		// only with the subscription, "premium_subscr_once_bought" becomes true
		if (productId.equals(sku_premium_subscription)) {
			SharedPrefsUtils
					.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
			SharedPrefsUtils
					.updateBoolSharedPrefsPermissions(context, "premium_extras_enabled", true);
			SharedPrefsUtils
					.updateBoolSharedPrefsPermissions(context, "premium_subscr_once_bought", true);
		}

		// Shows the success toast and arms the deferred registration warning.
		paymentSucceeded();
		showWarningDialog = true;

		// update the datetime for data requesting purposes
		try {
			// The same fixed-date reset of the last data collection time as in onActivityResult.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date parsed = format.parse("2000-01-01");
			DBAccess.getInstance(context).setLastDataCollectionDateTime(new Timestamp(parsed.getTime()));
		} catch (java.text.ParseException ex) {
			// ignore
		}

	}

	@Override
	public void onPurchaseHistoryRestored() {

	}

	@Override
	public void onBillingError(int errorCode, @Nullable Throwable error) {
		// Only logs the code and the message; no toast is shown and no button is re-enabled here.
		Log.d("Test", "mylog onBillingError: " + Integer.toString(errorCode) + " " + (error != null ? error.getMessage() : null));
	}

	/**
	 * Its connect callback builds two main-looper handlers whose bodies match the toast handler
	 * and the price handler in onBillingInitialized.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// these handlers are created but never sent a message
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Toast.makeText(context, R.string.inappbillingunavailable, Toast.LENGTH_LONG).show();
				}
			};
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {

					// update the texts in this class with the correct results
					standardPremiumPriceTextView.setText(getString(R.string.nodataexport) + "\r\n(" + currentSkuPrice_Standard + ")");
					subscriptionPriceTextView.setText(Html.fromHtml(getString(R.string.fullpackage)
									+ " <strike>(" + currentSkuPrice_More_Extras + ")</strike>"
									+ " <font color=#8bbd77>(" + currentSkuPrice_Subscription + ")</font>"
									+ "<br/><font color=#8bbd77><b>" + context.getString(R.string.save) + "</b></font>",
							null, new StrikeThroughTagHandler()));

					if (PersistentData.getInstance(context).isDarkMode()) {
						extrasPremiumPriceTextView.setText(Html.fromHtml(getString(R.string.fullpackage) + "<br/>"
										+ "<strike>(" + currentSkuPrice_More_Extras + ")</strike><br/>"
										+ "<font color=#8bbd77>(" + currentSkuPrice_Extras + ")</font>"
										+ "<br/><font color=#8bbd77><b>" + context.getString(R.string.save) + "</b></font>",
								null, new StrikeThroughTagHandler()));
					} else {
						extrasPremiumPriceTextView.setText(Html.fromHtml(getString(R.string.fullpackage) + "<br/>"
										+ "<strike>(" + currentSkuPrice_More_Extras + ")</strike><br/>"
										+ "<font color=#491717>(" + currentSkuPrice_Extras + ")</font>"
										+ "<br/><font color=#491717><b>" + context.getString(R.string.save) + "</b></font>",
								null, new StrikeThroughTagHandler()));
					}

					// hide the 'not subscription based' note when subscriptions are enabled
					if (remoteConfig.getBoolean("subscriptions")) {
						notSubscriptionBasedTextView.setVisibility(View.GONE);
					}

					unblockActivity();
				};
			};
		}
	};
}
