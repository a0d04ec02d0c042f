/*
 * Short-lived activity that shows an install prompt for another product, using the intent's
 * app_name extra and data URI, then finishes. If no activity can handle the prompt, it tries the
 * playUri extra and then fallbackUri.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.util.ActivityUtils;

public class InstallOtherProductActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            String appName = getIntent().getStringExtra("app_name");
            String url = getIntent().getData().toString();
            com.dalnevia.office.util.DialogUtils.openInstallPrompt(this, appName, url, "InstallOtherProductActivity", null);
        }
        catch (ActivityNotFoundException e2)
        {
            // Each fallback runs only if the previous launch throws; if the last one fails, the
            // exception is printed and ignored.
            String playUri = getIntent().getStringExtra("playUri");
            String fallbackUri = getIntent().getStringExtra("fallbackUri");
            try
            {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(playUri)));
            } catch (Exception e1) {
                try {
                    ActivityUtils.startSafely(InstallOtherProductActivity.this, new Intent("android.intent.action.VIEW", Uri.parse(fallbackUri)));
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        finish();
    }
}
