/*
 * Runs one server-side contact search for a prefix on the loader's thread and turns each hit into
 * a row: accounts become ContactResult rows and group chats become GroupResult rows. The page is
 * kept in the loader, so a later start delivers it again and searches no more once complete is
 * set. The listener hears true and then false around the search, from the background thread. An
 * API failure gives an empty page.
 */
package com.dalnevia.office.chat.contact.search;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dalnevia.office.chat.contact.ContactItem;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Contacts;
import com.fenlerel.connect.common.beans.ContactSearchResult;
import com.fenlerel.connect.common.beans.ContactSearchSection;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.RequestCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the cloud's contacts (accounts and group chats) whose names start with the prefix, on
 * the server; the search runs once per loader (complete afterwards). A failure is the result's
 * error: the fragment is told through the loading state and an empty set.
 */
public class ContactSearchLoader extends AsyncTaskLoader<SearchResultSet> {
    /** Told when a search starts and ends. */
    public interface LoaderStateListener {
        void onLoadingChanged(boolean loading);
    }

    private final String prefix;
    private final LoaderStateListener listener;
    public volatile boolean loading;
    public volatile boolean complete;
    public volatile boolean loadMoreRequested;
    private SearchResultSet result;

    public ContactSearchLoader(Context context, String prefix, LoaderStateListener listener) {
        super(context);
        this.prefix = prefix == null ? "" : prefix;
        this.listener = listener;
    }

    @Override
    protected void onStartLoading() {
        // The kept page is delivered first, for example when the screen comes back, and a search
        // runs only if none has finished. complete is set in the finally block, so a failed search
        // is not run again by this loader either.
        if (result != null)
            deliverResult(result);
        if (!complete)
            forceLoad();
    }

    @Override
    public SearchResultSet loadInBackground() {
        loading = true;
        // Runs on the loader's background thread, so a listener that touches views has to post the
        // change to the main thread.
        listener.onLoadingChanged(true);
        try {
            PaginatedResults<ContactSearchResult> found = RequestCall.<Contacts, PaginatedResults<ContactSearchResult>>of(
                    Contacts.class, c -> c.search(prefix, true, null)).execute();
            List<ContactItem> items = new ArrayList<>();
            for (ContactSearchResult r : found.getItems()) {
                if (r.getAccount() != null) {
                    // An account without a section goes under other. A group hit always goes under
                    // groups, and a hit with neither an account nor a group adds no row.
                    ContactSearchSection section = r.getSection() != null ? r.getSection() : ContactSearchSection.other;
                    items.add(new ContactResult(r.getAccount(), section));
                } else if (r.getGroup() != null) {
                    GroupProfile g = r.getGroup();
                    items.add(new GroupResult(g.getId(), g.getTotalMembers(), g.getName(), g, ContactSearchSection.groups));
                }
            }
            result = new SearchResultSet(0, items);
        } catch (ApiException e) {
            DebugLog.log("search failed", e);
            result = new SearchResultSet(0, new ArrayList<ContactItem>());
        } finally {
            complete = true;
            loading = false;
            listener.onLoadingChanged(false);
        }
        return result;
    }
}
