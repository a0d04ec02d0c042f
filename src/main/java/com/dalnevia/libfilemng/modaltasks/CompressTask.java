/*
 * Builds a zip archive from selected entries on a background executor, writing one archive entry
 * for each file or folder found by walking every folder recursively. compressEntries first counts
 * all items with prepareEntries and countEntry to fix the progress maximum. It then streams each
 * root through compressEntry, and after each root it removes that root from the persistent state,
 * so a restored task resumes with the roots still listed. The per-root state updates and getState
 * lock the task's monitor, and a cancelled or failed run deletes the partial archive. The outcome
 * is reported to the host's CompressCallback.
 */
package com.dalnevia.libfilemng.modaltasks;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.modaltaskservice.ModalTask;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskHost;
import com.dalnevia.android.ui.modaltaskservice.TaskProgressStatus;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.documentfile.DocumentFileUtils;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.NeedZipEncodingException;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public final class CompressTask extends ModalTask
{
    /**
     * Resumable progress: archive name and location, remaining root URLs with their item counts,
     * and counters; it must be set before start, since compressEntries reads it at once.
     */
    public PersistentCompressState state;
    /**
     * Roots to compress; when null, the run takes them from collectEntries, matched against the
     * root URLs kept in state.
     */
    public IListEntry[] entries;
    /**
     * Set by start and used for strings, progress display, the activity and the callback, so the
     * other methods depend on start having run.
     */
    private ModalTaskHost host;

    /**
     * One shared status object, republished after each change; it stays null until compressEntries
     * runs, and onProgressUpdate ignores a null status.
     */
    private TaskProgressStatus progressStatus;
    /**
     * The archive written by this run, kept so releaseResult can delete it and onPostExecute can
     * pass it to onSuccess.
     */
    private IListEntry resultEntry;
    /**
     * Failure caught in compressEntries; when set, onPostExecute reports onFailure instead of
     * onSuccess.
     */
    private Throwable error;
    private Set<IListEntry> processedEntries;
    /**
     * Stored totals at or below this value cause a full recount; with the value 1, both
     * NOT_COUNTED (-1) and a stored total of 1 are recounted.
     */
    public static int minEntriesToCompress;

    /**
     * The stored total before the entries were counted.
     */
    public static final int NOT_COUNTED = -1;

    static
    {
        minEntriesToCompress = 1;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        // The result is always null; the outcome travels through error and resultEntry instead.
        return compressEntries();
    }

    @Override
    public final Serializable getPersistentState()
    {
        return getState();
    }

    @Override
    protected final void onProgressUpdate(Object[] progress)
    {
        // Only the first status is shown; every publisher in this class passes a single-element
        // array.
        TaskProgressStatus[] statuses = (TaskProgressStatus[]) progress;
        TaskProgressStatus status = statuses[0];
        if (status != null)
            host.showProgress(status);
    }

    private Void compressEntries()
    {
        try
        {
            // A task cancelled before it starts creates no status, no archive and no error.
            if (isCancelled())
                return null;
            processedEntries = new HashSet<>();
            progressStatus = new TaskProgressStatus();
            progressStatus.done = false;
            progressStatus.message =
                    host.getContext()
                            .getString(R.string.compress_file_msg, state._archiveName);
            // Indeterminate until the counting below has produced a maximum.
            progressStatus.indeterminate = true;
            progressStatus.progress = state._compressedEntriesCount;
            progressStatus.max = state._entriesToCompressCount;
            publishProgress(new TaskProgressStatus[] { progressStatus });

            ZipArchiveOutputStream cos = null;
            FileEntryFactory.EntryOutputStream destFileURL = null;
            boolean completed = false;
            try
            {
                if (entries == null && !isCancelled())
                    entries = collectEntries();
                // The recount covers only the roots still listed, so the new total adds what was
                // compressed before: 5 already written and remaining roots of 2 and 3 items give 5
                // + 5 = 10.
                if (state._entriesToCompressCount <= minEntriesToCompress
                        || state._rootEntriesMaxItemsInside == null)
                {
                    int entriesCount = prepareEntries(entries);
                    state._entriesToCompressCount = state._compressedEntriesCount + entriesCount;
                }
                destFileURL =
                        FileEntryFactory.openOutputStream(null, state._baseURL,
                                state._archiveName, state._archiveName, false, false);
                // Closing this stream in finally finishes the archive.
                cos = new ZipArchiveOutputStream(destFileURL);
                // One 8 KB buffer is reused for every file in the tree.
                byte[] buffer = new byte[8192];
                progressStatus.max = state._entriesToCompressCount;
                progressStatus.indeterminate = false;
                publishProgress(new TaskProgressStatus[] { progressStatus });
                for (int i = 0; i < entries.length; i++)
                {
                    if (!isCancelled())
                    {
                        IListEntry entry = entries[i];
                        progressStatus.progress = state._compressedEntriesCount;
                        progressStatus.fileName = entry.getDisplayName();
                        int entryIndex = -1;
                        publishProgress(new TaskProgressStatus[] { progressStatus });
                        // Paths start empty at each root, so archive paths are relative to the
                        // selected items.
                        compressEntry(cos, entry, buffer, "");
                        processedEntries.add(entry);
                        // This block and getState lock the same monitor, so a saved state is read
                        // either before or after a root's removal, never halfway through it.
                        synchronized (this)
                        {
                            if (!isCancelled())
                            {
                                entryIndex = indexOfRootUrl(state._rootEntriesURLs, entry.getUri().toString());
                                // Removes by position, which keeps the URL list and the count list
                                // aligned index for index.
                                state._rootEntriesURLs.remove(entryIndex);
                                state._rootEntriesMaxItemsInside.removeAt(entryIndex);
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                }
                // Reached when the loop ends or breaks on cancellation; any other exception skips
                // it, so finally treats the archive as incomplete.
                completed = true;
            }
            catch (CanceledException e)
            {
                // Turns a cancellation raised deeper down into the task's own cancelled state, so
                // finally deletes the archive.
                cancel(true);
            }
            finally
            {
                StreamUtils2.closeQuietly(cos);
                // resultEntry is set before the check below, so releaseResult can delete a partly
                // written archive.
                if (destFileURL != null)
                    resultEntry = destFileURL.getEntry();
                // A cancelled run and one that threw both leave an incomplete archive, which is
                // deleted here.
                if (isCancelled() || !completed)
                {
                    releaseResult();
                }
                else
                {
                    // the archive may not have been created if an earlier step failed
                    if (destFileURL != null
                            && resultEntry.getUri().getScheme().equals("file"))
                        FileEntryFactory.scanFile(resultEntry.getUri());
                }
            }
        }
        catch (Throwable t)
        {
            // Catches failures from the steps above, including any raised in finally;
            // onPostExecute passes it to onFailure.
            error = t;
        }
        return null;
    }

    /**
     * Index of the stored root URL, exact match first, then ignoring case as in collectEntries.
     */
    static int indexOfRootUrl(List<String> urls, String uri)
    {
        int index = urls.indexOf(uri);
        // Runs only when no exact match was found and stops at the first case-insensitive match;
        // -1 means neither matched.
        for (int i = 0; index < 0 && i < urls.size(); i++)
            if (urls.get(i).equalsIgnoreCase(uri))
                index = i;
        return index;
    }

    /**
     * Deletes the archive if one was opened; a failing delete is swallowed, so cleanup never
     * throws.
     */
    private void releaseResult()
    {
        if (resultEntry == null)
            return;
        try
        {
            resultEntry.delete();
        }
        catch (Throwable t)
        {}
    }

    /**
     * Writes entry, then its children recursively under parentPathName; each written entry adds
     * one to _compressedEntriesCount, matching countEntry's one per file or folder, e.g. folder a
     * holding x and y gives "a/", "a/x", "a/y" and a count of 3.
     */
    private void compressEntry(ZipArchiveOutputStream out,
                               IListEntry entry,
                               byte[] buffer,
                               String parentPathName)
            throws IOException, FolderNotFoundException, NeedZipEncodingException
    {
        if (isCancelled())
            return;
        // The trailing slash marks a folder entry in the zip format and becomes the prefix for the
        // folder's children.
        String pathName = entry.isDirectory() ? parentPathName + entry.getName() + "/"
                : parentPathName + entry.getName();
        InputStream is = null;
        try
        {
            out.putArchiveEntry(new ZipArchiveEntry(pathName));
            if (!entry.isDirectory())
            {
                is = entry.getInputStream();
                // Cancellation is checked before every read of up to 8192 bytes, so a large file
                // stops mid-stream; the entry is still closed and counted.
                while (!isCancelled())
                {
                    int len = is.read(buffer);
                    if (len == -1)
                        break;
                    out.write(buffer, 0, len);
                }

            }
            out.closeArchiveEntry();
            // Counted after closing, so the stored count reflects finished entries.
            state._compressedEntriesCount++;
            progressStatus.progress = state._compressedEntriesCount;
            reportProgress();
        }
        finally
        {
            StreamUtils2.closeQuietly(is);
        }
        if (entry.isDirectory())
        {
            // Children are listed after the folder's own entry is closed, so the folder precedes
            // its contents in the archive.
            IListEntry children[] =
                    FileEntryFactory.listEntries(entry.getUri(), true, null);
            int childCount = children.length;
            for (int index = 0; index < childCount; index++)
            {
                IListEntry sube = children[index];
                compressEntry(out, sube, buffer, pathName);
            }

        }
    }

    /**
     * Sums the tree size of each root; the per-root counts and root URLs are stored together, in
     * root order, and only if the run was not cancelled.
     */
    private int prepareEntries(IListEntry entries[])
            throws FolderNotFoundException, NeedZipEncodingException
    {
        int count = 0;
        IntArrayList mii =
                new IntArrayList(entries.length);
        for (int i = 0; i < entries.length && !isCancelled(); i++)
        {
            int sc = countEntry(entries[i]);
            count += sc;
            mii.add(sc);
        }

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

    /**
     * Counts the entry as 1 plus every item below it; a file, or any entry once cancelled, counts
     * 1. A folder with two files and an empty subfolder gives 4.
     */
    private int countEntry(IListEntry entry)
            throws FolderNotFoundException, NeedZipEncodingException
    {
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
        super.onCancelled();
        // Deletes any archive already written, then reports onCancel if a callback is registered.
        releaseResult();
        CompressCallback callback = (CompressCallback) host.getCallback();
        if (callback != null)
            callback.onCancel();
    }

    /**
     * Cancels the run before handing out the state, under the monitor that the per-root updates
     * use, so the returned state is not changed by a later root removal.
     */
    private synchronized PersistentCompressState getState()
    {
        cancel(true);
        return state;
    }

    /**
     * Waits until the entries are provided on the UI thread and keeps those listed in the state.
     */
    private IListEntry[] collectEntries()
    {
        ArrayList<IListEntry> sel = new ArrayList<>(state._rootEntriesURLs.size());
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
            // wait resumes, so the wait ends only on a notify on this task after waitingForUi is
            // cleared or the task is cancelled.
            while (!isCancelled() && waitingForUi)
                try
                {
                    wait();
                }
                catch (InterruptedException ie) {}
        }
        // Keeps the entries whose URI equals a stored root URL ignoring case, in uiEntries order;
        // entries that match no stored URL are dropped.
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

    @Override
    public final void start(ModalTaskHost host)
    {
        // The host is stored before execution because the background work reads it.
        this.host = host;
        executeOnExecutor(DialogUtils.EXECUTOR, new Void[] { null });
    }

    @Override
    public final void reportProgress()
    {
        // Republishes the shared status; before compressEntries creates it, this publishes null,
        // which onProgressUpdate skips.
        publishProgress(new TaskProgressStatus[] { progressStatus });
    }

    @Override
    public final void setPersistentState(Serializable state)
    {
        // Anything but a PersistentCompressState fails the cast.
        this.state = (PersistentCompressState) state;
    }

    @Override
    public final String getNotificationTitle()
    {
        return host.getContext().getString(R.string.compress_progress_message);
    }

    @Override
    public final void cancelTask()
    {
        // Only requests cancellation; the background loops notice it between entries and between
        // buffer reads.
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
        CompressCallback callback = (CompressCallback) host.getCallback();
        if (callback == null)
            return;
        if (error != null)
            callback.onFailure(error);
        else
        {
            if (resultEntry != null)
            {
                // The containing folder is refreshed only for "file" URIs, and only if it still
                // exists, and for "storage" URIs.
                if (state._baseURL.getScheme().equals("file"))
                {
                    File dir = new File(state._baseURL.getPath());
                    if (dir.exists())
                        FileEntryFactory.notifyFileChanged(dir);
                } else
                {
                    if (state._baseURL.getScheme().equals("storage"))
                        FileEntryFactory.refreshDocument(DocumentFileUtils.fromUri(state._baseURL));
                }
            }
            callback.onSuccess(resultEntry);
        }
    }

    /**
     * Read by collectEntries once its wait ends, and filtered against the stored root URLs.
     */
    private IListEntry uiEntries[];
    /**
     * True while collectEntries waits on this task's monitor.
     */
    private boolean waitingForUi;

    /**
     * Looked up through the host; onSuccess receives the finished archive entry.
     */
    public interface CompressCallback
    {
        void onSuccess(IListEntry entry);

        void onFailure(Throwable error);

        void onCancel();
    }
}
