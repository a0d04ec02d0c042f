package com.dalnevia.libfilemng.fragment.ftp;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.dalnevia.libfilemng.FtpServer;
import com.dalnevia.libfilemng.entry.FtpEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The FTP client the file lists use (FtpFragment.INST): listing, reading, writing and deleting on
 * the servers kept by ServersManager, and the fragments and dialog of the FTP locations.
 */
public abstract class FtpImplBase {

    /** The list of the FTP servers. */
    public abstract DirFragment getFtpServerFragment();

    /** A folder of an FTP server. */
    public abstract DirFragment getFtpDirFragment();

    /** Asks for a new server, in a dialog shown in the fragment. */
    public abstract void addServer(Fragment fragment);

    /** Reads the file; null when it can't be read. Closing the stream ends the connection. */
    public abstract InputStream getFtpInputStream(FtpServer server, Uri uri);

    /** Deletes the file (isFile) or the empty folder; throws AccessDeniedException when refused. */
    public abstract boolean deleteFile(FtpServer server, Uri uri, boolean isFile);

    /** The entries of the folder; the servers for "ftp://". */
    public abstract IListEntry[] enumFolder(Uri uri);

    /** Writes the stream as the file name in the folder. */
    public abstract FtpEntry uploadFile(Uri folder, String name, InputStream stream) throws IOException;

    /** Makes the folder name in the folder; null when it could not be made. */
    public abstract FtpEntry createFolder(FtpServer server, Uri folder, String name);

    public abstract IListEntry getFtpEntryByUri(Uri uri);

    public abstract List<LocationInfo> getLocationInfo(Uri uri);
}
