package com.dalnevia.fileconverter;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

/**
 * Converts a PDF to a Word or Excel document through the conversion service. That service is not
 * part of this build, so a conversion only tells that it is unavailable.
 */
public class PdfConverter {
    public static final int MODE_FROM_PDF = 1;

    public void convert(Activity activity, Uri pdf, int mode, Uri saveDir, String targetModule, int source) {
        Toast.makeText(activity, com.dalnevia.office.officeCommon.R.string.feature_not_supported_title, Toast.LENGTH_LONG).show();
    }
}
