package com.dalnevia.office.files;

import com.dalnevia.office.FileSaver;

/**
 * The office suite's file picker: the FileSaver, started with extension filters and "My
 * Documents" as a shortcut.
 */
public class FileSaverOffice extends FileSaver {
}
