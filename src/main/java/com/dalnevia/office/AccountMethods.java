/*
 * Routes cloud-storage work (listing folders, uploading, downloading, creating folders, building
 * entries, and adding or removing accounts) to the Box, Dropbox, Google Drive, OneDrive, Amazon
 * and MS cloud clients. Each public operation first resolves a URI to an account through
 * getAccountForUri, then branches on AccountType. Most branches run a provider client inside the
 * account's execute call with an AccountOperation callback; the Amazon and MS cloud branches build
 * their client directly. Local-file uploads start tasks on DialogUtils.executor and report through
 * an ExportResultListener, while listing, stream upload and folder creation return results to the
 * caller. The only shared mutable state is the static weak reference to the new-account listener.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mb.login.LoginManager2;
import com.mb.login.cloud.CloudContext;
import com.mb4.googlesignin.GoogleSignInListener;
import com.mb4.googlesignin.GoogleSignInManager;
import com.fenlerel.amazon.AmazonDriveClient;
import com.fenlerel.amazon.AmazonUploadTask;
import com.fenlerel.android.AppContext;
import com.fenlerel.box.BoxAccountEntry;
import com.fenlerel.box.BoxClient;
import com.fenlerel.box.BoxFolderListing;
import com.fenlerel.box.BoxUtils;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.FileInfo;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.dropbox.DropboxListEntry;
import com.fenlerel.gdrive.GDriveAccountEntry;
import com.fenlerel.gdrive.GDriveClient;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.mscloud.MSCloudClient;
import com.fenlerel.mscloud.MSCloudListEntry;
import com.fenlerel.mscloud.MSCloudListVersionEntry;
import com.fenlerel.mscloud.MSCloudUploader;
import com.fenlerel.mscloud.MSCloudUriUploader;
import com.fenlerel.onedrive.OneDriveAccountEntry;
import com.fenlerel.onedrive.OneDriveClient;
import com.fenlerel.onedrive.auth.OneDriveSession;
import com.fenlerel.util.CancellableTask;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.FileManagerUtils;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.recent.RecentFilesManager;
import com.dalnevia.office.exceptions.NetworkException;
import com.dalnevia.office.filesList.AccountEntry;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.MsCloudAccountEntry;
import com.dalnevia.office.offline.OfflineUploads;
import com.dalnevia.office.onlineDocs.AccountFilesFragment;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.AccountsListFragment;
import com.dalnevia.office.onlineDocs.AmazonUriUtils;
import com.dalnevia.office.onlineDocs.EntriesCache;
import com.dalnevia.office.onlineDocs.GDriveUriUtils;
import com.dalnevia.office.onlineDocs.MsCloudUriUtils;
import com.dalnevia.office.onlineDocs.NoAccountException;
import com.dalnevia.office.onlineDocs.PersistedAccountsList;
import com.dalnevia.office.onlineDocs.accounts.AccountOperation;
import com.dalnevia.office.onlineDocs.accounts.AmazonDriveAccount;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.onlineDocs.accounts.BoxAccount;
import com.dalnevia.office.onlineDocs.accounts.DropBoxAcc2;
import com.dalnevia.office.onlineDocs.accounts.GoogleAccount2;
import com.dalnevia.office.onlineDocs.accounts.MSCloudAccount;
import com.dalnevia.office.onlineDocs.accounts.OneDriveAccount;
import com.dalnevia.office.onlineDocs.accounts.UploadTask;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the Google sign-in callbacks and the AccountOperations contract, so one instance
 * both receives sign-in results and serves every account-backed file operation.
 */
public class AccountMethods implements GoogleSignInListener, AccountOperations {

    /**
     * Held weakly so a registered listener can still be garbage-collected; the whole reference is
     * swapped rather than mutated, and volatile makes each swap visible to other threads at once.
     */
    private static volatile WeakReference<NewAccountListener> globalNewAccountListener = new WeakReference<NewAccountListener>(null);

    /**
     * Casts whatever FileManagerUtils holds, so this throws ClassCastException if a different
     * AccountOperations implementation was registered there.
     */
    public static AccountMethods get() {
        return (AccountMethods)FileManagerUtils.getAccountMethods();
    }

    public int getNumberOfAddedAccounts() {
        // Each method builds its own PersistedAccountsList on the ".accountSettings" name instead
        // of keeping one in a field, so every call works through that class rather than a private
        // copy.
        PersistedAccountsList pal = new PersistedAccountsList(".accountSettings");
        return pal.getNumAccount();
    }

    /**
     * Non-silent form: an already-known account is replaced and the user sees a toast.
     */
    @Override
    public void handleAddAcount(final BaseAccount account) {
        handleAddAcount(account, false);
    }

    /**
     * Returns the account the caller should use from now on, which for a silent duplicate is the
     * stored one, not the argument.
     */
    @Override
    public BaseAccount handleAddAcount(final BaseAccount account, boolean silentIfExisting) {
        PersistedAccountsList pal = new PersistedAccountsList(".accountSettings");
        // find matches the given account against stored ones; a non-null result is what makes this
        // a duplicate.
        BaseAccount addedAccount = pal.find(account);
        if (addedAccount != null) {
            if (!silentIfExisting) {
                // The stored entry is overwritten with the new object, so fresh data such as new
                // credentials carried by the argument replaces the old.
                pal.replace(account);
                Toast.makeText(AppContext.get(), com.dalnevia.office.accountMethods.R.string.already_added, Toast.LENGTH_LONG).show();
                return account;
            } else {
                // Silent mode leaves the stored account untouched and hands it back;
                // createEntryForUriImpl relies on this to reuse existing accounts.
                return addedAccount;
            }
        }
        // Only genuinely new accounts reach this point, so the listener below is never told about
        // duplicates.
        pal.addAccount(account);
        // The listener is skipped in silent mode, so accounts added in the background while
        // resolving a URI do not raise the new-account callback.
        if (!silentIfExisting && globalNewAccountListener.get() != null)
            globalNewAccountListener.get().onAccountAdded(account);
        return account;
    }

