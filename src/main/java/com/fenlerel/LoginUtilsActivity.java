package com.fenlerel;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens of the sign-in's own tools (the sign-in test screen).
 */
public class LoginUtilsActivity extends AppCompatActivity
{
}
