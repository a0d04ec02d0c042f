package com.dalnevia.office.util;

/** The viewer's upload helper (ExcelViewer declares one; nothing calls a member of it yet). */
public class UploadHelper {
}