    @Override
    public BaseAccount createDummy(AccountType type, String tag) {
        // Builds an empty account of the requested type tagged with the given string; any type not
        // listed yields null, which callers must check.
        if (type == AccountType.Google)
            return new GoogleAccount2(tag);
        if (type == AccountType.DropBox)
            return new DropBoxAcc2(tag);
        if (type == AccountType.BoxNet)
            return new BoxAccount(tag);
        if (type == AccountType.SkyDrive)
            return new OneDriveAccount(tag);
        if (type == AccountType.Amazon)
            return new AmazonDriveAccount(tag);
        if (type == AccountType.MsCloud)
            return new MSCloudAccount(tag);
        return null;
    }

    @Override
    public void replaceGlobalNewAccountListener(NewAccountListener l) {
        // Replaces any earlier listener outright; only one global listener exists at a time.
        globalNewAccountListener = new WeakReference<NewAccountListener>(l);
    }

    @Override
    public void removeGlobalNewAccountListener(NewAccountListener l) {
        // Clears only when the caller is the current listener, so a late remove from an old
        // listener cannot drop a newer one.
        if (globalNewAccountListener.get() == l)
            globalNewAccountListener = new WeakReference<NewAccountListener>(null);
    }

    /**
     * Persists the account immediately, inserting it when absent and overwriting the stored copy
     * when present.
     */
    public void save(BaseAccount account) {
        PersistedAccountsList pal = new PersistedAccountsList(".accountSettings");
        // UiUtils.check passes the contains result through to the if, so this decides between
        // replace and add.
        if (UiUtils.check(pal.contains(account)))
            pal.replace(account);
        else
            pal.addAccount(account);
        pal.save();
    }

    /**
     * Synchronously lists a folder's children as entry objects; throws NoAccountException when the
     * URI matches no account and IllegalArgumentException for an unsupported type.
     */
    @Override
    public Object[] enumAccountImpl(final Uri accountFolderUri, boolean isCache) {
        BaseAccount account = getAccountForUri(accountFolderUri);

        if (account == null)
            throw new NoAccountException();

        AccountType type = account.getType();
        Object[] entries;

        if (AccountType.BoxNet == type) {
            BoxAccount boxAccount = (BoxAccount)account;

            // The callback receives the BoxClient from the account, turns the folder URI into a
            // Box id and pages through the folder's items.
            entries = boxAccount.execute(true, new AccountOperation<BoxClient, IListEntry[]>() {
                @Override
                public IListEntry[] run(BoxClient arg) throws Exception {
                    String folderId = BoxUtils.getId(accountFolderUri);
                    BoxApiFolder folder = arg.getFolderApi();
                    // loadAll collects every page from the folder listing into one list, so the
                    // result holds the whole folder, not just the first batch.
                    List<BoxItem> boxItemsList = BoxUtils.loadAll(new BoxFolderListing(folder, folderId));
                    // A null list is treated as an empty folder, giving a zero-length array
                    // instead of a NullPointerException.
                    int len = boxItemsList != null ? boxItemsList.size() : 0;

                    IListEntry[] boxEntries = new IListEntry[len];
                    for(int i = 0; i < len; ++i) {
                        BoxItem boxItem = boxItemsList.get(i);
                        // Each entry keeps the client session and the parent URI so later
                        // operations on it can reach the same account.
                        IListEntry entry = new BoxAccountEntry(arg.session, accountFolderUri, boxItem);
                        boxEntries[i] = entry;
                    }

                    return boxEntries;
                }
            });
        } else if (AccountType.DropBox == type) {
            final DropBoxAcc2 db = (DropBoxAcc2)account;
            // Converts the account URI to a Dropbox path before the client callback runs, so the
            // callback only needs the string.
            final String path =  db.getPath(accountFolderUri);

            entries = db.execute(true, new AccountOperation<DbxClientV2, IListEntry[]>() {
                @Override
                public IListEntry[] run(DbxClientV2 arg) throws Exception {
                    ListFolderResult result;
                    try {
                        // Both Dropbox error types are wrapped in IOException so callers handle
                        // one exception type for every failed listing.
                        result = arg.files().listFolder(path);
                    } catch (ListFolderErrorException e1) {
                        throw new IOException(e1);
                    } catch (DbxException e2) {
                        throw new IOException(e2);
                    }
                    // Entries come back in the order the server returned them; one
                    // DropboxListEntry is built per metadata record, each tied to this account.
                    List<Metadata> filesList = result.getEntries();
                    IListEntry[] fileEntries = new IListEntry[filesList.size()];
                    for (int i = 0; i < fileEntries.length; ++i)
                        fileEntries[i] = new DropboxListEntry(filesList.get(i), db);
                    return fileEntries;
                }
            });

        } else if (AccountType.Google == type) {

            entries = ((GoogleAccount2)account).execute(true, new AccountOperation<GDriveClient, IListEntry[]>() {
                @Override
                public IListEntry[] run(GDriveClient gdrive) throws Exception {
                    // A folder URI without a Drive file id yields null here, and the method then
                    // returns null rather than an empty array.
                    String id = GDriveUriUtils.getFileId(accountFolderUri);
                    if (id != null)
                    {
                        return gdrive.listEntries(id);
                    }
                    return null;
                }
            });

        } else if (AccountType.SkyDrive == type) {

            entries = ((OneDriveAccount)account).execute(true, new AccountOperation<OneDriveClient, IListEntry[]>() {
                @Override
                public IListEntry[] run(OneDriveClient arg) throws Exception {
                    // OneDrive resolves the folder URI inside its own client, so no id conversion
                    // happens here.
                    return arg.listEntries(accountFolderUri);
                }
            });

        } else if (AccountType.Amazon == type) {
            AmazonDriveAccount amazon = (AmazonDriveAccount)account;
            // Amazon and MS cloud listings call their clients directly instead of through execute,
            // so they are not wrapped in an AccountOperation.
            AmazonDriveClient helper = new AmazonDriveClient(amazon);
            entries = helper.listEntries(accountFolderUri);

        } else if (AccountType.MsCloud == type) {
            MSCloudAccount cloud = (MSCloudAccount)account;
            entries = cloud.listEntries(accountFolderUri);

        } else {
            // Reached only for an AccountType without a branch above; the message carries the URI
            // to identify it.
            throw new IllegalArgumentException(accountFolderUri.toString());
        }

        return entries;
    }

