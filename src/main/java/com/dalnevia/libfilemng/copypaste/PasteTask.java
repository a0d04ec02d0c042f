/*
 * Copies or moves a list of URIs into a target folder on a background thread. It walks the source
 * tree depth-first through a stack of frames kept in a serializable PersistentPasteState, so the
 * job can be saved and resumed. Each round, runPasteLoop takes the top frame and hands it to
 * pasteCurrent, which picks a writer. pasteDirectory and pasteFileContent use java.io.File when
 * the target has no account or scheme object, pasteFile and pasteStreamed serve the other targets,
 * and pasteInto encrypts. Name clashes and errors make the worker wait on lock while
 * onProgressUpdate shows a dialog on the UI thread and onClick stores the answer and wakes it.
 * Every written entry goes through recordResult, and the top-level results reach the host's
 * PasteResultListener at the end.
 */
package com.dalnevia.libfilemng.copypaste;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mb.login.LoginManager2;
import com.mb.login.storage.CloudStorageApi;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileOpProgress;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.util.IOUtils;
import com.fenlerel.util.StorageUtils;
import com.dalnevia.android.ui.modaltaskservice.ModalTask;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskHost;
import com.dalnevia.android.ui.modaltaskservice.TaskProgressStatus;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.PasswordDialogs;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.cryptography.FileEncryptionException;
import com.dalnevia.libfilemng.cryptography.encrypted.FileEncryptor;
import com.dalnevia.libfilemng.cryptography.encrypted.SecuredNames;
import com.dalnevia.libfilemng.entry.ContentEntry;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.entry.ZipFileEntry;
import com.dalnevia.libfilemng.fragment.analyze.AnalyzeCache;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.libfilemng.safpermrequest.SafRequestOp;
import com.dalnevia.office.AccountOperations;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.exceptions.Message;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.NeedZipEncodingException;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.PdfWriterApi19;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The same object is the click listener for every dialog it builds and the progress listener for
 * every stream it wraps, so answers and byte counts all arrive here.
 */
public class PasteTask extends ModalTask implements DialogInterface.OnClickListener, ProgressNotificationInputStream.Listener {

    /**
     * Top-level entries that replaced an existing item, keyed by URI; filled by recordResult only
     * for frames directly under the root and passed to onEntriesAndOverwritten. Created in
     * runPasteLoop only when the state holds no _pastedItems set.
     */
    private Map<Uri, IListEntry> overwrittenEntries;
    private Set<Uri> pastedUris;
    /**
     * Set when doPaste ends without having been stopped; notifyListener clears it again, so the
     * listener call it guards happens at most once.
     */
    private volatile boolean finished = false;
    /**
     * URIs this task has added to SecureFilesTask.securingUris; onCancelled and onPostExecute
     * remove exactly these again.
     */
    protected List<Uri> securedUris;
    /**
     * Collects URIs of entries that get encrypted; handed to SecureFilesTask.collect and
     * SecureFilesTask.secure.
     */
    protected ArrayList<Uri> encryptedUris;
    //whether the resulting entries shall be secured
    private boolean encrypt;
    /**
     * Entries queued by SecureFilesTask.collect for securing after the paste loop; secureRemaining
     * handles them from the last one back to the first.
     */
    protected List<PendingSecureEntry> pendingSecureEntries;
    protected Map<Uri, PendingSecureEntry> securedEntries;
    private String[] placeholderArgs = {"", ""};

    /**
     * Monitor for the dialog handshake. The worker sets awaitingOverwrite, errorPending or
     * awaitingPassword under it and waits, and the UI-thread callbacks clear the flag and notify.
     * It is kept apart from the task's own monitor, which guards stack changes against
     * cancellation and hand-off.
     */
    protected Object lock = new Object();

    //state, things must be stored between calls
    private PersistentPasteState state;

    /**
     * Set by start; supplies the context, attention requests, progress display and the result
     * callback.
     */
    ModalTaskHost host;
    AccountOperations appFiles;

    /**
     * Value of CollaborationSettings.getAccountType for an account target. With 0, names are
     * matched case-insensitively; with 2, pasteFile and checkExisting track existing entries by
     * URI instead of by name.
     */
    private int targetAccountType;
    /**
     * True when source and target are served by the same account or file system, which allows
     * renames and server-side copies or moves instead of streaming bytes.
     */
    private boolean sameAccount;

    /**
     * Reused status object: runPasteLoop sets its maximum and the current name, and onBytesRead
     * advances its progress.
     */
    private TaskProgressStatus progressStatus;
    /**
     * Last non-null status published; refreshProgress shows it again on request.
     */
    private TaskProgressStatus lastStatus;
    /**
     * Top-level entries written as new items, reported through onEntriesPasted or
     * onEntriesAndOverwritten.
     */
    private ArrayList<IListEntry> pastedEntries;
    /**
     * Top of the stack, refreshed at the start of every loop round.
     */
    PersistentPasteState.StackFrame currentFrame;
    /**
     * Frame just beneath currentFrame; its _myUri is the folder the current entry goes into. Null
     * for the root frame.
     */
    private PersistentPasteState.StackFrame parentFrame;
    IListEntry sourceEntry;
    /**
     * the resolution destination
     */
    private Uri targetUri;
    /**
     * destination for current entry
     */
    private Uri destUri;
    /**
     * info about result of comparing source & dest for existence
     */
    OverwriteType overwriteType;
    /**
     * Set when a same-account cloud folder was handled by the server as a whole (duplicate or fail
     * strategy). pasteCurrent then pushes no children for that folder and clears the flag.
     */
    private boolean deduplicated;
    /**
     * True when the source has already left its place (rename or server move), or when a cut
     * targets the source's own folder. In both cases the final delete of the source is skipped.
     */
    private boolean cutDone;
    /**
     * Name of the current node, with one leading dot removed when trimLeadingDot is set; duplicate
     * handling and the extension check may change it.
     */
    String currentName;
    /**
     * Name the entry is written under. It usually equals currentName, but a secured source keeps
     * its own stored name.
     */
    String destName;
    //folder name shown in conflict and error dialogs instead of the one of destUri
    CharSequence displayName;
    //if we are interacting with the user
    private boolean awaitingOverwrite = false;
    /**
     * Set by getPersistentState. Once it is set, recordResult records nothing and doPaste skips
     * onFinish, because the state has been handed off.
     */
    private volatile boolean stopped;
    /**
     * Time of the last progress publish from onBytesRead; publishes are at least 16 ms apart.
     */
    private long lastProgressTime = 0L;
    /**
     * Path of a member inside a zip source to read instead of the whole source; cleared after its
     * first use.
     */
    String zipEntryPath;

    /**
     * For conflict handling
     */
    private CharSequence conflictFolder;
    /**
     * false: file
     * true: dir
     */
    private boolean conflictIsDir;
    private String conflictName;
    private CharSequence overwriteMsg;
    private CharSequence mergeMsg;
    AlertDialog overwriteDialog;
    private AlertDialog mergeDialog;

    /**
     * Error being reported; getErrorMessage reads it when the dialog text is built, and
     * handlePasteError clears it once the user has answered.
     */
    Throwable pasteError;
    boolean awaitingPassword;
    /**
     * Answer of the last error dialog: true for the positive button, false for Skip or Cancel.
     */
    boolean retry;
    private boolean errorPending;
    private AlertDialog errorDialog;
    private CharSequence dirErrorText;
    private CharSequence fileErrorText;

    /**
     * Holds the account of an account target, or the scheme string for the other schemes tested in
     * runPasteLoop. For any other scheme it stays null, and hasNoTarget then selects the
     * java.io.File writers.
     */
    @Deprecated
    private Object target;

    /**
     * Activity returned by requestAttention; the password dialog is shown on it, and each dialog
     * build clears it.
     */
    private Activity activity;
    /**
     * When set, one leading dot is removed from each pasted name.
     */
    boolean trimLeadingDot;

    /**
     * Per-entry decision. Each loop round starts at Skip, a found destination switches it to
     * Overwrite, and resolveConflict or a dialog answer may turn it into Duplicate or Skip.
     */
    protected static enum OverwriteType {
        Skip,
        Overwrite,
        Duplicate;
    }

    /**
     * Overridable so a subclass can supply its own PersistentPasteState.
     */
    protected PersistentPasteState createPasteState() {
        return new PersistentPasteState();
    }

    protected PersistentPasteState getPasteState() {
        return state;
    }

    /**
     * True for targets handled through java.io.File paths.
     */
    protected final boolean hasNoTarget() {
        return target == null;
    }

    /**
     * Null for every target that is not an account, so the factory calls that take an account get
     * none.
     */
    private BaseAccount getTargetAccount() {
        return target instanceof BaseAccount ? ((BaseAccount) target) : null;
    }

    protected Object doInBackground(Object[] params) {
        return doPaste();
    }

