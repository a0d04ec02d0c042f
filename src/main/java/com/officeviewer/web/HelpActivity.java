/*
 * Opens a help page in a full-screen web view. createIntent puts the URL into the intent's data,
 * and onCreate loads that data once the view is set as the content. The back key first walks back
 * through the pages visited, and only then closes the activity.
 */
package com.officeviewer.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.fenlerel.android.AppContext;

/**
 * Shows a help page (the intent's data) in a web view. Back goes back in the page's history
 * first.
 */
public class HelpActivity extends Activity {

    private WebView webView;

    public static Intent createIntent(String url) {
        Intent intent = new Intent(AppContext.get(), HelpActivity.class);
        // A null url leaves the intent without data, so onCreate shows an empty web view.
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        Uri page = getIntent().getData();
        if (page != null) {
            webView.loadUrl(page.toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