    /**
     * Returns false for an unknown account and for Dropbox, true for every other provider, telling
     * the UI whether to show a progress dialog while listing.
     */
    public boolean mustShowProgressDlg(Uri accountFolderUri) {
        BaseAccount account = getAccountForUri(accountFolderUri);
        if (account == null)
            return false;
        AccountType type = account.getType();
        return AccountType.DropBox != type;
    }

    /**
     * Appends to the caller's list rather than returning a new one, so entries already in it are
     * kept.
     */
    @Override
    public void enumAccountsImpl(ArrayList<Object> entries, boolean includeMSCloudAcc) {

        PersistedAccountsList pal = new PersistedAccountsList(".accountSettings");

        ArrayList<BaseAccount> accountsList = pal.getAccountsList();

        if (includeMSCloudAcc) {
            // The MS cloud entry, when requested and available, is added before the persisted
            // accounts, so it appears first.
            MsCloudAccountEntry msCloudentry = getCurrentMSCloudAccount();
            if (msCloudentry != null)
                entries.add(msCloudentry);
        }

        // Persisted accounts follow in stored order, each wrapped with its own icon.
        int n = accountsList.size();
        for(int i = 0; i < n; ++i) {
            BaseAccount account = accountsList.get(i);
            AccountEntry entry = new AccountEntry(account, account.getIcon());
            entries.add(entry);
        }
    }

    public boolean isGDocsAccount(Uri accountFolderUri) {
        // Assumes the URI resolves; getAccountForUri returning null makes getType throw here.
        return getAccountForUri(accountFolderUri).getType() == AccountType.Google;
    }

    /**
     * Returns the BaseAccount for the URI, or null when none matches.
     */
    @Override
    public Object findAccountImpl(Uri accountUri) {
        return getAccountForUri(accountUri);
    }

