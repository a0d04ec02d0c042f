package com.dalnevia.libfilemng.drawer;

import android.app.Activity;

import com.dalnevia.libfilemng.NavigationHeaderCallback;
import com.dalnevia.libfilemng.fragment.base.EntryAdapter;
import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the side drawer's entries. Subclasses build the list; refresh rebuilds it and tells the
 * adapters. A click on an entry goes to the entry handlers in order.
 */
public abstract class DrawerController implements NavigationHeaderCallback {
    public final Activity activity;
    protected final List<DrawerEntryHandler> entryHandlers = new ArrayList<>();
    public DrawerListener drawerListener;
    /** Shows the entries in a screen's drawer layout. */
    public final DrawerSupport drawerSupport = new DrawerSupport();
    /**
     * The line under the cloud entry (space used, or the account); null for none.
     */
    protected String cloudDescription;
    private List<IListEntry> entries = new ArrayList<>();
    private final List<EntryAdapter> adapters = new ArrayList<>();

    /**
     * Puts the drawer's list into a drawer layout: into the layout's start panel (a ViewGroup
     * child with START gravity).
     */
    public final class DrawerSupport {
        public void setDrawerLayout(android.support.v4.widget.DrawerLayout layout) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                android.view.View child = layout.getChildAt(i);
                android.support.v4.widget.DrawerLayout.LayoutParams lp = (android.support.v4.widget.DrawerLayout.LayoutParams) child.getLayoutParams();
                if (child instanceof android.view.ViewGroup && lp.gravity == android.view.Gravity.START) {
                    android.support.v7.widget.RecyclerView list = new android.support.v7.widget.RecyclerView(activity);
                    list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(activity));
                    list.setAdapter(createAdapter());
                    ((android.view.ViewGroup) child).removeAllViews();
                    ((android.view.ViewGroup) child).addView(list);
                    refresh();
                    return;
                }
            }
        }
    }

    public DrawerController(Activity activity, DrawerEntryHandler handler) {
        this.activity = activity;
        if (handler != null)
            entryHandlers.add(handler);
    }

    public abstract List<IListEntry> createNavigationEntries(NavigationHeaderCallback callback);

    public abstract EntryAdapter createAdapter();

    public List<IListEntry> getEntries() {
        return entries;
    }

    public void addAdapter(EntryAdapter adapter) {
        if (!adapters.contains(adapter))
            adapters.add(adapter);
    }

    /**
     * Rebuilds the entries.
     */
    public void refresh() {
        rebuild();
    }

    /**
     * Rebuilds the entries after the premium entry changed.
     */
    public void updatePremiumEntry() {
        rebuild();
    }

    private void rebuild() {
        entries = createNavigationEntries(this);
        for (EntryAdapter adapter : adapters)
            adapter.notifyDataSetChanged();
    }

    /**
     * Reads the cloud state again for the cloud entry's description; with notify the entries are
     * rebuilt when it changed.
     */
    public void updateCloudState(boolean notify) {
    }

    public void clearRecent() {
    }

    @Override
    public void setAccountHeaderShown(boolean shown) {
    }

    /**
     * Gives the clicked entry to the handlers; returns false when none took it.
     */
    public boolean onEntryClicked(IListEntry entry) {
        for (DrawerEntryHandler handler : entryHandlers) {
            if (handler.onEntryClicked(this, entry))
                return true;
        }
        return false;
    }
}
