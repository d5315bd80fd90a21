/*
 * Handles the app's sign-in flows on Android. It guesses the user's email from device accounts,
 * registers an anonymous Parse user with a fresh GUID-named local database, merges Facebook
 * profile data into the Parse user, checks a PIN, logs out, and fires requests to the
 * welcome-email and unsubscribe endpoints. Most flows end in proceedToCalendarActivity, which
 * starts the next screen only if the database is readable and its User GUID matches the stored
 * preference. State is shared through ParseUser.getCurrentUser(), shared-preference keys that
 * mirror Parse fields, and DBHelper/DBAccess instances. Blocking work runs on background threads
 * that post back through main-looper Handlers.
 */
package com.teltania.habitbull.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.firebase.iid.FirebaseInstanceId;
import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.activities.OnboardingActivity;
import com.teltania.habitbull.activities.ProfileActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.db.DBHelper;
import com.teltania.habitbull.helpers.User;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.facebook.ParseFacebookUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All login-related utilities.
 */
public class LoginUtils {
	
	public static final String PARSE_USER = "_User";
	
	public static final int MIN_PASSWORD_LENGTH = 6;

	/**
	 * AccountManager account-type strings; they are only consulted through the ACCOUNTS array to
	 * break ties between equally frequent email addresses.
	 */
	private static final String ACCOUNT_GOOGLE = "com.google";
	private static final String ACCOUNT_FACEBOOK = "com.facebook.auth.login";
	private static final String ACCOUNT_LINKEDIN = "com.linkedin.android";
	private static final String ACCOUNT_DROPBOX = "com.dropbox.android.account";
	private static final String ACCOUNT_SAMSUNG = "com.osp.app.signin";
	
	/**
	 * Target of sendWelcomeEmail, which posts the local user's GUID, the email and an apiKey
	 * parameter to it in a single attempt.
	 */
	public static final String URL_STRING_SEND_WELCOME_EMAIL = "https://api.tracker-app.example:8000/welcomeEmailSend";
	
	/**
	 * Target of unsubscribeUser, which posts only the email and retries up to three times until
	 * the call reports SUCCESS.
	 */
	public static final String URL_STRING_UNSUBSCRIBE_USER = "https://api.tracker-app.example:8000/unsubscribePost";

	/**
	 * Priority order for tie-breaking: getPreferredEmailAddressOnEqualFrequencies walks this array
	 * in its outer loop, so an earlier type wins over a later one. Reordering entries changes
	 * which address is chosen.
	 */
	private static final String[] ACCOUNTS = { ACCOUNT_GOOGLE, // order corresponds
			ACCOUNT_FACEBOOK, // with functions for
			ACCOUNT_LINKEDIN, // determining preferred
			ACCOUNT_DROPBOX, // email
			ACCOUNT_SAMSUNG };

	/**
	 * Mutable pair of an email address and the number of device accounts whose name is that
	 * address, as counted in getOrderedEmailAddressList.
	 */
	public static class EmailAndFrequency {
		private String email;
		private int frequency;
		public EmailAndFrequency(String email, int frequency) {
			super();
			this.email = email;
			this.frequency = frequency;
		}
		public String getEmail() {
			return email;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public int getFrequency() {
			return frequency;
		}
		public void setFrequency(int frequency) {
			this.frequency = frequency;
		}
	}

	/**
	 * Sorts in descending frequency because the arguments are swapped (c2 compared to c1):
	 * frequencies 1 and 3 come out as 3 then 1. Ties compare as 0, so equal entries keep their
	 * incoming order.
	 */
	public static class EmailAndFrequencyComparator implements Comparator<EmailAndFrequency> {
	    @Override
	    public int compare(EmailAndFrequency c1, EmailAndFrequency c2) {
	        return Integer.valueOf(c2.getFrequency()).compareTo(c1.getFrequency());
	    }   
	}

	public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("");

