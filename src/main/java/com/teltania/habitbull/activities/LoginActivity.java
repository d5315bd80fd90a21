/*
 * The entry screen: on launch it decides whether a stored account may continue, must first enter
 * its pincode, or has to register or log in. Four views share the screen, and showOnly keeps
 * exactly one of them visible: the main form, the pincode form, a loading view and the onboarding
 * pager. Sign-up, e-mail log-in and Facebook log-in run in the background through Parse. Their
 * callbacks either return to the main form with an error, or set up the account's guid, database,
 * prefs and alarms and hand over to LoginUtils.proceedToCalendarActivity with the habit or forum
 * post taken from the launching Intent. While onboarding pages are showing, the ready flags let
 * LoginUtils and the onboarding fragments finish that hand-over later.
 */
package com.teltania.habitbull.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.facebook.ParseFacebookUtils;
import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.fragments.Onboarding02Fragment;
import com.teltania.habitbull.helpers.User;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.TestUtils;

import java.util.Calendar;
import java.util.UUID;

/**
 * The launcher and gate of the app: registers or logs in the user (anonymous, e-mail or Facebook), asks
 * for the pincode if one is set, and then proceeds to the calendar with the habit or forum post the app
 * was opened for (notification, widget).
 */
public class LoginActivity extends HBActivity {

    /**
     * Only one of these four views is visible at a time; see showOnly.
     */
    private View mainView;
    private View pincodeView;
    private View loadingView;
    private ViewPager onboardingPager;

    private EditText emailField;
    private EditText passwordField;
    private EditText pincodeField;

    // Set when an account is ready while the user still looks at the onboarding screens
    private boolean readyForProceedToCalendarActivityAfterRegister = false;
    private boolean readyForProceedToCalendarActivityAfterFacebook = false;
    private boolean readyForProceedToCalendarActivityAfterAnonymous = false;
    /**
     * Set through its setter when the user leaves the onboarding pages; registerWithEmail reads it
     * to decide whether to proceed at once.
     */
    private boolean continueButtonPressedAfterOnboarding = false;

    // The habit or forum post the app was opened for
    private boolean showStartingHabit;
    private String startingHabitName;
    private boolean showForumPost;
    /**
     * -1 when the Intent carries no post id or category.
     */
    private int startingForumPostId;
    private int startingForumPostCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, so that the layout is
        // inflated with the dark style.
        if (getPersistentData().isDarkMode()) {
            setTheme(R.style._habitbullcustomdark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // As the Parse app: nobody signed in is an anonymous user, registered when it is first saved
        ParseUser.enableAutomaticUser();

        mainView = findViewById(R.id.login_main);
        pincodeView = findViewById(R.id.login_pincode);
        loadingView = findViewById(R.id.login_loading);
        onboardingPager = (ViewPager) findViewById(R.id.login_onboarding_pager);
        emailField = (EditText) findViewById(R.id.login_email);
        passwordField = (EditText) findViewById(R.id.login_password);
        pincodeField = (EditText) findViewById(R.id.login_pincode_edit);

        Intent intent = getIntent();
        // These keys match CalendarActivity's starting extras; the habit and post flags come from
        // hasExtra, so an extra that is present with a null or -1 value still sets them.
        showStartingHabit = intent.hasExtra("starting_habit_name");
        startingHabitName = intent.getStringExtra("starting_habit_name");
        showForumPost = intent.hasExtra("starting_forum_post_id");
        startingForumPostId = intent.getIntExtra("starting_forum_post_id", -1);
        startingForumPostCategory = intent.getIntExtra("starting_forum_post_category", -1);

        ((Button) findViewById(R.id.login_signup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up trims the e-mail but not the password, then requires a valid address
                // pattern and at least MIN_PASSWORD_LENGTH characters before anything is sent.
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(LoginActivity.this, R.string.emailaddressinvalid, Toast.LENGTH_LONG).show();
                } else if (password.length() < LoginUtils.MIN_PASSWORD_LENGTH) {
                    Toast.makeText(LoginActivity.this, getString(R.string.passwordtooshort, LoginUtils.MIN_PASSWORD_LENGTH), Toast.LENGTH_LONG).show();
                } else {
                    registerWithEmail(email, password);
                }
            }
        });