    /**
     * Uploads an open stream synchronously and returns the new remote entry, or null for a null
     * account; every Throwable is routed through sneakyThrow, so checked exceptions escape even
     * though the method declares none.
     */
    @Override
    public Object uploadStreamImpl(Object account, final Uri parentFolderUri, String mime, final InputStream is, final String fileName, final String parentAccInfo, final long contentLength, com.fenlerel.connect.common.api.Files.DeduplicateStrategy deduplicate) {
        try {
            if (account == null) return null;

            if (account instanceof GoogleAccount2) {
                final GoogleAccount2 acc = (GoogleAccount2)account;
                // Google uploads get the parent folder URI, the parent account info and the
                // declared length along with the stream and file name.
                return acc.execute(false, new AccountOperation<GDriveClient, GDriveAccountEntry>() {
                    @Override public GDriveAccountEntry run(GDriveClient arg) throws Exception {
                        return arg.uploadStream(
                                is,
                                fileName,
                                parentAccInfo,
                                contentLength,
                                parentFolderUri);
                    }
                });
            }
            if (account instanceof DropBoxAcc2) {
                DropBoxAcc2 acc = (DropBoxAcc2)account;
                UiUtils.check(is != null);
                // The remote path is the folder path plus "/" plus the file name; for folder path
                // "/Docs" and name "a.txt" that is "/Docs/a.txt".
                final String path =  acc.getPath(parentFolderUri);
                final FileMetadata fileMeta = acc.execute(false, new AccountOperation<DbxClientV2, FileMetadata>() {
                    @Override public FileMetadata run(DbxClientV2 arg) throws Exception {
                        FileMetadata result = null;
                        try {
                            // WriteMode.ADD is used, so an existing file with that name is not
                            // overwritten by this upload.
                            result = arg.files().uploadBuilder(path + "/" + fileName).withMode(WriteMode.ADD).uploadAndFinish(is);
                        } catch (UploadErrorException e1) {
                            // Dropbox upload and API errors both end up as IOException wrapping
                            // the original; IOException from the stream passes through unchanged.
                            throw new IOException(e1);
                        } catch (DbxException e2) {
                            throw new IOException(e2);
                        } catch (IOException e3) {
                            throw e3;
                        }
                        return result;
                    }
                });
                // A null metadata result is turned into an IOException, so callers never receive
                // an entry built from null.
                if (!UiUtils.check(fileMeta != null))
                    throw new IOException();
                return new DropboxListEntry(fileMeta, acc);
            }
            else if (account instanceof BoxAccount) {
                final BoxAccount acc = (BoxAccount)account;
                IListEntry entry = acc.execute(false, new AccountOperation<BoxClient, IListEntry>() {
                    @Override public IListEntry run(BoxClient arg) throws Exception {
                        // Box needs the parent folder id, taken from the URI, and returns the
                        // created file, which is wrapped in an entry bound to the session.
                        BoxFile boxFile = arg.uploadStream(BoxUtils.getId(parentFolderUri), fileName, is);
                        return new BoxAccountEntry(arg.session, parentFolderUri, boxFile);
                    }
                });
                return entry;
            }
            else if (account instanceof OneDriveAccount) {
                OneDriveAccount acc = (OneDriveAccount)account;
                OneDriveAccountEntry entry = acc.execute(false, new AccountOperation<OneDriveClient, OneDriveAccountEntry>() {
                    @Override public OneDriveAccountEntry run(OneDriveClient onedrive) throws Exception {
                        // OneDrive takes the parent URI, stream and name and returns its own entry
                        // type directly.
                        return onedrive.uploadStream(parentFolderUri, is, fileName);
                    }
                });
                return entry;
            }
            else if (account instanceof AmazonDriveAccount) {
                AmazonDriveAccount acc = (AmazonDriveAccount)account;
                try {
                    AmazonDriveClient helper = new AmazonDriveClient(acc);
                    // Amazon receives the MIME type as well; its IOException is converted to
                    // NetworkException so callers can tell a network failure apart.
                    return helper.uploadFile(is, parentFolderUri, fileName, parentAccInfo, mime);
                } catch (IOException e) {
                    throw new NetworkException(e);
                }
            }
            else if (account instanceof MSCloudAccount) {
                MSCloudAccount cloudAccount = (MSCloudAccount)account;
                MSCloudClient helper = new MSCloudClient(cloudAccount);
                IListEntry entry = null;
                // The loop below runs its body once: after the first pass inTry becomes false and
                // the condition ends it.
                boolean inTry = true;
                // Single attempt
                for (int tryNum = 0; inTry != false && tryNum < 1; inTry = false) {
                    try {
                        com.fenlerel.connect.common.api.Files.DeduplicateStrategy strategy;
                        // An explicit strategy always wins; otherwise a null MIME type selects
                        // fail and any MIME type selects override, so mime "text/plain" with
                        // deduplicate null uploads with override.
                        if (deduplicate != null) {
                            strategy = deduplicate;
                        } else {
                            strategy = mime == null ? com.fenlerel.connect.common.api.Files.DeduplicateStrategy.fail : com.fenlerel.connect.common.api.Files.DeduplicateStrategy.override;
                        }
                        // The trailing nulls and false are passed as is to uploadFile; the stream,
                        // name, account info, length, parent and chosen strategy are the inputs
                        // that vary.
                        entry = helper.uploadFile(is, fileName, parentAccInfo, contentLength, parentFolderUri, null, strategy, null, null, false);
                    } catch (Exception e) {
                        throw e;
                    }
                    // A null entry falls out of the loop and the method returns null instead of
                    // throwing.
                    if (entry != null) {
                        return entry;
                    }
                }
                return null;
            }
            else {
                // Any other account class is rejected with its class name, which then goes out
                // through sneakyThrow like every other failure.
                throw new IllegalArgumentException(account.getClass().getName());
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception object unchanged, including checked ones such as
            // IOException, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts an asynchronous upload of a local file; results and errors reach the listener, not
     * the caller, except that a missing account is reported to the listener before returning.
     */
    @Override
    public void uploadFile(Uri folderUri, final ExportResultListener rl, final File file, final String fileName, Files.DeduplicateStrategy deduplicate) {

        BaseAccount account = getAccountForUri(folderUri);
        if (account == null) {
            // The listener may be null; in that case a missing account is dropped without any
            // report.
            if (rl != null)
                rl.onError(new NoAccountException());
            return;
        }

        AccountType type = account.getType();
        if (AccountType.BoxNet == type) {
            final BoxAccount boxAccount = (BoxAccount)account;
            // The file length gives UploadTask the total size, so progress reported by the
            // listener can be measured against it.
            final long fileSize = file.length();

            final Uri parentFolderUri = folderUri;
            // The progress listener is taken from the task before the operation is built, so bytes
            // counted inside the operation feed the same task that reports to rl.
            final UploadTask uploader = new UploadTask<>(boxAccount, fileSize, rl);
            final ProgressNotificationInputStream.ProgressListener progressListener = uploader.getProgressListener();
            AccountOperation<BoxClient, Object> uploadOp = new AccountOperation<BoxClient, Object>() {
                @Override
                public Object run(BoxClient arg) throws Exception {
                    return arg.uploadFile(parentFolderUri, file, progressListener);
                }
            };
            // The operation is passed as the task's single parameter and runs on
            // DialogUtils.executor, off the calling thread.
            uploader.executeOnExecutor(DialogUtils.executor, new AccountOperation[]{uploadOp});
        }
        else if (AccountType.Google == type) {
            GoogleAccount2 gdocsAccount = (GoogleAccount2)account;
            final long fileSize = file.length();

            final Uri parentFolderUri = folderUri;
            final UploadTask uploader = new UploadTask<>(gdocsAccount, fileSize, rl);
            final ProgressNotificationInputStream.ProgressListener progressListener = uploader.getProgressListener();

            AccountOperation<GDriveClient, GDriveAccountEntry> uploadOp = new AccountOperation<GDriveClient, GDriveAccountEntry>() {
                @Override
                public GDriveAccountEntry run(GDriveClient arg) throws Exception {
                    return arg.uploadFile(file, parentFolderUri, progressListener);
                }
            };
            uploader.executeOnExecutor(DialogUtils.executor, new AccountOperation[]{uploadOp});
        }
        else if (AccountType.DropBox == type) {
            final DropBoxAcc2 db = (DropBoxAcc2)account;

            // Both the account URI and the folder path must resolve; if either is null the failure
            // is recorded through UiUtils.fail and an IllegalStateException stops the upload
            // before any task starts.
            final Uri globalUri = db.toUri();
            final String path =  db.getPath(folderUri);
            if (globalUri == null || path == null) {
                UiUtils.fail();
                throw new IllegalStateException();
            }

            long fileSize = file.length();

            final UploadTask uploader = new UploadTask<>(db, fileSize, rl);
            final ProgressNotificationInputStream.ProgressListener progressListener = uploader.getProgressListener();
            AccountOperation<DbxClientV2, FileMetadata> uploadOp = new AccountOperation<DbxClientV2, FileMetadata>() {
                @Override
                public FileMetadata run(DbxClientV2 arg) throws Exception {
                    // The file is read through a progress-counting wrapper, so each byte Dropbox
                    // consumes advances the task's progress.
                    InputStream progressInput = new ProgressNotificationInputStream(new FileInputStream(file), progressListener);
                    try {
                        // The remote name comes from file.getName(), not the fileName argument,
                        // and WriteMode.ADD keeps any existing remote file.
                        return arg.files().uploadBuilder(path + "/" + file.getName()).withMode(WriteMode.ADD).uploadAndFinish(progressInput);
                    } finally {
                        // Closing in finally releases the file handle whether the upload succeeds
                        // or throws.
                        progressInput.close();
                    }
                }
            };
            uploader.executeOnExecutor(DialogUtils.executor, new AccountOperation[]{uploadOp});
        }
        else if (AccountType.SkyDrive == type) {
            final OneDriveAccount oneDriveAccount = (OneDriveAccount)account;
            final long fileSize = file.length();

            final Uri parentFolderUri = folderUri;

            final UploadTask uploader = new UploadTask<>(oneDriveAccount, fileSize, rl);
            final ProgressNotificationInputStream.ProgressListener progressListener = uploader.getProgressListener();
            AccountOperation<OneDriveClient, Object> uploadOp = new AccountOperation<OneDriveClient, Object>() {
                @Override
                public Object run(OneDriveClient arg) throws Exception {
                    return arg.uploadFile(parentFolderUri, file, progressListener);
                }
            };
            uploader.executeOnExecutor(DialogUtils.executor, new AccountOperation[]{uploadOp});
        }
        else if (AccountType.Amazon == type) {
            AmazonDriveAccount amazon = (AmazonDriveAccount)account;
            // Amazon uploads use their own task type, which takes the listener, target folder and
            // account and receives the file as its parameter.
            new AmazonUploadTask(rl, folderUri, amazon).executeOnExecutor(DialogUtils.executor, new File[]{file});
        }
        else if (AccountType.MsCloud == type) {
            // MS cloud uploads are handed to OfflineUploads with a file URI, the chosen name and
            // the dedup strategy instead of an UploadTask.
            Uri srcFileUri = Uri.fromFile(file);
            OfflineUploads.upload(folderUri, rl, srcFileUri, fileName, deduplicate);
        }
        else {
            // Unsupported account types throw synchronously here, before any task is started.
            throw new IllegalArgumentException(folderUri.toString());
        }
    }

    /**
     * Starts an MS cloud upload of a content URI and returns the running uploader so the caller
     * can cancel it; returns null when the account is missing or is not an MS cloud account.
     */
    @Override
    public CancellableTask uploadFileToMSCloud(Uri accountFolderUri, Uri fileUri, String displayName, CloudUploadParams params, CloudContext onLastItemUploadedTask, String uploadResponse, Files.DeduplicateStrategy deduplicateStrategy, String taskid, String folderId, Uri originUri, boolean updateChangeStat) {
        // The account is resolved from the file URI rather than the destination folder URI.
        BaseAccount account = getAccountForUri(fileUri);
        if (account == null) {
            Log.e("AccountMethods", "Can't find account: " + fileUri);
            return null;
        }
        if (!(account instanceof MSCloudAccount)) {
            // A non-MS-cloud account records a failed check and returns null without starting
            // anything.
            UiUtils.check(false);
            return null;
        }
        MSCloudAccount cloudAccount = (MSCloudAccount)account;
        MSCloudUploader uploader = new MSCloudUriUploader(cloudAccount, params, onLastItemUploadedTask, fileUri, displayName, uploadResponse, deduplicateStrategy, taskid, folderId, originUri, updateChangeStat);

        // The destination folder URI is the task's only parameter; the rest of the upload settings
        // were captured by the uploader's constructor.
        uploader.task.executeOnExecutor(DialogUtils.executor, new Uri[]{accountFolderUri});

        return uploader;
    }

    /**
     * Resolves any account URI to an account, returning null when none applies; every public
     * operation above depends on it.
     */
    private static BaseAccount getAccountForUri(Uri accountUri) {
        if (FileManagerUtils.isMsCloudUri(accountUri)) {
            // MS cloud URIs resolve only while collaboration is enabled and the user is logged in;
            // otherwise they are treated as having no account.
            if (!CollaborationSettings.isEnabled() || !LoginManager2.get(AppContext.get()).isLoggedIn())
                return null;
            String email = MsCloudUriUtils.getAccountName(accountUri);
            // A new MSCloudAccount is built on each call from the name in the URI; MS cloud
            // accounts are never read from the persisted list.
            return new MSCloudAccount(email);
        }

        PersistedAccountsList pal = new PersistedAccountsList(".accountSettings");

        // Every other provider is looked up among the accounts persisted under ".accountSettings".
        BaseAccount account = pal.findAccount(accountUri);

        return account;
    }

    /**
     * Returns an entry for the logged-in MS cloud user, or null when collaboration is off or
     * nobody is logged in.
     */
    @Override
    public MsCloudAccountEntry getCurrentMSCloudAccount() {
        if (CollaborationSettings.isEnabled() && LoginManager2.get(AppContext.get()).isLoggedIn()) {
            // The account name comes from the login manager, not from any URI, so this always
            // reflects the current login.
            String email = LoginManager2.get(AppContext.get()).getAccountName();
            MSCloudAccount acc = new MSCloudAccount(email);
            MsCloudAccountEntry entry = new MsCloudAccountEntry(acc, acc.getIcon());
            return entry;
        }
        return null;
    }

    /**
     * Removes a persisted account and clears its provider session and recent-file entries; returns
     * true only when the stored account was found and deleted.
     */
    @Override
    public boolean deleteAccount(Uri accountUri) {
        PersistedAccountsList pal = new PersistedAccountsList(".accountSettings");

        BaseAccount account = pal.findAccount(accountUri);
        boolean deleted = false;
        if (account != null) {
            // The list is saved right after the delete, before any provider cleanup, so the
            // removal is stored even if a later step fails.
            deleted = pal.delete(account);
            pal.save();
        }

        // An account that is missing or failed to delete returns false here, skipping session
        // cleanup and recent-file removal.
        if (!deleted)
            return deleted;

        AccountType type = account.getType();
        if (AccountType.SkyDrive == type) {
            OneDriveAccount odAccount = (OneDriveAccount)account;
            // Both the account info and the session are needed for cleanup; if either is missing
            // the failure is recorded and cleanup is skipped.
            com.onedrive.sdk.authentication.IAccountInfo oneDrive = odAccount.getAccountInfo(true);
            final OneDriveSession syncer = odAccount.getSession();
            if (oneDrive == null || syncer == null) {
                UiUtils.fail();
            } else {
                // The authenticator is removed and the session's account is updated from the
                // account info's type, access token and service root, with null as the third
                // argument.
                odAccount.setAuthenticator((com.onedrive.sdk.authentication.IAuthenticator)null);
                syncer.updateAccount(oneDrive.getAccountType(), oneDrive.getAccessToken(), null, oneDrive.getServiceRoot());
                if (syncer.started) {
                    // For a started session, pending queue items are cleared and close is
                    // submitted to the session's own executor instead of being called on this
                    // thread.
                    syncer.queue.clear();
                    syncer.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            syncer.close();
                        }
                    });
                }
            }
        } else if (type == AccountType.BoxNet) {
            BoxAccount boxAccount = (BoxAccount)account;
            // Box accounts are logged out so their session is ended as well.
            boxAccount.logout();
        }

        String accountFolder = accountUri.toString();

        // Recent-file entries are removed by the account URI's string form, so that string must
        // match the one used when the entries were recorded.
        RecentFilesManager.removeAccountEntries(accountFolder);

        return deleted;
    }

