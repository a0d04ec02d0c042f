package com.dalnevia.office.GoPremium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The add-ons screen (fonts and other extras bought on top of premium). The store behind it is a
 * stand-in that sells nothing, so the screen closes at once.
 */
public class PremiumAddonsActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PremiumAddonsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
