/*
 * Edits a single content profile in a ContentView and keeps an undo/redo history of profile
 * snapshots. A profile with a non-negative id is loaded from persistence in the background;
 * otherwise a new profile of the requested type is created. Each content update appends a copy to
 * the history, dropping any redo tail and capping the list at 50. currentState points at the
 * snapshot on screen and savedStateIndex at the one last stored. Saving runs a background task
 * that inserts or updates the database row and reads it back, and the busy flag set during either
 * task blocks undo, redo and new saves.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.content.ContentProperties;
import com.fenlerel.pdf.content.ContentTypeProperties;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.SQLiteTransaction;
import com.fenlerel.pdf.ui.content.ContentView;

import java.util.LinkedList;
import java.util.List;

public class ContentEditorFragment extends DialogFragment implements ContentProperties.ContentPropertiesProvider,
        ContentView.ContentListener
{
    /**
     * Read from the arguments or the saved state, and passed to the ContentView through
     * getContentProperties.
     */
    ContentProperties contentProperties;
    protected ContentView contentView;
    /**
     * Oldest first; after setInitialProfile, index 0 is the starting profile until the 50-entry
     * cap trims it.
     */
    protected List<ContentProfile> savedStates = new LinkedList<ContentProfile>();
    public int currentState = -1; // index in savedStates
    /**
     * -1 when no snapshot in the history matches the stored profile, for example after the stored
     * one was cut from a redo tail.
     */
    int savedStateIndex = -1; // index in savedStates
    /**
     * Set after a successful save and never cleared in this class.
     */
    public boolean hasSaved = false;

    /**
     * Below zero means not yet stored; the first save inserts a row, and this field takes the new
     * id.
     */
    long profileId = -1;
    /**
     * Set in each task's constructor on the calling thread, and cleared in onRequestFinished.
     */
    boolean busy = false;

    /**
     * Must be called before the fragment is created: onCreate reads the id and properties on first
     * creation, and onCreateView reads the type when building a new profile.
     */
    public final void setProfileArguments(ContentConstants.ContentProfileType cpType, long profileId_, ContentProperties contentProperties)
    {
        Bundle args = new Bundle();
        args.putLong("CONTENT_PROFILE_ID", profileId_);
        args.putInt("CONTENT_PROFILE_TYPE", cpType.toPersistent());
        args.putSerializable("CONTENT_PROPERTIES", contentProperties);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.pdf_content_editor_fragment, container, false);

        contentView = (ContentView) view.findViewById(R.id.content_view);
        contentView.setContentPropertiesProvider(this);
        contentView.setListener(this);
        contentView.setMode(ContentView.ContentEditingMode.FREE_DRAW);

        // -1 means the history is still empty, as on first creation; otherwise the view is rebuilt
        // from the snapshot currently shown.
        if (currentState == -1)
        {
            // The view stays empty until LoadProfileTask finishes and calls setInitialProfile.
            if (profileId >= 0)
                BackgroundTasks.execute(new LoadProfileTask(profileId));
            else
            {
                ContentProfile newProfile = new ContentProfile();
                Bundle args = getArguments();
                // A missing argument reads as UNKNOWN, and the new profile then keeps its default
                // type.
                ContentConstants.ContentProfileType cpt = ContentConstants.ContentProfileType.fromPersistent(args.getInt("CONTENT_PROFILE_TYPE", ContentConstants.ContentProfileType.UNKNOWN.toPersistent()));
                if (cpt != ContentConstants.ContentProfileType.UNKNOWN)
                    newProfile.type = cpt;
                try
                {
                    setInitialProfile(newProfile);
                }
                catch (PDFError e)
                {
                    e.printStackTrace();
                    Utils.showError(getActivity(), e);
                }
            }
        }
        else
        {
            try
            {
                contentView.setContent(savedStates.get(currentState));
            }
            catch (PDFError e)
            {
                e.printStackTrace();
                Utils.showError(getActivity(), e);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Editing is stopped before the view is dropped, and failures are only logged so teardown
        // still finishes.
        try
        {
            contentView.stopEditing();
        }
        catch (PDFError e)
        {
            PDFTrace.e("Error when stoping editing of content view", e);
        }

        contentView.setContentPropertiesProvider(null);
        contentView.setListener(null);
        contentView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (savedInstanceState == null)
        {
            contentProperties = (ContentProperties)args.getSerializable("CONTENT_PROPERTIES");
            profileId = args.getLong("CONTENT_PROFILE_ID", -1);
        }
        else
        {
            contentProperties = (ContentProperties)savedInstanceState.getSerializable("CONTENT_PROPERTIES");
            // These keys must match those written in onSaveInstanceState.
            currentState = savedInstanceState.getInt("ContentEditorFragment.mCurrState");
            savedStateIndex = savedInstanceState.getInt("ContentEditorFragment.mCurrSavedState");
            hasSaved = savedInstanceState.getBoolean("ContentEditorFragment.mHasSaved");
            profileId = savedInstanceState.getLong("ContentEditorFragment.mProfileId");

            // Snapshots are stored as numbered sub-bundles. A count of 3 reads indices 0, 1 and 2
            // in order, which rebuilds the history in its original order.
            int n = savedInstanceState.getInt("ContentEditorFragment.statesCount");
            for (int i = 0; i < n; ++i)
            {
                ContentProfile ss = new ContentProfile(savedInstanceState.getBundle(getStateKey(i)));
                savedStates.add(ss);
            }
        }
    }

    /**
     * Index 2, for example, maps to "ContentEditorFragment.mStates[2]".
     */
    private static String getStateKey(int i)
    {
        return "ContentEditorFragment.mStates[" + i + "]";
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (contentProperties != null)
            outState.putSerializable("CONTENT_PROPERTIES", contentProperties);

        outState.putLong("ContentEditorFragment.mProfileId", profileId);
        outState.putInt("ContentEditorFragment.mCurrSavedState", savedStateIndex);
        outState.putInt("ContentEditorFragment.mCurrState", currentState);
        outState.putBoolean("ContentEditorFragment.mHasSaved", hasSaved);
        // The count is written after the loop, so it always equals the number of sub-bundles
        // stored.
        int i = 0;
        for (ContentProfile ss : savedStates)
        {
            Bundle state = new Bundle();
            ss.saveToBundle(state);
            outState.putBundle(getStateKey(i), state);
            ++i;
        }
        outState.putInt("ContentEditorFragment.statesCount", i);
    }

    /**
     * True when the shown snapshot is not the stored one, after edits or after undoing past the
     * save point. Both indices start at -1, so a fragment with no history reports false.
     */
    public final boolean hasUnsavedChanges()
    {
        return savedStateIndex != currentState;
    }

    /**
     * With no view there is nothing to compare, so the content counts as saved.
     */
    public final boolean isContentSaved()
    {
        if (contentView == null)
            return true;
        return contentView.isContentSaved();
    }

    /**
     * With 5 snapshots, currentState 2 gives true and currentState 4 gives false.
     */
    public final boolean canRedo()
    {
        return currentState < savedStates.size() - 1;
    }

    public final void saveProfile()
    {
        if (getActivity() == null || busy)
            return;

        // Nothing can be saved before a first snapshot exists, for example while a load is
        // running.
        if (currentState < 0 || currentState >= savedStates.size())
            return;

        try
        {
            ContentProfile profileToSetAsync = savedStates.get(currentState);
            // The snapshot is captured now because edits may add snapshots while the task runs.
            // onRequestFinished marks it as saved at its index then, not the later one.
            BackgroundTasks.execute(new SetProfileTask(profileId, profileToSetAsync));
        }
        catch (Exception e)
        {
            Utils.showError(getActivity(), e);
        }
    }

    /**
     * Writes a copy of the snapshot so that later edits cannot change the data being stored. The
     * original reference is kept in submitted so its position in the history can be found
     * afterwards.
     */
    final class SetProfileTask extends BackgroundTasks.BackgroundTask
    {
        long profileId;
        Context context;
        ContentProfile profile;
        ContentProfile submitted;

        SetProfileTask(long profileId, ContentProfile profile)
        {
            this.profileId = profileId;
            this.submitted = profile;
            this.profile = new ContentProfile(profile);
            // Requires an attached activity at construction. The application context lets the
            // background work outlive the activity.
            this.context = ContentEditorFragment.this.getActivity().getApplicationContext();
            busy = true;
        }

        @Override
        public final void doInBackground () throws PDFPersistenceExceptions.DuplicateSignatureProfile,
                PDFPersistenceExceptions.GeneralDBException
        {
            PDFPersistenceMgr persistenceMgr = new PDFPersistenceMgr(context);
            // A negative id inserts a new row; otherwise the existing row is updated in place.
            if (profileId < 0)
                profileId = persistenceMgr.addContentProfile(profile, true);
            else
            {
                long contentProfId = profileId;
                ContentProfile profileToSet = profile;

                if (PDFTrace.isLoggable(Log.DEBUG))
                    PDFTrace.d("setContentProfile called, contentProfId=" + contentProfId);

                // The duplicate-name check and the update run in one transaction, so both see the
                // same table state.
                SQLiteTransaction transaction = new SQLiteTransaction(PDFPersistenceMgr.dbHelper.getWritableDatabase());
                Cursor cursor = null;

                try
                {
                    transaction.beginTransaction();

                    // make sure a profile with the same name doesn't exist
                    cursor = persistenceMgr.getContentProfileList(profileToSet.name, profileToSet.type,
                            PDFPersistenceMgr.ContentProfileListSortBy.NAME, PDFPersistenceMgr.SortOrder.ASC);

                    int idx = cursor.getColumnIndex("_id");
                    int nameIdx = cursor.getColumnIndex("content_profile_name");

                    boolean profileExists = false;

                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    {
                        // The profile's own row is skipped, so saving a profile under its own name
                        // passes. Updating id 4 named "A" fails only if another id, such as 9,
                        // also has that name.
                        if (contentProfId != cursor.getLong(idx) && profileToSet.name.equals(cursor.getString(nameIdx)))
                        {
                            profileExists = true;
                            break;
                        }
                    }

                    if (profileExists)
                        throw new PDFPersistenceExceptions.DuplicateSignatureProfile("Set content profile: profile with the same name already exists");

                    // strftime('%s', 'now') stamps the row with the current Unix time in seconds.
                    String sql = "UPDATE content_profiles SET name=?, type=?, crop_box_ll_x=?, crop_box_ll_y=?, crop_box_ur_x=?, crop_box_ur_y=?, user_unit=?, rotation=?, stream_type=?, stream=?, last_modification_time = strftime('%s', 'now') WHERE id = ?;";

                    // The values follow the placeholder order, and the id comes last for the WHERE
                    // clause.
                    String[] args = new String[]{profileToSet.name,
                            String.valueOf(profileToSet.type.toPersistent()),
                            String.valueOf(profileToSet.cropBoxLowerLeft.x),
                            String.valueOf(profileToSet.cropBoxLowerLeft.y),
                            String.valueOf(profileToSet.cropBoxUpperRight.x),
                            String.valueOf(profileToSet.cropBoxUpperRight.y),
                            String.valueOf(profileToSet.userUnit),
                            String.valueOf(profileToSet.rotation),
                            String.valueOf(profileToSet.contentStreamType.toPersistent()),
                            profileToSet.contentStream,
                            String.valueOf(contentProfId)};

                    transaction.execSQL(sql, args);

                    // Reached only when the name check and the update both succeed.
                    transaction.setTransactionSuccessful();
                }
                catch (SQLiteException e)
                {
                    throw new PDFPersistenceExceptions.GeneralDBException("Exception setting content profile properties", e);
                }
                finally
                {
                    transaction.endTransaction();
                    if (cursor != null)
                        cursor.close();
                }
            }

            // Reading the row back gives the profile its stored id and the fields the database
            // sets, such as the modification time.
            profile = persistenceMgr.getContentProfile(profileId);
        }

        @Override
        public final void onRequestFinished(Throwable th)
        {
            // Cleared before the error check, so a failed save still unblocks undo, redo and later
            // saves.
            busy = false;
            if (th != null)
            {
                Utils.showError(context, th);
                return;
            }

            ContentEditorFragment.this.profileId = profile.id;
            // If the submitted snapshot is no longer in the list, indexOf gives -1, and
            // hasUnsavedChanges then stays true.
            ContentEditorFragment.this.savedStateIndex = savedStates.indexOf(submitted);
            ContentEditorFragment.this.hasSaved = true;
            ContentEditorFragment.this.onProfileStored(profile);
            ContentEditorFragment.this.onStateChanged();
        }
    }

    /**
     * Hook for subclasses, called after profileId, savedStateIndex and hasSaved are updated. Does
     * nothing here.
     */
    public void onProfileStored(ContentProfile profile)
    {
    }

    public final void undo()
    {
        if (getActivity() == null || busy)
            return;
        if (currentState > 0)
        {
            try
            {
                // The view is updated before the index moves, so a failing setContent leaves
                // currentState matching what is shown.
                contentView.setContent(savedStates.get(currentState - 1));
                currentState--;
                onStateChanged();
            }
            catch (PDFError e)
            {
                Utils.showError(getActivity(), e);
            }
        }
    }

    public final void redo()
    {
        if (getActivity() == null || busy)
            return;
        if (currentState < savedStates.size() - 1)
        {
            try
            {
                // As in undo, the index moves only after the view accepts the snapshot.
                contentView.setContent(savedStates.get(currentState + 1));
                currentState++;
                onStateChanged();
            }
            catch (PDFError e)
            {
                Utils.showError(getActivity(), e);
            }
        }
    }

    public final ContentTypeProperties getContentTypeProperties()
    {
        if (contentView != null)
            return contentView.getContentTypeProperties();

        return null;
    }

    public final void setOpacity(int opacity)
    {
        if (contentView != null)
            contentView.setOpacity(opacity);
    }

    public final void setLineWidth(float lineWidth)
    {
        if (contentView != null)
            contentView.setLineWidth(lineWidth);
    }

    public final void setStrokeColor(int strokeColor)
    {
        if (contentView != null)
            contentView.setStrokeColor(strokeColor);
    }

    public final void applyEdits() throws PDFError
    {
        if (contentView != null)
            contentView.applyEdits();
    }

    @Override
    public ContentProperties getContentProperties()
    {
        return contentProperties;
    }

    @Override
    public final ContentPage getPage(long profId, long pageIndex)
    {
        return null;
    }

    @Override
    public final Bitmap getThumbnail(long profId, long pageIndex, int width, int height)
    {
        return null;
    }

    @Override
    public final void onThumbnailReady(long profId, long pageIndex, Bitmap thumbnail)
    {
    }

    @Override
    public final void onPageChanged(long profId, ContentPage page, long pageIndex)
    {
    }

    /**
     * With 5 snapshots and currentState 2, indices 4 and 3 are removed, and a savedStateIndex of 4
     * becomes -1. The new snapshot is then appended at index 3, which becomes currentState.
     */
    @Override
    public void onContentUpdated()
    {
        if (getActivity() == null)
            return;

        for (int i = savedStates.size() - 1; i > currentState; --i)
            savedStates.remove(i);
        if (savedStateIndex > currentState)
            savedStateIndex = -1;

        try
        {
            ContentProfile newProfile = contentView.getUpdatedProfile();
            savedStates.add(new ContentProfile(newProfile));
            // On the 51st entry the oldest snapshot is dropped and savedStateIndex shifts down
            // one, so a saved index of 0 becomes -1.
            if (savedStates.size() > 50)
            {
                savedStates.remove(0);
                if (savedStateIndex >= 0)
                    --savedStateIndex;
            }
            currentState = savedStates.size() - 1;
            onStateChanged();
        }
        catch (Exception e)
        {
            PDFTrace.e("Error creating content profile", e);
        }
    }

    /**
     * Replaces the whole history with one copy of the profile and marks it as stored, so
     * hasUnsavedChanges starts out false.
     */
    protected final void setInitialProfile(ContentProfile profile) throws PDFError
    {
        contentView.setContent(profile);
        savedStates.clear();
        savedStates.add(new ContentProfile(profile));
        currentState = savedStates.size() - 1;
        savedStateIndex = currentState;
        onStateChanged();
    }

    /**
     * Hook for subclasses, called after every history, index or save change and when editing
     * starts. Does nothing here.
     */
    public void onStateChanged()
    {
    }

    @Override
    public final void onEditStarted()
    {
        onStateChanged();
    }

    /**
     * Loads an existing profile off the main thread and then seeds the history with it through
     * setInitialProfile.
     */
    final class LoadProfileTask extends BackgroundTasks.BackgroundTask
    {
        Context context;
        final long profileId;
        ContentProfile profile;

        LoadProfileTask(long profileId)
        {
            this.profileId = profileId;
            this.context = ContentEditorFragment.this.getActivity().getApplicationContext();
            ContentEditorFragment.this.busy = true;
        }

        @Override
        public final void doInBackground() throws PDFPersistenceExceptions.GeneralDBException
        {
            PDFPersistenceMgr persistenceMgr = new PDFPersistenceMgr(context);
            profile = persistenceMgr.getContentProfile(profileId);
        }

        @Override
        public final void onRequestFinished(Throwable th)
        {
            busy = false;
            // The id is recorded even when the fragment has lost its activity, so a later save
            // updates the right row.
            if (th == null)
                ContentEditorFragment.this.profileId = profile.id;

            // Without an activity the view may be gone, so the loaded profile is not shown.
            if (getActivity() == null)
                return;
            
            if (th != null)
            {
                Utils.showError(getActivity(), th);
                return;
            }
            try
            {
                setInitialProfile(profile);
            }
            catch (PDFError e)
            {
                Utils.showError(getActivity(), e);
            }
        }
    }

}
