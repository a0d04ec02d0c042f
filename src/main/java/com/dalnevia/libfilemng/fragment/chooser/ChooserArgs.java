package com.dalnevia.libfilemng.fragment.chooser;

import com.fenlerel.android.UriHolder;
import com.dalnevia.libfilemng.filters.FileExtFilter;

import java.io.Serializable;
import java.util.List;

/**
 * How a DirectoryChooserFragment is set up; it travels in the fragment's arguments ("args-key").
 */
public class ChooserArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The folder shown first (in ShowVersions: the file whose versions are listed). */
    public final UriHolder initialDir = new UriHolder();
    /** The folder offered for Save As, used as the start folder when no other is given. */
    public final UriHolder saveAsDir = new UriHolder();
    public final UriHolder myDocuments = new UriHolder();
    public boolean includeMyDocuments;
    public boolean useSdCards;
    public boolean onlyMsCloud;
    public boolean onlyLocal;
    public boolean createNewFolder;
    public boolean showFcIcon;
    public boolean isGetContent;
    /** Files that can be picked; null lets every file be picked. */
    public FileExtFilter enabledFilter;
    /** Files that are listed; null lists every file. */
    public FileExtFilter visibilityFilter;
    /** Save As: the proposed name, the extensions it may get (no dot) and the original one. */
    public String fileName;
    public List<String> extArr;
    public String extOriginal;
    /** Replaces the mode's title when set. */
    public String title;
    private ChooserMode mode;

    public ChooserMode getMode() {
        return mode;
    }

    public void setMode(ChooserMode mode) {
        this.mode = mode;
    }
}
