/*
 * Lets the page in an image WebView report a failed image, after which a new image page is loaded.
 * passImageError moves the work to the main thread, where WebViewUtils.refreshWebView runs with a
 * handler that rebuilds the page from the URL it receives.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.teltania.habitbull.utils.WebViewUtils;

/**
 * The JavaScript interface ("Android") of the image WebViews: when the shown image fails to load,
 * the page calls passImageError() and another image is fetched and shown.
 */
public class WebViewJavascriptInterface {

    private Context context;
    private WebView webView;

    public WebViewJavascriptInterface(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void passImageError() {
        // Bound to the main looper, so the WebView is touched only on the UI thread; the URL is
        // read from the message data under the NEW_IMAGE_URL key.
        final Handler showImageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String newImageUrl = msg.getData().getString(WebViewUtils.NEW_IMAGE_URL);
                webView.loadDataWithBaseURL(null,
                        WebViewUtils.WEBVIEW_PRE + newImageUrl + WebViewUtils.WEBVIEW_POST + WebViewUtils.WEBVIEW_JAVASCRIPT,
                        "text/html", "utf-8", null);
            }
        };
        // JavaScript interface methods run on a WebView background thread, hence the post to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewUtils.refreshWebView(context, webView, null, showImageHandler, false, false);
            }
        });
    }
}
