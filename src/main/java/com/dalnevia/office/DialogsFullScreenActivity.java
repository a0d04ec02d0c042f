package com.dalnevia.office;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalnevia.office.fragment.invites.InvitesFragment;

/**
 * A screen of its own for a dialog opened from outside a browser screen ("dialog_to_open");
 * the screen closes with the dialog.
 */
public class DialogsFullScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        String dialog = getIntent().getStringExtra("dialog_to_open");
        if ("invite_friends_dialog_fragment".equals(dialog)) {
            InvitesFragment.showFinishingOnDismiss(this);
        } else if ("office_preferences".equals(dialog)) {
            OfficePreferencesDialogFragment.newInstance((OfficePreferences.PreferencesMode) getIntent().getSerializableExtra("PreferencesMode"))
                    .show(getSupportFragmentManager(), dialog);
        } else {
            finish();
        }
    }

    /**
     * Settings or Help/Feedback, on a screen of their own that closes with them.
     */
    public static void showPreferences(Activity activity, OfficePreferences.PreferencesMode mode) {
        Intent intent = new Intent(activity, DialogsFullScreenActivity.class);
        intent.putExtra("dialog_to_open", "office_preferences");
        intent.putExtra("PreferencesMode", mode);
        activity.startActivity(intent);
    }
}
