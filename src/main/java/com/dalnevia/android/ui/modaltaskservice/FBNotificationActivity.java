package com.dalnevia.android.ui.modaltaskservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens what a notification points to.
 */
public class FBNotificationActivity extends Activity {

    /** Views the URI (a store page, a web page) in whatever app handles it. */
    public static void openUri(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
