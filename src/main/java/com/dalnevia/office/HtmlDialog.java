/*
 * Builds a full-screen dialog holding a WebView that loads one asset page, with a back icon that
 * closes it.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.dalnevia.office.ui.FullscreenDialog;

/**
 * Shows an HTML page of the app's assets (such as "html/LibrariesUsed.html") full screen.
 */
public class HtmlDialog extends FullscreenDialog {

    public HtmlDialog(Activity activity, String assetPath) {
        super(activity);
        WebView web = new WebView(activity);
        web.loadUrl("file:///android_asset/" + assetPath);
        setContentView(web);
        setNavigationIcon(com.fenlerel.office.common.R.drawable.abc_ic_ab_back_material);
        setNavigationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
