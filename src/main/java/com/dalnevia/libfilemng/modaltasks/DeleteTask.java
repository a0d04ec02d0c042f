/*
 * Deletes a set of root entries on a background executor in one of three modes chosen from the
 * persistent state: moving local files into a trash folder with a database record, erasing trash
 * items together with their record, or plain deletion. delete counts each root's tree up front and
 * turns the counts into running totals that cap the progress value for each root. It then
 * processes the roots in order and removes each finished root from the state. getState and those
 * removals lock the task's monitor, so a saved state is read either before or after a root's
 * removal. The callback receives the processed roots on success, failure or cancellation.
 */
package com.dalnevia.libfilemng.modaltasks;

import android.content.ContentValues;

import com.fenlerel.list.IntArrayList;
import com.dalnevia.android.ui.modaltaskservice.ModalTask;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskHost;
import com.dalnevia.android.ui.modaltaskservice.TaskProgressStatus;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.entry.TrashFileEntry;
import com.dalnevia.libfilemng.trash.TrashDao;
import com.dalnevia.libfilemng.trash.TrashManager;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.NeedZipEncodingException;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Async Task - Delete entries.
 */
public final class DeleteTask extends ModalTask
{
    /**
     * Persistent state of the task; it can be saved and restored so the work goes on where it stopped.
     */
    public PersistentDeleteState state;

    /**
     * The list of files to be deleted.
     */
    public IListEntry entries[];

    /**
     * Host of the task.
     */
    private ModalTaskHost host;

    /**
     * Information about the progress of the task.
     */
    private TaskProgressStatus progressStatus;


    /**
     * Failure caught in delete, such as an entry of the wrong kind for the chosen mode; it is
     * reported through onFailure.
     */
    private Throwable error;

    /**
     * The list of files that have been processed.
     */
    private Set<IListEntry> processedEntries;

    /**
     * Set while waiting for the entries to be provided on the UI thread.
     */
    private boolean waitingForUi = false;

    /**
     * Entries provided on the UI thread.
     */
    private IListEntry[] uiEntries = null;

    /**
     * For each root index, the progress value reached once that root's tree is gone, counting
     * items deleted before this run.
     */
    private int cumulativeCounts[];
    /**
     * Upper bound for progressStatus.progress while the current root's tree is deleted.
     */
    private int progressLimit;

    /**
     * Stored totals at or below this value are recounted, so NOT_COUNTED (-1) and 1 both trigger
     * counting.
     */
    public static int minEntriesToDelete = 1;

    /**
     * The stored total before the entries were counted.
     */
    public static final int NOT_COUNTED = -1;

    /**
     * Each method receives the roots processed before the task ended.
     */
    public interface DeleteCallback
    {
        void onFailure(Throwable error, Set<IListEntry> processedEntries);
        void onSuccess(Set<IListEntry> processedEntries);
        void onCancel(Set<IListEntry> processedEntries);
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        // The result is always null; the outcome travels through error and processedEntries.
        return delete();
    }

    @Override
    public final Serializable getPersistentState()
    {
        return getState();
    }

    @Override
    protected final void onProgressUpdate(Object[] progress)
    {
        TaskProgressStatus[] data = (TaskProgressStatus[]) progress;
        TaskProgressStatus status = data[0];
        if (status != null)
            host.showProgress(status);
    }

