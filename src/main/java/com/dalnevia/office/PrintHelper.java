package com.dalnevia.office;

import android.content.Context;

/**
 * Printing through the system's print service.
 */
public final class PrintHelper {

    private PrintHelper() {
    }

    /** Whether the device has the print service that the print items hand the document to. */
    public static boolean canPrint(Context context) {
        return context != null && context.getSystemService(Context.PRINT_SERVICE) != null;
    }
}
