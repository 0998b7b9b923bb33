/*
 * Activity whose only view is a WebView created in code; it runs JavaScript and loads the URL
 * passed in the external_url extra.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page of the external_url extra in a WebView of its own.
 */
public class ExternalWebviewActivity extends AppCompatActivity {
    public static final String EXTRA_EXTERNAL_URL = "external_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that the page follows inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_EXTERNAL_URL));
    }
}
