/*
 * An activity that closes at once with RESULT_CANCELED, plus a static helper that maps its result
 * codes to app packages and opens the matching app or its store page. The codes run from 100 to
 * 108, and the *_PACKAGE constants are the same numbers under other names.
 */
package com.dalnevia.android.ui.fab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerel.util.ActivityUtils;

/**
 * The FAB's "create" picker. Its result codes ask the browser to create a folder or to offer one
 * of the companion apps; offer_app:// drawer entries carry the same codes.
 */
public class BottomPickerOfficeActivity extends Activity {
    public static final int RESULT_CREATE_FOLDER = 100;
    public static final int RESULT_OFFER_SCANNER = 101;
    public static final int RESULT_OFFER_FILE_COMMANDER = 102;
    public static final int RESULT_OFFER_PDF = 103;
    public static final int RESULT_OFFER_FONTS = 104;
    public static final int RESULT_OFFER_DRIVE = 105;
    public static final int RESULT_OFFER_AQUA_MAIL = 106;
    public static final int RESULT_OFFER_UB_READER = 107;
    public static final int RESULT_OFFER_OXFORD_DICTIONARY = 108;
    /**
     * These equal the result codes above, so either name can be passed to offerApp; for example
     * FILE_COMMANDER_PACKAGE is 102 and is mapped exactly like RESULT_OFFER_FILE_COMMANDER.
     */
    public static final int FILE_COMMANDER_PACKAGE = RESULT_OFFER_FILE_COMMANDER;
    public static final int AQUA_MAIL_PACKAGE = RESULT_OFFER_AQUA_MAIL;
    public static final int UB_READER_PACKAGE = RESULT_OFFER_UB_READER;
    public static final int PDF_SCANNER_PACKAGE = RESULT_OFFER_SCANNER;
    public static final int OXFORD_DICTIONARY_PACKAGE = RESULT_OFFER_OXFORD_DICTIONARY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is picked here yet: the picker closes without a choice.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Maps an offer code to a package name. RESULT_OFFER_SCANNER and RESULT_OFFER_PDF share one
     * package, and any other code, RESULT_CREATE_FOLDER (100) included, gives null.
     */
    private static String getPackageFor(int code) {
        switch (code) {
            case RESULT_OFFER_FILE_COMMANDER:
                return "com.fenlerel.filecommander";
            case RESULT_OFFER_SCANNER:
            case RESULT_OFFER_PDF:
                return "com.fenlerel.quickpdf";
            case RESULT_OFFER_AQUA_MAIL:
                return "org.kman.AquaMail";
            case RESULT_OFFER_UB_READER:
                return "com.fenlerel.ubreader";
            case RESULT_OFFER_OXFORD_DICTIONARY:
                return "com.fenlerel.oxforddictionary";
            case RESULT_OFFER_FONTS:
                return "com.fenlerel.fonts";
            case RESULT_OFFER_DRIVE:
                return "com.fenlerel.drive";
            default:
                return null;
        }
    }

    /**
     * Opens the app, when installed, or its store page.
     */
    public static void offerApp(int code, Activity activity) {
        String pkg = getPackageFor(code);
        // A code without a package, such as 100, does nothing.
        if (pkg == null)
            return;
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        // The launch intent is null when the package is not installed, so a store link built from
        // the package name is used instead.
        if (launch == null)
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        ActivityUtils.startSafely(activity, launch);
    }
}
