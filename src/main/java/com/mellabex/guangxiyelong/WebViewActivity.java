package com.mellabex.guangxiyelong;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one protocol: extra "title" as the screen's title, extra "html" as its text.
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        setContentView(webView);
        // The text is loaded as inline HTML, not fetched from a URL; with a null base URL,
        // relative links in it have nothing to resolve against.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
    }
}
