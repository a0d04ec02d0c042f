/*
 * Lists the signed-in account's chat groups and opens a chat on a tap. The loader made by
 * createLoader asks the login manager for the chat API on every load and turns each group it
 * returns into a ChatsEntry; all of them share the fragment's single photo loader. Between onStart
 * and onStop a listener registered with ItemsListenerHolder reloads the list when it fires.
 * openChat either shows the chat over the current activity or starts the home browser at the chats
 * location, with the group id as an extra.
 */
package com.dalnevia.libfilemng.fragment.chats;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.office.chat.ItemsListenerHolder;
import com.dalnevia.office.chat.MessagesListFragment;
import com.dalnevia.office.chat.contact.search.ContactPhotoLoader;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.LoginManager2;
import com.mb.login.chat.ChatApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats screen of the home screen (its Chats tab): the signed-in account's chats, the newest
 * first, read from the server each time it shows; a tap opens the chat.
 */
public class ChatsFragment extends DirFragment {
    /**
     * One loader per fragment, handed to every entry of every reload, so entries from successive
     * loads share the same photo loader.
     */
    private final ContactPhotoLoader photoLoader = new ContactPhotoLoader();
    /**
     * The isAdded check drops a call that arrives after the fragment has left its activity, since
     * refresh would then have no screen to update.
     */
    private final Runnable listChanged = new Runnable() {
        @Override
        public void run() {
            if (isAdded())
                refresh();
        }
    };

    /**
     * Opens the chat with the group: over the activity given, or in the home screen's chats; a
     * back there returns to the task backTaskId (the document it was opened from).
     */
    public static void openChat(Context context, long groupId, int backTaskId, boolean newTask) {
        // Only a FragmentActivity with newTask false shows the chat in place, and backTaskId is
        // then unused. Any other context, or newTask true, goes through the intent below.
        if (context instanceof FragmentActivity && !newTask) {
            MessagesListFragment.show((FragmentActivity) context, groupId);
            return;
        }
        // The intent opens the home browser at the chats location. The group id and back task id
        // travel as the extras "chat_group_id" and "on_back_task_id".
        Intent intent = HomeBrowserActivity.createBrowseIntent(IListEntry.CHATS_URI, null);
        intent.putExtra("chat_group_id", groupId);
        intent.putExtra("on_back_task_id", backTaskId);
        // Android needs this flag to start an activity from a context that is not an activity.
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public List<LocationInfo> getLocations() {
        // The chain has a single step, the chats root, so there is no parent location to go up to.
        List<LocationInfo> chain = new ArrayList<>();
        chain.add(new LocationInfo(AppContext.get().getString(R.string.chats_fragment_title), IListEntry.CHATS_URI));
        return chain;
    }

    @Override
    protected DirLoader createLoader() {
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                ChatApi chats = LoginManager2.get(AppContext.get()).getChatApi();
                List<IListEntry> entries = new ArrayList<>();
                // With no chat API the listing is empty, not an error.
                if (chats == null)
                    return new DirListing(entries);
                try {
                    // Each group the server returns becomes one entry, kept in the order the
                    // server gives.
                    for (GroupProfile group : chats.listGroups().execute().getItems()) {
                        ChatsEntry entry = new ChatsEntry(group);
                        entry._photoLoader = photoLoader;
                        entries.add(entry);
                    }
                    return new DirListing(entries);
                } catch (ApiException e) {
                    // A failed request yields a listing with null entries that carries the
                    // exception instead of a list.
                    return new DirListing(null, e);
                }
            }
        };
    }

    @Override
    protected void onEntryClicked(IListEntry entry) {
        // The chat's own click handling needs the fragment's view. Without a view, or for any
        // other entry, the base class handles the click.
        if (entry instanceof ChatsEntry && getView() != null)
            ((ChatsEntry) entry).onClick(getView());
        else
            super.onEntryClicked(entry);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is added in onStart and removed in onStop, so reloads only happen while the
        // fragment is started.
        ItemsListenerHolder.addListener(listChanged);
    }

    @Override
    public void onStop() {
        super.onStop();
        ItemsListenerHolder.removeListener(listChanged);
    }
}
