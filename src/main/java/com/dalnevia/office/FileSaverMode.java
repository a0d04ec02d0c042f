package com.dalnevia.office;

/**
 * What the file picker (FileSaver) is started for.
 */
public enum FileSaverMode {
    PickFile, SaveAs, BrowseFolder, BrowseArchive
}
