/*
 * Loads motivational images into a WebView and wires the like, dislike and share buttons around
 * it. refreshWebView asks the server for one image on a background thread. It stores the image id
 * and URL in shared preferences and hands the URL to the caller's Handler in a Message bundle
 * under NEW_IMAGE_URL. When asked, it also sends a vote for the image shown before in a second
 * thread. initializeWebView sets up the WebView, its JavaScript bridge and the container height,
 * and its button listeners call refreshWebView or read the stored URL for sharing.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.WebViewJavascriptInterface;
import com.teltania.habitbull.helpers.PersistentData;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewUtils {

	/// Static vars
	public static final String URL_GET_IMAGE = "https://api.imagehost.example:8000/imageGet";

	/**
	 * Upper bound on tries for both the image fetch loop and the vote loop in refreshWebView.
	 */
	public static final int CONNECTION_ATTEMPTS = 3;

	/**
	 * Keys read from the first object of the JSON array the image call returns.
	 */
	public static final String JSON_PARAM_IMAGE_URL = "ImageURL";
	public static final String JSON_PARAM_IMAGE_ID = "ImageId";

	public static final String URL_VOTE = "https://api.imagehost.example:8000/imageVote";

	public static final String URL_DELETE_IMAGE = "https://api.imagehost.example:8000/imageDelete";

	/**
	 * The share button appends the stored image URL to this prefix.
	 */
	protected static final String SHARE_IMG_URL = "http://www.imagehost.example/image.php?imgURL=";

	/**
	 * Name the page's script uses to reach WebViewJavascriptInterface; it must match the call
	 * built into WEBVIEW_JAVASCRIPT.
	 */
	public static final String ANDROID_JAVASCRIPT_INTERFACE = "Android";

	/**
	 * Bundle key under which refreshWebView passes the new image URL to the caller's Handler.
	 */
	public static final String NEW_IMAGE_URL = "new_image_url";

	/**
	 * Page start for a plain image; the image URL goes right after it, then WEBVIEW_POST closes
	 * the quote and the tags.
	 */
	public static final String WEBVIEW_PRE = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:100%;} </style></head><body><img src='";

	/**
	 * Portrait variant: a width value is placed between part 1 and part 2, then the image URL and
	 * WEBVIEW_POST.
	 */
	public static final String WEBVIEW_PRE_WITH_ZOOM_1_portrait = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:";
	public static final String WEBVIEW_PRE_WITH_ZOOM_2_portrait = ";}</style></head><body><img src='";

	/**
	 * Landscape variant sizes the image by height instead, with the value placed the same way.
	 */
	public static final String WEBVIEW_PRE_WITH_ZOOM_1_landscape = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{height:";
	public static final String WEBVIEW_PRE_WITH_ZOOM_2_landscape = ";}</style></head><body><img src='";

	/**
	 * A failed image load calls imageError(), which WEBVIEW_JAVASCRIPT defines to forward the
	 * failure to the Java bridge.
	 */
	public static final String WEBVIEW_POST = "' onerror='imageError()'/></body></html>";
	public static final String WEBVIEW_JAVASCRIPT = " <script type=\"text/javascript\"> function imageError(){ "
			+ ANDROID_JAVASCRIPT_INTERFACE + ".passImageError(); }</script>";

	/**
	 * Refreshes a {@link WebView} to show a different image. This is done by talking to the server, and ultimately sending a JSONArray consisting only of a JSONObject
	 * in return.
	 * 
	 * 
	 * @param contextFinal
	 *            Activity context
	 * @param webViewFinal
	 *            Current WebView
	 * @param progBarFinal
	 *            ProgressBar currently showing
	 * @param refreshWebViewHandlerFinal
	 *            Handler to deal with the Thread messages
	 * @param vote
	 *            if we should vote
	 * @param isUpvote
	 *            if the vote should be an upvote
	 */
	public static void refreshWebView(final Context contextFinal, final WebView webViewFinal, final ProgressBar progBarFinal,
			final Handler refreshWebViewHandlerFinal, final boolean vote, final boolean isUpvote) {

		// We have a previous image ID, so we can pass that along in hopes of getting a different one
		final int previousImageID = SharedPrefsUtils.getIntSharedPrefsPermissions(contextFinal, "shared_pref_currently_shown_image", 0);

		// With no progress bar given, it is looked up by R.id.progressBar, so the context must be
		// a FragmentActivity in that case.
		final ProgressBar progBarInside;
		if (progBarFinal == null) {
			progBarInside = (ProgressBar) ((FragmentActivity) contextFinal).findViewById(R.id.progressBar);
		} else
			progBarInside = progBarFinal;

		// Progress goes 0, 3, 7 and then 10 once an image is found, on the bar whose maximum
		// initializeWebView sets to 100.
		progBarInside.setProgress(0);

		// The network calls run on a new thread; results reach the UI only through the Handler
		// message.
		new Thread() {
			public void run() {

				// Set once a usable image URL arrives, so the retry loop stops early.
				boolean shouldBreak = false;

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The user guid comes from preferences and is sent empty if none is stored.
				nameValuePairs.add(new BasicNameValuePair("guid", SharedPrefsUtils.getStringSharedPrefsPermissions(contextFinal,
						"parse_user_var_guid", "")));
				// Sending the id now shown lets the server pick a different image; 0 means none
				// has been shown yet.
				nameValuePairs.add(new BasicNameValuePair("previousId", String.valueOf(previousImageID)));
				// Only one image is asked for, and only index 0 of the reply is read.
				nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(1)));
				nameValuePairs.add(new BasicNameValuePair("habitCategory", String.valueOf(0)));
				nameValuePairs.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

				progBarInside.setProgress(3);
				ConnectionUtils.StringAPICall apiCall = new ConnectionUtils.StringAPICall(URL_GET_IMAGE, nameValuePairs);

				progBarInside.setProgress(7);
				String apiResult = "";

				// Let's try calling the server a few times before giving up
				for (int i = 0; i < CONNECTION_ATTEMPTS && !shouldBreak; i++) {

					// A failed call is not retried right away; the attempt is judged by apiResult
					// below.
					try {
						apiResult = ConnectionUtils.callApi(apiCall);
					} catch (IOException e) {

					}

					// Check server response
					if (apiResult.equals("") || apiResult.equals(ConnectionUtils.ApiResult.ERROR.toString()))
						continue; // Try again

					Bundle b = new Bundle();
					Message msg = new Message();

					try {

						// A reply that is not a JSON array of objects throws JSONException, which
						// is printed, and the loop goes on to its next attempt.
						JSONArray retJSONArray = new JSONArray(apiResult);
						JSONObject retJSONObject = retJSONArray.getJSONObject(0);

						String newImageUrl = retJSONObject.getString(JSON_PARAM_IMAGE_URL);
						// An empty URL counts as no image, so nothing is stored or sent and the
						// loop tries again.
						if (!newImageUrl.equals("")) {
							int incomingImageID = retJSONObject.getInt(JSON_PARAM_IMAGE_ID);
							// Storing the id makes it the previousId of the next refresh, and the
							// stored URL is what the share button sends.
							SharedPrefsUtils.updateIntSharedPrefsPermissions(contextFinal,
									"shared_pref_currently_shown_image", incomingImageID);
							SharedPrefsUtils.updateStringSharedPrefsPermissions(contextFinal,
									"shared_pref_currently_shown_image_url", newImageUrl);

							progBarInside.setProgress(10);
							b.putString(NEW_IMAGE_URL, newImageUrl);
							msg.setData(b);
							// If every attempt fails, no message is sent and the caller's Handler
							// is never called.
							refreshWebViewHandlerFinal.sendMessage(msg);

							shouldBreak = true;

							// The vote goes to previousImageID, the image shown before this
							// refresh, not the one just fetched.
							if (vote)
								new Thread() {
									public void run() {
										boolean shouldBreak2 = false;

										ArrayList<NameValuePair> innerNameValuePairs = new ArrayList<NameValuePair>();
										// The server takes a down-vote flag, so an upvote sends 0
										// and a downvote sends 1.
										innerNameValuePairs.add(new BasicNameValuePair("isDownVote", String.valueOf(isUpvote ? 0 : 1)));
										innerNameValuePairs.add(new BasicNameValuePair("imgId", String.valueOf(previousImageID)));
										innerNameValuePairs.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));

										ConnectionUtils.StringAPICall innerApiCall = new ConnectionUtils.StringAPICall(URL_VOTE, innerNameValuePairs);

										String innerApiResult = "";

										// Retries until the reply equals SUCCESS or three attempts
										// pass; nothing is reported back either way.
										for (int i = 0; i < CONNECTION_ATTEMPTS && !shouldBreak2; i++) {
											try {
												innerApiResult = ConnectionUtils.callApi(innerApiCall);
											} catch (IOException e) {

											}

											if (innerApiResult.equals(ConnectionUtils.ApiResult.SUCCESS.toString()))
												shouldBreak2 = true;

										}
									}
								}.start();

							shouldBreak = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

	}

	/**
	 * Method to properly initialize webViewSetup.
	 */
	public static void initializeWebView(final Context contextFinal, final WebView webViewFinal, final ProgressBar progBarFinal,
			final Handler refreshWebViewHandlerFinal, final boolean blockingModeFinal,
			final WebChromeClient chromeClient, boolean enableZooming, boolean isMotivationalImage) {

		// Now we can dive into what is probably a minefield... WebView options.
		// Zoom functionality
		webViewFinal.getSettings().setSupportZoom(enableZooming);
		// Built-in pinch zoom follows enableZooming, while the on-screen zoom buttons stay hidden.
		webViewFinal.getSettings().setBuiltInZoomControls(enableZooming);
		webViewFinal.getSettings().setDisplayZoomControls(false);
		// No overview mode, no wide viewport
		webViewFinal.getSettings().setLoadWithOverviewMode(false);
		// With overview mode and wide viewport off, the page lays out at the WebView's own width,
		// matching the width and height rules in the HTML fragments.
		webViewFinal.getSettings().setUseWideViewPort(false);
		// Enable JavaScript
		webViewFinal.getSettings().setJavaScriptEnabled(true);
		// Retrieve the stored style option, and set the background accordingly.
		if (PersistentData.getInstance(contextFinal).isDarkMode()) {
			// The background follows the stored dark mode setting so the area around the image
			// matches the theme.
			webViewFinal.setBackgroundColor(contextFinal.getResources().getColor(R.color.dark_theme_grey_bg));
		} else {
			webViewFinal.setBackgroundColor(contextFinal.getResources().getColor(R.color.grey_box));
		}
		// Disable scrolling bars
		webViewFinal.setVerticalScrollBarEnabled(false);
		// JavaScript is enabled above because the page's onerror handler reaches Java through the
		// bridge registered next.
		webViewFinal.setHorizontalScrollBarEnabled(false);

		// Register the JavaScript interface
		webViewFinal.addJavascriptInterface(new WebViewJavascriptInterface(contextFinal, webViewFinal), ANDROID_JAVASCRIPT_INTERFACE);

		// Motivational images get a container 70% of screen height in portrait and 80% in
		// landscape; a 1920 pixel screen gives 1344 in portrait.
		if (isMotivationalImage) {
			// We update the height of the media field according to screen dimensions and device orientation
			int screenHeight = ScreenUtils.getScreenHeight(contextFinal);
			LinearLayout mediaField = (LinearLayout) ((FragmentActivity) contextFinal).findViewById(R.id.web_content_wrapper);
			LinearLayout.LayoutParams oldLayout = ((LinearLayout.LayoutParams) mediaField.getLayoutParams());
			LinearLayout.LayoutParams newLayout = null;
			if (contextFinal.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				newLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Math.round((Double.valueOf(screenHeight) * 0.7)));
			} else {
				newLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Math.round((Double.valueOf(screenHeight) * 0.80)));
			}
			// A new LayoutParams starts with zero margins, so the old margins are copied over.
			newLayout.setMargins(oldLayout.leftMargin, oldLayout.topMargin, oldLayout.rightMargin, oldLayout.bottomMargin);
			mediaField.setLayoutParams(newLayout);
		}

		webViewFinal.setWebChromeClient(chromeClient);

		// Set the ProgressBar maximum
		progBarFinal.setMax(100);

		// Create buttons
		ImageView mLike = (ImageView) ((FragmentActivity) contextFinal).findViewById(R.id.like);
		// All three buttons are looked up in the activity, so the context must be a
		// FragmentActivity that contains them.
		ImageView mShare = (ImageView) ((FragmentActivity) contextFinal).findViewById(R.id.share);
		ImageView mDislike = (ImageView) ((FragmentActivity) contextFinal).findViewById(R.id.dislike);

		// Set the colour accordingly
		if (PersistentData.getInstance(contextFinal).isDarkMode()) {
			// Only dark mode tints the icons; in light mode they keep their own colours.
			mLike.setColorFilter(contextFinal.getResources().getColor(R.color.hb_green));

			// Icons look better brighter on dark backgrounds.
			mShare.setColorFilter(Color.WHITE);

			mDislike.setColorFilter(contextFinal.getResources().getColor(R.color.hb_red));
		}

		// blockingModeFinal is captured when the listeners are set up, so changing the mode means
		// calling initializeWebView again.
		mLike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignore clicks in blocking mode.
				if (!blockingModeFinal) {
					// Load a new image and upvote the previous one.
					refreshWebView(contextFinal, webViewFinal, progBarFinal, refreshWebViewHandlerFinal, true, true);
				}
			}
		});

		// Loads a new image and sends a down vote for the one being replaced.
		mDislike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignore clicks in blocking mode.
				if (!blockingModeFinal) {
					// Load a new image and downvote the previous one.
					refreshWebView(contextFinal, webViewFinal, progBarFinal, refreshWebViewHandlerFinal, true, false);

				}
			}
		});

		// The share text is the prefix plus the stored image URL, or just the prefix if no image
		// has been stored yet.
		mShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Ignore clicks in blocking mode.
				if (!blockingModeFinal) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, contextFinal.getString(R.string.someinspiration));
					sendIntent.putExtra(Intent.EXTRA_TEXT, SHARE_IMG_URL
							+ SharedPrefsUtils.getStringSharedPrefsPermissions(contextFinal,
									"shared_pref_currently_shown_image_url", ""));
					// A chooser lets the user pick which app receives the plain-text share.
					contextFinal.startActivity(Intent.createChooser(sendIntent, contextFinal.getString(R.string.shareimage)));
				}

			}
		});
	}

}