    /**
     * Runs on the UI thread. A null status is the worker's request to show the dialog that matches
     * whichever wait flag is set, checked in the order conflict, error, password. A non-null
     * status is a progress update. The flags are read under lock so the worker's latest values are
     * seen.
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        TaskProgressStatus status = ((TaskProgressStatus[]) values)[0];
        if (status == null) {
            synchronized (lock) {
                if (awaitingOverwrite) {
                    // A folder clash offers merge, duplicate or skip, and its apply-for-all tick
                    // is stored per folder in onClick.
                    if (conflictIsDir) {
                        Context c = host.getContext();
                        AlertDialog.Builder builder = new AlertDialog.Builder(c);
                        final View innerView = LayoutInflater.from(builder.getContext()).inflate(R.layout.ask_overwrite, null);
                        activity = null;

                        builder.setIcon(R.drawable.ic_warning_grey600_24dp);
                        builder.setTitle(R.string.btn_merge);
                        builder.setView(innerView);
                        builder.setCancelable(false);
                        builder.setPositiveButton(c.getString(R.string.btn_merge), this);
                        builder.setNeutralButton(c.getString(R.string.btn_duplicate), this);
                        builder
                                .setNegativeButton(c.getString(R.string.btn_skip), this );

                        if (mergeDialog != null) // asked again on another host (the progress screen): one question shows
                            mergeDialog.dismiss();
                        mergeDialog = builder.create();
                        DialogUtils.show(mergeDialog);
                        // The message view can be found only after the dialog is shown, so the
                        // text, with name and folder put into the template, is set afterwards.
                        TextView tv = (TextView) mergeDialog.findViewById(R.id.ask_message);
                        tv.setText(TextUtils.replace(getMergeMessage(), placeholderArgs, new CharSequence[] {conflictName, conflictFolder}));

                        CheckBox cb = (CheckBox) mergeDialog.findViewById(R.id.apply_for_all);
                        cb.setText(R.string.apply_for_all_folders);

                    } else {
                        Context c = host.getContext();
                        AlertDialog.Builder builder = new AlertDialog.Builder(c);
                        final View innerView = LayoutInflater.from(c).inflate(R.layout.ask_overwrite, null);

                        builder.setIcon(R.drawable.ic_warning_grey600_24dp);
                        builder.setView(innerView);
                        builder.setTitle(c.getString(R.string.btn_overwrite));
                        builder.setCancelable(false);
                        builder.setPositiveButton(c.getString(R.string.btn_overwrite), this);
                        builder.setNeutralButton(c.getString(R.string.btn_duplicate), this);
                        builder
                                .setNegativeButton(c.getString(R.string.btn_skip), this );
                        activity = null;

                        if (overwriteDialog != null) // asked again on another host (the progress screen): one question shows
                            overwriteDialog.dismiss();
                        overwriteDialog = builder.create();
                        DialogUtils.show(overwriteDialog);
                        TextView tv = (TextView) overwriteDialog.findViewById(R.id.ask_message);
                        tv.setText(TextUtils.replace(getOverwriteMessage(), placeholderArgs, new CharSequence[] {conflictName, conflictFolder}));

                        CheckBox cb = (CheckBox) overwriteDialog.findViewById(R.id.apply_for_all);
                        cb.setText(R.string.apply_for_all);
                    }
                } else if (errorPending) {
                    dismissDialog(errorDialog);

                    Context c = host.getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    activity = null;

                    builder.setIcon(R.drawable.ic_warning_grey600_24dp);
                    builder.setTitle(c.getString(R.string.error_dialog_title));
                    builder.setCancelable(false);

                    String errorMsg = getErrorMessage();
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    // Retry, Skip and Cancel are offered only when both the item name and its
                    // folder are known; otherwise a single OK button is shown.
                    if (!TextUtils.isEmpty(conflictName) && !TextUtils.isEmpty(conflictFolder)) {
                        sb.append(TextUtils.replace(conflictIsDir ? getDirErrorText() : getFileErrorText(),
                                placeholderArgs, new CharSequence[] {conflictName, conflictFolder}));

                        sb.append("\n\n");

                        builder.setPositiveButton(c.getString(R.string.retry), this);
                        builder.setNegativeButton(c.getString(R.string.cancel), this );
                        builder.setNeutralButton(c.getString(R.string.btn_skip), this);
                    } else {
                        builder.setPositiveButton(c.getString(R.string.ok), this);
                    }

                    sb.append(errorMsg);

                    builder.setMessage(sb);

                    errorDialog = builder.create();
                    DialogUtils.show(errorDialog);

                } else if (awaitingPassword) {
                    // The Runnable clears awaitingPassword and notifies the worker waiting in
                    // handlePasteError; the activity from requestAttention is passed in before the
                    // reference is dropped.
                    PasswordDialogs.show(activity, new Runnable() {
                        @Override public void run() {
                            synchronized (lock) {
                                awaitingPassword = false;
                                lock.notify();
                            }
                        }
                    }, host.getContext().getString(R.string.extract_password_prompt));
                    activity = null;
                }
            }
        } else {
            lastStatus = status;
            refreshProgress();
        }
    }

    /**
     * Must be called before start. It fills a fresh state with the source base URI, the list, the
     * cut flag and the target folder; runPasteLoop builds the stack from these later.
     */
    public final void startPaste(Uri sourceAccount, List<Uri> filesToPaste, boolean cutMode, Uri destinationURI) {
        PersistentPasteState state = createPasteState();
        state._targetFolderUri = destinationURI;
        state.baseUri = sourceAccount;
        state._filesToPaste = filesToPaste;
        state._isCut = cutMode;
        setPersistentState(state);
    }

    /**
     * Same as startPaste, but with securePastedFiles set, pasteCurrent sends unsecured files and
     * folders through pasteInto whenever CryptoSettings has encryption enabled.
     */
    public final void startPasteSecured(Uri sourceAccount, List<Uri> filesToPaste, boolean cutMode, Uri destinationURI, boolean securePastedFiles) {
        this.encrypt = securePastedFiles;
        startPaste(sourceAccount, filesToPaste, cutMode, destinationURI);
    }

    /**
     * Used for a fresh start and for resuming from a saved state; it links the state back to this
     * task.
     */
    @Override
    public final void setPersistentState(Serializable state) {
        this.state = (PersistentPasteState) state;
        this.state.task = this;
    }

    /**
     * Runs doInBackground on DialogUtils.EXECUTOR.
     */
    @Override
    public final void start(ModalTaskHost host) {
        this.host = host;
        this.appFiles = FileEntryFactory.getAccountOperations();
        executeOnExecutor(DialogUtils.EXECUTOR, new Void[0]);
    }

