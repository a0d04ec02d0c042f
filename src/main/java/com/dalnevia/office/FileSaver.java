package com.dalnevia.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The file picker: started with a mode ("mode", FileSaverMode), a start folder ("path") and
 * filters; it returns the picked file's URI as the result data. Picking is not built here yet, so
 * it returns without a pick (RESULT_CANCELED).
 */
public class FileSaver extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Browses a folder, with the entry selection marked.
     */
    public static void startBrowse(Uri folder, Uri selection, Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FileSaver.class);
        intent.putExtra("mode", FileSaverMode.BrowseFolder);
        if (folder != null)
            intent.putExtra("path", folder);
        if (selection != null)
            intent.putExtra("scrollToUri", selection);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the picker (FileSaver) from the activity.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, FileSaver.class));
    }

    /**
     * Shows a folder in the file manager app, with the entry selection marked; nothing happens when
     * that app is not installed.
     */
    public static void openInFc(Uri folder, Uri selection, Activity activity, int requestCode) {
        String fcPackage = com.dalnevia.office.util.SystemUtils.getFileCommanderPackage(activity);
        if (fcPackage == null || folder == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, folder);
        intent.setPackage(fcPackage);
        if (selection != null)
            intent.putExtra("scrollToUri", selection);
        com.fenlerel.util.ActivityUtils.startForResult(activity, intent, requestCode);
    }
}
