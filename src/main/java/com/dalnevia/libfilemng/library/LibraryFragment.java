package com.dalnevia.libfilemng.library;

import android.os.Bundle;

import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.DirFragment;

import java.util.ArrayList;
import java.util.List;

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

    /** The kind, then the storage root shown. */
    @Override
    public List<LocationInfo> getLocations() {
        LibraryType type = LibraryType.getByUri(getUri());
        List<LocationInfo> locations = new ArrayList<>();
        locations.add(new LocationInfo(type.getCategory().getDisplayName(), type.uri));
        for (LibraryLoader2.RootInfo root : LibraryLoader2.listRoots(false))
            if (root.uriPrefix.equals(getUri().getLastPathSegment()))
                locations.add(new LocationInfo(root.title, getUri()));
        return locations;
    }

    @Override
    protected BaseFileProvider createLoader() {
        return new LibraryLoader2(getUri(), false);
    }
}
