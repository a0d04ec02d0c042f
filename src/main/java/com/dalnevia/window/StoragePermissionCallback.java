package com.dalnevia.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenlerel.PermissionResultCallback;
import com.dalnevia.office.officeCommon.R;

/**
 * Answer to EulaActivity's storage permission request for the document it hands on: when granted
 * the document's intent starts; either way the activity finishes.
 */
final class StoragePermissionCallback implements PermissionResultCallback
{
    private final Context context;
    private final Activity activity;
    private final Intent intent;

    StoragePermissionCallback(Context context, Activity activity, Intent intent)
    {
        this.context = context;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onResult(boolean granted)
    {
        if (granted)
            context.startActivity(intent);
        else
            Toast.makeText(context, R.string.permission_not_granted_msg, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
