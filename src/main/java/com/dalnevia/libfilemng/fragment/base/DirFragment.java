package com.dalnevia.libfilemng.fragment.base;

import android.net.Uri;

import com.dalnevia.libfilemng.fragment.LocationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that lists one folder of the file system, a cloud drive or an archive. The folder is
 * its "folder_uri" argument.
 */
public abstract class DirFragment extends BasicDirFragment {

    @Override
    public List<LocationInfo> getLocations() {
        List<LocationInfo> locations = new ArrayList<>();
        Uri uri = getArguments() != null ? (Uri) getArguments().getParcelable("folder_uri") : null;
        if (uri != null) {
            String name = uri.getLastPathSegment();
            locations.add(new LocationInfo(name != null ? name : uri.toString(), uri));
        }
        return locations;
    }

    /**
     * Whether "new folder" is offered here.
     */
    public boolean canShowFolder() {
        return false;
    }

    public void createNewFolder() {
    }

    /**
     * Shows the folder's title again (after it was loaded).
     */
    public void refreshTitle() {
        if (container != null && isAdded() && !isHidden())
            container.updateLocations(getLocationChain(), this);
    }
}
