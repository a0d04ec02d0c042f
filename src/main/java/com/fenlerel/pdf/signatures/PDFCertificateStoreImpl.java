package com.fenlerel.pdf.signatures;

import android.os.Build;

/**
 * The system's certificate store (KeyChain), where signing keys are chosen.
 */
public final class PDFCertificateStoreImpl {

    private PDFCertificateStoreImpl() {
    }

    /**
     * KeyChain is there from Android 4.0 (API 14) on.
     */
    public static boolean hasRequiredOsVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