    /**
     * Creates a folder synchronously for an already-resolved account and returns the new entry;
     * unsupported types throw IllegalArgumentException.
     */
    @Override
    public Object createNewFolderSyncImpl(final Uri accountFolderUri, BaseAccount account, final String newFolderDisplayName) {
        AccountType type = account.getType();
        if (AccountType.BoxNet == type) {
            final BoxAccount boxAccount = (BoxAccount)account;

            IListEntry entry = boxAccount.execute(true, new AccountOperation<BoxClient, IListEntry>() {
                @Override public IListEntry run(BoxClient fs) throws Exception {
                    String folderId = BoxUtils.getId(accountFolderUri);
                    // Box first looks for an existing child folder with the same name and reuses
                    // it, so calling twice with the same name returns the same folder instead of
                    // creating a second one.
                    BoxFolder newFolder = (BoxFolder)fs.findChild(folderId, newFolderDisplayName, "folder", BoxFolder.class);
                    if (newFolder == null) {
                        // Only when no match exists is a create request sent, asking for the
                        // fields in BoxUtils.FIELDS so the returned folder can be wrapped
                        // directly.
                        newFolder = fs.getFolderApi().getCreateRequest(folderId, newFolderDisplayName).setFields(BoxUtils.FIELDS).send();
                    }
                    BoxAccountEntry entry = new BoxAccountEntry(fs.session, accountFolderUri, newFolder);

                    return entry;
                }
            });
            return entry;
        } else if (AccountType.DropBox == type) {
            DropBoxAcc2 db = (DropBoxAcc2)account;
            // The new folder's URI is the parent URI with the name appended as a path segment; for
            // parent ".../Docs" and name "New" this is ".../Docs/New", which getPath then turns
            // into the Dropbox path.
            Uri newDirUri = accountFolderUri.buildUpon().appendPath(newFolderDisplayName).build();
            final String path =  db.getPath(newDirUri);
            Metadata meta = db.execute(true, new AccountOperation<DbxClientV2, Metadata>() {
                @Override public Metadata run(DbxClientV2 arg) throws Exception {
                    Metadata result = null;
                    try {
                        result = arg.files().createFolder(path);
                    } catch (DbxException dex) {
                        // Dropbox failures are wrapped in IOException, matching the other Dropbox
                        // callbacks in this class.
                        throw new IOException(dex);
                    }
                    return result;
                }
            });

            DropboxListEntry entry = new DropboxListEntry(meta, db);
            return entry;
        }
        else if (AccountType.SkyDrive == type) {
            OneDriveAccount onedrive = (OneDriveAccount)account;
            IListEntry entry = onedrive.execute(true, new AccountOperation<OneDriveClient, IListEntry>() {
                @Override public IListEntry run(OneDriveClient client) throws Exception {
                    return client.createFolder(accountFolderUri, newFolderDisplayName);
                }
            });
            return entry;
        }
        else if (AccountType.Google == type) {
            GoogleAccount2 gdocsAccount = (GoogleAccount2)account;
            IListEntry entry = gdocsAccount.execute(true, new AccountOperation<GDriveClient, IListEntry>() {
                @Override public IListEntry run(GDriveClient gdrive) throws Exception {
                    // The parent's Drive id may be null for a URI without one; it is passed to
                    // createFolder as is.
                    String id = GDriveUriUtils.getFileId(accountFolderUri);
                    return gdrive.createFolder(id, newFolderDisplayName);
                }
            });
            return entry;
        }
        else if (AccountType.Amazon == type) {
            AmazonDriveAccount amazon = (AmazonDriveAccount)account;
            AmazonDriveClient helper = new AmazonDriveClient(amazon);
            // Amazon folder creation runs directly on a freshly built client, outside execute.
            return helper.createFolder(accountFolderUri, newFolderDisplayName);
        } else if (AccountType.MsCloud == type) {
            MSCloudAccount cloudAccount = (MSCloudAccount)account;
            return createMSCloudFolder(cloudAccount, accountFolderUri, newFolderDisplayName);
        }
        else {
            throw new IllegalArgumentException(accountFolderUri.toString());
        }
    }

