/*
 * Contract for controlling an export: its progress dialog, state and the intent to export.
 */
package com.dalnevia.office.pdfExport;

import android.content.Intent;

public interface IPdfExportManager {
    void setActivityRunning(boolean running);

    public void showDialog();

    public void hideDialog();

    public boolean isExporting();

    public void exportFile(Intent intent);
}
