package com.dalnevia.office.excel;

import android.app.Activity;
import android.net.Uri;

import com.dalnevia.office.excel.export.CsvSettingsDialog;

/**
 * Settings of the spreadsheet module; here, those of reading and writing a CSV file.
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
     * Asks the user how the CSV file at uri is read (CsvSettingsDialog, which keeps the answer in
     * these settings) and answers settings with the encoding set.
     */
    public static void showCsvSettingsDialog(Activity activity, final CsvSettings settings, Uri uri) {
        CsvSettingsDialog.show(activity, new CsvSettingsDialog.Listener() {
            @Override
            public void onDismissCSVSettings(Uri uri) {
                settings.answer(getDefaultEncoding());
            }
        }, uri);
    }
}