    /**
     * Convenience form that resolves the account first and returns null when the URI matches no
     * account.
     */
    @Override
    public Object createNewFolderSyncImpl(Uri parentFolderUriOrAccCreateUri, String newFolderName) {
        BaseAccount account = getAccountForUri(parentFolderUriOrAccCreateUri);
        if (account == null)
            return null;
        return createNewFolderSyncImpl(parentFolderUriOrAccCreateUri, account, newFolderName);
    }

    /**
     * Wraps MS cloud folder creation so any failure becomes an IOException, which sneakyThrow then
     * rethrows without a throws clause.
     */
    private static IListEntry createMSCloudFolder(MSCloudAccount cloudAccount, Uri accountFolderUri, String newFolderDisplayName) {
        try {
            MSCloudClient helper = new MSCloudClient(cloudAccount);
            try {
                return helper.createFolder(accountFolderUri, newFolderDisplayName);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Tells whether files may be written into the folder; non-account URIs always allow it, and
     * only Google and Box folders can return false.
     */
    @Override
    public boolean writeSupported(Uri folder) {
        // Any scheme other than "account" also goes through UiUtils.check, whose result decides
        // that writing is allowed.
        if (!(UiUtils.check("account".equals(folder.getScheme()))))
            return true;
        switch (AccountType.get(folder)) {
            case Google:
                String resId = GDriveUriUtils.getFileId(folder);
                // Google folders are writable only when they have an id and that id is not the
                // "shared_with_me" pseudo-folder, compared ignoring case.
                return resId != null && !"shared_with_me".equalsIgnoreCase(resId);
            case BoxNet:
                String options = folder.getLastPathSegment();
                // Box keeps a flag between the first and last '*' of the last path segment; for
                // "123*false*" the stars sit at 3 and 9, the substring is "false", and the result
                // is false.
                int optionsStart = options.indexOf('*');
                int optionsEnd = options.lastIndexOf('*');
                // With no '*' both indexes are -1, and with exactly one they are equal; either way
                // no flag exists and writing is allowed.
                if (optionsStart == optionsEnd) {
                    return true;
                }
                options = options.substring(optionsStart + 1, optionsEnd);
                // parseBoolean returns true only for "true" in any case, so any other text between
                // the stars means read-only.
                return Boolean.parseBoolean(options);
        }
        return true;
    }

    /**
     * True when the URI resolves to an account through the same lookup every operation uses,
     * including the MS cloud login checks.
     */
    @Override public boolean accountExist(Uri accountUri) {
        BaseAccount account = getAccountForUri(accountUri);
        return account != null;
    }

    /**
     * Returns 1 only for Google accounts and 0 for every other object, null included.
     */
    @Override
    public int getFileNameSensitivityImpl(Object acc) {
        if (acc instanceof GoogleAccount2)
            return 1;
        else
            return 0;
    }

    /**
     * True only for Drive entries whose MIME type is a key of GDriveClient.GOOGLE_MIME_TYPES; any
     * other object gives false.
     */
    public boolean isGDriveTypeImpl(Object o) {

        if (o instanceof GDriveAccountEntry) {
            String mimeType = ((GDriveAccountEntry)o)._driveEntry.mimeType;
            return GDriveClient.GOOGLE_MIME_TYPES.containsKey(mimeType);
        }
        return false;
    }

    @Override
    public BasicDirFragment createAccountsListFragment() {
        return new AccountsListFragment();
    }

    /**
     * The account URI is not passed to the new fragment; it is created the same way for every
     * account.
     */
    @Override
    public BasicDirFragment createAccountFilesFragment(Uri account) {
        BasicDirFragment dir = new AccountFilesFragment();
        return dir;
    }

    /**
     * Returns locations for "account" and "remotefiles" URIs and null for any other scheme, so
     * callers must handle null.
     */
    @Override
    public List<LocationInfo> getLocationInfo(Uri folder) {
        String scheme = folder.getScheme();
        List<LocationInfo> lcInfo = null;
        if ("account".equals(scheme)) {
            lcInfo = AccountFilesFragment.getLocationInfo(folder);
        } else if ("remotefiles".equals(scheme)) {
            lcInfo = AccountsListFragment.getListLocations();
        }
        return lcInfo;
    }

    /**
     * Opens a remote file for reading; a missing account throws NoAccountException, and an
     * unsupported type returns null.
     */
    @Override
    public InputStream openInputStream(final Uri uri, String scheme) {
        try {
            BaseAccount account = getAccountForUri(uri);
            if (account == null)
                throw new NoAccountException();
            AccountType type = account.getType();
            // A final copy is needed because the anonymous callbacks below can only capture
            // effectively final locals.
            final BaseAccount accountFin = account;
            InputStream inp = null;
            try {
                if (AccountType.BoxNet == type) {
                    final BoxAccount boxAccount = (BoxAccount) account;
                    inp = boxAccount.execute(true, new AccountOperation<BoxClient, InputStream>() {
                        @Override
                        public InputStream run(BoxClient arg) throws Exception {
                            // Box reads by file id taken from the URI; Dropbox converts the URI to
                            // a path inside its callback.
                            String fileId = BoxUtils.getId(uri);
                            InputStream result = arg.openInputStream(fileId);
                            return result;
                        }
                    });
                } else if (AccountType.DropBox == type) {
                    DropBoxAcc2 db = (DropBoxAcc2) account;
                    inp = db.execute(true, new AccountOperation<DbxClientV2, InputStream>() {
                        @Override
                        public InputStream run(DbxClientV2 arg) throws Exception {
                            String path = ((DropBoxAcc2) accountFin).getPath(uri);
                            return arg.files().download(path).getInputStream();
                        }
                    });
                } else if (AccountType.Google == type) {
                    inp = ((GoogleAccount2) accountFin).execute(true, new AccountOperation<GDriveClient, InputStream>() {
                        @Override
                        public InputStream run(GDriveClient gdrive) throws Exception {
                            String id = GDriveUriUtils.getFileId(uri);
                            // A Drive URI without an id gives a null stream rather than an
                            // exception.
                            if (id == null)
                                return null;

                            return gdrive.openInputStream(id);
                        }
                    });
                } else if (AccountType.SkyDrive == type) {
                    inp = ((OneDriveAccount) accountFin).execute(true, new AccountOperation<OneDriveClient, InputStream>() {
                        @Override
                        public InputStream run(OneDriveClient arg) throws Exception {
                            InputStream fileStream = arg.openInputStream(uri);
                            return fileStream;
                        }
                    });
                } else if (AccountType.Amazon == type)

                {
                    final AmazonDriveClient helper = new AmazonDriveClient((AmazonDriveAccount) accountFin);
                    inp = helper.openInputStream(AmazonUriUtils.getFileId(uri));
                } else if (AccountType.MsCloud == type)

                {
                    MSCloudClient cloud = new MSCloudClient((MSCloudAccount) account);
                    // The MS cloud client also receives the scheme passed by the caller.
                    inp = cloud.openInputStream(uri, scheme);
                }
            } catch (IOException e) {
                // IOException is rethrown unchanged, while any other failure inside the provider
                // calls is wrapped in RuntimeException.
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
            return inp;
        } catch (Throwable thrown) {
            // Both the NoAccountException above and the rethrown IOException leave through
            // sneakyThrow, so callers may see a checked IOException though none is declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds an entry for a single remote file URI, registering the account first when the URI
     * names one that is not yet known.
     */
    @Override
    public Object createEntryForUriImpl(final Uri entryUri) {
        try {
            BaseAccount account = getAccountForUri(entryUri);
            if (account == null) {
                AccountType type = AccountType.get(entryUri);
                // The account name is read from the URI; without one no account can be created and
                // the method returns null.
                String email = CollaborationSettings.getAccountName(entryUri);
                if (email == null)
                    return null;

                // The type comes from the URI itself, and createDummy returns null for types it
                // cannot build.
                BaseAccount dummy = createDummy(type, email);
                if (dummy == null)
                    return null;
                // The silent add returns the stored account if one already matches, and adds the
                // new one without the listener callback otherwise.
                account = handleAddAcount(dummy, true);
            }

            IListEntry fileEntry = null;
            AccountType type = account.getType();

            if (AccountType.Google == type) {
                GoogleAccount2 gdocs = (GoogleAccount2) account;
                fileEntry = gdocs.execute(true, new AccountOperation<GDriveClient, IListEntry>() {
                    @Override
                    public IListEntry run(GDriveClient gdrive) throws Exception {
                        IListEntry entry = gdrive.getEntry(GDriveUriUtils.getFileId(entryUri));
                        return entry;
                    }
                });
            } else
            if (AccountType.DropBox == type) {
                final DropBoxAcc2 db = (DropBoxAcc2) account;
                final String path =  db.getPath(entryUri);
                fileEntry = db.execute(true, new AccountOperation<DbxClientV2, IListEntry>() {
                    @Override
                    public IListEntry run(DbxClientV2 arg) throws Exception {
                        Metadata meta = null;
                        try {
                            // Dropbox metadata errors become IOException, which the outer handler
                            // then wraps in RuntimeException.
                            meta = arg.files().getMetadata(path);
                        } catch (DbxException e) {
                            throw new IOException(e);
                        }
                        return new DropboxListEntry(meta, db);
                    }
                });
            }
            else if (AccountType.BoxNet == type) {
                BoxAccount boxAccount = (BoxAccount) account;
                fileEntry = boxAccount.execute(true, new AccountOperation<BoxClient, IListEntry>() {
                    @Override
                    public IListEntry run(BoxClient arg) throws Exception {
                        IListEntry result = arg.createEntry(entryUri);
                        return result;
                    }
                });
            } else if (AccountType.SkyDrive == type) {
                fileEntry = ((OneDriveAccount) account).execute(true, new AccountOperation<OneDriveClient, IListEntry>() {
                    @Override
                    public IListEntry run(OneDriveClient arg) throws Exception {
                        return arg.createEntry(entryUri);
                    }
                });
            } else if (AccountType.Amazon == type) {
                AmazonDriveClient helper = new AmazonDriveClient((AmazonDriveAccount) account);
                // Amazon and MS cloud entries are built directly on new clients, outside execute.
                fileEntry = helper.createEntry(entryUri);
            } else if (AccountType.MsCloud == type) {
                MSCloudClient helper = new MSCloudClient((MSCloudAccount) account);
                fileEntry = helper.createEntry(entryUri);
            }
            // Any type without a branch leaves fileEntry null, so null is returned.
            return fileEntry;
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through as they are; only checked ones are wrapped.
            throw e;
        } catch (Throwable th) {
            throw new RuntimeException(th);
        }
    }

    @Override
    public BaseAccount createGoogleAccount(String tag) {
        return new GoogleAccount2(tag);
    }

    @Override
    public void onAccountSelected(GoogleSignInAccount acc, Activity activity) {
        // The signed-in email becomes the account tag, and the non-silent add shows a toast if
        // that account already exists.
        GoogleAccount2 newAcc = (GoogleAccount2)createGoogleAccount(acc.getEmail());
        handleAddAcount(newAcc);
    }

    @Override
    public void onAuthorizationCodeReceived(String code) {
        // The code argument is not forwarded; the manager call takes no parameters.
        GoogleSignInManager.handleAuthorizationCode();
    }

    @Override
    public void onAccountSelectionFailed(String tag) {
        // Failures are only logged; no account is added or removed.
        Log.e("AccountMethods", "Account selection failed: " + tag);
    }

    @Override public boolean setThumbnail(Uri accountUri, InputStream inputStream, String key, long size, String locationHint) {
        BaseAccount account = getAccountForUri(accountUri);
        // Only accounts that support client-generated thumbnails continue; the cast below assumes
        // such an account is an MSCloudAccount.
        if (account == null || !UiUtils.check(account.supportsClientGeneratedThumbnails()))
            return false;
        MSCloudClient helper = new MSCloudClient((MSCloudAccount) account);
        // The upload is given the URI, stream, key and location hint; its boolean result is
        // returned directly.
        return helper.uploadThumbnail(accountUri, inputStream, key, locationHint);
    }

    @Override public Object createMSCloudEntry(String name, FileInfo f) {
        return new MSCloudListEntry(name, f);
    }

    @Override public Object createMSCloudVersionEntry(IListEntry entry, Revision rev) {
        // The entry must be an MSCloudListEntry, or the cast throws ClassCastException; the
        // version entry reuses its file with the given revision.
        MSCloudListEntry cloudEntry = (MSCloudListEntry)entry;
        return new MSCloudListVersionEntry(cloudEntry.file, rev);
    }

    @Override
    @Deprecated
    public Object[] getCachedEntries(Uri accountUri) {
        // Returns null when nothing is cached for the URI, otherwise the cached list copied into a
        // new array.
        List<IListEntry> cachedEntries = EntriesCache.getCachedEntries(accountUri);
        IListEntry[] cachedEntriesArr = null;
        if (cachedEntries != null) {
            cachedEntriesArr = new IListEntry[cachedEntries.size()];
            cachedEntries.toArray(cachedEntriesArr);
        }
        return cachedEntriesArr;
    }

    @Override public void clearPersistedAccountListCache() {
        // Clears the cache held by PersistedAccountsList so the next instance created here starts
        // fresh.
        PersistedAccountsList.clearCache();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original object is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
