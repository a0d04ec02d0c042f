package com.dalnevia.office.files;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnevia.libfilemng.FileBrowserActivity;

/**
 * Told (com.dalnevia.office.EDITOR_LAUNCHED) when an editor window has started from the browser;
 * the browser then closes a "please wait" dialog it may still show.
 */
public class EditorLaunchReceiver extends BroadcastReceiver {
    private final Activity activity;

    public EditorLaunchReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity instanceof FileBrowserActivity && !activity.isFinishing()) {
            ((FileBrowserActivity) activity).onEditorLaunched();
        }
    }
}
