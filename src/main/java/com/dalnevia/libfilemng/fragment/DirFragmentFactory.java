package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.bookmarks.BookmarksFragment;
import com.dalnevia.libfilemng.fragment.deepsearch.DeepSearchFragment;
import com.dalnevia.libfilemng.fragment.ftp.FtpFragment;
import com.dalnevia.libfilemng.fragment.local.LocalDirFragment;
import com.dalnevia.libfilemng.fragment.remoteshares.RemoteSharesFragment;
import com.dalnevia.libfilemng.fragment.root.RootDirFragment;
import com.dalnevia.libfilemng.fragment.samba.SambaFragment;
import com.dalnevia.libfilemng.library.LibraryFragment;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountsListFragment;

/**
 * Makes the fragment that lists a location, by the location's URI.
 */
public class DirFragmentFactory {

    /**
     * @return null when this factory has no fragment for the URI.
     */
    public Fragment createFragment(Uri uri) {
        return null;
    }

    /**
     * The fragment that lists the location, with the uri as its "folder_uri" argument and the
     * extra arguments, if any: the storage roots, local folders, the library, the favourites, a folder's search, the network
     * servers (their lists and folders) and the cloud accounts' folders. Locations of other kinds are opened as local folders, whose listing then
     * reports them as not found.
     */
    public static BasicDirFragment create(Uri uri, Bundle args) {
        String scheme = uri.getScheme();
        BasicDirFragment fragment;
        if ("root".equals(scheme))
            fragment = new RootDirFragment();
        else if ("lib".equals(scheme))
            fragment = new LibraryFragment();
        else if ("ftp".equals(scheme))
            fragment = IListEntry.FTP_URI.equals(uri) ? FtpFragment.INST.getFtpServerFragment() : FtpFragment.INST.getFtpDirFragment();
        else if ("smb".equals(scheme))
            fragment = IListEntry.SMB_URI.equals(uri) ? SambaFragment.INST.getServerFragment() : SambaFragment.INST.getDirFragment();
        else if ("webdav".equals(scheme))
            fragment = IListEntry.WEBDAV_URI.equals(uri) ? DavFragment.INST.getServerFragment() : DavFragment.INST.getFragment();
        else if ("deepsearch".equals(scheme))
            fragment = new DeepSearchFragment();
        else if (IListEntry.BOOKMARKS_URI.equals(uri))
            fragment = new BookmarksFragment();
        else if (IListEntry.REMOTE_FILES_URI.equals(uri))
            fragment = new AccountsListFragment();
        else if (IListEntry.REMOTE_SHARES_URI.equals(uri))
            fragment = new RemoteSharesFragment();
        else if (IListEntry.CHATS_URI.getScheme().equals(scheme))
            fragment = new com.dalnevia.libfilemng.fragment.chats.ChatsFragment();
        else if ("account".equals(scheme))
            fragment = com.dalnevia.libfilemng.FileEntryFactory.getAccountOperations().createAccountFilesFragment(uri);
        else
            fragment = new LocalDirFragment();
        Bundle arguments = args != null ? new Bundle(args) : new Bundle();
        arguments.putParcelable("folder_uri", uri);
        fragment.setArguments(arguments);
        return fragment;
    }
}
