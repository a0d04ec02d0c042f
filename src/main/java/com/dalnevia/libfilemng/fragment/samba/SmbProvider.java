package com.dalnevia.libfilemng.fragment.samba;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The SMB client the file lists use (SambaFragment.INST): listing, reading and writing on the
 * servers kept by ServersManager, and the fragments and dialog of the SMB locations.
 */
public abstract class SmbProvider {

    public abstract InputStream openFile(Uri uri) throws IOException;

    /** Writes the stream as the file name in the folder. */
    public abstract IListEntry uploadFile(Uri folder, String name, InputStream stream) throws IOException;

    /** The entries of the folder; the servers for "smb://"; null when it can't be listed. */
    public abstract IListEntry[] enumFolder(Uri uri);

    /** Makes the folder at the uri. */
    public abstract IListEntry createFolder(Uri uri);

    public abstract IListEntry getEntryByUri(Uri uri, int flags);

    public abstract List<LocationInfo> getLocationInfo(Uri uri);

    /** The list of the SMB servers. */
    public abstract DirFragment getServerFragment();

    /** A share or folder of an SMB server. */
    public abstract DirFragment getDirFragment();

    /** Asks for a new server, in a dialog shown in the fragment. */
    public abstract void addServer(Fragment fragment);

    /** Writes the stream as the file at the url. */
    public abstract void uploadStream(String url, InputStream stream) throws IOException;
}
