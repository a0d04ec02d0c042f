package com.dalnevia.libfilemng.fragment.chooser;

/**
 * What a DirectoryChooserFragment is opened for: a folder to move, copy or unzip into, a folder
 * or file(s) to pick, a name to save under, browsing, or the versions and pending uploads lists.
 */
public enum ChooserMode {
    Move,
    CopyTo,
    Unzip,
    UnzipMultiple,
    PickFolder,
    PickFile,
    PickMultipleFiles,
    SaveAs,
    BrowseArchive,
    BrowseFolder,
    ShowVersions,
    PendingUploads
}