	/**
	 * Method that determines most likely real email address and returns in an
	 * ordered list from most likely to least likely.
	 */
	public static ArrayList<EmailAndFrequency> getOrderedEmailAddressList(Context context) {
		// Account names are kept only when the whole name matches the platform email pattern;
		// other names never reach the result.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		final AccountManager accManager = AccountManager.get(context);
		final Account[] accounts = accManager.getAccounts();
		// With no accounts the result is an empty list, never null, so callers can test size
		// directly.
		if (accounts.length == 0) {
			return new ArrayList<EmailAndFrequency>();
		} else if (accounts.length == 1) {
			ArrayList<EmailAndFrequency> toReturn = new ArrayList<EmailAndFrequency>();
			if (emailPattern.matcher(accounts[0].name).matches())
				toReturn.add(new EmailAndFrequency(accounts[0].name, 1));
			return toReturn;
		} else {
			// temp keeps duplicates on purpose so Collections.frequency can count them: a@x under
			// two account types and b@y under one gives a@x:2 and b@y:1.
			ArrayList<String> temp = new ArrayList<String>();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					temp.add(account.name);
				}
			}
			// find unique
			Set<String> uniqueEmails = new HashSet<String>(temp);
			// create and sort list
			final ArrayList<EmailAndFrequency> orderedList = new ArrayList<EmailAndFrequency>();
			for (String email : uniqueEmails) {
				final int frequency = Collections.frequency(temp, email);
				orderedList.add(new EmailAndFrequency(email, frequency));
			}
			// After sorting, index 0 always holds the highest frequency, which
			// getPreferredEmailAddress relies on to find the leading tie group.
			Collections.sort(orderedList, new EmailAndFrequencyComparator());
			return orderedList;
		}
	}

	/**
	 * Picks one address from a group of equally frequent ones. Account-type priority outranks list
	 * position: for each type in ACCOUNTS, it returns the first listed email owned by a device
	 * account of that type. Example: with tied [a, b], where a belongs only to an unlisted type
	 * and b to ACCOUNT_GOOGLE, the result is b. The list must be non-empty, because the fallback
	 * reads index 0.
	 */
	public static String getPreferredEmailAddressOnEqualFrequencies(Context context,
			ArrayList<String> orderedList) {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		final AccountManager accManager = AccountManager.get(context);
		final Account[] accounts = accManager.getAccounts();
		// Filtering again here keeps non-email accounts from matching, since names are compared
		// with the tied email strings.
		final ArrayList<Account> onlyEmailAccounts = new ArrayList<Account>();
		for (Account account : accounts) {
			// get only email accounts
			if (emailPattern.matcher(account.name).matches()) {
				onlyEmailAccounts.add(account);
			}
		}
		// The loops return immediately when they assign this value, so reaching the check below
		// means no tied email belonged to any listed account type.
		String highestOrderEmail = "";
		for (String account : ACCOUNTS) {
			// determine preferred service account
			for (int i = 0; i < orderedList.size(); i++) {
				for (int j = 0; j < onlyEmailAccounts.size(); j++) {
					if (onlyEmailAccounts.get(j).name.equals(orderedList.get(i))) {
						// if match with service account
						if (account.equals(onlyEmailAccounts.get(j).type)) {
							highestOrderEmail = orderedList.get(i);
							return highestOrderEmail;
						}
					}
				}
			}
		}
		// return first if no match
		if (highestOrderEmail.equals("")) {
			// Fallback when no type matches: the first tied email, whose position came from the
			// frequency sort.
			return orderedList.get(0);
		} else {
			return highestOrderEmail;
		}
	}

	/**
	 * Returns the most frequent device email, resolves ties by account type, and returns an empty
	 * string when no account name is an email.
	 */
	public static String getPreferredEmailAddress(Context context) {
		String preferredEmail = "";
		// get an ordered list from the most likely email accounts to the least
		ArrayList<EmailAndFrequency> orderedList = getOrderedEmailAddressList(context);
		// check if there's at least one
		if (orderedList != null && orderedList.size() > 0) {
			// if there's more than one, you'll have to decide which one is
			// the real one
			if (orderedList.size() > 1) {
				// to do this, determine if there's more than one most likely
				int highestFreq = orderedList.get(0).getFrequency();
				// Collects the leading run of entries that share the top frequency; the list is
				// sorted descending, so the loop stops at the first lower one. Example: [a:3, b:3,
				// c:1] gives [a, b], which goes to the tie-breaker.
				ArrayList<String> twoOrMoreEquals = new ArrayList<String>();
				twoOrMoreEquals.add(orderedList.get(0).getEmail());
				for (int i = 1; i < orderedList.size(); i++) {
					if (orderedList.get(i).getFrequency() == highestFreq) {
						twoOrMoreEquals.add(orderedList.get(i).getEmail());
					} else {
						break;
					}
				}
				// if definitely one email
				if (twoOrMoreEquals.size() == 1) {
					// Only one address has the top frequency, so no account-type lookup is needed.
					preferredEmail = twoOrMoreEquals.get(0);
				} else { // if equal frequencies shared
					preferredEmail = getPreferredEmailAddressOnEqualFrequencies(
							context, twoOrMoreEquals);
				}
			} else {
				// Exactly one email account exists, so it is used as is.
				preferredEmail = orderedList.get(0).getEmail();
			}
		}
		
		return preferredEmail;
	}
	
	/* Returns true if reading the habit count from the database throws an SQLite exception,
	 * which is treated as a downgrade error.
	 */
	public static boolean isDowngradeError(Context context) {
		boolean result = true;
		
		try {
			
			// Only SQLiteException is caught; any other exception from the database call
			// propagates to the caller.
			DBAccess.getInstance(context).getHabitCount();
			
			result = false; // the habit count could be read
			
		} catch (SQLiteException e) {
			
			result = true; // the habit count could not be read
			
		}
		
		return result;
	}
	
	/**
	 * True only when the local database has a User and its GUID string equals the
	 * "parse_user_var_guid" preference. A missing User or an SQLiteException both give false.
	 */
	public static boolean isGUIDMatch(Context context) {
		boolean result = true;
		
		try {
			
			User user = DBAccess.getInstance(context).getUser();
			
			if (user == null) {
				return false;
			}
			
			// A missing preference reads as the empty default, which can never equal a UUID's
			// 36-character string, so an unset GUID counts as a mismatch.
			if (!SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "").equals(user.getGUID().toString())) {
				result = false;
			}
			
		} catch (SQLiteException e) {
			
			result = false;
			
		}
		
		return result;
	}
	
	/**
	 * Only obtains the DBAccess instance; registerAsAnonymous calls it right after
	 * initializeCorrectDB has pointed DBHelper at the new GUID's database.
	 */
	public static void initializeDBStuffOnRegistration(Context context) {
		DBAccess.getInstance(context);
	}
	
	/**
	 * Final step of every login path. It refuses to continue when the database cannot be read or
	 * belongs to a different GUID, showing an error dialog and sending the login screen back to
	 * main. Otherwise it saves optional state, starts onboarding or the calendar with the
	 * requested extras, finishes the login screen and warms the streak cache. loginActivity may be
	 * null, and every call on it is guarded.
	 */
	public static void proceedToCalendarActivity(Context dbContext, final LoginActivity loginActivity, final boolean saveLastUsedEmail, final String email, boolean showSuccessToast, boolean isRegistration, boolean showStartingHabit, String startingHabitName, boolean showForumPost, int startingForumPostId, int startingForumPostCategory) {
		final Context context = dbContext;
		
		// The downgrade check runs first because isGUIDMatch also reads the database and would
		// report a plain mismatch for an unreadable one.
		if (isDowngradeError(context)) {
			if (loginActivity != null) {
				loginActivity.goToMain();
			}
			AlertDialogUtils.showDowngradeError(context);
		} else if (!isGUIDMatch(context)) {
			if (loginActivity != null) {
				loginActivity.goToMain();
			}
			AlertDialogUtils.showGUIDError(context);
		} else {

			// The last-used email is stored only when the caller asks; every call in this class
			// passes false with an empty email.
			if (saveLastUsedEmail) {
				SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "shared_pref_last_used_email_address", email);
			}
			
			WidgetUtils.completelyRefreshWidgets(context);
			
			// refresh FireBase Token
			DiscussionUtils.setFireBaseTokenAsync(context, FirebaseInstanceId.getInstance().getToken());
			
			// The welcome email goes out only on registration and only when the "email" preference
			// holds an address.
			if (isRegistration) {
				// send welcome email
				String userEmail = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "email", "");
				if (!userEmail.equals("")) {
					sendWelcomeEmail(context, userEmail);
				}
			}
			
			Intent intent;
			// A new registration goes to onboarding only when the stored test id equals
			// TEST_ID_02_ONBOARDING_01; the default of 0 sends everyone else to the calendar.
			if (isRegistration && SharedPrefsUtils.getIntSharedPrefsPermissions(context, "test_id", 0) == TestUtils.TEST_ID_02_ONBOARDING_01) {
				intent = new Intent(context, OnboardingActivity.class);
			} else {
				intent = new Intent(context, CalendarActivity.class);
			}
			// The starting habit name travels as an extra, and NEW_TASK is added only on this
			// path.
			if (showStartingHabit) {
				intent.putExtra("starting_habit_name", startingHabitName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			System.out.println("SPECFORPOST1");
			// Forum post id and category are passed together with CLEAR_TOP; callers that do not
			// want a post pass false and -1 values.
			if (showForumPost) {
				System.out.println("SPECFORPOST2");
				intent.putExtra("starting_forum_post_id", startingForumPostId);
				intent.putExtra("starting_forum_post_category", startingForumPostCategory);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			// Explicitly disables the premium dialog for this launch of the target activity.
			intent.putExtra("show_premium_dialog", false);
			context.startActivity(intent);

			// Finishing after startActivity removes the login screen from the back stack, so Back
			// does not return to it.
			if (loginActivity != null) {
				loginActivity.finish();
			}
			
			if (showSuccessToast) {
				Toast.makeText(context, R.string.loginsuccessful,
						Toast.LENGTH_LONG).show();
			}
			
			// Runs last, after the next activity has been requested.
			DBAccess.getInstance(context).initStreakCache();
			
		}
	}

	/**
	 * Creates anonymous account data off the main thread. The context must be a LoginActivity,
	 * because both handlers cast it. A Parse current user must already exist, because it is read
	 * and saved. The worker fixes the orientation, asks the loading handler for the onboarding or
	 * loading screen, builds the GUID database and Parse fields, saves with retries, then signals
	 * loginHandler. That handler either defers the move to the calendar until onboarding's
	 * continue button is pressed, or syncs preferences and proceeds as a registration.
	 */
	@SuppressLint("HandlerLeak")
	public static void registerAsAnonymous(final Context contextFinal) {
		final Context context = contextFinal;
		
		// Bound to the main looper, so its UI and activity calls run on the main thread even
		// though the worker thread sends the message.
		Handler loginHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				System.out.println("1111");
				
				ScreenUtils.unFixDefaultOrientation(context);
				
				// Restores the orientation fixed at the start of the worker thread before any
				// screen change.
				AlarmUtils.setTrackDataAlarm(context, true, false, 1L); // reinitiate data tracking
				
				// During onboarding variant 02, before continue is pressed, only a ready flag is
				// set; the LoginActivity is left to proceed later.
				if (((LoginActivity) context).isOnboarding02() && !((LoginActivity) context).isContinueButtonPressedAfterOnboarding()) {
					
					System.out.println("2222");
					
					((LoginActivity) context).setReadyForProceedToCalendarActivityAfterAnonymous(true);
			
				} else {
					
					System.out.println("3333");
					
					// register shared prefs online
					ParseUser user = ParseUser.getCurrentUser();
					// The user returned by the first sync is passed to the second, so both sets of
					// values end up on the same object before it is saved.
					ParseUser parseUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(context, user, false);
					SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(context, parseUser, true);
					
					// Arguments mean: no email saved, no toast, registration true, no starting
					// habit, no forum post.
					proceedToCalendarActivity(context, (LoginActivity) context, false, "", false, true, false, "", false, -1, -1);
					
				}

			}
		};

		// Switches the login screen to onboarding or a loading view on the main thread while the
		// worker does blocking work.
		Handler loadingScreenHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				
				if (((LoginActivity) context).isOnboarding02()) {

					((LoginActivity) context).goToOnboarding();
					
				} else {
				
					((LoginActivity) context).goToLoading();
				
				}
				
			}
		};

		// Runs off the main thread because file moves, database setup and the blocking save in
		// saveParseUserWithRetry would otherwise stall the UI.
		new Thread() {
			@Override
			public void run() {

				System.out.println("4444");

				ScreenUtils.fixDefaultOrientation(context);
				
				loadingScreenHandler.sendEmptyMessage(1);

				// A missing preference defaults to true, so an install that never wrote it takes
				// the legacy branch, which moves the old database file.
				if (SharedPrefsUtils.getBoolSharedPrefsPermissions(
						context,
						"shared_pref_installed_before_login_system",
						true)) {
					
					// Legacy branch: the existing database is renamed to the new GUID before it is
					// opened, so existing habit data is carried into the account.
					System.out.println("5555");

					// initiate new account variables (guid, etc.)
					String guid = java.util.UUID.randomUUID()
							.toString();

					// close the old db (from before the login system) and rename it after the guid
					closeOldDBAndRename(context, guid);
					
					// reset local db
					initializeCorrectDB(context, guid).setUser(
							new User(java.util.UUID.fromString(guid)));
					
					// set guid as parse var
					final ParseUser user = ParseUser.getCurrentUser();
					// Each Parse field is mirrored in shared preferences under the same key;
					// isGUIDMatch later compares this preference with the database User.
					user.put("parse_user_var_guid", guid);
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "parse_user_var_guid", guid);
					
					// set is anon from before login system as parse var
					user.put("parse_user_var_is_anon_from_before_login_system", true);
					SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "parse_user_var_is_anon_from_before_login_system", true);
					
					// Reminders are rescheduled after the database is switched, so they are
					// rebuilt from the GUID-named database.
					AlarmUtils.rescheduleAllReminders(context); // Reinitiate all reminders

					// set app version and date of registration variables
					String buildVersionName = getAppVersion(context);
					user.put("parse_user_var_app_version_on_registration", buildVersionName);
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "parse_user_var_app_version_on_registration", buildVersionName); // update shared prefs as well
					// The registration time is stored as epoch milliseconds in string form, for
					// example "1700000000000", both on Parse and locally.
					String millis = String.valueOf(Calendar.getInstance().getTimeInMillis());
					user.put("parse_user_var_date_on_registration", millis);
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "parse_user_var_date_on_registration", millis); // update shared prefs as well
					
					// Copy shared prefs to Parse
					SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(context, user, false);
					
					// save user, retrying on failure
					saveParseUserWithRetry(user);

					// mark this user as an anonymous user
					SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_is_or_was_ever_anon_user", true);
					
					// Sent only after the blocking save has returned, whether or not any attempt
					// succeeded.
					loginHandler.sendEmptyMessage(1);

				} else {
				
					// Fresh-install branch: no old file is moved, and the database for the new
					// GUID is created directly and then initialized.
					System.out.println("7777");
					
					// initiate new account variables (guid, etc.)
					String guid = java.util.UUID.randomUUID()
							.toString();

					// reset local db
					initializeCorrectDB(context, guid).setUser(
							new User(java.util.UUID.fromString(guid)));
					
					// all init actions
					initializeDBStuffOnRegistration(context);
					
					// set guid as parse var
					final ParseUser user = ParseUser.getCurrentUser();
					user.put("parse_user_var_guid", guid);
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "parse_user_var_guid", guid);
					
					// set is anon from after login system as parse var
					user.put("parse_user_var_is_anon_from_after_login_system", true);
					SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "parse_user_var_is_anon_from_after_login_system", true);

					// set app version and date of registration variables
					String buildVersionName = getAppVersion(context);
					user.put("parse_user_var_app_version_on_registration", buildVersionName);
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "parse_user_var_app_version_on_registration", buildVersionName); // update shared prefs as well
					String millis = String.valueOf(Calendar.getInstance().getTimeInMillis());
					user.put("parse_user_var_date_on_registration", millis);
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "parse_user_var_date_on_registration", millis); // update shared prefs as well
					
					// Unlike the legacy branch, online preferences are not pushed before this
					// save; loginHandler sends them later if it proceeds.
					AlarmUtils.rescheduleAllReminders(context); // Reinitiate all reminders
					
					System.out.println("8888");
					
					// save user, retrying on failure
					saveParseUserWithRetry(user);

					// mark this user as an anonymous user
					SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_is_or_was_ever_anon_user", true);

					System.out.println("9999");
					
					// Hands control back to the main thread, as in the legacy branch.
					loginHandler.sendEmptyMessage(1);

				}
			}
		}.start();
	}

	/**
	 * Maps a Parse error code to a localized message, and many codes share the generic one. A code
	 * with no case returns an empty string, which showParseErrorMessage replaces with its own
	 * fallback.
	 */
	public static String getParseErrorMessageAsString(Context context, ParseException e) {
		String toReturn = "";

		// Parse error codes
		switch (e.getCode()) {

		case -1:
			toReturn = context.getString(R.string.somethingwentwrongtrylater);
			break;

		case 100:
			toReturn = context.getString(R.string.connectionfailed);
			break;

		case 101:
			toReturn = context.getString(R.string.wrongemailorpass);
			break;

		case 102:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 103:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 104:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 105:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 106:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 107:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 108:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 109:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 111:
			toReturn = context.getString(R.string.emailaddressinvalid);
			break;

		case 112:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 115:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 116:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 119:
			toReturn = context.getString(R.string.forbidden);
			break;

		case 120:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 121:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 122:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 123:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 124:
			toReturn = context.getString(R.string.somethingwentwronginternetconn);
			break;

		case 125:
			toReturn = context.getString(R.string.emailaddressinvalid);
			break;

		case 137:
			toReturn = context.getString(R.string.duplicatevalue);
			break;

		case 139:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 140:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 142:
			toReturn = context.getString(R.string.validationfailed);
			break;

		case 153:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 200:
			toReturn = context.getString(R.string.somethingwentwrongtrylater);
			break;

		case 201:
			toReturn = context.getString(R.string.providepassword);
			break;

		case 202:
			toReturn = context.getString(R.string.emailaddressalreadytaken);
			break;

		case 203:
			toReturn = context.getString(R.string.emailaddressalreadytaken);
			break;

		case 204:
			toReturn = context.getString(R.string.emailaddressinvalid);
			break;

		case 205:
			toReturn = context.getString(R.string.emailaddressnotfoundindb);
			break;

		case 206:
			toReturn = context.getString(R.string.sessionmissing);
			break;

		case 207:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 208:
			toReturn = context.getString(R.string.accountalreadylinked);
			break;

		case 250:
			toReturn = context.getString(R.string.accountdoesnotexist);
			break;

		case 251:
			toReturn = context.getString(R.string.somethingwentwrong);
			break;

		case 252:
			toReturn = context.getString(R.string.servicenotsupported);
			break;

		}

		return toReturn;
	}

	/**
	 * Shows the mapped message as a long toast, or the generic try-later text when the mapping is
	 * blank or null. It also logs the code and stack trace on the mapped path.
	 */
	public static void showParseErrorMessage(Context context, ParseException e) {
		
		Log.e("SHOWPARSEERRORMESSAG", "ZEZZ");
		
		String errorMessage = getParseErrorMessageAsString(context, e);

		if (errorMessage != null && !errorMessage.trim().equals("")) {

			Log.e(new Integer(e.getCode()).toString(), "ZEZ");
			
			e.printStackTrace();

			// Looks the message up a second time rather than reusing errorMessage; both calls
			// return the same string.
			Toast.makeText(context, getParseErrorMessageAsString(context, e),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, context.getString(R.string.somethingwentwrongtrylater),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asynchronously fetches the Facebook "me" profile for the current access token. If it has an
	 * email, Parse is queried for a user already holding it: none means the email becomes the
	 * account email, and a match marks an email clash. A profile without an email takes the
	 * no-clash path directly. Each path records account creation, toasts, restarts tracking, then
	 * defers for onboarding or syncs and proceeds as a registration. A null profile with an error
	 * returns to main.
	 */
	public static void addFacebookDataAndGUIDToParseAndProceed(final Context contextFinal, final LoginActivity loginActivityFinal, final boolean isOnboarding02) {
		GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

			@Override
			public void onCompleted(final JSONObject object, GraphResponse response) {

				if (object != null) {

					try {

						// A JSON null reads as the literal string "null" through optString, so it
						// is treated as no email.
						if (object.optString("email") != null && !object.optString("email").equals("null")) {

							// check if email exists
							String email = object.getString("email");

							ParseQuery<ParseUser> query = ParseUser.getQuery();
							query.whereEqualTo("email", email);
							// The ParseException is not inspected; when the lookup fails,
							// existingUser is null and the no-clash path is taken.
							query.getFirstInBackground(new GetCallback<ParseUser>() {

								@Override
								public void done(ParseUser existingUser, ParseException e) {
									
									if (existingUser == null) {

										// Arguments: no clash, no logout, not linked, through
										// Facebook connect, update GUID, and every post-logout
										// option off.
										addFacebookDataToParseUser(contextFinal, loginActivityFinal, object, false, false, false, true, true, false, false, false, false);

										// mark that an account was created
										if (SharedPrefsUtils.getBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_before_login_system", true)) {
											SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_before_login_system_created_account", true);
										} else {
											SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_after_login_system_created_account", true);
										}

										Toast.makeText(contextFinal, R.string.accountcreated, Toast.LENGTH_LONG).show();

										AlarmUtils.setTrackDataAlarm(contextFinal, true, false, 1L); // reinitiate data tracking
										
										// isContinueButtonPressedAfterOnboarding is read from
										// loginActivityFinal, so this path needs a non-null
										// LoginActivity.
										if (isOnboarding02 && !loginActivityFinal.isContinueButtonPressedAfterOnboarding()) {
											loginActivityFinal.setReadyForProceedToCalendarActivityAfterFacebook(true);
										} else {
											// register shared prefs online
											ParseUser user = ParseUser.getCurrentUser();
											ParseUser parseUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(contextFinal, user, false);
											SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(contextFinal, parseUser, true);
											
											proceedToCalendarActivity(contextFinal, loginActivityFinal, false, "", false, true, false, "", false, -1, -1);
										}

									} else {

										// Same as the branch above except isEmailClash is true,
										// which stores the Facebook email in a separate clash
										// field instead of replacing the account email.
										addFacebookDataToParseUser(contextFinal, loginActivityFinal, object, true, false, false, true, true, false, false, false, false);

										// mark that an account was created
										if (SharedPrefsUtils.getBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_before_login_system", true)) {
											SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_before_login_system_created_account", true);
										} else {
											SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_after_login_system_created_account", true);
										}

										Toast.makeText(contextFinal, R.string.accountcreated, Toast.LENGTH_LONG).show();

										AlarmUtils.setTrackDataAlarm(contextFinal, true, false, 1L); // reinitiate data tracking
										
										if (isOnboarding02 && !loginActivityFinal.isContinueButtonPressedAfterOnboarding()) {
											loginActivityFinal.setReadyForProceedToCalendarActivityAfterFacebook(true);
										} else {
											// register shared prefs online
											ParseUser user = ParseUser.getCurrentUser();
											ParseUser parseUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(contextFinal, user, false);
											SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(contextFinal, parseUser, true);
											
											proceedToCalendarActivity(contextFinal, loginActivityFinal, false, "", false, true, false, "", false, -1, -1);
										}

									}

								}

							});

						} else {

							// No usable email in the profile, so no lookup is done and the
							// no-clash arguments are used.
							addFacebookDataToParseUser(contextFinal, loginActivityFinal, object, false, false, false, true, true, false, false, false, false);

							// mark that an account was created
							if (SharedPrefsUtils.getBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_before_login_system", true)) {
								SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_before_login_system_created_account", true);
							} else {
								SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "shared_pref_installed_after_login_system_created_account", true);
							}

							Toast.makeText(contextFinal, R.string.accountcreated, Toast.LENGTH_LONG).show();

							AlarmUtils.setTrackDataAlarm(contextFinal, true, false, 1L); // reinitiate data tracking
							
							if (isOnboarding02 && !loginActivityFinal.isContinueButtonPressedAfterOnboarding()) {
								loginActivityFinal.setReadyForProceedToCalendarActivityAfterFacebook(true);
							} else {
								// register shared prefs online
								ParseUser user = ParseUser.getCurrentUser();
								ParseUser parseUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(contextFinal, user, false);
								SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(contextFinal, parseUser, true);
								
								proceedToCalendarActivity(contextFinal, loginActivityFinal, false, "", false, true, false, "", false, -1, -1);
							}

						}

					} catch (JSONException e) {
						
					}

				} else if (response.getError() != null) {

					// Both error categories only log; control then returns to the main login
					// screen.
					if (response.getError().getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) {

						Log.e("Facebook parsing data", "The facebook session was invalidated.");

					} else {

						Log.e("Facebook parsing data",
								"Some other error: " + response.getError().getErrorMessage());
					}

					loginActivityFinal.goToMain();

				}
			}

		}).executeAsync();

	}

	/**
	 * Copies id, name, email and gender from the Graph object into the current ParseUser and the
	 * matching preferences. It also sets the clash, linked and connect flags, optionally copies
	 * the local User's GUID, and saves in the background. Any exception is swallowed, so a failure
	 * before saveInBackground leaves earlier puts unsaved.
	 */
	private static void addFacebookDataToParseUser(final Context contextFinal, final LoginActivity loginActivityFinal,
			JSONObject object, final boolean isEmailClash, final boolean logOutAfterFinal, final boolean isFacebookLinked, final boolean isThroughFacebookConnect, final boolean updateGuid, final boolean restartLoginActivityFinal, final boolean unlinkFacebookAfterFinal, final boolean showLoginScreenAfterLoginActivityLoadedFinal, final boolean showEmailClashErrorAfterLoginActivityLoadedFinal) {
		ParseUser user = ParseUser.getCurrentUser();
		try {
			if (object.optString("id") != null && !object.optString("id").equals("null")) {
				String id = object.getString("id");
				user.put("parse_user_var_fb_id", id);
				SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal, "parse_user_var_fb_id", id);
			}
			if (object.optString("name") != null && !object.optString("name").equals("null")) {
				String name = object.getString("name");
				user.put("parse_user_var_full_name", name); // override name
				SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal, "parse_user_var_full_name", name); // override name
			}
			if (object.optString("email") != null && !object.optString("email").equals("null")) {
				String email = object.getString("email");
				// Email routing: a clash goes to the clash field; otherwise, if not linked, the
				// email becomes the account email. A linked profile's email is stored separately
				// below.
				if (isEmailClash) {
					user.put("parse_user_var_clashed_email", email); // keep the clashing email separately
					SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal, "parse_user_var_clashed_email", email);
				} else if (!isFacebookLinked) {
					user.setEmail(email); // override email
					SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal, "email", email); // override email
				}
			}
			if (object.optString("gender") != null && !object.optString("gender").equals("null")) {
				String gender = object.getString("gender");
				user.put("parse_user_var_gender", gender); // override gender
				SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal, "parse_user_var_gender", gender); // override gender
			}
			
			// These flags are written on every call, so a later call with false overwrites an
			// earlier true.
			user.put("parse_user_var_email_clash", isEmailClash);
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "parse_user_var_email_clash", isEmailClash);
			user.put("parse_user_var_is_facebook_linked", isFacebookLinked); // either true or false, can be an update
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "parse_user_var_is_facebook_linked", isFacebookLinked); // either true or false, can be an update
			if (object.optString("email") != null && !object.optString("email").equals("null")) {
				String email = object.getString("email");
				if (isFacebookLinked) {
					user.put("parse_user_var_fb_email_if_linked", email); // that's the email of the FB profile
					SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal, "parse_user_var_fb_email_if_linked", email); // that's the email of the FB profile
				}
			}
			
			user.put("parse_user_var_is_through_facebook_connect", isThroughFacebookConnect);
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "parse_user_var_is_through_facebook_connect", isThroughFacebookConnect);
			
			// Copying the database User's GUID to Parse and preferences keeps isGUIDMatch true for
			// the following proceedToCalendarActivity call.
			if (updateGuid) {
				User appUser = DBAccess.getInstance(contextFinal).getUser();
				user.put("parse_user_var_guid", appUser.getGUID().toString());
				SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal, "parse_user_var_guid", appUser.getGUID().toString());
			}

			// The callback ignores e: when logOutAfterFinal is set, logout starts even if the save
			// failed.
			user.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (logOutAfterFinal) {
						logOut(contextFinal, loginActivityFinal, null, restartLoginActivityFinal, false, unlinkFacebookAfterFinal, showLoginScreenAfterLoginActivityLoadedFinal, showEmailClashErrorAfterLoginActivityLoadedFinal);
					}
				}

			});
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Compares the MD5 of the entered PIN with the stored hash. On a match it clears the locked
	 * flag and proceeds without registration, optionally opening a starting habit. The context
	 * must be a LoginActivity because of the cast.
	 */
	public static void checkPinCodeMatchAndProceed(Context context, String pincode, boolean showStartingHabit, String startingHabitName) {
		
		String pinCodeHash = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_pincode_hash", "");
		if (EncodingUtils.MD5(pincode).equals(pinCodeHash)) {
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_is_locked_now", false);
			if (showStartingHabit) {
				proceedToCalendarActivity(context, (LoginActivity)context, false, "", false, false, true, startingHabitName, false, -1, -1);
			} else {
				proceedToCalendarActivity(context, (LoginActivity)context, false, "", false, false, false, "", false, -1, -1);
			}
		} else {
			Toast.makeText(context, R.string.wrongpincode, Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Forum-post variant: on a match it proceeds with showForumPost true and the given id and
	 * category. The wrong-PIN toast uses a literal English text rather than a string resource.
	 */
	public static void checkPinCodeMatchAndProceed(Context context, String pincode, int forumPostId, int forumPostCategory) {
		
		String pinCodeHash = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_pincode_hash", "");
		if (EncodingUtils.MD5(pincode).equals(pinCodeHash)) {
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_is_locked_now", false);
			proceedToCalendarActivity(context, (LoginActivity)context, false, "", false, false, false, "", true, forumPostId, forumPostCategory);
		} else {
			Toast.makeText(context, "Wrong pincode", Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Pushes online preferences and Parse variables, then saves. Only a successful save clears the
	 * Firebase token, removes reminders, optionally unlinks Facebook, logs out of Parse and runs
	 * doStuffAfterLogout. A failed save shows the Parse error and leaves the user logged in.
	 */
	public static void logOut(final Context contextFinal, final LoginActivity loginActivityFinal, final ProfileActivity profileActivityFinal, final boolean restartLoginActivityFinal, final boolean finishProfileActivityFinal, final boolean unlinkFacebookFirstFinal, final boolean showLoginScreenAfterLoginActivityLoadedFinal, final boolean showEmailClashErrorAfterLoginActivityLoadedFinal) {
		ParseUser user = ParseUser.getCurrentUser();
		// send shared prefs updates to Parse
		ParseUser parseUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(contextFinal, user, false);
		// send parse vars to Parse
		parseUser = SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(contextFinal, parseUser, false);
		// SAVE OBJECT
		parseUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {

					// reset FireBase Token
					DiscussionUtils.setFireBaseTokenAsync(contextFinal, "");

					// destroy/disable reminders
					AlarmUtils.removeAllReminders(contextFinal);

					// unlink account with Facebook
					if (unlinkFacebookFirstFinal) {
						// Logout continues whichever way the unlink ends; the linked flag is
						// cleared only when the unlink succeeded and Parse reports the user as
						// unlinked.
						ParseFacebookUtils.unlinkInBackground(ParseUser.getCurrentUser(), new SaveCallback() {
							@Override
							public void done(ParseException e) {
								// set is linked variable to false if unlinked, log out either way
								// SAVE OBJECT
								ParseUser newUser = ParseUser.getCurrentUser();
								if (e == null && !ParseFacebookUtils.isLinked(newUser)) {
									newUser.put("parse_user_var_is_facebook_linked", false);
									SharedPrefsUtils.updateBoolSharedPrefsPermissions(contextFinal, "parse_user_var_is_facebook_linked", false);
									// The logout runs after this save whether or not it succeeded.
									newUser.saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {
											// log out of Parse
											ParseUser.logOut();

											doStuffAfterLogout(contextFinal, loginActivityFinal, profileActivityFinal, restartLoginActivityFinal, finishProfileActivityFinal, showLoginScreenAfterLoginActivityLoadedFinal, showEmailClashErrorAfterLoginActivityLoadedFinal);
										}
									});
								} else {
									// log out of Parse
									ParseUser.logOut();

									doStuffAfterLogout(contextFinal, loginActivityFinal, profileActivityFinal, restartLoginActivityFinal, finishProfileActivityFinal, showLoginScreenAfterLoginActivityLoadedFinal, showEmailClashErrorAfterLoginActivityLoadedFinal);
								}
							}
						});
					} else {
						// log out of Parse
						ParseUser.logOut();

						doStuffAfterLogout(contextFinal, loginActivityFinal, profileActivityFinal, restartLoginActivityFinal, finishProfileActivityFinal, showLoginScreenAfterLoginActivityLoadedFinal, showEmailClashErrorAfterLoginActivityLoadedFinal);
					}

				} else {

					showParseErrorMessage(contextFinal, e);

				}
			}
		});
	}
	
	/**
	 * Post-logout UI: a toast, an optional finish of the profile screen, an optional fresh
	 * LoginActivity carrying show_login and show_email_clash_dialog extras, then a widget refresh.
	 */
	private static void doStuffAfterLogout(Context context, LoginActivity loginActivity, ProfileActivity profileActivity, boolean restartLoginActivity, boolean finishProfileActivity, boolean showLoginScreen, boolean showEmailClashError) {
		Toast.makeText(context, R.string.loggedout, Toast.LENGTH_SHORT)
				.show();
	
		if (finishProfileActivity && profileActivity != null) {
			profileActivity.finish();
		}

		// The old LoginActivity is finished before the new one starts, so only one login screen
		// stays in the stack.
		if (restartLoginActivity) {
			if (loginActivity != null) {
				loginActivity.finish();
			}
			
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("show_login", showLoginScreen);
			intent.putExtra("show_email_clash_dialog", showEmailClashError);
			context.startActivity(intent);
		}
		
		// Reset manually the look of the widgets
		WidgetUtils.completelyRefreshWidgets(context);
	}
	
	/**
	 * Returns the installed versionName, or an empty string when the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
		PackageInfo pInfo = null;
	    try {
	        pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    
	    if (pInfo != null) {
	    	return pInfo.versionName;
	    } else {
	    	return "";
	    }
	}
	
	/* Initializes the database for the given guid and returns the DBAccess for it.
	 */
	public static DBAccess initializeCorrectDB(Context context, String guid) {
		
		// initialize the correct database
		DBHelper.getInstance(context, guid);
		
		// initialize the DBAccess with the correct database
		DBAccess interactDB = DBAccess.getInstance(context);
		
		// DBAccess is obtained only after DBHelper.getInstance(context, guid), so it is tied to
		// the GUID's database and not to a previous one.
		return interactDB;
	}
	
	/* Closes the previous habit database and renames it after the given guid.
	 */
	public static void closeOldDBAndRename(Context context, String guid) {
		
		// close old database
		DBHelper oldDBHelper = DBHelper.getInstanceOrNull();
		// The old helper is closed before the file is moved, so the database is not open during
		// the rename.
		if (oldDBHelper != null) {
			oldDBHelper.close();
		}

		// rename old database
		File oldFile = context.getDatabasePath("habitbull.db");
		// The new file sits in the same databases directory, named after the GUID with a .db
		// suffix.
		File newFile = new File(oldFile.getParentFile(), guid + ".db");
		// Three fallbacks in turn: move the file, then copy it (leaving the original in place),
		// then copy it with ExternalMemoryUtils. If all fail, the process ends.
		try {
			FileUtils.moveFile(oldFile, newFile);
		} catch (Exception e) {
			try {
				FileUtils.copyFile(oldFile, newFile); // fall back to copying
			} catch (Exception e1) {
				try {
					ExternalMemoryUtils.copyFile(oldFile, newFile); // last copy attempt
				} catch (Exception e2) {
					// Ends the whole process with status 0, so the caller never continues with a
					// missing database.
					System.exit(0); // give up and exit
				}
			}
		}
		
		Log.v("LoginUtils: ", "closed and renamed");
		
	}
	
	/* Returns true if the user had access to their non-anon account at some point in the lifespan of the app.
	 * Basically, there must have been a positive (successful) attempt to log onto the account within the app, or creation of the account within the app.
	 */
	public static boolean checkIfUserHasAccess(Context context) {
		// True only when a Parse user exists and is authenticated, and either is not
		// anonymous-linked or has an anon flag set, and at least one logged-in, created or anon
		// flag is true. Example: an anonymous-linked user with is_anon_after true passes; one
		// without any flag fails.
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		boolean isAnonBefore = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "parse_user_var_is_anon_from_before_login_system", false);
		boolean isAnonAfter = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "parse_user_var_is_anon_from_after_login_system", false);
		
		boolean isLoggedInOnceBefore = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_installed_before_login_system_logged_in_once", false);
		boolean isLoggedInOnceAfter = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_installed_after_login_system_logged_in_once", false);
		boolean isCreatedAccountBefore = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_installed_before_login_system_created_account", false);
		boolean isCreatedAccountAfter = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_installed_after_login_system_created_account", false);
		
		boolean isLoggedInOrCreatedOnce = isLoggedInOnceAfter || isLoggedInOnceBefore ? true : false;
		boolean isCreatedAccountAny = isCreatedAccountAfter || isCreatedAccountBefore ? true : false;
		boolean isAnonAny = isAnonAfter || isAnonBefore ? true : false;
		
		if (currentUser != null && (!ParseAnonymousUtils.isLinked(currentUser) || isAnonAny) && currentUser.isAuthenticated() && (isLoggedInOrCreatedOnce || isCreatedAccountAny || isAnonAny)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends guid, email and apiKey to the welcome endpoint on a new thread, in one attempt, with
	 * the result discarded. The local database must hold a User, because its GUID is read before
	 * the thread starts.
	 */
	public static void sendWelcomeEmail(Context context, String userEmail) {
		ConnectionUtils.StringAPICall call;
		
		ArrayList<NameValuePair> urlParameters;
		
		urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("guid", DBAccess.getInstance(context).getUser().getGUID().toString()));
		urlParameters.add(new BasicNameValuePair("email", userEmail));
		
		urlParameters.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
		
		call = new ConnectionUtils.StringAPICall(URL_STRING_SEND_WELCOME_EMAIL, urlParameters);
		
		final ConnectionUtils.StringAPICall callFinal = call;
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					ConnectionUtils.callApi(callFinal);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			}
			
		};
		t.start();
	}

	/**
	 * Posts the email to the unsubscribe endpoint on a new thread, trying at most three times with
	 * no delay between attempts. An IOException counts as a failed attempt, and a non-SUCCESS
	 * result also triggers the next try.
	 */
	public static void unsubscribeUser(String email) {
		ConnectionUtils.StringAPICall call;
		
		ArrayList<NameValuePair> urlParameters;
		
		urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("email", email));
		
		call = new ConnectionUtils.StringAPICall(URL_STRING_UNSUBSCRIBE_USER, urlParameters);
		
		final ConnectionUtils.StringAPICall callFinal = call;
		Thread t = new Thread() {

			@Override
			public void run() {
				for (int i = 0; i < 3; i++) {
					try {
						// The result and SUCCESS are compared through their string forms.
						if (ConnectionUtils.callApi(callFinal).toString().equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
							break;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			
		};
		t.start();
	}
	
	/**
	 * Blocking save with up to three attempts and a one-second sleep after each failure, so it
	 * must run off the main thread. Example: fail then succeed makes two save calls and waits one
	 * second. After three failures it returns silently, with the user unsaved.
	 */
	public static void saveParseUserWithRetry(ParseUser user) {
		boolean repeat = true;
		for (int i = 0; i < 3; i++) {
			// Once a save succeeds, repeat stays false and the remaining iterations do nothing.
			if (repeat) {
				try {
					user.save();
					repeat = false;
				} catch (ParseException e) {
					// sleep for a second
					try {
						// An interrupt during the sleep is ignored, and the next attempt follows
						// immediately.
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
					repeat = true;
				}
			}
		}
	}
	
}
