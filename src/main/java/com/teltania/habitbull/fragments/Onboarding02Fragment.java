/*
 * Builds one page of an onboarding pager from its arguments: the `text2` string fills a text view,
 * and the `position` value picks the content. Positions 0 and 1 show a downsampled screenshot.
 * Position 2 shows a check-mark image and makes the whole page tappable. A tap asks the hosting
 * `LoginActivity` whether it is ready after register, after Facebook or as anonymous, in that
 * order. The first ready case uploads the stored prefs through `SharedPrefsOnlineUtils` and then
 * calls `LoginUtils.proceedToCalendarActivity`. If none is ready, the tap is recorded on the
 * activity and a spinner is shown. The host must be a `LoginActivity` and the arguments must be
 * set.
 */
package com.teltania.habitbull.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.utils.BitmapUtils;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.parse.ParseUser;

// ****************************************************************************************
// *** Onboarding screen showing a screenshot (positions 0 and 1) or the enter button
// *** (position 2).
// ****************************************************************************************
public class Onboarding02Fragment extends Fragment {

    /**
     * Argument key for the page index. It is read with `getInt`, so a missing value gives 0 and
     * the overview screenshot page.
     */
    public static final String POSITION = "position";
    /**
     * Argument key for the string shown in the `tutorialscreen_text2` view on every page.
     */
    public static final String TEXT2 = "text2";

    /**
     * `getArguments()` is dereferenced directly, so the fragment must be created with an arguments
     * Bundle or this throws a `NullPointerException`.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // `attachToRoot` is false because the fragment manager attaches the returned view to the
        // container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.onboarding02_fragment, container, false);

        final String text2 = getArguments().getString(TEXT2);
        final int position = getArguments().getInt(POSITION);

        TextView text2_v = (TextView) root.findViewById(R.id.tutorialscreen_text2);

        text2_v.setText(text2);

        ImageView screenshot = (ImageView) root.findViewById(R.id.screenshot);
        ImageView enter = (ImageView) root.findViewById(R.id.enter);

        final ProgressBar spinner = (ProgressBar) root.findViewById(R.id.progressbar);
        final TextView progresstext = (TextView) root.findViewById(R.id.progresstext);

        // The spinner and its text start hidden on every page. Only the not-ready branch of the
        // position 2 click handler makes them visible.
        spinner.setVisibility(View.GONE);
        progresstext.setVisibility(View.GONE);

        // Position 2 is the last page. Only this page reacts to taps; the other branches set no
        // listener.
        if (position==2) {
            enter.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_purple));
            enter.setVisibility(View.VISIBLE);
            screenshot.setVisibility(View.GONE);
            // The listener sits on the root view rather than on the check-mark image, so the
            // handler is tied to the page view as a whole.
            root.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // If people are waiting for calendar activity to be started then start it

                                            // **********************************************************************************
                                            // If user is ready after registering, send prefs, send everything and then
                                            // proceed to calendar activity with necessary extras
                                            if (((LoginActivity)getActivity()).isReadyForProceedToCalendarActivityAfterRegister()) {
                                                // Send all SharedPrefs To Parse to parse.com
                                                ParseUser currentUser = ParseUser.getCurrentUser();
                                                // The user returned by the first upload is passed to
                                                // the second. So the online prefs are sent first and
                                                // the parse vars second, with the final flag false
                                                // and then true.
                                                currentUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(getActivity(), currentUser, false);
                                                SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(getActivity(), currentUser, true);
                                                // Only the register path passes true and the text of
                                                // the activity's email field. The Facebook and
                                                // anonymous paths pass false and an empty string in
                                                // those two places.
                                                LoginUtils.proceedToCalendarActivity(getActivity(), (LoginActivity)getActivity(), true, ((LoginActivity)getActivity()).getEmailField().getText().toString(), false, true, false, "", false, -1, -1);
                                            // **********************************************************************************
                                            // If user is ready after the facebook login, send prefs, send everything and then
                                            // proceed to calendar activity with necessary extras
                                            } else if (((LoginActivity)getActivity()).isReadyForProceedToCalendarActivityAfterFacebook()) {
                                                // Send all SharedPrefs To Parse to parse.com
                                                ParseUser currentUser = ParseUser.getCurrentUser();
                                                currentUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(getActivity(), currentUser, false);
                                                SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(getActivity(), currentUser, true);
                                                // The Facebook and anonymous branches make identical
                                                // calls. They differ only in which readiness check
                                                // let them through.
                                                LoginUtils.proceedToCalendarActivity(getActivity(), (LoginActivity) getActivity(), false, "", false, true, false, "", false, -1, -1);
                                            // **********************************************************************************
                                            // If user is ready as anonymous user, send prefs, send everything and then
                                            // proceed to calendar activity with necessary extras
                                            } else if (((LoginActivity)getActivity()).isReadyForProceedToCalendarActivityAfterAnonymous()) {
                                                // Send all SharedPrefs To Parse to parse.com
                                                ParseUser currentUser = ParseUser.getCurrentUser();
                                                currentUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(getActivity(), currentUser, false);
                                                SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(getActivity(), currentUser, true);
                                                LoginUtils.proceedToCalendarActivity(getActivity(), (LoginActivity)getActivity(), false, "", false, true, false, "", false, -1, -1);
                                            // **********************************************************************************
                                            // If non of the conditions above was met yet, then user hasn't made all necessary
                                            // steps yet. It's now time to show a spinner.
                                            } else {
                                                ((LoginActivity) getActivity()).setContinueButtonPressedAfterOnboarding(true);
                                                spinner.setVisibility(View.VISIBLE);
                                                progresstext.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

        } else if (position==1) {
            // Half the screen width and height are passed as the target size. For example, a
            // 1080x1920 screen requests 540x960, which keeps the decoded screenshot smaller than
            // full resolution.
            screenshot.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.screenshot_month, ScreenUtils.getScreenSize().x/2, ScreenUtils.getScreenSize().y/2));
            screenshot.setVisibility(View.VISIBLE);
            enter.setVisibility(View.GONE);
            // No listener is set on the screenshot pages.
            root.setOnClickListener(null);
        } else if (position==0) {
            // Same half-screen sizing as position 1, using the overview screenshot instead of the
            // month screenshot.
            screenshot.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.screenshot_overview, ScreenUtils.getScreenSize().x/2, ScreenUtils.getScreenSize().y/2));
            screenshot.setVisibility(View.VISIBLE);
            enter.setVisibility(View.GONE);
            root.setOnClickListener(null);
        } else {
            screenshot.setVisibility(View.GONE);
            enter.setVisibility(View.GONE);
            root.setOnClickListener(null);
        }

        return root;
    }
}
