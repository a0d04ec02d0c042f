package com.dalnevia.libfilemng.fragment.ftp;

import com.dalnevia.libfilemng.fragment.LocationInfo;

import java.util.List;

/**
 * The list of the FTP servers ("ftp://"); a server opens as its root folder.
 */
public class FtpServerFragment extends FtpDirFragment {

    public static List<LocationInfo> getRootLocationInfo() {
        return createLocationInfo(com.dalnevia.office.filesList.IListEntry.FTP_URI, null);
    }
}
