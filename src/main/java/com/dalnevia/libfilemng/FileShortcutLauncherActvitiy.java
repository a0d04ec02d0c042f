package com.dalnevia.libfilemng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlerel.util.ActivityUtils;

/**
 * Started by a file shortcut on the launcher: hands the shortcut's file to this app's document
 * opener as a VIEW intent and finishes.
 */
public class FileShortcutLauncherActvitiy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shortcut = getIntent();
        if (shortcut != null && shortcut.getData() != null) {
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(shortcut.getData(), shortcut.getType());
            open.setPackage(getPackageName());
            if (shortcut.getExtras() != null) {
                open.putExtras(shortcut.getExtras());
            }
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityUtils.startSafely(this, open);
        }
        finish();
    }
}
