package com.dalnevia.office.pdf;

import com.fenlerel.android.AppContext;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.ui.BackgroundTasks;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The signatures (signature content profiles) that Quick Sign offers, shared by every popup: loaded
 * once from the profiles database, then kept up to date as signatures are saved and deleted.
 */
public final class ItemsContainer implements QuickSign.ProfileListener
{
    public interface Callback
    {
        void onReady();
    }

    private static ItemsContainer instance;

    final List<ContentProfile> items = new ArrayList<ContentProfile>();
    boolean loaded;

    public static synchronized ItemsContainer getInstance()
    {
        if (instance == null)
            instance = new ItemsContainer();
        return instance;
    }

    /**
     * Loads the signatures whose name holds the filter (all with null) in the background, then
     * calls back; a container already loaded calls back at once.
     */
    public void load(final String filter, final Callback callback)
    {
        if (loaded && filter == null)
        {
            if (callback != null)
                callback.onReady();
            return;
        }
        BackgroundTasks.execute(new BackgroundTasks.BackgroundTask()
        {
            final List<ContentProfile> found = new ArrayList<ContentProfile>();

            @Override
            public void doInBackground() throws Exception
            {
                Cursor cursor = new PDFPersistenceMgr(AppContext.get()).getContentProfileList(filter,
                        ContentConstants.ContentProfileType.SIGNATURE, PDFPersistenceMgr.ContentProfileListSortBy.ACCESS_TIME,
                        PDFPersistenceMgr.SortOrder.DESC);
                if (cursor == null)
                    return;
                try
                {
                    while (cursor.moveToNext())
                        found.add(new ContentProfile(cursor));
                }
                finally
                {
                    cursor.close();
                }
            }

            @Override
            public void onRequestFinished(Throwable error)
            {
                if (error != null)
                    PDFTrace.e("Error loading the signatures", error);
                else
                    synchronized (ItemsContainer.this)
                    {
                        items.clear();
                        items.addAll(found);
                        loaded = filter == null;
                    }
                if (callback != null)
                    callback.onReady();
            }
        });
    }

    /** A deleted signature (its record as it was read before the delete). */
    @Override
    public synchronized void onProfileLoaded(ContentProfile profile)
    {
        if (profile != null)
            remove(profile.id);
    }

    @Override
    public synchronized void onProfileSaved(ContentProfile profile)
    {
        if (profile == null)
            return;
        remove(profile.id);
        items.add(0, profile);
    }

    private void remove(long id)
    {
        for (int i = items.size() - 1; i >= 0; --i)
            if (items.get(i).id == id)
                items.remove(i);
    }
}