        ((Button) findViewById(R.id.login_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString();
                // Log-in only checks that both fields are non-empty; Parse judges the credentials.
                if (email.equals("") || password.equals("")) {
                    Toast.makeText(LoginActivity.this, R.string.allfieldsneedtobefilledin, Toast.LENGTH_LONG).show();
                } else {
                    logInWithEmail(email, password);
                }
            }
        });

        ((Button) findViewById(R.id.login_facebook)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logInWithFacebook();
            }
        });

        ((Button) findViewById(R.id.login_anonymous)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous registration is left entirely to LoginUtils, which receives this
                // activity.
                LoginUtils.registerAsAnonymous(LoginActivity.this);
            }
        });

        ((Button) findViewById(R.id.login_pincode_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pincode = pincodeField.getText().toString();
                // When the launch Intent carries a post id, the post overload is used even if a
                // habit name is also present.
                if (showForumPost) {
                    LoginUtils.checkPinCodeMatchAndProceed(LoginActivity.this, pincode, startingForumPostId, startingForumPostCategory);
                } else {
                    LoginUtils.checkPinCodeMatchAndProceed(LoginActivity.this, pincode, showStartingHabit, startingHabitName);
                }
            }
        });

        // With access, a set pincode sends the user to the pincode form; otherwise the calendar
        // opens at once with the launch targets. The pincode flag defaults to false, so an unset
        // flag means no pincode.
        if (LoginUtils.checkIfUserHasAccess(this)) {
            if (SharedPrefsUtils.getBoolSharedPrefsPermissions(this, "shared_pref_pincode_has_been_set", false)) {
                goToPincode();
            } else {
                LoginUtils.proceedToCalendarActivity(this, this, false, "", false, false, showStartingHabit, startingHabitName, showForumPost, startingForumPostId, startingForumPostCategory);
            }
        } else {
            // after a log-out (LoginUtils restarts this activity) nothing of the previous user stays on the device
            if (intent.hasExtra("show_login")) {
                SharedPrefsUtils.clearUserPreferences(this);
                SharedPrefsUtils.clearParseVarsFromSharedPrefs(this, true);
            }

            // a database from before the login system is taken over by the next account created
            SharedPrefsUtils.updateBoolSharedPrefsPermissions(this, "shared_pref_installed_before_login_system", getDatabasePath("habitbull.db").exists());
            TestUtils.assignTestId(this);

            String lastUsedEmail = SharedPrefsUtils.getStringSharedPrefsPermissions(this, "shared_pref_last_used_email_address", "");
            // Prefills the e-mail field with the last address used or, if none is stored, the
            // address LoginUtils prefers.
            emailField.setText(lastUsedEmail.equals("") ? LoginUtils.getPreferredEmailAddress(this) : lastUsedEmail);

            goToMain();

            // The clash message is shown on top of the main form that was just displayed.
            if (intent.getBooleanExtra("show_email_clash_dialog", false)) {
                Toast.makeText(this, R.string.emailaddressalreadytaken, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Screens ---------------------------------------------------------------------------------------------

    public void goToMain() {
        showOnly(mainView);
    }

    public void goToLoading() {
        showOnly(loadingView);
    }

    private void goToPincode() {
        showOnly(pincodeView);
    }

    public void goToOnboarding() {
        // The adapter is built on the first call only, and later calls just show the pager again.
        // It has one page per entry of the onboarding text array, and each fragment gets its
        // position and text as arguments.
        if (onboardingPager.getAdapter() == null) {
            final String[] texts2 = getResources().getStringArray(R.array.onboarding02_text2);
            onboardingPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    Bundle args = new Bundle();
                    args.putInt(Onboarding02Fragment.POSITION, position);
                    args.putString(Onboarding02Fragment.TEXT2, texts2[position]);
                    Fragment fragment = new Onboarding02Fragment();
                    fragment.setArguments(args);
                    return fragment;
                }

                @Override
                public int getCount() {
                    return texts2.length;
                }
            });
        }
        showOnly(onboardingPager);
    }

    /**
     * Passing any view other than these four hides all of them.
     */
    private void showOnly(View view) {
        mainView.setVisibility(view == mainView ? View.VISIBLE : View.GONE);
        pincodeView.setVisibility(view == pincodeView ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(view == loadingView ? View.VISIBLE : View.GONE);
        onboardingPager.setVisibility(view == onboardingPager ? View.VISIBLE : View.GONE);
    }

    // The gate is the bottom of the app: leaving it closes the app, also the screens of a user who logged out
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    // Registration and log-in -------------------------------------------------------------------------------

    private void registerWithEmail(final String email, String password) {
        // In the onboarding test, the onboarding pages stand in for the loading view while the
        // sign-up runs.
        if (isOnboarding02()) {
            goToOnboarding();
        } else {
            goToLoading();
        }

        // Because enableAutomaticUser ran in onCreate, the current user is an anonymous one rather
        // than null, and the sign-up is made on that object with the e-mail as user name.
        final ParseUser user = ParseUser.getCurrentUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // A failed sign-up returns to the form and stops before any account data is
                // written.
                if (e != null) {
                    goToMain();
                    LoginUtils.showParseErrorMessage(LoginActivity.this, e);
                    return;
                }

                // Order: the guid and database first, then the stored e-mail and the created flag,
                // then the reminders and data tracking.
                initializeNewAccount(user);
                SharedPrefsUtils.updateStringSharedPrefsPermissions(LoginActivity.this, "email", email);
                markAccountCreated();

                Toast.makeText(LoginActivity.this, R.string.accountcreated, Toast.LENGTH_LONG).show();

                AlarmUtils.rescheduleAllReminders(LoginActivity.this); // Reinitiate all reminders
                AlarmUtils.setTrackDataAlarm(LoginActivity.this, true, false, 1L); // reinitiate data tracking

                // If the user is still on the onboarding pages, the hand-over is left for later
                // through the register flag. Otherwise the local prefs and Parse vars are pushed
                // to the user returned by the first call, and the calendar opens without a launch
                // habit or post.
                if (isOnboarding02() && !isContinueButtonPressedAfterOnboarding()) {
                    readyForProceedToCalendarActivityAfterRegister = true;
                } else {
                    ParseUser parseUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(LoginActivity.this, user, false);
                    SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(LoginActivity.this, parseUser, true);
                    LoginUtils.proceedToCalendarActivity(LoginActivity.this, LoginActivity.this, true, email, false, true, false, "", false, -1, -1);
                }
            }
        });
    }

    private void logInWithEmail(final String email, String password) {
        goToLoading();
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user == null) {
                    // A null user means the log-in failed; the form comes back with Parse's error.
                    goToMain();
                    LoginUtils.showParseErrorMessage(LoginActivity.this, e);
                } else {
                    proceedWithExistingAccount(user, email);
                }
            }
        });
    }

    private void logInWithFacebook() {
        if (isOnboarding02()) {
            goToOnboarding();
        } else {
            goToLoading();
        }
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, LoginUtils.FACEBOOK_PERMISSIONS, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user == null) {
                    goToMain();
                    // With no user and no exception the log-in ended without a Parse error, so a
                    // generic Facebook message is shown instead.
                    if (e != null) {
                        LoginUtils.showParseErrorMessage(LoginActivity.this, e);
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.facebookloginfailed, Toast.LENGTH_LONG).show();
                    }
                } else if (user.isNew()) {
                    initializeNewAccount(user);
                    LoginUtils.addFacebookDataAndGUIDToParseAndProceed(LoginActivity.this, LoginActivity.this, isOnboarding02());
                } else {
                    proceedWithExistingAccount(user, "");
                }
            }
        });
    }

    /* A new account gets a new guid and its own database (taking over the one from before the login system). */
    private void initializeNewAccount(ParseUser user) {
        // Each new account gets a random UUID as its guid.
        String guid = UUID.randomUUID().toString();

        // An unset flag defaults to true here, so the old database is renamed to the new guid
        // unless the check in onCreate recorded that none existed.
        if (SharedPrefsUtils.getBoolSharedPrefsPermissions(this, "shared_pref_installed_before_login_system", true)) {
            LoginUtils.closeOldDBAndRename(this, guid);
        }
        // The guid's database gets a user row with the same UUID.
        LoginUtils.initializeCorrectDB(this, guid).setUser(new User(UUID.fromString(guid)));

        // The guid, app version and registration time are each put on the Parse user and mirrored
        // in shared prefs under the same key; the time is stored as milliseconds since the epoch,
        // as a string.
        user.put("parse_user_var_guid", guid);
        SharedPrefsUtils.updateStringSharedPrefsPermissions(this, "parse_user_var_guid", guid);

        String buildVersionName = LoginUtils.getAppVersion(this);
        user.put("parse_user_var_app_version_on_registration", buildVersionName);
        SharedPrefsUtils.updateStringSharedPrefsPermissions(this, "parse_user_var_app_version_on_registration", buildVersionName);
        String millis = String.valueOf(Calendar.getInstance().getTimeInMillis());
        user.put("parse_user_var_date_on_registration", millis);
        SharedPrefsUtils.updateStringSharedPrefsPermissions(this, "parse_user_var_date_on_registration", millis);
    }

    private void markAccountCreated() {
        // Records the creation under the before-login-system or after-login-system flag, using the
        // same default of true as initializeNewAccount.
        if (SharedPrefsUtils.getBoolSharedPrefsPermissions(this, "shared_pref_installed_before_login_system", true)) {
            SharedPrefsUtils.updateBoolSharedPrefsPermissions(this, "shared_pref_installed_before_login_system_created_account", true);
        } else {
            SharedPrefsUtils.updateBoolSharedPrefsPermissions(this, "shared_pref_installed_after_login_system_created_account", true);
        }
    }

    /* The account's database is the one of its guid; its online prefs come from Parse. */
    private void proceedWithExistingAccount(ParseUser user, String email) {
        Object guid = user.get("parse_user_var_guid");
        // Without a guid the account cannot be matched to a database, so the user is logged out
        // and returned to the form before anything is stored.
        if (guid == null || guid.toString().equals("")) {
            ParseUser.logOut();
            goToMain();
            Toast.makeText(this, R.string.somethingwentwrongtrylater, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPrefsUtils.updateStringSharedPrefsPermissions(this, "parse_user_var_guid", guid.toString());
        // An empty e-mail, as from Facebook, leaves the stored address untouched.
        if (!email.equals("")) {
            SharedPrefsUtils.updateStringSharedPrefsPermissions(this, "email", email);
        }
        DBAccess interactDB = LoginUtils.initializeCorrectDB(this, guid.toString());
        // A database without a user row gets one built from the guid, which must therefore be in
        // UUID form.
        if (interactDB.getUser() == null) {
            interactDB.setUser(new User(UUID.fromString(guid.toString())));
        }
        // Online prefs are pulled from Parse before the alarms are rescheduled and the calendar
        // opens.
        SharedPrefsOnlineUtils.sendAllOnlinePrefsFromParseToSharedPrefs(this, user);

        // mark that the account was logged into
        if (SharedPrefsUtils.getBoolSharedPrefsPermissions(this, "shared_pref_installed_before_login_system", true)) {
            SharedPrefsUtils.updateBoolSharedPrefsPermissions(this, "shared_pref_installed_before_login_system_logged_in_once", true);
        } else {
            SharedPrefsUtils.updateBoolSharedPrefsPermissions(this, "shared_pref_installed_after_login_system_logged_in_once", true);
        }

        AlarmUtils.rescheduleAllReminders(this); // Reinitiate all reminders
        AlarmUtils.setTrackDataAlarm(this, true, true, 1L); // reinitiate data tracking, bringing the account's data

        // The third argument is true only for e-mail log-ins.
        LoginUtils.proceedToCalendarActivity(this, this, !email.equals(""), email, true, false, showStartingHabit, startingHabitName, showForumPost, startingForumPostId, startingForumPostCategory);
    }

    // State asked by LoginUtils and the onboarding fragments ---------------------------------------------------

    public boolean isOnboarding02() {
        // Compares the stored test id, which is 0 when unset, with the onboarding test id.
        return SharedPrefsUtils.getIntSharedPrefsPermissions(this, "test_id", 0) == TestUtils.TEST_ID_04_ONBOARDING_02;
    }

    public EditText getEmailField() {
        return emailField;
    }

    /**
     * The register flag has only a getter; registerWithEmail sets it when the sign-up finishes
     * while onboarding is showing.
     */
    public boolean isReadyForProceedToCalendarActivityAfterRegister() {
        return readyForProceedToCalendarActivityAfterRegister;
    }

    public boolean isReadyForProceedToCalendarActivityAfterFacebook() {
        return readyForProceedToCalendarActivityAfterFacebook;
    }

    /**
     * The Facebook and anonymous flags are set only through these setters, by the code that
     * finishes those registrations.
     */
    public void setReadyForProceedToCalendarActivityAfterFacebook(boolean ready) {
        readyForProceedToCalendarActivityAfterFacebook = ready;
    }

    public boolean isReadyForProceedToCalendarActivityAfterAnonymous() {
        return readyForProceedToCalendarActivityAfterAnonymous;
    }

    public void setReadyForProceedToCalendarActivityAfterAnonymous(boolean ready) {
        readyForProceedToCalendarActivityAfterAnonymous = ready;
    }

    public boolean isContinueButtonPressedAfterOnboarding() {
        return continueButtonPressedAfterOnboarding;
    }

    public void setContinueButtonPressedAfterOnboarding(boolean pressed) {
        continueButtonPressedAfterOnboarding = pressed;
    }
}
