package com.dalnevia.libfilemng;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.dalnevia.libfilemng.fragment.DirFragmentFactory;

import java.util.Arrays;
import java.util.List;

/**
 * The office browser's fragments for locations that are not special: the storage roots, folders
 * of the device, the library, the favourites, searches, the network places and the cloud accounts' folders, as
 * DirFragmentFactory makes them, and the chats.
 */
public class OfficeDirFragmentFactory extends DirFragmentFactory {
    private static final List<String> SCHEMES = Arrays.asList("file", "root", "lib", "ftp", "smb", "webdav", "remotefiles", "remoteshares", "account", "bookmarks", "deepsearch", "chats");

    @Override
    public Fragment createFragment(Uri uri) {
        return SCHEMES.contains(uri.getScheme()) ? create(uri, null) : null;
    }
}
