package com.dalnevia.libfilemng.fragment.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.filesList.IListEntry;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads the listing of a location off the main thread and hands it to its listener. It runs as
 * loader 0 of the fragment it is attached to; onContentChanged loads again.
 */
public abstract class BaseFileProvider extends Loader<DirListing> {

    /**
     * Gets each listing on the main thread.
     */
    public interface Listener {
        void onListingLoaded(DirListing listing);
    }

    /** Listings of all providers are built one at a time. */
    private static final Executor LISTING_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected ListingRequest state;
    private Listener listener;
    private DirListing listing;
    /** Counts loads, so the result of a superseded load is dropped. */
    private int generation;

    public BaseFileProvider() {
        super(AppContext.get());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts this provider as loader 0 of the fragment; the listing comes to the listener while
     * the fragment is started.
     */
    public void attach(Fragment fragment) {
        fragment.getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<DirListing>() {
            @Override
            public Loader<DirListing> onCreateLoader(int id, Bundle args) {
                return BaseFileProvider.this;
            }

            @Override
            public void onLoadFinished(Loader<DirListing> loader, DirListing data) {
                if (listener != null)
                    listener.onListingLoaded(data);
            }

            @Override
            public void onLoaderReset(Loader<DirListing> loader) {
            }
        });
    }

    public synchronized ListingRequest getListingRequest() {
        if (state == null)
            state = createListingRequest();
        return state;
    }

    public ListingRequest createListingRequest() {
        return new ListingRequest();
    }

    /**
     * Builds the listing for the request; runs off the main thread. Null means nothing to show yet.
     */
    public abstract DirListing buildListing(ListingRequest request);

    @Override
    protected void onStartLoading() {
        if (listing != null)
            deliverResult(listing);
        if (takeContentChanged() || listing == null)
            forceLoad();
    }

    @Override
    protected void onForceLoad() {
        final int current = ++generation;
        final ListingRequest request = getListingRequest();
        LISTING_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                DirListing result;
                try {
                    result = buildListing(request);
                    // an entry sets its icon up off the main thread only (it may read the file)
                    if (result != null && result.entries != null)
                        for (IListEntry entry : result.entries)
                            entry.getIcon();
                } catch (Throwable e) {
                    result = new DirListing(null, e);
                }
                final DirListing loaded = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != generation || isReset())
                            return;
                        listing = loaded;
                        if (isStarted() && loaded != null)
                            deliverResult(loaded);
                    }
                });
            }
        });
    }

    @Override
    protected void onReset() {
        generation++;
        listing = null;
    }

    /** Loads again: at once while started, else when next started. */
    public void reload() {
        onContentChanged();
    }

    /** Starts listing if nothing was listed yet. */
    protected void startListing() {
        if (listing == null && isStarted())
            forceLoad();
    }

    /** Forgets the listing delivered, so the next one is built anew. */
    protected void invalidateListing() {
        listing = null;
    }

    /** Builds the listing again while started. */
    protected void reloadListing() {
        if (isStarted())
            forceLoad();
    }

    /** Builds the listing again from what was already found (a narrower request). */
    protected void refilterListing() {
        reloadListing();
    }
}
