package com.dalnevia.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Work a folder chooser hands to the app: it makes a helper for its activity and gets the picked
 * uri back from that helper once the activity result arrives.
 */
public interface SharedOpsHandler
    {
    Object createHandler(Activity activity);

    Uri handleResult(Object handler, int requestCode, int resultCode, Intent data);
    }
