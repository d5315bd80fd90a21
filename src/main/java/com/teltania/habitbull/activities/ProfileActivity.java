/*
 * Builds the account page from the current Parse user, saved shared preferences and a username
 * fetched in the background, and redraws each row after its own change. onCreate wires the four
 * buttons, fills the account and pincode rows at once, and asks DiscussionUtils for the username,
 * whose answer arrives in refreshUsernameHandler. The username and usernameExists fields are
 * shared by that handler, onUsernameChanged and the username button, which hands them to
 * UsernameChanger. Registering signs up the current Parse user object itself, then records the
 * conversion in shared preferences, pushes those values to Parse and redraws the account row.
 */
package com.teltania.habitbull.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.facebook.ParseFacebookUtils;
import com.teltania.habitbull.R;
import com.teltania.habitbull.dialogs.PincodeChanger;
import com.teltania.habitbull.dialogs.PincodeChangerListener;
import com.teltania.habitbull.dialogs.UsernameChanger;
import com.teltania.habitbull.dialogs.UsernameChangerListener;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.DiscussionUtils;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

/**
 * The account page: the account (e-mail, Facebook, or registering an anonymous account), the forum
 * username, the pincode lock and logging out.
 */
public class ProfileActivity extends HBActivity implements PincodeChangerListener, UsernameChangerListener {

    public static Menu menu;

    private TextView accountText;
    private View registerView;
    private EditText registerEmailField;
    private EditText registerPasswordField;
    private TextView usernameText;
    private TextView pincodeText;

    /**
     * Empty until the server or UsernameChanger supplies a name; passed to UsernameChanger as its
     * current value.
     */
    private String username = "";
    /**
     * True once a name is known; the username button passes its negation to UsernameChanger.
     */
    private boolean usernameExists = false;

    /**
     * Runs on the main looper, so it may update usernameText whichever thread finished the lookup.
     * Three outcomes: the not-exists marker shows the no-username text, an empty string or the
     * ERROR result shows try again later and leaves both fields unchanged, and any other string is
     * taken as the username.
     */
    private final Handler refreshUsernameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString(DiscussionUtils.USERNAME_TO_PASS);
            if (result.equals(DiscussionUtils.USERNAME_NOT_EXISTS)) {
                usernameText.setText(R.string.profile_no_username);
            } else if (result.equals("") || result.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
                usernameText.setText(R.string.username_try_again_later);
            } else {
                username = result;
                usernameExists = true;
                usernameText.setText(username);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView so the views are
        // inflated with it.
        if (getPersistentData().isDarkMode()) {
            setTheme(R.style._habitbullcustomdark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        accountText = (TextView) findViewById(R.id.profile_account_text);
        registerView = findViewById(R.id.profile_register);
        registerEmailField = (EditText) findViewById(R.id.profile_register_email);
        registerPasswordField = (EditText) findViewById(R.id.profile_register_password);
        usernameText = (TextView) findViewById(R.id.profile_username_text);
        pincodeText = (TextView) findViewById(R.id.profile_pincode_text);

        ((Button) findViewById(R.id.profile_register_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAccount();
            }
        });

        ((Button) findViewById(R.id.profile_username_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsernameChanger.show(ProfileActivity.this, ProfileActivity.this, username, !usernameExists);
            }
        });

        ((Button) findViewById(R.id.profile_pincode_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PincodeChanger.show(ProfileActivity.this, ProfileActivity.this, "");
            }
        });

