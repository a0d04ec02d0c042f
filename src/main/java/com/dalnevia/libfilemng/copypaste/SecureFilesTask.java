/*
 * Runs one hide or unhide job off the UI thread. start stores the host and runs on the dialog
 * executor. doInBackground publishes one indeterminate status, then either encrypts the entry
 * through secureEntry (mode 0) or copies its stream to destUri and deletes it. onPostExecute
 * reports any caught error. setup must come before start, since entry and destUri are read in the
 * background. The static collect and secure let a paste queue entries and secure them afterwards,
 * and securingUris is shared with listing code.
 */
package com.dalnevia.libfilemng.copypaste;

import android.net.Uri;

import com.dalnevia.android.ui.modaltaskservice.ModalTask;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskHost;
import com.dalnevia.android.ui.modaltaskservice.TaskProgressStatus;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.cryptography.FileEncryptionException;
import com.dalnevia.libfilemng.cryptography.encrypted.FileEncryptor;
import com.dalnevia.libfilemng.cryptography.encrypted.SecuredNames;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Hides (mode 0: encrypts into the secured folder) or unhides (mode 1: decrypts back to the
 * destination) a file or folder. Secured files need the crypto feature (CryptoSettings); while it
 * is not available the task ends with a FileEncryptionException shown to the user.
 */
public class SecureFilesTask extends ModalTask {

    /** The uris being secured now, so lists can leave them out. */
    public static final Set<Uri> securingUris = Collections.synchronizedSet(new HashSet<Uri>());

    /**
     * Any value other than 0 takes the unhide branch in doInBackground.
     */
    private final int mode;
    private transient IListEntry entry;
    private Uri destUri;
    private ModalTaskHost host;
    private TaskProgressStatus progressStatus;
    /**
     * Caught in the background and reported on the UI thread in onPostExecute, so failures never
     * escape doInBackground.
     */
    private Throwable error;

    public SecureFilesTask() {
        this(0);
    }

    public SecureFilesTask(int mode) {
        this.mode = mode;
    }

    public void setup(IListEntry entry, Uri destUri, Uri originalUri) {
        this.entry = entry;
        this.destUri = destUri;
    }

    /**
     * Queues the entry to be secured after a paste (folders first listed, their files follow at a
     * deeper level). Returns true when the entry was queued as a whole, so its children need no
     * separate handling.
     */
    public static boolean collect(IListEntry entry, int level, List<PendingSecureEntry> pending,
                                  Map<Uri, PendingSecureEntry> secured, ArrayList<Uri> encryptedUris) {
        // Already secured entries and uris queued earlier are skipped, so each uri is queued once
        // even when a folder and its children both reach here; false tells the caller the entry
        // was not queued as a whole.
        if (entry.isSecured() || secured.containsKey(entry.getUri()))
            return false;
        PendingSecureEntry pendingEntry = new PendingSecureEntry(entry, level);
        pending.add(pendingEntry);
        secured.put(entry.getUri(), pendingEntry);
        // A queued folder returns true because securing it later walks its whole tree, so the
        // caller can skip its children.
        return entry.isDirectory();
    }

    /**
     * Encrypts the entry (a folder with everything in it) into the secured folder of its parent;
     * the uris encrypted are added to encryptedUris.
     */
    public static void secure(IListEntry entry, int level, ArrayList<Uri> encryptedUris) {
        try {
            secureEntry(entry, entry.getParentUri(), encryptedUris);
        } catch (Exception e) {
            // Wraps checked failures so callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    private static void secureEntry(IListEntry entry, Uri parentUri, ArrayList<Uri> encryptedUris) throws Exception {
        // While CryptoSettings reports the feature off, every call stops here before touching the
        // entry.
        if (!CryptoSettings.isEnabled())
            throw new FileEncryptionException("Secure files are not available");
        if (entry.isDirectory()) {
            // Each child goes into the secured folder inside this folder, since the folder's uri
            // becomes the child's parentUri; the folder itself is not encrypted, only the files
            // under it.
            for (IListEntry child : FileEntryFactory.listEntries(entry.getUri(), true, null))
                secureEntry(child, entry.getUri(), encryptedUris);
            return;
        }
        IListEntry folder = SecuredNames.getSecuredFolder(parentUri, null);
        if (folder == null)
            throw new FileEncryptionException("No secured folder in " + parentUri);
        String secureName = UUID.randomUUID().toString();
        // Draws random names until one is free; isNameFree only checks file-scheme folders, so for
        // other schemes the first name is kept.
        while (!SecuredNames.isNameFree(secureName, folder.getUri()))
            secureName = UUID.randomUUID().toString();
        // Listed as securing for the whole encryption so lists can leave it out; the finally
        // removes it whether encryption succeeds or throws.
        securingUris.add(entry.getUri());
        try {
            if (FileEncryptor.encrypt(entry, folder.getUri(), secureName, null) == null)
                throw new FileEncryptionException("Cannot secure " + entry.getName());
            CryptoSettings.onFileSecured();
            // The plain file is deleted only after encrypt returned a copy, so a failure leaves
            // the original in place.
            entry.delete();
            if (encryptedUris != null)
                encryptedUris.add(entry.getUri());
        } finally {
            securingUris.remove(entry.getUri());
        }
    }

    @Override
    public void start(ModalTaskHost host) {
        this.host = host;
        executeOnExecutor(DialogUtils.EXECUTOR, new Void[0]);
    }

    @Override
    protected Object doInBackground(Object... params) {
        progressStatus = new TaskProgressStatus();
        progressStatus.indeterminate = true;
        progressStatus.message = getNotificationTitle();
        progressStatus.fileName = entry != null ? entry.getName() : null;
        publishProgress(new TaskProgressStatus[] { progressStatus });
        try {
            if (mode == 0) {
                // Without a destination the file is secured next to where it is.
                secureEntry(entry, destUri != null ? destUri : entry.getParentUri(), null);
            } else {
                if (!CryptoSettings.isEnabled())
                    throw new FileEncryptionException("Secure files are not available");
                // the entry's stream is the decrypted content
                java.io.InputStream in = entry.getInputStream();
                try {
                    FileEntryFactory.uploadFile(destUri, entry.getName(), in, null, entry, null);
                } finally {
                    com.fenlerel.util.IOUtils.close(in);
                }
                entry.delete();
            }
        } catch (Throwable t) {
            // Any Throwable, including a FileEncryptionException from a missing feature, ends the
            // task here.
            error = t;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        host.showProgress(((TaskProgressStatus[]) values)[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != null)
            ErrorReporter.report(host.getActivity(), error, null);
    }

    @Override
    public Serializable getPersistentState() {
        // The task does not survive being saved: it is cancelled and no state is returned, so
        // setPersistentState has nothing to restore.
        cancel(true);
        return null;
    }

    @Override
    public void setPersistentState(Serializable state) {
    }

    @Override
    public String getNotificationTitle() {
        return host.getContext().getString(mode == 0 ? R.string.securing_notification_title : R.string.unsecuring_notification_title);
    }

    @Override
    public void cancelTask() {
        cancel(true);
    }

    @Override
    public void refreshProgress() {
        if (progressStatus != null)
            host.showProgress(progressStatus);
    }
}
