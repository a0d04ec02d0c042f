package com.dalnevia.office.onlineDocs;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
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
 * The cloud accounts ("remotefiles://"): the signed-in account of the suite's cloud and the
 * accounts the user added.
 */
public class AccountsListFragment extends DirFragment {

    public static List<LocationInfo> getLocationInfo() {
        List<LocationInfo> chain = new ArrayList<>();
        chain.add(new LocationInfo(AppContext.get().getString(R.string.remote_files), IListEntry.REMOTE_FILES_URI));
        return chain;
    }

    @Override
    public List<LocationInfo> getLocations() {
        return getLocationInfo();
    }

    @Override
    protected DirLoader createLoader() {
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                ArrayList<Object> accounts = new ArrayList<>();
                FileEntryFactory.getAccountOperations().enumAccountsImpl(accounts, true);
                List<IListEntry> entries = new ArrayList<>();
                for (Object account : accounts)
                    entries.add((IListEntry) account);
                return new DirListing(entries);
            }
        };
    }
}