    /**
     * Any throwable from the loop is kept in pasteError. Unless the task was cancelled, it is
     * shown once through requestAttention and handlePasteError, and failures of that reporting are
     * ignored. endInteraction runs in finally so the host never stays in interaction mode.
     */
    private Void doPaste() {
        try {
            runPasteLoop();
        } catch (Throwable e) {
            this.pasteError = e;
        }

        //exception reporting
        if (pasteError != null && !isCancelled()) {
            host.beginInteraction();

            try {
                host.requestAttention(ErrorReporter.getMessage(host.getContext(), this.pasteError, null, null));
                handlePasteError(this.pasteError, false, null, null);
            } catch (Throwable e)  {
                //do not care
            } finally {
                host.endInteraction();
            }
        }

        // A stopped task has handed its state off, so it neither finishes nor notifies. For a
        // cancelled task the listener is told from the UI thread here, because onCancelled calls
        // notifyListener, which does nothing unless finished is already set.
        if (!stopped) {
            onFinish();
            finished = true;
            if (isCancelled()) {
                host.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        notifyListener();
                    }
                });
            }
        }

        return null;
    }

    protected void onFinish() {

    }

    /**
     * Undoes this task's marks in SecureFilesTask.securingUris and closes any open dialog. It then
     * informs the listener, which takes effect only if doPaste has finished, and drops the state
     * so later clicks return early.
     */
    protected void onCancelled() {
        if (SecureFilesTask.securingUris != null) {
            if (securedUris != null && !securedUris.isEmpty())
                SecureFilesTask.securingUris.removeAll(securedUris);
        }

        dismissDialog(overwriteDialog);
        dismissDialog(mergeDialog);
        dismissDialog(errorDialog);
        notifyListener();
        state = null;
    }

    /**
     * Accepts null; any throwable from dismissing is swallowed.
     */
    private static void dismissDialog(Dialog d) {
        try {
            if (d != null && d.isShowing())
                d.dismiss();
        } catch (Throwable e) {
            //do nothing
        }
    }

    /**
     * Clearing finished before calling out makes this fire at most once, although both onCancelled
     * and the runnable from doPaste call it. After a resume (_pastedItems set) results go out as
     * URIs, otherwise as the entry list.
     */
    private void notifyListener () {
        if (finished) {
            finished = false;
           PasteResultListener listener = (PasteResultListener) host.getCallback();
            if (listener != null) {
                if (state._pastedItems == null) {
                    listener.onEntriesPasted(pastedEntries);
                } else {
                    listener.onUrisPasted(state._pastedItems);
                }
            }
        }
    }

    /**
     * Called when the destination already exists. It throws Message when a folder would land on a
     * file or a file on a folder. The choice comes from one of three places: a same-folder paste
     * duplicates when allowSameFolderDuplicate allows it, a stored apply-for-all answer is reused,
     * or the worker blocks until the dialog is answered. Returns true only when the entry was
     * skipped and its frame already popped, so callers return false and the loop does not pop
     * twice.
     */
    private boolean resolveConflict(boolean dir, NameTakenChecker pmf) throws Message {
        if (currentFrame.destEntry != null) {
            if (dir && !currentFrame.destEntry.isDirectory()) {
                throw new Message(host.getContext().getString(R.string.folder_over_file_msg), false);
            } else if (!dir && currentFrame.destEntry.isDirectory()) {
                throw new Message(host.getContext().getString(R.string.file_over_folder_msg), false);
            }
        }

        final String displayName = currentName;
        Uri u = sourceEntry.getParentUri();

        // For storage targets the source parent is first turned into its SAF URI, so that it can
        // be compared with the target folder URI.
        if ("storage".equals(state._targetFolderUri.getScheme())) {
            Uri safUri = SafRequestOp.getSafUri(sourceEntry.getParentUri());
            if (safUri != null) {
                u = safUri;
            }
        }

        if (u.equals(state._targetFolderUri) && allowSameFolderDuplicate()) {
            overwriteType = OverwriteType.Duplicate;
        } else {
            // stored choice: 1 overwrite, 2 duplicate, 3 skip
            int applyOption = dir ? state._applyForAllDirs : state._applyForAll;
            switch (applyOption) {
                case 1:
                    overwriteType = OverwriteType.Overwrite;
                    break;
                case 2:
                    overwriteType = OverwriteType.Duplicate;
                    break;
                case 3:
                    overwriteType = OverwriteType.Skip;
                    break;
                default:
                    // The flags are set under lock before publishing, and the loop publishes again
                    // after each wake-up, so wakeUp from a new host shows the question again
                    // there. An interrupt ends the wait with a RuntimeException only if the task
                    // is cancelled; otherwise the wait continues.
                    synchronized (lock) {
                        this.conflictIsDir = dir;
                        this.conflictName = displayName;
                        this.conflictFolder = PasteTask.this.displayName == null ? getDisplayName(destUri) : PasteTask.this.displayName;
                        awaitingOverwrite = true;
                        host.beginInteraction();
                        try {
                            activity = host.requestAttention(TextUtils.replace(
                                    dir ? getMergeMessage() : getOverwriteMessage(),
                                    placeholderArgs,
                                    new CharSequence[] {conflictName, conflictFolder}));

                            while(awaitingOverwrite) {
                                try {
                                    publishProgress(new TaskProgressStatus[] {null});
                                    lock.wait();
                                } catch (InterruptedException ex) {
                                    if (isCancelled()) {
                                        throw new RuntimeException();
                                    }
                                }
                            }
                        } finally {
                            host.endInteraction();
                        }
                        break;
                    }
            }
        }

        // Duplicate renames the entry to the first name the checker does not report as taken, and
        // destName follows so the writers use the new name.
        if (overwriteType == OverwriteType.Overwrite) {
            state._write = true;
        } else if (overwriteType == OverwriteType.Duplicate) {
            state._write = true;
            currentName = uniqueName(destName, pmf);
            destName = currentName;
        } else {
            synchronized (this) {
                if (isCancelled())
                    return false;
                currentFrame._result |= 1;
                state.pop();
                return true;
            }
        }
        return false;
    }

    /**
     * Creates or copies a folder on a target that is not handled through java.io.File. It looks
     * for a same-named entry among the parent's destination entries and resolves the clash. It
     * then creates the folder through FileEntryFactory, or lets the server copy or move the whole
     * folder within one cloud account. Returns recordResult's value, or false when skipped or
     * cancelled.
     */
    private boolean pasteFile() throws FolderNotFoundException, Message, NeedZipEncodingException {
        final List<IListEntry> targets = parentFrame.listDestEntries();
        ArrayList<String> namesakesWeService = null;
        // With type 2, names may repeat. On the first pass the URIs of all same-named entries are
        // remembered. Once _write is set, the first listed entry whose URI is not among them is
        // taken as the destination.
        if (targetAccountType == 2) {
            //if _write != null than target is calculated
            if (state._write == null) {
                for (IListEntry entry : targets) {
                    String targetName = entry.getName();
                    if (currentName.equals(targetName)) {
                        if (namesakesWeService == null)
                            namesakesWeService = new ArrayList<>();
                        namesakesWeService.add(entry.getUri().toString());
                    }
                }
            } else {
                if (state._originalDestNamesakes != null) {
                    for (IListEntry entry : targets) {
                        String entryUri = entry.getUri().toString();

                        for (String namesake : state._originalDestNamesakes) {
                            if (entryUri.equals(namesake)) {
                                entryUri = null;
                                break;
                            }
                        }

                        if (entryUri != null) {
                            currentFrame.destEntry = entry;
                            break;
                        }
                    }
                }
            }
        } else if (targets != null) {
            for (IListEntry entry : targets) {
                String targetName = entry.getFileName();
                // Type 0 matches names ignoring case, other types match exactly.
                boolean existing = targetAccountType == 0 ? currentName.equalsIgnoreCase(targetName) :
                                    currentName.equals(targetName);
                if (existing) {
                    currentFrame.destEntry = entry;
                    break;
                }
            }
        }

        // A found destination means a clash; resolveConflict runs only while _write is still null,
        // that is on the first pass for this frame.
        if (currentFrame.destEntry != null) {
            overwriteType = OverwriteType.Overwrite;
        }
        if (state._write == null) {
            if (overwriteType == OverwriteType.Overwrite) {
                if (resolveConflict(true, new NameTakenChecker() {
                    @Override public boolean isTaken(String name) {
                        if (targetAccountType != 2 && targets != null) {
                            for (IListEntry entry : targets) {
                                  boolean existing =
                                          targetAccountType == 0 ?
                                                  entry.getName().equalsIgnoreCase(name) :
                                                  entry.getName().equals(name);

                                if (existing) {
                                    return true;
                                }
                            }
                            return false;
                        }
                        return false;
                    }
                })) {
                    return false;
                }
            }

            // The decision and its namesakes are stored together under the task monitor, and not
            // at all once cancelled.
            synchronized (this) {
                if (isCancelled())
                    return false;
                state._write = true;
                if (namesakesWeService != null) {
                    state._originalDestNamesakes = new String[namesakesWeService.size()];
                    namesakesWeService.toArray(state._originalDestNamesakes);
                }
            }
        }

        // Outside a same-account cloud, the folder is made by createFolder with the possibly
        // renamed currentName.
        if (!FileEntryFactory.isMsCloudUri(destUri) || !sameAccount) {
            currentFrame.destEntry = FileEntryFactory.createFolder(destUri, currentName, getTargetAccount());
        } else {
            Files.DeduplicateStrategy strategy = null;
            // Overwrite means merge: no server call is made, the existing folder found above stays
            // the destination, and its children are pasted one by one. With no clash overwriteType
            // is still Skip, which maps to the fail strategy; Duplicate maps to duplicate.
            if (overwriteType == OverwriteType.Overwrite) {
                strategy = null;
                deduplicated = false;
            } else if (overwriteType == OverwriteType.Duplicate) {
                strategy = Files.DeduplicateStrategy.duplicate;
                deduplicated = true;
            } else {
                strategy = Files.DeduplicateStrategy.fail;
                deduplicated = true;
            }

            if (deduplicated) {
                CloudStorageApi transaction = LoginManager2.get(AppContext.get()).getStorageApi();
                String accountName = LoginManager2.get(AppContext.get()).getUserId();
                FileId fromUri = CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(sourceEntry.getUri()), accountName);
                FileId toUri = CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(destUri), accountName);
                if (!state._isCut) {
                    // The server copies asynchronously. Its progress is polled once a second until
                    // completed is set, a reported error code becomes an ApiException, and the
                    // polled count goes to onBytesRead.
                    long opId = transaction.copyFolderAsync(fromUri, toUri, strategy).execute();
                    while (true) {
                        FileOpProgress progress = transaction.getProgress(Long.valueOf(opId)).execute();
                        if (progress.getCompleted() != null) {
                            if (progress.getErrorCode() != null) {
                                throw new ApiException(progress.getErrorCode());
                            }
                            break;
                        } else {
                            onBytesRead(progress.getBytesTransaction());
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                    }
                    currentFrame.destEntry = currentFrame._node.entry;
                } else {
                    // The server move takes the source away, so cutDone stops the later delete.
                    cutDone = true;
                    FileResult copyFile = transaction.move(fromUri, toUri, strategy).execute();
                    currentFrame.destEntry = FileEntryFactory.createMsCloudEntry(accountName, copyFile);
                }
            }
        }

        if (currentFrame.destEntry == null)
            throw new RuntimeException(); //should never happen;

        return recordResult();
    }

    /**
     * Creates a folder on a java.io.File target. A file of the same name throws, and an existing
     * folder counts as a clash to merge, duplicate or skip. A same-account cut that is not a merge
     * renames the whole source folder into place and drops its child nodes, so nothing below is
     * visited. Otherwise mkdir makes the folder, or a merge reuses the existing one, and
     * pasteCurrent pushes the children afterwards.
     */
    private boolean pasteDirectory() throws Message, IOException {
        File dest = new File(destUri.getPath(), destName);
        if (dest.isFile()) {
            throw new Message(host.getContext().getString(R.string.folder_over_file_msg), false);
        } else if (dest.isDirectory()) {
            overwriteType = OverwriteType.Overwrite;
        }

        if (state._write == null) {
            if (overwriteType == OverwriteType.Overwrite) {
                if (resolveConflict(true, new NameTakenChecker() {
                    @Override public boolean isTaken(String name) {
                        return new File(destUri.getPath(), name).exists();
                    }
                })) {
                    return false;
                }
            }
            state._write = true;
        }

        // Rebuilt because resolveConflict may have changed destName for a duplicate.
        dest = new File(destUri.getPath(), destName);
        cutDone = sameAccount && state._isCut &&
                overwriteType != OverwriteType.Overwrite;
        if (cutDone) {
            synchronized (this) {
                if (isCancelled())
                    return false;
                // If the rename fails, cutDone becomes false and the code falls through to mkdir,
                // so the children are copied and the source is deleted afterwards.
                cutDone = ((FileListEntry) sourceEntry)._file.renameTo(dest);
                if (cutDone) {
                    currentFrame.destEntry = new FileListEntry(dest);
                    FileEntryFactory.notifyFileChanged(((FileListEntry)sourceEntry)._file);
                    FileEntryFactory.notifyFileChanged(dest);
                    //remove children and child stack frames made for them
                    currentFrame._node._children = null;
                    return recordResult();
                }
            }
        }

        if (overwriteType != OverwriteType.Overwrite) {
            if (!dest.mkdir())
                throw new IOException();
        }
        currentFrame.destEntry = new FileListEntry(dest);
        FileEntryFactory.notifyFileChanged(dest);

        return recordResult();
    }

    /**
     * Writes one file onto a java.io.File target. After the clash check, a same-account cut first
     * tries a rename; if that is not possible the bytes are copied through uploadFile with
     * progress reporting. A partly written destination is deleted when the upload throws.
     */
    private boolean pasteFileContent() throws Message, IOException {
        File dest = new File(destUri.getPath(), destName);
        // Starts the frame's result bits from zero before this write attempt.
        currentFrame._result = 0;
        if (dest.isDirectory()) {
            throw new Message(host.getContext().getString(R.string.file_over_folder_msg), false);
        } else if (dest.isFile()) {
            overwriteType = OverwriteType.Overwrite;
        }

        if (state._write == null) {
            if (overwriteType == OverwriteType.Overwrite) {
                if (resolveConflict(false, new NameTakenChecker() {
                    @Override public boolean isTaken(String name) {
                        return new File(destUri.getPath(), name).exists();
                    }
                })) {
                    return false;
                }
            }
            state._write = true;
        }

        dest = new File(destUri.getPath(), destName);
        // When overwriting, the old file is deleted before a rename can take its place. A failed
        // delete disables the rename path, and the file is streamed instead.
        cutDone = sameAccount && state._isCut &&
                (overwriteType == OverwriteType.Overwrite ?
                        dest.delete() :
                        true);
        if (cutDone) {
            synchronized (this) {
                if (isCancelled())
                    return false;

                // Only a FileListEntry can be renamed; any other source falls back to streaming.
                cutDone = (sourceEntry instanceof FileListEntry) ? ((FileListEntry) sourceEntry)._file.renameTo(dest) : false;
                if (cutDone) {
                    FileEntryFactory.notifyFileChanged(((FileListEntry)sourceEntry)._file);
                    FileEntryFactory.notifyFileChanged(dest);
                    currentFrame.destEntry = new FileListEntry(dest);
                    return recordResult();
                }
            }
        }

        InputStream stream = null;
        try {
            // A zip source with a pending member path reads only that member; the path is cleared
            // after one use.
            if (zipEntryPath != null && sourceEntry instanceof ZipFileEntry) {
                stream = ((ZipFileEntry) sourceEntry).getInputStream(zipEntryPath);
                zipEntryPath= null;
            } else {
                stream = sourceEntry.getInputStream();
            }

            // Wrapped so that reads report progress to this task's onBytesRead.
            stream = new ProgressNotificationInputStream(stream, this);
            try {
                currentFrame.destEntry = FileEntryFactory.uploadFile(destUri, destName, stream, null, sourceEntry, null);
            } catch (Throwable e) {
                dest.delete();
                throw e;
            }

            if (currentFrame.destEntry == null)
                throw new RuntimeException(); //should never happen;
            FileEntryFactory.notifyFileChanged(dest);
        } finally {
            IOUtils.close((Closeable) null);
            IOUtils.close(stream);
        }

        return recordResult();
    }

    /**
     * Writes one file to a target not handled through java.io.File. checkExisting handles the
     * clash, and a non-null answer ends the frame there. Within one cloud account the server
     * copies or moves the file with a strategy matching overwriteType. Otherwise the bytes are
     * streamed through uploadFile, which also receives the existing destEntry.
     */
    private boolean pasteStreamed() throws Message, IOException {
        currentFrame._result = 0;
        Boolean ret = checkExisting();
        if (ret != null)
            return ret;

        if (FileEntryFactory.isMsCloudUri(destUri) && sameAccount) {
            CloudStorageApi transaction = LoginManager2.get(AppContext.get()).getStorageApi();
            String accountName = LoginManager2.get(AppContext.get()).getUserId();
            FileId fromUri = CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(sourceEntry.getUri()), accountName);
            FileId toUri = CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(destUri), accountName);

            Files.DeduplicateStrategy strategy = null;
            // With no clash overwriteType is still Skip, which maps to the fail strategy.
            if (overwriteType == OverwriteType.Duplicate) {
                strategy = Files.DeduplicateStrategy.duplicate;
            } else if (overwriteType == OverwriteType.Overwrite) {
                strategy = Files.DeduplicateStrategy.override;
            } else {
                strategy = Files.DeduplicateStrategy.fail;
            }

            if (state._isCut) {
                cutDone = true;
                FileResult moveFile = transaction.move(fromUri, toUri, strategy).execute();
                currentFrame.destEntry = FileEntryFactory.createMsCloudEntry(accountName, moveFile);
                // Reports the new URI of the moved source through onFileMoved.
                FileEntryFactory.onFileMoved(sourceEntry.getUri(), currentFrame.destEntry.getUri(), null);
            } else {
                FileResult copyFile = transaction.copy(fromUri, toUri, strategy).execute();
                currentFrame.destEntry = FileEntryFactory.createMsCloudEntry(accountName, copyFile);
            }

        } else {
            InputStream stream = null;
            try {
                if (zipEntryPath != null && sourceEntry instanceof ZipFileEntry) {
                    stream = ((ZipFileEntry) sourceEntry).getInputStream(zipEntryPath);
                    zipEntryPath= null;
                } else {
                    stream = sourceEntry.getInputStream();
                }

                stream = new ProgressNotificationInputStream(stream, this);

                currentFrame.destEntry = FileEntryFactory.uploadFile(destUri, destName, stream, getTargetAccount(), sourceEntry, currentFrame.destEntry);

                if (currentFrame.destEntry == null)
                    throw new RuntimeException(); //should never happen;

            } finally {
                IOUtils.close(stream);
            }
        }

        return recordResult();
    }

    /**
     * Loads the entries of the current target dir.
     */
    protected List<IListEntry> getTargetEntries() throws FolderNotFoundException, NeedZipEncodingException {
        return parentFrame.listDestEntries();
    }

    /**
     * Checks whether the current entry already exists in the target.
     * Returns false if the entry was skipped or the task was cancelled,
     * null if pasting shall go on.
     */
    protected final Boolean checkExisting() throws FolderNotFoundException, Message, NeedZipEncodingException {

        final List<IListEntry> targets = getTargetEntries();
        ArrayList<String> originalDestNamesakes = null;

        // Same matching as in pasteFile, but the clash is resolved as a file clash
        // (resolveConflict with dir false).
        if (targetAccountType == 2) {
            //if _write != null than target is calculated
            if (state._write == null) {
                for (IListEntry entry : targets) {
                    String targetName = entry.getName();
                    if (currentName.equals(targetName)) {
                        if (originalDestNamesakes == null)
                            originalDestNamesakes = new ArrayList<String>();
                            originalDestNamesakes.add(entry.getUri().toString());
                        }
                    }
            } else {
                if (state._originalDestNamesakes != null) {
                    for (IListEntry entry : targets) {
                        String entryUri = entry.getUri().toString();

                        for (String namesake : state._originalDestNamesakes) {
                            if (entryUri.equals(namesake)) {
                                entryUri = null;
                                break;
                            }
                        }

                        if (entryUri != null) {
                            currentFrame.destEntry = entry;
                            break;
                        }
                    }
                }
            }
        } else if (targets != null) {
            for (IListEntry entry : targets) {
                String targetName = entry.getFileName();
                boolean existing = targetAccountType == 0 ? currentName.equalsIgnoreCase(targetName) :
                        currentName.equals(targetName);
                if (existing) {
                    currentFrame.destEntry = entry;
                    break;
                }
            }
        }

        if (currentFrame.destEntry != null) {
            overwriteType = OverwriteType.Overwrite;
        }
        if (state._write == null) {
            if (overwriteType == OverwriteType.Overwrite) {
                if (resolveConflict(false, new NameTakenChecker() {
                    @Override public boolean isTaken(String name) {
                        if (targetAccountType != 2 && targets != null) {
                            for (IListEntry entry : targets) {
                                boolean existing =
                                        targetAccountType == 0 ?
                                                entry.getName().equalsIgnoreCase(name) :
                                                entry.getName().equals(name);

                                if (existing) {
                                    return true;
                                }
                            }
                            return false;
                        }
                        return false;
                    }
                })) {
                    return false;
                }
            }

            // The decision and its namesakes are stored under the task monitor, and not at all
            // once cancelled.
            synchronized (this) {
                if (isCancelled())
                    return false;
                state._write = true;
                if (originalDestNamesakes != null) {
                    state._originalDestNamesakes = new String[originalDestNamesakes.size()];
                    originalDestNamesakes.toArray(state._originalDestNamesakes);
                }
            }
        }
        return null;
    }

    /**
     * Records the result from copying an entry.
     */
    protected final synchronized boolean recordResult() {
        // Synchronized with getPersistentState, so nothing is recorded once the state has been
        // handed off; returning false then keeps the frame on the stack.
        if (stopped)
            return false;

        // Bit 2 marks the frame written and bit 4 overwritten; bit 1, set elsewhere, marks a
        // skipped or failed frame.
        currentFrame._result |= 2;
        if (overwriteType == OverwriteType.Overwrite)
            currentFrame._result |= 4;

        currentFrame._myUri = currentFrame.destEntry.getUri();

        //remember the top level results for the listener
        if (state._stack.size() == 2) {
            // A stack of size 2 means the frame lies directly under the root, so it is one of the
            // items the user pasted. Only those reach the listener, and after a resume they are
            // kept as URIs.
            if (state._pastedItems != null)
                state._pastedItems.add(currentFrame._myUri);
            else if (overwriteType == OverwriteType.Overwrite) {
                overwrittenEntries.put(currentFrame.destEntry.getUri(), currentFrame.destEntry);
            } else
                pastedEntries.add(currentFrame.destEntry);
        }

        state._write = false;
        return true;
    }

    /**
     * Executes the paste operation for the current stack frame.
     *
     * @return true if the current frame is done and can be popped
     */
    protected boolean pasteCurrent() throws FileEncryptionException, CanceledException, Message, IOException {
        // With encryption requested and enabled, an unsecured entry goes to pasteInto. Otherwise a
        // file is written once. A folder is written on its first visit and re-entered after each
        // child, pushing the next child and returning false each time, until none are left. Only
        // then, for a cut that was not skipped, is the source deleted, so a folder goes after its
        // contents.
        boolean done = true;

        if (!encrypt || !CryptoSettings.isEnabled() || sourceEntry == null || sourceEntry.isDirectory()
                || sourceEntry.isSecured()) {
            if (sourceEntry != null && !sourceEntry.isDirectory()) {
                PersistentPasteState.StackFrame myParentFrame = parentFrame;
                Uri myDestUri = destUri;

                // A secured file goes into the secured folder of the destination.
                // parentFrame._myUri and destUri are switched to that folder for the write and
                // restored afterwards, and destName takes the source's stored name.
                if (sourceEntry.isSecured()) {
                    IListEntry destFolder = SecuredNames.getSecuredFolder(parentFrame._myUri, getTargetAccount());
                    if (destFolder != null) {
                        myParentFrame = parentFrame;
                        myDestUri = destUri;

                        displayName = getDisplayName(destUri);
                        displayName = SecuredNames.toDisplayName(displayName.toString(), true);
                        destName = sourceEntry.getName();
                        parentFrame._myUri = destFolder.getUri();
                        destUri = parentFrame._myUri;
                    }
                }

                // A _write of false, left by recordResult on an earlier visit, skips writing this
                // frame again.
                if (state._write == null || state._write) {
                    // Cutting a file into the folder it already lives in changes nothing, and
                    // cutDone keeps the source from being deleted.
                    if (state._isCut && destUri.equals(sourceEntry.getParentUri())) {
                        cutDone = true;
                        done = true;
                    } else {
                        // Adds the source extension when the name lacks it. For example,
                        // currentName "Report" with extension "pdf" becomes "Report.pdf", while
                        // "Report.PDF" is kept because the name is lowercased for the test. Names
                        // ending in .dotx are left as they are.
                        String extension = sourceEntry.getExtension();

                        if (extension != null && extension.length() > 0) {
                            String currName = currentName.toLowerCase(Locale.ENGLISH);
                            boolean hasExtension = currName.endsWith("." + extension);

                            if (!hasExtension && !"".equals(extension) && !currName.endsWith(".dotx")) {
                                currentName = currentName + "." + extension;
                                destName = currentName;
                            }
                        }

                        // java.io.File targets use pasteFileContent, all others pasteStreamed.
                        if (hasNoTarget()) {
                            done = pasteFileContent();
                        } else {
                            done = pasteStreamed();
                        }
                    }
                }

                // Restores the destination switched for a secured file and forgets the folder name
                // used in dialogs.
                parentFrame = myParentFrame;
                parentFrame._myUri = myDestUri;
                destUri = myDestUri;
                destName = currentName;
                displayName = null;

            } else {
                if (sourceEntry != null) {

                    if (sourceEntry.isSecured()) {
                        destName = sourceEntry.getName();
                    }

                    if (state._write == null || state._write) {
                        if (hasNoTarget()) {
                            done = pasteDirectory();
                        } else {
                            done = pasteFile();
                        }
                    }

                    destName = currentName;

                    // A folder just written while encryption is requested is queued for securing
                    // through SecureFilesTask.collect.
                    if (CryptoSettings.isEnabled() && !sourceEntry.isSecured()) {
                        if (encrypt && currentFrame._myUri != null) {
                            IListEntry writtenEntry = FileEntryFactory.createEntry(currentFrame._myUri, (String) null);
                            if (writtenEntry != null) {
                                SecureFilesTask.collect(writtenEntry, 0, pendingSecureEntries,
                                        securedEntries, encryptedUris);
                            }
                        }
                    }

                }

                //push a frame for the next child of the folder
                if (done) {
                    // Children are taken from the end of the list. When the state reports _popped,
                    // the last child is removed first, so the child handled before is not pushed
                    // again. No children are pushed for a folder the server handled as a whole.
                    ArrayList<PersistentPasteState.EntryTree> children = currentFrame._node.getChildren();
                    if (children != null && children.size() > 0) {
                        synchronized (this) {
                            if (isCancelled())
                                return false;

                            if (state._popped) {
                                children.remove(children.size() - 1);
                            }

                            if (!deduplicated && children.size() > 0) {
                                PersistentPasteState.StackFrame newLevel = state.new StackFrame();
                                newLevel._node = children.get(children.size() - 1);
                                state.push(newLevel);
                                return false;
                            }
                            deduplicated = false;
                        }
                    }
                }
            }
        } else {
            // Encrypting path. The source is deleted after encryption only for a cut whose source
            // has not been moved already and whose frame was not skipped.
            return pasteInto(destUri, sourceEntry != null && state._isCut && !cutDone && (currentFrame._result & 1) == 0);
        }

        //optional removal of file if it was cutted and written successfully
        if (sourceEntry != null && state._isCut &&
                (currentFrame._result & 1) == 0) {
            // Runs for a file once it is written, and for a folder only after its last child,
            // because a folder returns false while children remain.
            try {
                if (!cutDone) {
                    sourceEntry.delete();
                }
                if ((currentFrame._node != null) && (currentFrame.destEntry != null))
                    FileEntryFactory.onFileMoved(currentFrame._node._uri, currentFrame.destEntry.getUri(), null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return done;
    }

    protected int getPasteMessageRes() {
        return R.string.paste_prep_msg;
    }

    /**
     * On the first run it turns the URI list into a root frame whose node holds all entries. It
     * then decides the target kind and sameAccount, and loops on the top frame until the stack is
     * empty or the task is cancelled. A frame is popped when pasteCurrent reports it done, or
     * after an error the user did not retry. Entries queued for securing are handled at the end.
     */
    protected void runPasteLoop() throws CanceledException, FolderNotFoundException, Message, NeedZipEncodingException {
        synchronized (this) {
            if (isCancelled()) {
                return;
            }

            if (pendingSecureEntries == null) {
                pendingSecureEntries = new ArrayList<>();
            }

            if (securedEntries == null) {
                securedEntries = new HashMap<>();
            }

            // A resumed run keeps its results as URIs in _pastedItems, so these collections are
            // needed only for a fresh run.
            if (state._pastedItems == null) {
                pastedEntries = new ArrayList<>();
                overwrittenEntries = new HashMap<>();
                pastedUris = new HashSet<>();
            }
        }

        //the source account decides whether the paste can be done inside one account
        BaseAccount baseAccount = state.baseUri.getScheme().equals("account") ?
                CollaborationSettings.getAccount(state.baseUri) :
                null;

        progressStatus = new TaskProgressStatus();
        targetUri = state._targetFolderUri;

        // Initialize the stack with the data we've been given initially.
        if (state._stack == null) {
            // Building the tree can take time, so an indeterminate progress is shown first.
            progressStatus.indeterminate = true;
            progressStatus.message = host.getContext().getString(getPasteMessageRes());
            publishProgress(new TaskProgressStatus[] {progressStatus});

            IListEntry[] files = new IListEntry[state._filesToPaste.size()];
            int edx = 0;

            for (int idx = 0; idx < state._filesToPaste.size(); idx++) {
                Uri uri = state._filesToPaste.get(idx);
                IListEntry f;
                // content URIs are wrapped as ContentEntry; all others go through
                // FileEntryFactory.
                if (uri.getScheme().equals("content"))
                    f = new ContentEntry(uri, null);
                else
                    f = FileEntryFactory.createEntry(uri, "");

                // Entries that could be created are packed at the front of files, with edx as
                // their count. A missing one is reported: Retry steps idx back to try the same URI
                // again, and Skip moves on.
                if (f != null)
                    files[edx++] = f;
                else {
                    String source = FileEntryFactory.getFileName(uri);
                    boolean retry = handlePasteError(
                            new FileNotFoundException(source),
                            false, source, getDisplayName(targetUri));
                    if (retry)
                        idx--;
                }
            }

            //a folder must not be pasted into itself or one of its subfolders
            if (StorageUtils.isAncestor(state.baseUri, targetUri)) {
                // Checked only when the source base is an ancestor of the target; each kept entry
                // is then tested, from the last to the first.
                for (int idx = edx; idx > 0;) {
                    idx--;
                    if (StorageUtils.isAncestor(files[idx].getUri(), targetUri)) {
                        throw new Message(host.getContext().getString(R.string.incest_err), false);
                    }
                }
            }

            // The root frame's _myUri is the target folder, which becomes the destUri of each
            // top-level entry.
            PersistentPasteState.StackFrame frame = state.new StackFrame();
            frame._node = state.new EntryTree(state.baseUri, files, edx);
            frame._myUri = state._targetFolderUri;

            synchronized (this) {
                if (isCancelled())
                    return;
                // The URI list is dropped once the stack exists, so a resumed run skips this whole
                // block.
                state._stack = new ArrayList<>();
                state.push(frame);
                state._filesToPaste = null;
            }
        }

        // The target scheme decides the writers: an account gives a BaseAccount target, the other
        // listed schemes give their scheme string, and any other scheme leaves target null.
        if (targetUri.getScheme().equals("account")) {
            this.target = CollaborationSettings.getAccount(targetUri);
            this.targetAccountType = CollaborationSettings.getAccountType(getTargetAccount());
        } else if (targetUri.getScheme().equals("ftp")) {
            target = new String(targetUri.getScheme());
        } else if (targetUri.getScheme().equals("")) {
            target = new String(targetUri.getScheme());
        } else if (targetUri.getScheme().equals("storage")) {
            target = new String(targetUri.getScheme());
        }

        // For java.io.File targets, the source counts as the same place only if it has no account
        // and none of the schemes that get a scheme target. Two MsCloud accounts count as the
        // same. Otherwise the target object must equal the source account.
        if (hasNoTarget()) {
            sameAccount = baseAccount == null && (!state.baseUri.getScheme().equals("ftp")
                    && !state.baseUri.getScheme().equals("")
                    && !state.baseUri.getScheme().equals("storage"));
        } else if (target instanceof BaseAccount && baseAccount != null &&
                ((BaseAccount)target).getType() == AccountType.MsCloud &&
                baseAccount.getType() == AccountType.MsCloud) {
            sameAccount = true;
        } else {
            sameAccount = target.equals(baseAccount);
        }

        // The debug flag forces the copy paths instead of renames and server operations.
        if (DebugFlags.SLOW_PASTE.on) {
            sameAccount = false;
        }

        //progress status total value.
        progressStatus.indeterminate = false;
        // The root node's size is the progress maximum.
        progressStatus.max = getTreeSize(state._stack.get(0)._node);

        // Go!
        do {
            this.currentFrame = state._stack.get(state._stack.size() - 1);
            this.parentFrame = null;
            currentName = this.currentFrame._node._name;

            if (trimLeadingDot && currentName != null && currentName.startsWith(".")) {
               currentName = currentName.substring(1);
            }

            destName = currentName;
            destUri = null;

            sourceEntry = null;
            cutDone = false;
            // Each round starts with no clash assumed; the writers switch to Overwrite when they
            // find the destination.
            overwriteType = OverwriteType.Skip;

            try {
                // The root frame (stack size 1) has no source entry; pasteCurrent then only pushes
                // the next top-level entry.
                if (state._stack.size() > 1) {
                    if (state._stack.size() <= 1 ||
                            state._stack.get(state._stack.size() - 1) != this.currentFrame) {
                        throw new IllegalStateException();
                    }

                    sourceEntry = currentFrame._node.entry;

                    if (sourceEntry == null) {
                        //nothing to paste for this frame, drop it
                        currentFrame._result = 0;
                        synchronized (this) {
                            if (!this.isCancelled()) {
                                state.pop();
                            }
                            // When cancelled, the frame stays in place and the loop condition ends
                            // the run.
                            continue;
                        }
                    }

                    parentFrame = state._stack.get(state._stack.size() - 2);
                    destUri = parentFrame._myUri;
                }

                progressStatus.fileName = currentName;
                progressStatus.progress = state._currentProgress;
                publishProgress(new TaskProgressStatus[] {progressStatus});

                // The pop happens under the task monitor after a cancel check, so the stack no
                // longer changes once cancellation has begun.
                if (pasteCurrent()) {
                    synchronized (this) {
                        if (this.isCancelled()) {
                            return;
                        }
                        state.pop();
                    }
                }
            } catch (final Throwable t) {
                if (isCancelled())
                    return;

                // SkipThis skips without a dialog. Otherwise handlePasteError asks the user. False
                // marks the frame with bit 1 and pops it; true leaves it on top so the next round
                // tries it again.
                if (t instanceof SkipThis ||
                        !handlePasteError(t, currentFrame._node._isDir, currentName,
                                displayName == null ? getDisplayName(destUri) : displayName)) {
                    synchronized (this) {
                        if (isCancelled())
                            return;
                        currentFrame._result |= 1;
                        state.pop();
                    }
                }
            }
        } while (!isCancelled() && state._stack.size() > 0);

        secureRemaining();
    }

    /**
     * Does nothing when cancelled, when crypto is disabled or when nothing is queued.
     */
    private void secureRemaining() {
        if (isCancelled()) {
            return;
        }

        if (!CryptoSettings.isEnabled()) {
            return;
        }

        if (pendingSecureEntries == null || pendingSecureEntries.size() <= 0) {
            return;
        }

        for (int i = pendingSecureEntries.size() - 1; i >= 0; i--) {
            if (isCancelled()) {
                return;
            }

            PendingSecureEntry pendingSecureEntry = pendingSecureEntries.get(i);
            SecureFilesTask.secure(pendingSecureEntry.entry, pendingSecureEntry.level, encryptedUris);
        }
    }

    /**
     * Blocks the worker until the user answers and returns whether to retry. A
     * PasswordInvalidException waits for the password dialog instead and then returns the retry
     * flag as it stands. Any other error sets errorPending and the item's name and folder for the
     * dialog text, waits until onClick clears the flag, and clears pasteError. An interrupt while
     * cancelled returns false.
     */
    private boolean handlePasteError(final Throwable t, boolean conflictIsDir,
                                     String conflictName,
                                     CharSequence conflictFolder) {
        synchronized (lock) {
            if (t instanceof PasswordInvalidException) {
                awaitingPassword = true;

                host.beginInteraction();
                try {
                    activity = host.requestAttention(host.getContext().getString(R.string.extract_password_prompt));
                    while(awaitingPassword) {
                        try {
                            publishProgress(new TaskProgressStatus[] {null});
                            lock.wait();
                        } catch (InterruptedException ex) {
                            if (isCancelled()) {
                                return false;
                            }
                        }
                    }
                } finally {
                    host.endInteraction();
                }
            } else {
                errorPending = true;
                this.conflictIsDir = conflictIsDir;
                this.conflictName = conflictName;
                this.conflictFolder = conflictFolder;
                pasteError = t;

                // The same text goes to requestAttention here as into the error dialog built by
                // onProgressUpdate.
                String errorMsg = getErrorMessage();
                SpannableStringBuilder sb = new SpannableStringBuilder();
                if (!TextUtils.isEmpty(this.conflictName) && !TextUtils.isEmpty(this.conflictFolder)) {
                    sb.append(TextUtils.replace(this.conflictIsDir ? getDirErrorText() : getFileErrorText(),
                            placeholderArgs, new CharSequence[] {this.conflictName, this.conflictFolder}));
                }

                sb.append("\n\n");

                sb.append(errorMsg);

                host.beginInteraction();
                activity = host.requestAttention(sb);
                while (errorPending) {
                    try {
                        publishProgress(new TaskProgressStatus[] {null});
                        lock.wait();
                    } catch (InterruptedException ex) {
                        if (isCancelled()) {
                            host.endInteraction();
                            return false;
                        }
                    }
                }
                host.endInteraction();

                pasteError = null;
            }

            return retry;
        }
    }

    /**
     * Shows the last status again on the host; does nothing before the first update.
     */
    @Override
    public final void refreshProgress() {
        if (lastStatus == null)
            return;
        host.showProgress(lastStatus);
    }

    /**
     * Message templates are loaded from the host's context on first use and cached for later
     * dialogs.
     */
    private CharSequence getOverwriteMessage() {
        if (overwriteMsg == null) {
            overwriteMsg = host.getContext().getText(R.string.overwrite_file_msg2);
        }
        return overwriteMsg;
    }

    private CharSequence getMergeMessage() {
        if (mergeMsg == null) {
            mergeMsg = host.getContext().getText(R.string.merge_folder_msg);
        }
        return mergeMsg;
    }

    /**
     * A cloud target with the user logged out gets a fixed message instead of the error's own
     * text.
     */
    private String getErrorMessage() {
        if (FileEntryFactory.isMsCloudUri(targetUri) && !LoginManager2.get(AppContext.get()).isLoggedIn()) {
            return AppContext.get().getString(R.string.ms_cloud_paste_error_logged_out);
        }
        return ErrorReporter.getMessage(host.getContext(), pasteError, null, null);
    }

    private CharSequence getFileErrorText() {
        if (fileErrorText == null) {
            fileErrorText = host.getContext().getText(getFileErrorResId());
        }
        return fileErrorText;
    }

    /**
     * Overridable resource for the text shown when a file fails.
     */
    protected int getFileErrorResId() {
        return R.string.file_paste_error_dir;
    }

    private CharSequence getDirErrorText() {
        if (dirErrorText == null) {
            dirErrorText = host.getContext().getText(R.string.dir_paste_error);
        }
        return dirErrorText;
    }

    /**
     * Runs on the UI thread for all three dialogs. For a clash, positive means overwrite or merge,
     * neutral duplicate and negative skip; with the box ticked the choice is stored for later
     * clashes of the same kind. For an error, positive retries, neutral skips and negative cancels
     * the task. The dialog reference is cleared and the waiting worker is notified under lock.
     */
    public void onClick(DialogInterface dialog, int which) {
        // After onCancelled or onPostExecute the state is gone, so late clicks are ignored.
        if (state == null) {
            return;
        }
        if (dialog == overwriteDialog || dialog == mergeDialog) {
            CheckBox cb = (CheckBox) ((AlertDialog) dialog)
                    .findViewById(R.id.apply_for_all);
            boolean checked = cb.isChecked();

            if (which == DialogInterface.BUTTON_POSITIVE) {
                overwriteType = OverwriteType.Overwrite;
                if (checked) {
                    if (conflictIsDir)
                        state._applyForAllDirs = 1;
                    else
                        state._applyForAll = 1;
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                overwriteType = OverwriteType.Skip;
                if (checked) {
                    if (conflictIsDir)
                        state._applyForAllDirs = 3;
                    else
                        state._applyForAll = 3;
                }
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                overwriteType = OverwriteType.Duplicate;
                if (checked) {
                    if (conflictIsDir)
                        state._applyForAllDirs = 2;
                    else
                        state._applyForAll = 2;
                }
            } else { //should never happen
                throw new IllegalStateException("Unidentified button press in overwrite/merge dialog.");
            }

            if (dialog == overwriteDialog) {
                overwriteDialog = null;
            } else if (dialog == mergeDialog){
                mergeDialog = null;
            }

            synchronized (lock) {
                awaitingOverwrite = false;
                lock.notify();
            }
        } else if (dialog == errorDialog) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                retry = true;
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                retry = false;
            } else {
                retry = false;
                cancel(true);
            }

            errorDialog = null;
            synchronized (lock) {
                errorPending = false;
                lock.notify();
            }
        }
    }

    /**
     * Adds the reported amount divided by 1024 to the progress reached before this entry, capped
     * at the top frame's _progressEnd. For example, with _currentProgress 100 and a report of
     * 2048, progress becomes 102 unless the cap is lower. Only a changed value is published, and
     * at most once per 16 ms.
     */
    @Override
    public final void onBytesRead(long progressInKB) {
        long newProgress = state._currentProgress + (
                progressInKB / 1024);
        ArrayList<PersistentPasteState.StackFrame> s = state._stack;
        newProgress = Math.min(newProgress, s.get(s.size() - 1)._progressEnd);
        if (newProgress != progressStatus.progress) {
            progressStatus.progress = newProgress;
            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 16) {
                lastProgressTime = now;
                publishProgress(new TaskProgressStatus[] {progressStatus});
            }
        }
    }

    @Override
    public final boolean shouldAbort() {
        return isCancelled();
    }

    /**
     * Stops and cancels the task under the task monitor, so recordResult stops recording. It then
     * folds the entries written so far into _pastedItems as URIs for the resumed task.
     */
    @Override
    public final Serializable getPersistentState() {
        if (state == null) {
            return null;
        }

        synchronized (this) {
            stopped = true;
            cancel(true);
        }
        state._pastedItems = new HashSet<>();

        if (pastedEntries != null) {
            for (IListEntry entry : pastedEntries) {
                state._pastedItems.add(entry.getUri());
            }
        }

        if (overwrittenEntries != null) {
            for (Uri overwrittenEntryUri : overwrittenEntries.keySet()) {
                state._pastedItems.add(overwrittenEntryUri);
            }
        }

        return state;
    }

    @Override
    public String getNotificationTitle() {
        return host.getContext().getString(R.string.pasting_notification_title);
    }

    /**
     * Generates a name that the checker does not report as taken,
     * by adding or increasing a " (n)" suffix before the extension.
     */
    public static String uniqueName(String name, NameTakenChecker pmf) {
        // For example, "notes" taken becomes "notes (1)", and "notes (1)" taken becomes "notes
        // (2)". Parentheses holding no number, as in "a (x)", give "a (x) (1)". The loop repeats
        // until the checker accepts the name.
        while (pmf.isTaken(name)) {
            String nameWithoutDot = name;
            String suffix = "";
            if (name.contains(".")) {
                int lastDot = name.lastIndexOf(46);
                nameWithoutDot = name.substring(0, lastDot);
                suffix = name.substring(lastDot);
            }
            // Only a stem that ends in ")" has its number raised; the part split off at lastDot
            // goes back on the end afterwards.
            int paren = nameWithoutDot.lastIndexOf(')');
            if (paren == nameWithoutDot.length() - 1) {
                int paroffs = nameWithoutDot.lastIndexOf('(') + 1;
                try {
                    int num = Integer.parseInt(nameWithoutDot.substring(
                            paroffs, paren));
                    name = nameWithoutDot.substring(0, paroffs) +
                            Integer.toString(num + 1) + ")";
                } catch (NumberFormatException ex) {
                    //no number in the parentheses
                    name = nameWithoutDot + " (1)";
                }
            } else {
                name = nameWithoutDot + " (1)";
            }
            name += suffix;
        }
        return name;
    }

    /**
     * notifyListener uses onEntriesPasted, onPostExecute uses onEntriesAndOverwritten, and both
     * use onUrisPasted after a resume.
     */
    public static interface PasteResultListener {
        public void onEntriesPasted(ArrayList<IListEntry> pastedEntries);
        public void onUrisPasted(Set<Uri> uris);
        public void onEntriesAndOverwritten(List<IListEntry> list, Map<Uri, IListEntry> overwrittenEntriesMap);
    }

    /**
     * Tells uniqueName whether a candidate is already used at the destination; each writer passes
     * one built over its own listing.
     */
    public static interface NameTakenChecker {
        boolean isTaken(String name);
    }

    /**
     * Thrown to skip the current entry without asking; runPasteLoop marks the frame as skipped and
     * pops it.
     */
    static class SkipThis extends Throwable {
    }

    @Override
    public final void cancelTask() {
        cancel(true);
    }

    /**
     * Returns the last path segment of the location, ignoring trailing slashes. For example,
     * "/sdcard/Docs/" trims to length 12, then b walks back from 11 to 8, just past the slash,
     * giving "Docs". When no segment is left, or the path is null, the location's name is used.
     * Returns null when FileEntryFactory knows no location.
     */
    protected static CharSequence getDisplayName(Uri u) {
        CharSequence ret = null;
        LocationInfo tbe = FileEntryFactory.getLocation(u);
        if (tbe != null) {
            CharSequence s = tbe.path;
            if (s != null) {
                int l = s.length();
                while (l > 0 && s.charAt(l - 1) == '/') {
                    --l;
                }
                int b = l - 1;
                while (b > 0 && s.charAt(b - 1) != '/') {
                    --b;
                }
                if (l > 0) {
                    ret = s.subSequence(b, l);
                }
            } else {
                ret = s;
            }
            if (ret == null) {
                ret = tbe.getName();
            }
        }
        return ret;
    }

    /**
     * Wakes the background thread if it waits for an answer from a dialog.
     */
    @Override
    public final void wakeUp() {
        // Waking makes the waiting loop publish again, so onProgressUpdate builds the question on
        // the current host and dismisses the old dialog.
        if ((overwriteDialog != null && awaitingOverwrite) ||
                (mergeDialog != null && awaitingOverwrite) ||
                (errorDialog != null && errorPending)) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Secures the current entry: a file is encrypted into the secured folder
     * of encryptContainerBaseUri (or of its own folder), a folder is queued for securing.
     * @return whether the current frame is done
     */
    protected final boolean pasteInto(Uri encryptContainerBaseUri, boolean deleteSrcAfterEncrypt) throws CanceledException, FolderNotFoundException, NeedZipEncodingException {
        // An unsecured file is encrypted into the secured folder. With no base given, that is the
        // secured folder of the source's own parent.
        if (sourceEntry != null && !sourceEntry.isDirectory() && !sourceEntry.isSecured()) {
            if (encryptContainerBaseUri == null)
                encryptContainerBaseUri = sourceEntry.isDirectory() ?
                        sourceEntry.getUri() :
                        sourceEntry.getParentUri();

           IListEntry securedFolderEntry = SecuredNames.getSecuredFolder(encryptContainerBaseUri, getTargetAccount());
            if (securedFolderEntry == null)
                throw new RuntimeException(); //should never happen;
            if (encryptedUris != null)
                encryptedUris.add(sourceEntry.getUri());
            // The paste state's target folder is redirected to the secured folder before
            // encrypting.
            getPasteState()._targetFolderUri = securedFolderEntry.getUri();
            return pasteSecured(sourceEntry, securedFolderEntry, deleteSrcAfterEncrypt);
        }

        // A folder is queued through collect; when collect returns true, the node's children are
        // dropped so they are not visited one by one. The folder itself is recorded as the result.
        if (sourceEntry != null && sourceEntry.isDirectory()) {
            if (SecureFilesTask.collect(sourceEntry, 0, pendingSecureEntries,
                    securedEntries, encryptedUris) && currentFrame._node != null) {
                currentFrame._node.dropChildren();
            }

            currentFrame.destEntry = sourceEntry;
            recordResult();
        }

        // Also reached for the root frame, where it pushes the next top-level entry.
        return pushNextChild();
    }

    /**
     * Encrypts srcEntry into the destEntry folder.
     */
    private boolean pasteSecured(IListEntry srcEntry, IListEntry destEntry, boolean deleteSrcAfterEncrypt) {
        // Marks the source as being secured, encrypts it under a free random name in destEntry,
        // optionally deletes the source, and moves its bookmark and recent-file record to the
        // secured file.
        try {
            if (!isCancelled() && CryptoSettings.isEnabled()) {
                if (SecureFilesTask.securingUris != null) {
                    Uri uri = srcEntry.getUri();
                    SecureFilesTask.securingUris.add(uri);
                    if (securedUris != null)
                        securedUris.add(uri);

                }

                //find a free random name for the secured file
                String secureName = UUID.randomUUID().toString();
                // Random UUID names are drawn until SecuredNames reports one as free in the
                // folder.
                while (!SecuredNames.isNameFree(secureName, destEntry.getUri())) {
                    secureName = UUID.randomUUID().toString();
                }

                IListEntry destFile = FileEncryptor.encrypt(srcEntry, destEntry.getUri(), secureName, this);
                if (destFile == null)
                    throw new FileEncryptionException(host.getContext().getString(R.string.file_cannot_be_secured));

                CryptoSettings.onFileSecured();

                currentFrame.destEntry = destFile;
                // A failed delete of the source is only logged; the encrypted file is still
                // recorded.
                if (deleteSrcAfterEncrypt && CryptoSettings.isEnabled()) {
                    try {
                        srcEntry.delete();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                //move bookmark and recent entry to the secured file
                String origin = srcEntry.getUri().toString();
                String dest = destFile.getUri().toString();
                BookmarkManager.insertRecord(origin, dest,
                        destFile.getName(), destFile.getLastModified(), destFile.getFileSize());
                RecentFilesClient.renameRecentFile(origin, dest,
                        srcEntry.getFileName());
                return recordResult();
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, is passed on unchanged through rethrow.
            throw rethrow(t);
        }
        // When cancelled or with crypto disabled, nothing is written and the frame counts as done.
        return true;
    }

    /**
     * The cast to the type parameter is unchecked and erased, so a checked exception leaves
     * without being declared. The return type only lets callers write throw rethrow(t); the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Pushes a frame for the next child of the current node.
     *
     * Returns false if a frame was pushed or the task was cancelled,
     * true if there is nothing more to push.
     */
    protected final boolean pushNextChild() {
        // Follows the same child step as pasteCurrent, without its deduplicated check.
        ArrayList<PersistentPasteState.EntryTree> children = currentFrame._node.getChildren();
        if (children != null && children.size() > 0) {
            synchronized (this) {
                if (isCancelled())
                    return false;

                if (getPasteState()._popped) {
                    children.remove(children.size() - 1);
                }

                if (children.size() > 0) {
                    PersistentPasteState.StackFrame newLevel = getPasteState().new StackFrame();
                    newLevel._node = children.get(children.size() - 1);
                    getPasteState().push(newLevel);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Overridable measure of a tree's size, used as the progress maximum.
     */
    protected long getTreeSize(PersistentPasteState.EntryTree tree) {
        return tree._size;
    }

    /**
     * Runs on the UI thread after a normal end. It stops an active PdfWriterApi19 and undoes the
     * securing marks. It sends entries and overwritten entries, or URIs after a resume, to the
     * listener, invalidates the analysis cache for source and target, and drops the state.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (PdfWriterApi19.isActive()) {
            PdfWriterApi19.stop();
        }

        if (SecureFilesTask.securingUris != null) {
            if (securedUris != null && !securedUris.isEmpty())
                SecureFilesTask.securingUris.removeAll(securedUris);
        }

        PasteResultListener listener = (PasteResultListener) host.getCallback();
        if (listener != null) {
            if (state._pastedItems == null) {
                listener.onEntriesAndOverwritten(pastedEntries, overwrittenEntries);
            } else {
                listener.onUrisPasted(state._pastedItems);
            }
        }
        AnalyzeCache.INSTANCE.invalidate(state.baseUri);
        AnalyzeCache.INSTANCE.invalidate(state._targetFolderUri);
        state = null;
    }

    /**
     * Returning false in a subclass sends a paste into the source's own folder through the normal
     * clash handling.
     */
    protected boolean allowSameFolderDuplicate() {
        return true;
    }
}
