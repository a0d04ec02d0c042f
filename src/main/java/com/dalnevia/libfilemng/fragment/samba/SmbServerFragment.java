package com.dalnevia.libfilemng.fragment.samba;

import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.office.filesList.IListEntry;

import java.util.List;

/**
 * The list of the SMB servers ("smb://"); a server opens at its shares.
 */
public class SmbServerFragment extends SmbDirFragment {

    public static List<LocationInfo> getServerLocations() {
        return getLocations(IListEntry.SMB_URI);
    }
}
