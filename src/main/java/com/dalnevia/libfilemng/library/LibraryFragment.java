package com.dalnevia.libfilemng.library;

import android.os.Bundle;

import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.DirFragment;

/**
 * The library ("lib://pictures" and the other kinds of LibraryType): files of one kind gathered
 * from all storage by the media store. A kind lists its storage roots with their counts; a root
 * ("lib://pictures/local:/storage/...") lists its files.
 */
public class LibraryFragment extends DirFragment {
    /** Argument: leave the documents category out. */
    public static final String EXTRA_HIDE_DOCUMENTS = "hide_documents";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LibraryLoader2.openCache("library shown");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseFileProvider createLoader() {
        return new LibraryLoader2(getUri(), false);
    }
}
