/*
 * Shows the fallback install dialog built from the app_name, url_extra and fallback_url_extra
 * extras, then finishes at once; an ActivityNotFoundException from the dialog is ignored, so
 * finish still runs.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Bundle;

public class InstallOtherProductActivityFallback extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            com.dalnevia.office.util.DialogUtils.showFallbackDialog(this, getIntent().getStringExtra("app_name"), getIntent().getStringExtra("url_extra"), getIntent().getStringExtra("fallback_url_extra"), "InstallOtherProductActivity");
        }
        catch(ActivityNotFoundException exc)
        {
            // ignore
        }
        finish();
    }
}