        ((Button) findViewById(R.id.profile_logout_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.logOut(ProfileActivity.this, null, ProfileActivity.this, true, true, false, true, false);
            }
        });

        // The account and pincode rows read local state and fill at once; the username row is
        // filled only when refreshUsernameHandler receives the answer.
        refreshAccount();
        refreshPincode();
        DiscussionUtils.getUsernameInHandler(this, refreshUsernameHandler);
    }

    private void refreshAccount() {
        ParseUser user = ParseUser.getCurrentUser();
        // A missing user counts as anonymous too, which shows the register form.
        boolean isAnonymous = user == null || ParseAnonymousUtils.isLinked(user);

        if (isAnonymous) {
            accountText.setText(R.string.profile_anonymous);
        } else if (ParseFacebookUtils.isLinked(user)) {
            accountText.setText(getString(R.string.profile_facebook_account,
                    SharedPrefsUtils.getStringSharedPrefsPermissions(this, "parse_user_var_full_name", "")));
        } else {
            accountText.setText(SharedPrefsUtils.getStringSharedPrefsPermissions(this, "email", ""));
        }
        // The register form appears only while the user counts as anonymous, so it disappears on
        // the first refresh after that stops being true.
        registerView.setVisibility(isAnonymous ? View.VISIBLE : View.GONE);
    }

    private void refreshPincode() {
        // Shows only whether the pincode flag is set, never the pincode itself.
        if (SharedPrefsUtils.getBoolSharedPrefsPermissions(this, "shared_pref_pincode_has_been_set", false)) {
            pincodeText.setText(R.string.profile_pincode_on);
        } else {
            pincodeText.setText(R.string.profile_pincode_off);
        }
    }

    /* An anonymous account becomes an e-mail account, keeping its data. */
    private void registerAccount() {
        // The e-mail is trimmed before it is checked and saved, while the password is used as
        // typed, so spaces count toward its length. Invalid input ends with a toast before
        // anything is sent.
        final String email = registerEmailField.getText().toString().trim();
        String password = registerPasswordField.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.emailaddressinvalid, Toast.LENGTH_LONG).show();
            return;
        }
        if (password.length() < LoginUtils.MIN_PASSWORD_LENGTH) {
            Toast.makeText(this, getString(R.string.passwordtooshort, LoginUtils.MIN_PASSWORD_LENGTH), Toast.LENGTH_LONG).show();
            return;
        }

        // The e-mail becomes both username and e-mail, and signUpInBackground is called on the
        // very object getCurrentUser returned rather than on a new ParseUser.
        final ParseUser user = ParseUser.getCurrentUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        // The callback runs after the network call; on failure it returns before any preference is
        // written, so a failed attempt leaves local state as it was.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    LoginUtils.showParseErrorMessage(ProfileActivity.this, e);
                    return;
                }

                // The address is stored both as the account e-mail, which refreshAccount reads,
                // and as the last used address.
                SharedPrefsUtils.updateStringSharedPrefsPermissions(ProfileActivity.this, "email", email);
                SharedPrefsUtils.updateStringSharedPrefsPermissions(ProfileActivity.this, "shared_pref_last_used_email_address", email);

                // the account is no longer anonymous
                if (SharedPrefsUtils.getBoolSharedPrefsPermissions(ProfileActivity.this, "parse_user_var_is_anon_from_before_login_system", false)) {
                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(ProfileActivity.this, "parse_user_var_converted_from_pre_login_anon_to_registered", true);
                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(ProfileActivity.this, "parse_user_var_is_anon_from_before_login_system", false);
                } else {
                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(ProfileActivity.this, "parse_user_var_converted_from_post_login_anon_to_registered", true);
                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(ProfileActivity.this, "parse_user_var_is_anon_from_after_login_system", false);
                }
                // A missing install flag counts as installed before the login system, because the
                // default passed is true.
                if (SharedPrefsUtils.getBoolSharedPrefsPermissions(ProfileActivity.this, "shared_pref_installed_before_login_system", true)) {
                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(ProfileActivity.this, "shared_pref_installed_before_login_system_created_account", true);
                } else {
                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(ProfileActivity.this, "shared_pref_installed_after_login_system_created_account", true);
                }
                // Runs after all flags above are written, so the values pushed to Parse already
                // include the conversion.
                SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(ProfileActivity.this, user, true);

                LoginUtils.sendWelcomeEmail(ProfileActivity.this, email);
                Toast.makeText(ProfileActivity.this, R.string.accountcreated, Toast.LENGTH_LONG).show();
                // Redraws the account row from the e-mail saved above.
                refreshAccount();
            }
        });
    }

    @Override
    public void onPincodeChanged(String newPincode) {
        // The new pincode itself is not used; the row is redrawn from the saved flag.
        refreshPincode();
    }

    @Override
    public void onUsernameChanged(String newUsername) {
        // Marks the name as existing, so the next opening of UsernameChanger receives it as the
        // current name.
        username = newUsername;
        usernameExists = true;
        usernameText.setText(username);
    }
}
