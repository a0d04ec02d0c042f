package com.dalnevia.office.onlineDocs;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.SpecialEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote files ("remotefiles://"): the cloud accounts (the signed-in account of the suite's
 * cloud and the accounts the user added), then the network places, FTP, SMB and WebDAV, each
 * opening at the list of its servers.
 */
public class AccountsListFragment extends DirFragment {

    /** The list's location (named so, as DirFragment's getLocationInfo can't be hidden by a static). */
    public static List<LocationInfo> getListLocations() {
        List<LocationInfo> locations = new ArrayList<>(1);
        locations.add(new LocationInfo(AppContext.get().getString(R.string.remote_files_title), IListEntry.REMOTE_FILES_URI));
        return locations;
    }

    @Override
    protected List<LocationInfo> getLocationInfo() {
        return getListLocations();
    }

    @Override
    protected DirLoader createLoader() {
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                List<IListEntry> places = new ArrayList<>();
                ArrayList<Object> accounts = new ArrayList<>();
                com.dalnevia.libfilemng.FileEntryFactory.getAccountOperations().enumAccountsImpl(accounts, true);
                for (Object account : accounts)
                    places.add((IListEntry) account);
                places.add(place(R.string.ftp_servers_title, R.drawable.ic_fb_small_ftp_gray, IListEntry.FTP_URI));
                places.add(place(R.string.smb_servers_title, R.drawable.ic_fb_small_localnetwork_gray, IListEntry.SMB_URI));
                places.add(place(R.string.webdav_servers_title, R.drawable.ic_fb_small_ftp_gray, IListEntry.WEBDAV_URI));
                return new DirListing(places);
            }
        };
    }

    /** A location shown as a folder of the list, under the title with the icon. */
    public static IListEntry place(int title, int icon, android.net.Uri uri) {
        return new SpecialEntry(AppContext.get().getString(title), icon, uri, null, R.layout.file_list_item_two_rows) {
            @Override
            public boolean isDirectory() {
                return true;
            }
        };
    }
}
