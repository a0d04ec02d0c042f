package com.dalnevia.office.onlineDocs;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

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
import java.util.Arrays;
import java.util.List;

/**
 * A folder of a cloud account ("account://TYPE/ACCOUNT/path"), listed by the account's service
 * through AccountOperations; a failure (no network, the server's error) ends the listing with it.
 */
public class AccountFilesFragment extends DirFragment {

    /** The chain from the cloud's root (titled by the service) to the folder. */
    public static List<LocationInfo> getLocationInfo(Uri folder) {
        List<LocationInfo> chain = new ArrayList<>();
        List<String> segments = folder.getPathSegments();
        if (segments.isEmpty())
            return chain;
        Uri.Builder uri = folder.buildUpon().path(null).appendPath(segments.get(0));
        // Only the first crumb takes the service's title string, and only when isMsCloudUri holds;
        // otherwise it shows the raw segment, and all later crumbs show their own segment.
        String title = FileEntryFactory.isMsCloudUri(folder) ? AppContext.get().getString(R.string.fenlerel_cloud_title_fc) : segments.get(0);
        chain.add(new LocationInfo(title, uri.build()));
        for (String segment : segments.subList(1, segments.size())) {
            uri.appendPath(segment);
            chain.add(new LocationInfo(segment, uri.build()));
        }
        return chain;
    }

    @Override
    public List<LocationInfo> getLocations() {
        return getLocationInfo(getUri());
    }

    @Override
    protected DirLoader createLoader() {
        // The uri is read once, when the loader is made, so loadEntries lists that folder even if
        // the fragment's uri changes later.
        final Uri uri = getUri();
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                try {
                    Object[] entries = FileEntryFactory.getAccountOperations().enumAccountImpl(uri, false);
                    List<IListEntry> list = new ArrayList<>();
                    // A null array from the service becomes an empty listing rather than an error.
                    if (entries != null)
                        for (Object entry : Arrays.asList(entries))
                            list.add((IListEntry) entry);
                    return new DirListing(list);
                } catch (Throwable t) {
                    // The failure goes back inside the listing with no entries, so the fragment
                    // can show the error instead of crashing the loader.
                    return new DirListing(null, t);
                }
            }
        };
    }

    /** The drive's folders take new folders, pastes and the entries' copy, cut and delete. */
    @Override
    public boolean canShowFolder() {
        return true;
    }

    /** A file of the maker's cloud can also be sent to a chat. */
    @Override
    protected void prepareEntryMenu(IListEntry entry, Menu menu) {
        super.prepareEntryMenu(entry, menu);
        if (FileEntryFactory.isMsCloudUri(entry.getUri()) && !entry.isDirectory())
            menu.add(Menu.NONE, R.id.collaboration_send, Menu.NONE, R.string.fb_menu_send_to_chat);
    }

    @Override
    public boolean onEntryMenuItemClick(MenuItem item, IListEntry entry) {
        // Only the send-to-chat item is handled here; returning true marks the click as consumed.
        if (item.getItemId() != R.id.collaboration_send)
            return super.onEntryMenuItemClick(item, entry);
        com.dalnevia.office.chat.ChatActions.sendToChat(getActivity(), entry.getUri(), 200, "Cloud", entry.getName(),
                com.dalnevia.office.files.FileTypeUtils.getChatFileTypes());
        return true;
    }

    @Override
    protected void createFolder(final String name) {
        // The parent folder is fixed when the request is made, not when the task runs.
        final Uri uri = getUri();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return FileEntryFactory.getAccountOperations().createNewFolderSyncImpl(uri, name);
                } catch (Throwable t) {
                    return t;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // A null result counts as failure, just as a caught Throwable does. The toast
                // needs a live activity, and the refresh needs the fragment to still be added,
                // since either may be gone by the time the task ends.
                if (result instanceof Throwable || result == null) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.folder_not_created, Toast.LENGTH_SHORT).show();
                } else if (isAdded()) {
                    refresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
