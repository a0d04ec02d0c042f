package com.dalnevia.office.pdfExport;

/**
 * What an export task running in the service asks of the screen that started it: the password of
 * an encrypted document (null when the user gives none).
 */
public interface TaskListener {
    String getPassword();
}
