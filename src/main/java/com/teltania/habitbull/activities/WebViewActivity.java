/*
 * Shows the currently saved motivational image in a full-screen WebView, or fetches a new one when
 * none is saved. WebViewUtils sets up the view and posts each new image URL to
 * refreshWebViewHandler, which renders it through loadImage, while the chrome client drives the
 * progress bar.
 */
package com.teltania.habitbull.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;


import com.teltania.habitbull.R;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.WebViewUtils;

/**
 * The motivational image full screen and zoomable (opened by tapping it, TouchWebViewListener), with like,
 * dislike and share.
 */
public class WebViewActivity extends HBActivity {

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Runs on the main looper, so loadImage may touch the WebView whichever thread sent the
     * message.
     */
    private final Handler refreshWebViewHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            loadImage(msg.getData().getString(WebViewUtils.NEW_IMAGE_URL));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getPersistentData().isDarkMode()) {
            setTheme(R.style._habitbullcustomdark);
        }
        super.onCreate(savedInstanceState);
        // Added before setContentView, so the layout is laid out without the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        WebViewUtils.initializeWebView(this, webView, progressBar, refreshWebViewHandler, false, new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar stays visible below 100 percent and is removed once loading completes.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }, true, false);

        String imageUrl = SharedPrefsUtils.getStringSharedPrefsPermissions(this, "shared_pref_currently_shown_image_url", "");
        // An empty saved URL means no image yet: refreshWebView obtains one and answers through
        // the handler; otherwise the saved URL goes straight to loadImage.
        if (imageUrl.equals("")) {
            WebViewUtils.refreshWebView(this, webView, progressBar, refreshWebViewHandler, false, false);
        } else {
            loadImage(imageUrl);
        }
    }

    // The image fills the width in portrait and the height in landscape
    private void loadImage(String imageUrl) {
        String html;
        // Orientation is read on each call, so the page matches the orientation at the moment it
        // is loaded.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            html = WebViewUtils.WEBVIEW_PRE_WITH_ZOOM_1_landscape + "100%" + WebViewUtils.WEBVIEW_PRE_WITH_ZOOM_2_landscape;
        } else {
            html = WebViewUtils.WEBVIEW_PRE_WITH_ZOOM_1_portrait + "100%" + WebViewUtils.WEBVIEW_PRE_WITH_ZOOM_2_portrait;
        }
        // The page is the prefix, the image URL, the closing part and the script joined in that
        // order; with a null base URL the image is loaded from its absolute URL.
        html = html + imageUrl + WebViewUtils.WEBVIEW_POST + WebViewUtils.WEBVIEW_JAVASCRIPT;
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
