package com.dalnevia.office.excel;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import com.dalnevia.office.encoding.TextEncodingDialog;
import com.dalnevia.office.encoding.TextEncodings;

import java.io.File;

/**
 * Settings of the spreadsheet module; here, those of reading a CSV file.
 */
public final class ExcelSettings {

    /**
     * How a CSV file is read: its text encoding. A reader that asked the user for it waits on this
     * object until answered is set.
     */
    public static class CsvSettings {
        public String encoding;
        public boolean answered;

        public synchronized void answer(String encoding) {
            if (encoding != null)
                this.encoding = encoding;
            answered = true;
            notifyAll();
        }
    }

    /** Hears changes of the module's settings (ExcelViewer is one; nothing calls a member of it yet). */
    public interface ChangeListener {
    }

    /** Asks someone who can show dialogs to fill in the settings for the file at uri. */
    public interface CsvSettingsProvider {
        void requestCsvSettings(CsvSettings settings, Uri uri);
    }

    /** The preferences of the spreadsheet module. */
    public static final String PREFERENCES = "excel_settings";

    private ExcelSettings() {
    }

    /** The text encoding set for CSV files, or null to find it from each file. */
    public static String getDefaultEncoding() {
        return com.fenlerel.prefs.PreferenceFactory.get(PREFERENCES).getString("csv_encoding", null);
    }

    /**
     * Asks the user for the encoding of the CSV file at uri and answers settings with it; a picked encoding
     * becomes the CSV encoding setting, which CsvWorkbookLoader reads.
     */
    public static void showCsvSettingsDialog(Activity activity, final CsvSettings settings, Uri uri) {
        File file = uri != null && uri.getPath() != null ? new File(uri.getPath()) : null;
        new TextEncodingDialog(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String picked = ((TextEncodingDialog) dialog).getSelectedEncoding();
                // the loader reads the encoding from the settings (getDefaultEncoding)
                if (picked != null)
                    com.fenlerel.prefs.PreferenceFactory.get(PREFERENCES).putString("csv_encoding", picked);
                settings.answer(picked);
            }
        }, file, TextEncodings.getEncodings()).showIn(activity);
    }
}
