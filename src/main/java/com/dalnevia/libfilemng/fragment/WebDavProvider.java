package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.dalnevia.libfilemng.WebDavServer;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The WebDAV client the file lists use (DavFragment.INST): listing, reading, writing and deleting
 * on the servers kept by ServersManager, and the fragments and dialog of the WebDAV locations. A
 * null server is looked up from the location.
 */
public abstract class WebDavProvider {

    /** The http(s) address of the location. */
    public abstract Uri getExtUri(Uri uri, WebDavServer server);

    public abstract List<LocationInfo> getLocationInfo(Uri uri);

    public abstract List<IListEntry> enumFolder(Uri folder, WebDavServer server) throws IOException;

    /** Makes the folder name in the folder; null when it could not be made. */
    public abstract IListEntry createFolder(Uri folder, String name, WebDavServer server);

    /** The list of the WebDAV servers. */
    public abstract DirFragment getServerFragment();

    /** A folder of a WebDAV server. */
    public abstract DirFragment getFragment();

    /** Asks for a new server, in a dialog shown in the fragment. */
    public abstract void addServer(Fragment parent);

    public abstract IListEntry getEntry(Uri uri);

    public abstract InputStream openFile(Uri uri) throws IOException;

    /** Writes the stream as the file name in the folder. */
    public abstract IListEntry uploadFile(Uri folder, String name, InputStream stream) throws IOException;

    public abstract void delete(Uri uri, WebDavServer server) throws IOException;
}
