/*
 * Contract for a connection to an export service: start exporting a source uri to a destination
 * under a file name and extension, or cancel it. It also covers the listener, password, CSV
 * settings and text encoding providers the export can consult.
 */
package com.dalnevia.office.pdfExport;

import android.app.PendingIntent;
import android.net.Uri;

import com.dalnevia.office.excel.ExcelSettings;
import com.dalnevia.office.encoding.TextEncodings;

public interface IExportServiceConnection {
    public void startExport(Uri uri, Uri destUri, String filename, String extension);

    public void cancelExport();

    public void setExportListener(PdfExportListener exportListener);

    public PdfExportListener getExportListener();

    public void setPasswordProvider(TaskListener passwordProvider);

    public TaskListener getPasswordProvider();

    /**
     * Lets the service show a final message whose notification fires the given PendingIntent.
     */
    public void updateNotificationFinished(String finishedMessage, PendingIntent pi);

    void showCsvSettingsDialog(ExcelSettings.CsvSettings settings);

    void setCsvSettingsProvider(ExcelSettings.CsvSettingsProvider csvSettingsProvider);

    void setTextEncodingProvider(TextEncodings.Provider textEncodingProvider);

    TextEncodings.Provider getTextEncodingProvider();
}