    /**
     * Deletes the entries, or moves them to trash.
     * @return Always null.
     */
    private Void delete()
    {
        // A task cancelled before it starts creates no status and reports nothing as processed.
        if (isCancelled())
            return null;
        processedEntries = new HashSet<>();
        progressStatus = new TaskProgressStatus();
        progressStatus.done = false;
        progressStatus.indeterminate = true;
        progressStatus.message = host.getContext().getString(R.string.progress_message_for_deleting);
        progressStatus.progress = state._deletedEntriesCount;
        progressStatus.max = state._entriesToDeleteCount;
        publishProgress(new TaskProgressStatus[] { progressStatus });
        TrashManager trashManager = new TrashManager();
        try
        {
            if (entries == null && !isCancelled())
            {
                entries = collectEntries();
                // With stored per-root counts, the running totals are rebuilt from them instead of
                // walking the trees again: 5 already deleted and stored counts {2, 4} give {7,
                // 11}.
                if (state._rootEntriesMaxItemsInside != null)
                    computeCumulativeCounts();
            }

            // The new total is the items already deleted plus all items under the remaining roots.
            // prepareEntries also rebuilds cumulativeCounts, starting from the items already deleted.
            if (state._entriesToDeleteCount <= minEntriesToDelete || state._rootEntriesMaxItemsInside == null)
            {
                int tdc = prepareEntries(entries);
                state._entriesToDeleteCount = state._deletedEntriesCount + tdc;
            }

            progressStatus.indeterminate = false;
            progressStatus.max = state._entriesToDeleteCount;

            for (int eix = 0; eix < entries.length && !isCancelled(); eix++)
            {
                IListEntry entry = entries[eix];
                // Caps progress for this root at its running total.
                progressLimit = cumulativeCounts[eix];
                progressStatus.fileName = entry.getDisplayName();
                publishProgress(new TaskProgressStatus[] { progressStatus });
                int entryIndex = -1;

                // Moving to trash takes precedence when both mode flags are set.
                if (state._moveToTrash)
                {
                    // Moving to trash works on local files only, so any other entry fails the run.
                    if (! (entry instanceof FileListEntry))
                        throw new IllegalArgumentException();

                    Long trashFolderId = trashManager.getTrashFolderId(entry);
                    File trash = new File(
                            trashManager.dao.getFolderPath(trashFolderId));
                    if (!trash.exists())
                    {
                        trash.mkdirs();
                    }
                    // An empty .nomedia file tells Android media scanners to skip the trash
                    // folder.
                    File nomedia = new File(trash, ".nomedia");
                    if (! nomedia.exists())
                    {
                        nomedia.createNewFile();
                    }
                    FileListEntry fileListEntry = ((FileListEntry)entry);
                    File fileToTrash = fileListEntry._file;
                    long entryId = trashFolderId;
                    TrashDao dao = trashManager.dao;
                    String originalName = entry.getName();
                    String originalLocation = FileEntryFactory.getLocation(entry);

                    ContentValues values = new ContentValues(3);
                    values.put("original_name", originalName);
                    values.put("original_location", originalLocation);
                    values.put("trash_folder_id", entryId);
                    // The row is inserted first because its generated id names the file inside the
                    // trash.
                    long fileId = dao.insert(values, "trash_entries");

                    String extension = entry.getExtension();
                    // Id 42 with extension "pdf" gives "trash_42.pdf"; without an extension the
                    // name is just "trash_42".
                    StringBuilder nameInTrash = new StringBuilder();
                    nameInTrash.append("trash_" + fileId);
                    if (extension != null && extension.length() > 0)
                    {
                        nameInTrash.append("." + extension);
                    }
                    String trashPath = nameInTrash.toString();

                    TrashDao trashedDao = trashManager.dao;
                    ContentValues values2 = new ContentValues(1);
                    values2.put("name_in_trash", trashPath);
                    String selection = "_id = ? ";
                    String[] selectionArgs = { String.valueOf(fileId) };
                    // Stores the trash name on the row just inserted.
                    trashedDao.helper.getWritableDatabase().update
                            ("trash_entries", values2, selection, selectionArgs);

                    File trashedFile = new File(trash, trashPath);
                    // A rename moves a whole folder in one step, so this mode reports no per-item
                    // progress.
                    if (fileToTrash.renameTo(trashedFile))
                    {
                        FileEntryFactory.notifyFileChanged(fileToTrash);
                    }
                    else
                    {
                        // On a failed rename the row is removed, so no record names a file that is
                        // not in the trash, and the exception ends the run through error.
                        dao.deleteEntry(fileId);
                        throw new IllegalStateException();
                    }
                }
                else if (state._permanentlyDeleteFromTrash)
                {
                    if (! (entry instanceof TrashFileEntry))
                        throw new IllegalArgumentException();

                    // Only trash items carry the record id needed here.
                    TrashFileEntry tEntry = (TrashFileEntry)entry;
                    long entryId = tEntry._idInTrash;

                    // The record is removed before the files are deleted.
                    trashManager.dao.deleteEntry(entryId);

                    deleteEntry(entry);
                }
                else
                    deleteEntry(entry);

                // Snaps progress to the root's running total, whether its tree held more or fewer
                // items than counted or was moved in one step.
                progressStatus.progress = progressLimit;
                publishProgress(new TaskProgressStatus[] { progressStatus });
                FileEntryFactory.onEntryDeleted(entry);
                processedEntries.add(entry);
                // Shares the monitor with getState: the root's URL and count are removed together
                // by position, and the deleted count is aligned with the progress value; if
                // cancelled, the run ends here and leaves the state unchanged.
                synchronized (this)
                {
                    if (!isCancelled())
                    {
                        entryIndex = CompressTask.indexOfRootUrl(state._rootEntriesURLs, entry.getUri().toString());
                        state._rootEntriesURLs.remove(entryIndex);
                        state._rootEntriesMaxItemsInside.removeAt(entryIndex);
                        state._deletedEntriesCount = (int) progressStatus.progress;
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        }
        catch (CanceledException e)
        {
            // Turns a cancellation raised deeper down into the task's own cancelled state.
            cancel(true);
        }
        catch (Throwable t)
        {
            // Any other failure stops the loop; roots processed so far stay in processedEntries.
            error = t;
        }
        return null;
    }

    /**
     * Deletes children before their folder, depth first, so each folder is empty when its own
     * delete runs.
     */
    private void deleteEntry(IListEntry entry)
            throws FolderNotFoundException, NeedZipEncodingException
    {
        if (isCancelled())
            return;

        if (entry.isDirectory())
        {
            IListEntry e[] = FileEntryFactory.listEntries(entry.getUri(), true, null);
            for (IListEntry sube : e)
                deleteEntry(sube);

        }
        // Rechecked after the children, so a run cancelled meanwhile leaves the folder itself in
        // place.
        if (isCancelled())
            return;

        // Encrypted entries need the crypto settings unlocked before they can be deleted.
        if (entry.isEncrypted() && !CryptoSettings.isUnlocked())
            CryptoSettings.unlock();

        entry.delete();

        // Progress grows by one per item but never past the current root's limit, so a tree that
        // grew since counting cannot move into the next root's share; with limits {3, 7}, the
        // second root moves progress from 3 to at most 7.
        if (progressStatus.progress < progressLimit)
        {
            progressStatus.progress++;

            publishProgress(new TaskProgressStatus[] { progressStatus });
        }

        // Counted even past the limit; delete overwrites this count with the progress value after
        // each root.
        state._deletedEntriesCount++;

    }

    /**
     * Counts the entries to delete, including the contents of folders, and keeps the count of each root entry.
     * @param entries The root entries to be deleted.
     * @return The total number of entries.
     */
    private int prepareEntries(IListEntry entries[])
            throws FolderNotFoundException, NeedZipEncodingException
    {
        cumulativeCounts = new int[entries.length];
        int count = 0;
        IntArrayList mii =
                new IntArrayList(entries.length);
        for (int i = 0; i < entries.length && !isCancelled(); i++)
        {
            // Files count 1 directly; folders are walked by countEntry.
            int sc = entries[i].isDirectory() ? countEntry(entries[i]) : 1;
            count += sc;
            // Running total from the items already deleted: 0 deleted and roots of 3 and 4 items
            // give {3, 7}.
            cumulativeCounts[i] = state._deletedEntriesCount + count;
            mii.add(sc);
        }

        // Stored only if not cancelled, and under the monitor that getState uses.
        synchronized (this)
        {
            if (!isCancelled())
            {
                state._rootEntriesMaxItemsInside = mii;
                state._rootEntriesURLs.clear();
                for (IListEntry e : entries)
                    state._rootEntriesURLs.add(e.getUri().toString());
            }
        }
        return count;
    }

    private int countEntry(IListEntry entry)
            throws FolderNotFoundException, NeedZipEncodingException
    {
        // Counts the entry as 1 plus every item below it; a file, or any entry once cancelled,
        // counts 1. A folder with two files and an empty subfolder gives 4.
        int res = 1;
        if (!entry.isDirectory() || isCancelled())
            return res;
        IListEntry children[] =
                FileEntryFactory.listEntries(entry.getUri(), true, null);
        int childCount = children.length;
        for (int index = 0; index < childCount; index++)
        {
            IListEntry e = children[index];
            res += countEntry(e);
        }

        return res;
    }

    @Override
    protected final void onCancelled()
    {
        // Reports the roots finished before cancellation.
        DeleteCallback callback = (DeleteCallback) host.getCallback();
        if (callback != null)
            callback.onCancel(processedEntries);
    }

    private synchronized PersistentDeleteState getState()
    {
        // Cancels the run before handing out the state, under the shared monitor, so the returned
        // state is not changed by a later root removal.
        cancel(true);
        return state;
    }

    /**
     * Posts to the UI thread, then blocks on this task's monitor until waitingForUi is cleared or
     * the task is cancelled, and keeps the uiEntries whose URI equals a stored root URL ignoring
     * case, in uiEntries order.
     */
    private IListEntry[] collectEntries()
    {
        ArrayList<IListEntry> sel = new ArrayList<IListEntry>(state._rootEntriesURLs.size());
        waitingForUi = true;
        host.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

            }
        });

        synchronized (this)
        {
            // Both conditions are rechecked after every wake-up; an interrupt is swallowed and the
            // wait resumes.
            while (!isCancelled() && waitingForUi)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ie) { }
            }
        }
        for (IListEntry entry : uiEntries)
        {
            String uriString = entry.getUri().toString();
            for (String stored : state._rootEntriesURLs)
            {
                if (stored.equalsIgnoreCase(uriString))
                {
                    sel.add(entry);
                    break;
                }
            }
        }

        return sel.toArray(new IListEntry[sel.size()]);
    }

    /**
     * Running totals start at the already-deleted count, and stored count i is taken to belong to
     * entries[i].
     */
    private void computeCumulativeCounts()
    {
        cumulativeCounts = new int[entries.length];
        int count = state._deletedEntriesCount;
        for (int i = 0; i < entries.length; i++)
        {
            int sc = state._rootEntriesMaxItemsInside.get(i);
            count += sc;
            cumulativeCounts[i] = count;
        }

    }

    @Override
    public final void start(ModalTaskHost host)
    {
        // The host is stored before execution because the background work reads it.
        this.host = host;
        executeOnExecutor(DialogUtils.EXECUTOR, new Void[0]);
    }


    @Override
    public final void reportProgress()
    {
        // Republishes the shared status; before delete creates it, this publishes null, which
        // onProgressUpdate skips.
        publishProgress(new TaskProgressStatus[] { progressStatus });
    }


    @Override
    public final void setPersistentState(Serializable state)
    {
        // Anything but a PersistentDeleteState fails the cast.
        this.state = (PersistentDeleteState) state;
    }


    @Override
    public final String getNotificationTitle()
    {
        return host.getContext().getString(R.string.deleting_notification_title);
    }


    @Override
    public final void cancelTask()
    {
        // Only requests cancellation; the loops notice it between items.
        cancel(true);
    }

    @Override
    public final void refreshProgress()
    {
        reportProgress();
    }


    @Override
    protected final void onPostExecute(Object result)
    {
        DeleteCallback callback = (DeleteCallback) host.getCallback();
        // Without a registered callback, the outcome is not reported.
        if (callback == null)
            return;
        if (error != null)
            callback.onFailure(error, processedEntries);
        else
            callback.onSuccess(processedEntries);
    }

}
