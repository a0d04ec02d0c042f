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
}
