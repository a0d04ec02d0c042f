package com.office.word;

import android.app.Activity;

/**
 * Stand-in for injected promo code (it would load an ad before the screen). Does nothing.
 */
public final class WordText
    {
    private WordText()
        {
        }

    public static void loadAdBefore(Activity activity, String placement)
        {
        }
    }
