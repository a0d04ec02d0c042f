package com.dalnevia.libfilemng.library;

import com.dalnevia.libfilemng.fragment.base.DirFragment;

/**
 * The library ("lib://"): files of one kind gathered from all storage. Its scan is not part of
 * this build, so a library location lists nothing.
 */
public class LibraryFragment extends DirFragment {
    /** Argument: leave the documents category out. */
    public static final String EXTRA_HIDE_DOCUMENTS = "hide_documents";
}
