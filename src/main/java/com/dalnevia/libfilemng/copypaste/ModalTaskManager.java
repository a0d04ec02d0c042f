/*
 * Runs paste, extract, delete, compress and secure operations as modal tasks in a bound
 * ModalTaskServiceImpl, and relays their results to a single OpCallback. Each public entry point
 * stores the callback and performs a FolderAndEntriesSafOp. The op's execute finds this manager
 * through fromActivity, builds the task, sets pendingTask and calls setShowProgress, which binds
 * if needed. Once the service is connected, startPendingTask registers the task under its id,
 * starts the service in the foreground, may open the progress activity and starts the task. With
 * no pending task, it reattaches to the task id taken from the activity's intent. Tasks answer
 * through the paste, delete and compress callback methods, and release saves a continuation before
 * unbinding.
 */
package com.dalnevia.libfilemng.copypaste;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.UriArrHolder;
import com.fenlerel.android.UriHolder;
import com.fenlerel.debug.DebugFlags;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.modaltaskservice.ModalTask;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskProgressActivity;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskService;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskServiceBinder;
import com.dalnevia.libfilemng.ContextUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.PendingOpActivity;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.dialog.DeleteConfirmationDialog;
import com.dalnevia.libfilemng.modaltasks.CompressTask;
import com.dalnevia.libfilemng.modaltasks.DeleteTask;
import com.dalnevia.libfilemng.modaltasks.PersistentCompressState;
import com.dalnevia.libfilemng.modaltasks.PersistentDeleteState;
import com.dalnevia.libfilemng.safpermrequest.FolderAndEntriesSafOp;
import com.dalnevia.libfilemng.safpermrequest.SafStatus;
import com.dalnevia.libfilemng.safpermrequest.SafUtils;
import com.dalnevia.libfilemng.settings.FileManagerSettings;
import com.dalnevia.libfilemng.trash.TrashInitializer;
import com.dalnevia.office.PdfWriterApi19;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModalTaskManager implements ServiceConnection, PasteTask.PasteResultListener, CompressTask.CompressCallback, DeleteTask.DeleteCallback {
    /**
     * Fixed to true, so every "!$assertionsOff && ..." check in this class is false and never
     * throws. Only the UiUtils.assertTrue checks actually run.
     */
    public static final boolean $assertionsOff;

    static {
        $assertionsOff = true;
    }

    public enum OpType {
        Paste,
        Delete,
        Compress
    }

    /**
     * Dead is what the paste callbacks report when they fire while pasteStarted is still false.
     */
    public enum OpResult {
        Success,
        Failure,
        Cancelled,
        Dead
    }

    /**
     * Set by an op's execute and consumed by startPendingTask, which starts the task and then sets
     * this back to null.
     */
    public ModalTask pendingTask;
    public PendingOpActivity pendingOpActivity;
    /**
     * Set in onServiceConnected. notifyListener and removeListener go through it to attach and
     * detach taskListener.
     */
    public ModalTaskServiceBinder serviceBinder;
    public ModalTaskServiceBinder.TaskListener taskListener;
    public OpCallback callback;
    private Activity activity;
    private int progressThemeId;
    /**
     * Last value given to setTaskForeground. It is applied again when startPendingTask reattaches
     * to an existing task.
     */
    private boolean foreground;
    private ModalTaskService taskService;
    /**
     * Set to true by PasteOp and ExtractOp before their task starts. Until then, the paste
     * callbacks report Dead instead of the paste result.
     */
    private boolean pasteStarted;
    /**
     * True from the moment bindService is requested, not from connection. Cleared only by
     * unbindFromService.
     */
    private boolean bound;
    private boolean showProgress = true;
    /**
     * When false, the progress activity intent carries "no-hide".
     */
    private boolean allowHide = true;

    /**
     * Ops start their tasks through this lookup instead of a stored reference. The assertTrue call
     * checks the activity's manager type before the cast.
     */
    public static ModalTaskManager fromActivity(final PendingOpActivity activity) {
        Object tasks = activity.getModalTaskManager();
        UiUtils.assertTrue(tasks instanceof ModalTaskManager);
        return (ModalTaskManager) tasks;
    }

    public ModalTaskManager(final Activity activity, PendingOpActivity pendingOpActivity, OpCallback callback, int progressThemeId) {
        this.activity = activity;
        this.pendingOpActivity = pendingOpActivity;
        this.progressThemeId = progressThemeId;
        if (callback != null) {
            this.callback = callback;
        }
        // Only an activity-backed manager binds at construction. The no-argument constructor binds
        // later, in setShowProgress, through AppContext.
        if (this.activity != null) {
            bindToService();
        }
    }

    public ModalTaskManager(Activity activity, PendingOpActivity pendingOpActivity, OpCallback callback) {
        this(activity, pendingOpActivity, callback, ContextUtils.getProgressThemeId());
    }

    public ModalTaskManager() {
        this(null, null, null);
    }

    private void bindToService() {
        // BIND_AUTO_CREATE creates the service if it is not running. bound becomes true before
        // onServiceConnected arrives, so a second bind is not requested while waiting.
        ContextWrapper context = activity != null ? activity : AppContext.get();
        context.bindService(new Intent(context, ModalTaskServiceImpl.class), this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        bound = true;
    }

    public final void cut(final Uri[] uriArr,
                          final Uri parentUri,
                          final Uri destinationUri,
                          final OpCallback opCallback) {
        // Records the URIs with move set and areUrisSafPrepared true, so no toast is shown. It
        // then pastes them and clears the record; pasteCut does the same but leaves the record in
        // place.
        performCutOrCopy(true, R.plurals.number_cut_items, uriArr, parentUri, true);
        pasteTo(destinationUri, opCallback);
        PdfWriterApi19.clear();
    }

    public final void extract(final Uri fromUri,
                              final Uri toUri,
                              final OpCallback opCallback) {
        if (!$assertionsOff && pendingTask != null) {
            throw new AssertionError();
        }
        callback = opCallback;
        // The op's execute starts the extraction; the callback stored above receives its paste
        // result.
        new ExtractOp(fromUri, toUri).perform(pendingOpActivity);
    }

    static class ExtractOp extends FolderAndEntriesSafOp {
        private final UriHolder archive = new UriHolder();

        protected ExtractOp(Uri fromUri, Uri toUri) {
            // The destination goes in the inherited folder holder, which the SAF op base class
            // prepares. The archive is kept in its own holder.
            folder.uri = toUri;
            archive.uri = fromUri;
        }

        @Override
        protected final void execute(final PendingOpActivity activity) {
            ModalTaskManager manager = ModalTaskManager.fromActivity(activity);
            // Marks the paste as started so the paste callbacks report Success or Cancelled
            // instead of Dead.
            manager.pasteStarted = true;
            ExtractTask task = new ExtractTask();
            task.start(archive.uri,
                    folder.uri);
            // pendingTask must be set before setShowProgress, because that call starts the pending
            // task at once if the service is already connected.
            manager.pendingTask = task;
            manager.setShowProgress(true);
        }
    }

    public final void performCutOrCopy(boolean isMove,
                                       int stringId,
                                       Uri[] uriArr,
                                       Uri parentUri,
                                       boolean areUrisSafPrepared) {
        // Builds a new record of the URIs, the move flag and the parent, then commits it. An empty
        // array leaves request.uris null.
        PdfWriterApi19 request = new PdfWriterApi19();
        for (int i = 0; i < uriArr.length; ++i) {
            Uri uri = uriArr[i];
            if (request.uris == null) {
                request.uris = new ArrayList<Uri>();
            }
            request.uris.add(uri);
        }
        request.move = isMove;
        request.parentUri = parentUri;
        request.commit();

        // The toast needs a non-null activity. With 3 URIs, getQuantityString(stringId, 3, 3)
        // picks the plural form for 3 and inserts the number 3.
        if (!areUrisSafPrepared) {
            Toast.makeText(activity, activity.getResources().getQuantityString(stringId, uriArr.length, uriArr.length), Toast.LENGTH_SHORT).show();
        }
    }

    public final void pasteTo(final Uri uri, final OpCallback opCallback) {
        // A plain paste: the destination is not marked as secured and leading dots are not
        // trimmed.
        paste(uri, false, false, opCallback);
    }

    public final void paste(final Uri uri, final boolean isUriSecured, boolean isTrimLeadingDot, final OpCallback opCallback) {
        // With nothing committed, this returns before storing the callback, so the callback is
        // never called.
        if (PdfWriterApi19.isEmpty()) {
            return;
        }
        if (!$assertionsOff && pendingTask != null) {
            throw new AssertionError();
        }
        callback = opCallback;
        // The base URI, the URI list and the cut flag all come from the last committed record.
        new PasteOp(PdfWriterApi19.getBaseUri(),
                PdfWriterApi19.getUris(),
                PdfWriterApi19.isCut(),
                uri,
                isUriSecured,
                isTrimLeadingDot).perform(pendingOpActivity);
    }

    public final void delete(IListEntry[] entries,
                             Uri parentUri,
                             boolean isTrackingTaskDisabled,
                             OpCallback opCallback) {
        // The third argument becomes DeleteOp's maybeTrash. No analytics source is passed.
        deleteFromSource(entries, parentUri, isTrackingTaskDisabled, opCallback, null);
    }

    public final void deleteFromSource(IListEntry[] entries,
                                       Uri parentUri,
                                       boolean isTrackingTaskDisabled,
                                       OpCallback opCallback,
                                       String opStartAnalyticsSrc) {
        if (!$assertionsOff && pendingTask != null) {
            throw new AssertionError();
        }
        callback = opCallback;
        // The manager passed here is only used to report a cancelled confirmation dialog.
        new DeleteOp(entries, parentUri, isTrackingTaskDisabled, this, opStartAnalyticsSrc).perform(pendingOpActivity);
    }

    public final void secure(boolean isHide,
                             IListEntry file,
                             Uri destUri,
                             OpCallback opCallback) {
        // Unlike the $assertionsOff checks, this assertion actually runs.
        UiUtils.assertTrue(pendingTask == null);
        callback = opCallback;
        new SecureOp(isHide, file, destUri).perform(pendingOpActivity);
    }

    static class SecureOp extends FolderAndEntriesSafOp {
        private final UriHolder original = new UriHolder();
        private boolean mIsHideFiles;
        /**
         * Java serialization skips this transient field; only the holders and the flag are
         * written.
         */
        private transient IListEntry entry;

        public SecureOp(boolean isHideFiles,
                        IListEntry fileOrDir,
                        Uri destDirUri) {
            mIsHideFiles = isHideFiles;
            // Both holders start with destDirUri. setup receives folder.uri and original.uri
            // separately, so a change made to folder.uri during SAF preparation leaves
            // original.uri as it was passed.
            original.uri = destDirUri;
            folder.uri = destDirUri;
            entry = fileOrDir;
        }

        @Override
        protected final void execute(final PendingOpActivity activity) {
            // When the base op flags a SAF conversion, the entry is rebuilt from its converted URI
            // before the task uses it.
            if (needsConversionToSaf) {
                entry = FileEntryFactory.createEntry(convertToSafUri(entry.getUri()), (String) null);
            }

            ModalTaskManager manager = ModalTaskManager.fromActivity(activity);
            // Hiding passes 0 and unhiding passes 1.
            SecureFilesTask task = new SecureFilesTask(!mIsHideFiles ? 1 : 0);
            task.setup(entry, folder.uri, original.uri);
            manager.pendingTask = task;
            manager.setShowProgress(true);
        }
    }

    /** Compresses the entries into the archive named archiveName in the folder baseUri. */
    public final void compress(IListEntry[] entries, Uri baseUri, String archiveName, OpCallback opCallback) {
        if (!$assertionsOff && pendingTask != null) {
            throw new AssertionError();
        }
        callback = opCallback;
        new CompressOp(entries, baseUri, archiveName).perform(pendingOpActivity);
    }

    public static class CompressOp extends FolderAndEntriesSafOp {
        private static final long serialVersionUID = 2994713321292372008L;
        private String _archiveName;

        public CompressOp(IListEntry[] filesToCompress,
                          Uri baseUri,
                          String archiveName) {
            folder.uri = baseUri;
            entryArr = filesToCompress;
            _archiveName = archiveName;
        }

        @Override
        protected final void execute(final PendingOpActivity activity) {
            CompressTask task = new CompressTask();
            Uri baseUri = folder.uri;
            String archiveName = _archiveName;
            task.entries = entryArr;
            IListEntry[] entries = task.entries;
            // Fresh state for the task: root entries stored as URI strings, none compressed yet,
            // and the total left as NOT_COUNTED.
            task.state = new PersistentCompressState();
            for (IListEntry entry : entries) {
                task.state._rootEntriesURLs.add(entry.getUri().toString());
            }
            task.state._baseURL = baseUri;
            task.state._archiveName = archiveName;
            task.state._compressedEntriesCount = 0;
            task.state._entriesToCompressCount = CompressTask.NOT_COUNTED;
            ModalTaskManager manager = ModalTaskManager.fromActivity(activity);
            // Same order as in ExtractOp: the pending task first, then setShowProgress to start
            // it.
            manager.pendingTask = task;
            manager.setShowProgress(true);
        }
    }

    public final void moveToForeground() {
        boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
        setTaskForeground(true);
    }

    public final void moveToBackground() {
        boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
        setTaskForeground(false);
    }

    private void setTaskForeground(boolean isForeground) {
        foreground = isForeground;
        // The id comes from the activity's launch intent, or -1 if it is missing. The foreground
        // flag is remembered even while disconnected, and startPendingTask applies it later.
        int taskId = activity.getIntent().getIntExtra("taskId", -1);
        if (taskService != null) {
            taskService.setForeground(taskId, isForeground);
        }
    }

    public final void release() {
        boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
        // The callback is dropped first, so results that arrive after release are ignored.
        callback = null;
        if (taskService != null) {
            ModalTaskService service = taskService;
            int taskId = activity.getTaskId();
            ModalTaskService.TaskEntry task = (ModalTaskService.TaskEntry) service.tasks.get(taskId);
            if (task != null) {
                // The continuation's class name and serializable state are stored as a SavedTask
                // under the same id. A later startPendingTask finds it there and recreates the
                // task.
                Pair continuation = task.getContinuation();
                if (continuation != null) {
                    service.tasks.append(taskId, new ModalTaskService.SavedTask(
                            (String) continuation.first,
                            (Serializable) continuation.second));
                }
            }
            taskService.unregisterClient();
        }
        if (bound) {
            unbindFromService();
        }
    }

    private void unbindFromService() {
        if (!bound)
            return;
        // Clearing taskService makes setTaskForeground, attachActivity and release skip their
        // service work afterwards.
        activity.unbindService(this);
        bound = false;
        taskService = null;
    }

    private static List<Uri> toUriList(Collection<IListEntry> entries) {
        // Null input gives null. Otherwise, the URIs keep the order of the entries.
        if (entries == null)
            return null;
        List<Uri> ret = new ArrayList<Uri>(entries.size());
        for (IListEntry entry : entries) {
            ret.add(entry.getUri());
        }
        return ret;
    }

    @Override
    public final void onEntriesAndOverwritten(List<IListEntry> pendingEntries, Map<Uri, IListEntry> overwrittenEntries) {
        if (DebugFlags.MODALTASK_MANAGER_LOGS.on) {
            new StringBuilder("pasteFinished ").append(callback != null).append(" , ").append(pasteStarted);
        }
        if (callback == null)
            return;
        // For a started paste, overwritten entries are added to the pending ones; for example, 2
        // pending plus 1 overwritten reports 3 URIs as Success. A null list or map is logged and
        // an empty list is reported instead.
        if (pasteStarted)
            try {
                pendingEntries.addAll(overwrittenEntries.values());
            } catch (NullPointerException e) {
                UiUtils.logException(e);
                pendingEntries = Collections.emptyList();
            }
        else {
            // A paste that was never started is reported as Dead with no URIs.
            onUrisPasted((Set<Uri>) null);
            return;
        }
        callback.onResult(OpType.Paste, OpResult.Success, toUriList(pendingEntries));
    }

    @Override
    public final void onEntriesPasted(ArrayList<IListEntry> successfullyPasted) {
        boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
        if (callback == null) {
            return;
        }
        if (pasteStarted) {
            // A started paste that ends here is reported as Cancelled, listing the entries that
            // were pasted before it stopped.
            callback.onResult(OpType.Paste, OpResult.Cancelled, toUriList(successfullyPasted));
        } else {
            onUrisPasted((Set<Uri>) null);
        }
    }

    @Override
    public final void onUrisPasted(Set<Uri> success) {
        boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
        if (callback == null) {
            return;
        }
        // Passes the set through unchanged; the two methods above pass null.
        callback.onResult(OpType.Paste, OpResult.Dead, success);
    }

    @Override
    public final void onSuccess(Set<IListEntry> deletedFiles) {
        boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
        if (callback != null) {
            callback.onResult(OpType.Delete, OpResult.Success, toUriList(deletedFiles));
        }
    }

    @Override
    public final void onFailure(Throwable e, Set<IListEntry> remainingFiles) {
        // The error is reported to the user before the callback gets the entries left undeleted.
        ErrorReporter.report(activity, e, null);
        if (callback != null) {
            callback.onResult(OpType.Delete, OpResult.Failure, toUriList(remainingFiles));
        }
    }

    @Override
    public final void onCancel(Set<IListEntry> remainingFiles) {
        boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
        if (callback != null) {
            callback.onResult(OpType.Delete, OpResult.Cancelled, toUriList(remainingFiles));
        }
    }

    @Override
    public final void onSuccess(IListEntry archive) {
        if (DebugFlags.MODALTASK_MANAGER_LOGS.on) {
            new StringBuilder("compressComplete ").append(callback != null);
        }
        if (callback != null) {
            // A single-element list holding the archive URI, or null when no archive is given.
            callback.onResult(OpType.Compress, OpResult.Success, archive != null ? Arrays.asList(archive.getUri()) : null);
        }
    }

    @Override
    public final void onFailure(Throwable e) {
        ErrorReporter.report(activity, e, null);
        if (DebugFlags.MODALTASK_MANAGER_LOGS.on) {
            new StringBuilder("compressFailed ").append(callback != null);
        }
        if (callback != null) {
            callback.onResult(OpType.Compress, OpResult.Failure, null);
        }
    }

    @Override
    public final void onCancel() {
        if (DebugFlags.MODALTASK_MANAGER_LOGS.on) {
            new StringBuilder("compressCanceled ").append(callback != null);
        }
        if (callback != null) {
            callback.onResult(OpType.Compress, OpResult.Cancelled, null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true, so setShowProgress waits until the next onServiceConnected starts the
        // pending task.
        taskService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder of any other type is dropped at once by unbinding.
        if (service instanceof ModalTaskServiceBinder) {
            serviceBinder = (ModalTaskServiceBinder) service;
            taskService = serviceBinder.service;
            startPendingTask();
        } else {
            unbindFromService();
        }
    }

    private void startPendingTask() {
        if (pendingTask != null) {
            ModalTaskService service = taskService;
            int taskId = pendingTask.getTaskId();
            // The id must be free. With assertions off, this check is skipped.
            if (!ModalTaskService.$assertionsOff && service.tasks.get(taskId) != null) {
                throw new AssertionError();
            }
            ModalTaskService.TaskEntry entry = service.new TaskEntry(taskId, service, pendingTask, this);
            service.tasks.append(taskId, entry);
            Intent serviceIntent = new Intent(service, service.getClass());
            serviceIntent.putExtra("taskId", taskId);
            boolean logsOn = DebugFlags.MODALTASK_MANAGER_LOGS.on;
            // ContextCompat uses startForegroundService where the platform requires it and
            // startService on older versions. The intent names the task by its id.
            ContextCompat.startForegroundService(AppContext.get(), serviceIntent);
            // Optionally show the progress screen for the newly registered task
            if (showProgress) {
                Intent progressIntent = new Intent(service, ModalTaskProgressActivity.class);
                progressIntent.putExtra("serviceClassName", service.getClass().getName());
                progressIntent.putExtra("taskId", taskId);
                // Only non-default options are added to the progress intent.
                if (!allowHide) {
                    progressIntent.putExtra("no-hide", true);
                }
                if (progressThemeId > 0) {
                    progressIntent.putExtra("progressDlgThemeId", progressThemeId);
                }
                if (activity != null) {
                    activity.startActivity(progressIntent);
                } else {
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    progressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppContext.get().startActivity(progressIntent);
                }
            }
            // The task starts only after it is registered and the progress screen has been
            // requested. pendingTask is then cleared, so the next connection takes the reattach
            // path.
            pendingTask.startTask(taskService, activity);
            notifyListener(taskId);
            pendingTask = null;
            return;
        }
        // With no pending task, the manager tries to reattach to the task whose id is in the
        // activity's launch intent.
        int taskId = activity.getIntent().getIntExtra("taskId", -1);
        ModalTaskService service = taskService;
        Object stored = service.tasks.get(taskId);
        boolean wasMadeForeground = true;
        // When nothing is stored under that id, the manager unbinds instead of attaching.
        if (stored == null) {
            wasMadeForeground = false;
        } else if (stored instanceof ModalTaskService.SavedTask) {
            // Recreate a task that was saved when its previous client was released
            ModalTaskService.TaskEntry entry = service.new TaskEntry(taskId, service, ((ModalTaskService.SavedTask) stored).getTask(), this);
            // The saved entry is replaced by a live TaskEntry, which then resumes.
            service.tasks.append(taskId, entry);
            entry.resume();
        } else {
            ((ModalTaskService.TaskEntry) stored).attach(this, activity);
        }
        if (wasMadeForeground) {
            // On reattach, the listener is attached again and the remembered foreground flag is
            // reapplied.
            notifyListener(taskId);
            taskService.setForeground(taskId, foreground);
            return;
        }
        unbindFromService();
    }

    public final void setShowProgress(boolean showProgress) {
        // Starts the pending task now if the service is connected. If bound but not yet connected,
        // onServiceConnected starts it. If not bound, it binds first.
        this.showProgress = showProgress;

        if (bound) {
            if (taskService != null) {
                startPendingTask();
            }
        } else {
            bindToService();
        }
    }

    /**
     * The activity shows the running task with this id from now on (and this manager hears its
     * result). Nothing happens while the service is not connected or has no such task.
     */
    public final void attachActivity(int taskId, Activity activity) {
        if (taskService != null) {
            Object stored = taskService.tasks.get(taskId);
            if (stored instanceof ModalTaskService.TaskEntry) {
                ((ModalTaskService.TaskEntry) stored).attach(this, activity);
            }
        }
    }

    public final void removeListener(ModalTaskServiceBinder.TaskListener listener) {
        // Only the listener currently held is detached, and only through the binder set on
        // connection.
        if (taskListener == listener) {
            serviceBinder.removeListener(taskListener);
            taskListener = null;
        }
    }

    public final void notifyListener(int taskId) {
        if (taskListener != null) {
            serviceBinder.attachListener(taskListener, taskId);
        }
    }

    public interface OpCallback {
        /**
         * The URIs depend on the result. A started paste gives the pasted and overwritten entries
         * on Success, or those pasted so far on Cancelled. Delete gives the deleted entries on
         * Success, or those remaining otherwise. Compress gives only the archive on Success. Other
         * cases give null.
         */
        void onResult(OpType op, OpResult result,
                      Collection<Uri> allUrisAfterOp);
    }

    public final void pasteCut(final Uri[] uriArr,
                               final Uri parentUriOfArr,
                               final Uri destinationUri,
                               final OpCallback opCallback) {
        // Same as cut, except the committed record is not cleared afterwards.
        performCutOrCopy(true, R.plurals.number_cut_items, uriArr, parentUriOfArr, true);
        paste(destinationUri, false, false, opCallback);
    }

    static class PasteOp extends FolderAndEntriesSafOp {
        private static final long serialVersionUID = -5432314340948171736L;
        private final UriArrHolder _filesToPaste = new UriArrHolder();
        private final UriHolder base = new UriHolder();
        private boolean _isCut;
        private boolean _isDestinationFolderSecured;
        /**
         * Copied into the task's trimLeadingDot flag.
         */
        private boolean unhide;

        private PasteOp(Uri base,
                        ArrayList<Uri> filesToPaste,
                        boolean isCut,
                        Uri destFolderUri) {
            folder.uri = destFolderUri;
            this.base.uri = base;
            _filesToPaste.arr = filesToPaste;
            _isCut = isCut;
        }

        public PasteOp(Uri base,
                       ArrayList<Uri> filesToPaste,
                       boolean isCut,
                       Uri destFolderUri,
                       boolean isDestinationFolderSecured,
                       boolean trimLeadingDot) {
            this(base,
                    filesToPaste,
                    isCut,
                    destFolderUri);
            _isDestinationFolderSecured = isDestinationFolderSecured;
            unhide = trimLeadingDot;
        }

        @Override
        protected final void execute(PendingOpActivity activity) {
            ModalTaskManager manager = fromActivity(activity);
            // Lets the paste callbacks report the real result instead of Dead.
            manager.pasteStarted = true;
            PasteTask task = new PasteTask();
            // Set before startPasteSecured so the task starts with the flag already in place.
            task.trimLeadingDot = unhide;
            task.startPasteSecured(base.uri,
                    _filesToPaste.arr,
                    _isCut,
                    folder.uri,
                    _isDestinationFolderSecured);
            manager.pendingTask = task;
            manager.setShowProgress(true);
        }
    }

    /**
     * Runs no task. It only records the entries as a move through performCutOrCopy, which also
     * shows the count toast.
     */
    public static class CutOp extends FolderAndEntriesSafOp {
        private static final long serialVersionUID = -4960721062747055405L;
        private final UriArrHolder _entries = new UriArrHolder();

        public CutOp(Uri[] entries, Uri uri) {
            super();
            this._entries.arr = Arrays.asList(entries);
            folder.uri = uri;
        }

        @Override
        protected final void execute(PendingOpActivity activity) {
            List<Uri> processedEntries = new ArrayList<Uri>();
            for (Uri entry : _entries.arr) {
                SafStatus status = SafUtils.getStatus(entry, activity);
                // Each entry must either need SAF conversion or be unprotected.
                UiUtils.assertTrue(status == SafStatus.CONVERSION_NEEDED
                        || status == SafStatus.NOT_PROTECTED);
                if (status.equals(SafStatus.CONVERSION_NEEDED)) {
                    Uri converted = convertToSafUri(entry);
                    // An entry whose conversion returns null is dropped. With 3 entries and one
                    // failed conversion, 2 are recorded and the toast counts 2.
                    if (converted != null) {
                        processedEntries.add(converted);
                    }
                } else {
                    processedEntries.add(entry);
                }
            }

            Uri[] processedEntriesArr = processedEntries.toArray(new Uri[processedEntries.size()]);
            // When prepareFolderUri rewrote the folder, FALLBACK_PARENT_URI is recorded as the
            // parent instead.
            fromActivity(activity).performCutOrCopy(true, R.plurals.number_cut_items, processedEntriesArr, folderUriModified ? IListEntry.FALLBACK_PARENT_URI : folder.uri, false);
        }

        @Override
        protected final void prepareFolderUri() {
            super.prepareFolderUri();
            if (folder.uri.getScheme().equals("lib")) {
                final String lpsStr = folder.uri.getLastPathSegment();
                if (lpsStr != null && lpsStr.startsWith("local:")) {
                    folder.uri = Uri.parse("file://" + folder.uri.getLastPathSegment().substring(6));
                    folderUriModified = true;
                }
            }
        }
    }

    static class DeleteOp extends FolderAndEntriesSafOp {
        private static final long serialVersionUID = 2994713321292372008L;
        private boolean maybeTrash;
        /**
         * Java serialization skips this field, so it can be null after deserialization. The cancel
         * path checks for null; the confirm path fetches the manager again through fromActivity.
         */
        private transient ModalTaskManager manager;
        private final String opStartAnalyticsSrc;

        DeleteOp(IListEntry[] entries,
                 Uri baseUri,
                 boolean maybeTrash,
                 ModalTaskManager manager,
                 String opStartAnalyticsSrc) {
            folder.uri = baseUri;
            this.maybeTrash = maybeTrash;
            entryArr = entries;
            this.manager = manager;
            this.opStartAnalyticsSrc = opStartAnalyticsSrc;
        }

        @Override
        protected final void execute(final PendingOpActivity activity) {
            // The trash is initialized before the dialog is shown, and only when trash is enabled
            // in settings.
            if (maybeTrash && FileManagerSettings.isTrashEnabled()) {
                TrashInitializer.init();
            }
            int cantRemoveStrId = R.string.delete;
            String fileName = null;
            int dialogMessageId;
            // A single entry shows its name and its own delete message. Two or more entries share
            // one generic message.
            if (entryArr.length == 1) {
                fileName = entryArr[0].getName();
                dialogMessageId = entryArr[0].getDeleteMessageRes();
            } else {
                dialogMessageId = R.string.multi_delete_message2;
            }

            DialogUtils.show(DeleteConfirmationDialog.createConfirmationDialog(activity,
                    new DeleteConfirmationDialog.ConfirmationCallback() {
                        @Override
                        public final void onCancelled() {
                            // Declining the dialog reports Cancelled with no URIs.
                            if (manager != null && manager.callback != null) {
                                manager.callback.onResult(OpType.Delete, OpResult.Cancelled, null);
                            }
                        }

                        @Override
                        public final void onConfirmed() {

                            if (opStartAnalyticsSrc != null) {
                                Analytics.createEvent("analyzer_freeup_space_from_card").addParam("freeup_space_from", opStartAnalyticsSrc).send();
                            }

                            DeleteTask task = new DeleteTask();
                            Uri baseUri = folder.uri;
                            task.entries = entryArr;
                            IListEntry[] entries = task.entries;
                            task.state = new PersistentDeleteState();
                            for (IListEntry entry : entries) {
                                task.state._rootEntriesURLs.add(entry.getUri().toString());
                            }
                            task.state._baseURL = baseUri.toString();
                            // The trash setting is read again at confirmation, so it can differ
                            // from the value seen when the dialog opened.
                            task.state._moveToTrash = maybeTrash && FileManagerSettings.isTrashEnabled();
                            // Deleting inside a folder whose URI scheme is "trash" marks the
                            // deletion as permanent.
                            task.state._permanentlyDeleteFromTrash = "trash".equals(baseUri.getScheme());
                            task.state._deletedEntriesCount = 0;
                            task.state._entriesToDeleteCount = DeleteTask.NOT_COUNTED;
                            ModalTaskManager manager = ModalTaskManager.fromActivity(activity);
                            // The task is set as pending before setShowProgress starts it.
                            manager.pendingTask = task;
                            manager.setShowProgress(true);
                        }
                    },
                    fileName,
                    dialogMessageId,
                    cantRemoveStrId));
        }

        @Override
        protected final void prepareFolderUri() {
            // Same "lib" to file URI rewrite as CutOp.prepareFolderUri.
            super.prepareFolderUri();
            if (folder.uri.getScheme().equals("lib")) {
                final String lpsStr = folder.uri.getLastPathSegment();
                if (lpsStr != null && lpsStr.startsWith("local:")) {
                    folder.uri = Uri.parse("file://" + folder.uri.getLastPathSegment().substring(6));
                    folderUriModified = true;
                }
            }
        }
    }
}
