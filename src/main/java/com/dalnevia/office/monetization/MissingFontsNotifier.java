package com.dalnevia.office.monetization;

import android.content.Context;
import android.widget.Toast;

import com.dalnevia.office.officeCommon.R;

/**
 * Tells the user that fonts of the shown document are missing on the device (with a fonts
 * folder set up, where they can be added).
 */
public final class MissingFontsNotifier
{
    private MissingFontsNotifier()
    {
    }

    public static void show(Context context)
    {
        Toast.makeText(context, R.string.missing_fonts_message, Toast.LENGTH_LONG).show();
    }
}
