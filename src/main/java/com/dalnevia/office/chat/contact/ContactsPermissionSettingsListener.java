/*
 * Sends the user to this app's page in the system settings, where reading the contacts can be
 * allowed, and then tells the search callback so the picker can react when the user comes back.
 */
package com.dalnevia.office.chat.contact;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dalnevia.office.chat.contact.search.SearchCallback;

/**
 * Opens the app's page of the system settings, where reading the contacts can be allowed.
 */
public class ContactsPermissionSettingsListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final SearchCallback callback;

    public ContactsPermissionSettingsListener(Activity activity, SearchCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package URI is built from the activity's own package name, and the button pressed is
        // ignored, so every button does the same.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
        callback.onOpenPermissionSettings();
    }
}
