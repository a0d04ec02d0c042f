package com.dalnevia.office.fragment.main;

/**
 * The module a home screen tile opens; passed to the module screen under "OsHomeModuleTypeKey".
 */
public enum OsHomeModuleModel {
    Documents, Spreadsheet, Presentation, PDF
}
