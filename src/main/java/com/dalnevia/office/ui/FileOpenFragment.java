package com.dalnevia.office.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.box.onecloud.android.OneCloudData;
import com.fenlerel.android.AppContext;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.box.BoxWrapperException;
import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.io.FileSink;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.util.FileUtils;
import com.mb.android.ads.AdBanner;
import com.mb.android.ads.AdBannerFactory;
import com.mb.android.ads.AdContainer;
import com.mb.android.ads.AdLogicFactory;
import com.mb.login.ApiCallback;
import com.mb.login.LoginManager2;
import com.mb.login.storage.CloudStorageApi;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskServiceBinder;
import com.dalnevia.android.ui.modaltaskservice.TaskProgressStatus;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.LaunchDialog;
import com.dalnevia.office.DocumentLauncher;
import com.dalnevia.office.FileSaverMode;
import com.dalnevia.office.UpgradePrompt;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.recentFiles.RecentFilesClient;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Base of the editor fragments that a FileOpenActivity hosts. It takes the document from the
 * activity's intent: a local file opens at once, other content is first copied to a local file, a
 * new document (no data) opens with no file; the subclass loads it in openDocument and calls
 * onDocumentLoaded when it shows. It also keeps the document's title and recent files, queues the
 * launch dialogs, runs the save flow (Save As through the file picker) and hears file operations.
 */
public abstract class FileOpenFragment<A extends FileOpenActivity> extends Fragment
        implements EditorFragment, LaunchDialog.DialogListener, ModalTaskServiceBinder.TaskListener
{
    /**
     * The answer of a password prompt for an encrypted file: the password is checked against the
     * file's encryption off the main thread; a right one goes on (onVerifySuccess, on that same
     * thread), a wrong one or a failure goes to onVerifyError. Leaving the prompt closes the
     * document, as the other password prompts of the editors do.
     */
    public abstract class PasswordTask implements com.dalnevia.office.password.PasswordCallback
    {
        protected final java.io.RandomAccessFile file;
        protected final com.dalnevia.office.OOXML.crypt.OOXMLEncryptionInfo decryptor;

        public PasswordTask(java.io.RandomAccessFile file, com.dalnevia.office.OOXML.crypt.OOXMLEncryptionInfo decryptor)
        {
            this.file = file;
            this.decryptor = decryptor;
        }

        /** Checks the password (no known key: null); throws when it does not open the file. */
        protected abstract void verifyPassword(com.dalnevia.office.OOXML.crypt.OOXMLEncryptionInfo decryptor, String password,
                com.dalnevia.office.OOXML.crypt.KeyData keyData) throws Exception;

        protected abstract void onVerifySuccess();

        protected abstract void onVerifyError(Exception exc);

        @Override
        public void onPasswordEntered(final String password)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        verifyPassword(decryptor, password, null);
                    }
                    catch (Exception e)
                    {
                        onVerifyError(e);
                        return;
                    }
                    onVerifySuccess();
                }
            }.start();
        }

        @Override
        public void onPasswordCanceled()
        {
            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        }
    }

    /** A recent file as the recent files popup shows it; the open document comes first. */
    public static final class RecentEntry
    {
        public final IListEntry entry;
        public final String title;
        public final Uri uri;

        RecentEntry(RecentFilesClient.RecentFileEntry recent)
        {
            uri = Uri.parse(recent.uri);
            title = recent.name;
            entry = FileEntryFactory.createEntry(uri, recent.name);
        }
    }

    /** Request code of the Save As file picker. */
    static final int REQUEST_SAVE_AS = 4921;

    public A activity;
    public DocumentInfo documentInfo = new DocumentInfo();
    /** The cloud revision of the cached copy the document opened from, null when not cached. */
    public String cacheRevision;
    /** The chat the document came from (with its sender), 0 when none. */
    public long receiverGroupId;
    public String senderAccountId;
    /** What to do once the document is saved (e.g. 3: send it to a chat); -1 for nothing. */
    public int pendingAction = -1;
    /** A file operation of this document (an upload) runs in the modal task service. */
    public boolean modalTaskRunning;
    /** The document's Box OneCloud session when Box handed it over, else null. */
    OneCloudData oneCloudData;
    /** A save was already requested again after a failed Box upload. */
    boolean uploadRetried;
    AdBanner adView;

    private CharSequence title;
    private boolean loaded;
    private int crc;
    private final Queue<LaunchDialog> dialogs = new LinkedList<LaunchDialog>();
    private LaunchDialog currentDialog;
    private List<RecentEntry> recentFiles = new ArrayList<RecentEntry>();

    /**
     * Loads the document from the local file at path; null opens a new, empty document.
     */
    protected abstract void openDocument(String path);

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = (A) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        cacheRevision = intent.getStringExtra("com.dalnevia.office.OfficeIntent.CACHE_REVISION");
        receiverGroupId = intent.getLongExtra("receiverGroupId", 0);
        senderAccountId = intent.getStringExtra("senderAccountId");
        oneCloudData = intent.getParcelableExtra("one_cloud_data");
        adView = AdBannerFactory.create(activity);
        if (savedInstanceState != null)
            restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null)
            startOpen();
        else if (documentInfo._dataFilePath != null)
            openDocument(documentInfo._dataFilePath);
    }

    /**
     * Opens the intent's document: a new one without data, a local file directly, any other
     * content through a local copy.
     */
    final void startOpen()
    {
        Intent intent = activity.getIntent();
        final Uri uri = intent.getData();
        // A new document has no file: its data, when there is any, is the folder it is to be saved in.
        if (uri == null || (intent.getAction() != null && intent.getAction().endsWith("OfficeIntent.NEW_DOCUMENT"))) {
            openDocument(null);
            return;
        }
        documentInfo = new DocumentInfo(intent);
        documentInfo._readOnly = intent.getBooleanExtra("com.fenlerel.files.remote_readonly", false);
        String type = intent.getType();
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            openFile(uri, new File(uri.getPath()), type, 0);
            return;
        }
        String tempPath = intent.getStringExtra("com.dalnevia.office.TEMP_PATH");
        File dir = tempPath != null ? new File(tempPath) : activity.getCacheDir();
        String name = documentInfo.getDisplayName();
        File copy = new File(dir, name != null ? name : "document");
        onRecentSaved(name);
        // a file of the lists (a cloud file, a revision) is read through their content provider
        new FileSink(activity, com.dalnevia.provider.EntryUriProvider.toContentUri(uri), copy, new LocalCopyCallback(this, uri, type, false), new RetryPromptTask(this)).start();
    }

    /** The local file of the document is ready: it opens from there. */
    final void openFile(Uri uri, File file, String type, int crc)
    {
        if (!"file".equals(uri.getScheme()) && uri.getScheme() != null)
            onDownloadFinished();
        documentInfo._dataFilePath = file.getPath();
        this.crc = crc;
        openDocument(file.getPath());
    }

    /**
     * The subclass calls this once the document shows: the title is set, the document joins the
     * recent files and the fragment is ready.
     */
    public void onDocumentLoaded()
    {
        loaded = true;
        String name = documentInfo.getDisplayName();
        if (name != null)
            setFileTitle(name);
        if (documentInfo._original.uri != null)
            RecentFilesClient.addRecentFile(name, documentInfo._original.uri.toString());
        loadRecentFiles();
        onFragmentReady();
        AppContext.handler.post(new UpgradeCheckTask(this, PremiumManager.getInstance()));
        checkCachedRevision();
    }

    /** The document shows and the fragment's screen is ready. */
    public void onFragmentReady()
    {
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Reads the recent files off the main thread (the recents client waits for the service, whose
     * replies come on the main looper) and hands them over on it.
     */
    private void loadRecentFiles()
    {
        Thread reader = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<RecentEntry> files = new ArrayList<RecentEntry>();
                List<RecentFilesClient.RecentFileEntry> recents = RecentFilesClient.getRecentFiles();
                if (recents != null)
                    for (RecentFilesClient.RecentFileEntry recent : recents)
                        if (recent.uri != null)
                            files.add(new RecentEntry(recent));
                postToActivity(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        recentFiles = files;
                        if (!files.isEmpty())
                            onRecentFilesLoaded(files);
                        onTitleChanged();
                    }
                });
            }
        }, "recent files");
        reader.setDaemon(true);
        reader.start();
    }

    /** The recent files are known, the open document first; the list is never empty. */
    protected void onRecentFilesLoaded(List<RecentEntry> files)
    {
    }

    /** The title or the recent files changed. */
    protected void onTitleChanged()
    {
    }

    /** Opens the recent file at the index of the loaded list, the open document being 0. */
    protected final void openRecentFile(int index, long id)
    {
        if (index < 0 || index >= recentFiles.size())
            return;
        RecentEntry recent = recentFiles.get(index);
        DocumentLauncher.launch(activity, recent.uri, null, recent.title, true);
    }

    public void setFileTitle(CharSequence title)
    {
        this.title = title;
        onTitleChanged();
    }

    /** A title shown instead of the file's (e.g. with the document's state). */
    public void setTitleText(CharSequence text)
    {
        this.title = text;
    }

    public final CharSequence getTitle()
    {
        return title;
    }

    /** Content of the document is being downloaded (a copy made); title is the file's name. */
    public void onRecentSaved(String title)
    {
    }

    /** Download progress, 0 to 10. */
    public void onDownloadProgress(int tenths)
    {
    }

    public void onDownloadFinished()
    {
    }

    /** Gives up opening: the editor closes. */
    public void cancelLoading()
    {
        if (activity != null)
            activity.finish();
    }

    /** Queues a launch dialog; it shows when the ones before it are done. */
    public final void showLaunchDialog(LaunchDialog dialog)
    {
        dialogs.add(dialog);
        if (currentDialog == null)
            showNextDialog();
    }

    private void showNextDialog()
    {
        currentDialog = activity != null && !activity.isFinishing() ? dialogs.poll() : null;
        if (currentDialog != null) {
            currentDialog.setListener(this);
            currentDialog.show(activity);
        }
    }

    @Override
    public final void onDialogDismissed(LaunchDialog dialog, boolean isFinishing)
    {
        if (dialog == currentDialog)
            currentDialog = null;
        onDialogFinished(dialog, !isFinishing);
        if (isFinishing)
            cancelLoading();
        else if (currentDialog == null)
            showNextDialog();
    }

    /** A launch dialog is done; success is false when it asked the editor to close. */
    public void onDialogFinished(LaunchDialog dialog, boolean success)
    {
    }

    public final boolean isNewDocument()
    {
        return documentInfo._original.uri == null;
    }

    public final boolean isReadOnly()
    {
        return !documentInfo.isEditable();
    }

    /** The name the document is saved under: its name, "Untitled" for a new document. */
    public String getSaveName()
    {
        String name = documentInfo.getDisplayName();
        return name != null ? name : getString(R.string.untitled_file_name);
    }

    /** The types (extensions with their dot) the document can be saved as; null: its own. */
    protected String[] getFileExtensions()
    {
        return null;
    }

    /** The MIME type of the document's file. */
    public String getMimeType()
    {
        String type = activity != null ? activity.getIntent().getType() : null;
        if (type == null && documentInfo._extension != null)
            type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(documentInfo._extension.substring(1));
        return type;
    }

    public final void requestSave()
    {
        requestSave(-1, false);
    }

    /**
     * Saves the document, then runs the pending action; a new or read-only document, or saveAs,
     * first asks for a folder and a name in the file picker.
     */
    public final void requestSave(int action, boolean saveAs)
    {
        pendingAction = action;
        continueSave(saveAs || isNewDocument() || isReadOnly(), false);
    }

    /** The save goes on: asks where (saveAs), to the cloud drive (toCloud) or to the file. */
    public final void continueSave(boolean saveAs, boolean toCloud)
    {
        if (toCloud) {
            saveToCloud(null);
        } else if (saveAs) {
            Intent intent = new Intent(activity, com.dalnevia.office.FileSaver.class);
            intent.putExtra("mode", FileSaverMode.SaveAs);
            intent.putExtra("name", getSaveName());
            intent.putExtra("extensions", getFileExtensions());
            if (documentInfo._dir.uri != null)
                intent.putExtra("path", documentInfo._dir.uri);
            startActivityForResult(intent, REQUEST_SAVE_AS);
        } else {
            // a document opened from a copy (a cloud file's) is saved into the copy
            saveFile(new File("file".equals(documentInfo._original.uri.getScheme()) ? documentInfo._original.uri.getPath() : documentInfo._dataFilePath));
        }
    }

    /**
     * Saves into the folder of the cloud drive (null: the drive's root); the drive needs a
     * signed-in user, who is asked to sign in first.
     */
    public final void saveToCloud(Uri folder)
    {
        if (!com.fenlerel.util.net.NetworkUtils.isConnected()) {
            postToActivity(new ShowCodeTask(this, R.string.error_no_network));
            return;
        }
        LoginManager2 login = LoginManager2.getInstance(activity);
        if (!login.isLoggedIn()) {
            login.showLogin(false, com.mb.login.LoginPrefs.getDefaultLoginOption(), "do_ms_cloud_on_login_save_key", 4);
            return;
        }
        Uri target = (folder != null ? folder : CloudAccountUtils.getAccountUri(login.getAccountId()))
                .buildUpon().appendPath(getSaveName()).build();
        saveFile(new File(activity.getCacheDir(), getSaveName()));
        documentInfo._original.uri = target;
    }

    /**
     * Writes the document to the file; the subclass that can save does it and calls
     * onSaveFinished. By default nothing is written (saving failed).
     */
    protected void saveFile(File file)
    {
        onSaveFinished(false, false);
    }

    /** The save ended; after a success the pending action runs. */
    public void onSaveFinished(boolean success, boolean canceled)
    {
        if (success && oneCloudData != null) {
            try {
                oneCloudData.uploadNewVersion(new File(documentInfo._dataFilePath), new CloudUploadListener(this));
            } catch (Exception e) {
                postToActivity(new UploadFailedTask(this));
            }
        }
        if (success)
            handlePendingAction();
        else
            pendingAction = -1;
    }

    /** Runs the action waiting for the save; true when it was taken. */
    protected boolean handlePendingAction()
    {
        pendingAction = -1;
        return false;
    }

    public final void showSaveError(Throwable error)
    {
        ErrorReporter.report(activity, error, (DialogInterface.OnDismissListener) null);
    }

    /** Whether the document may be edited now. */
    public void setEditable(boolean editable)
    {
    }

    /** The document's name or title changed (e.g. after an upload): the screen shows it. */
    final void refreshUi()
    {
        setFileTitle(documentInfo.getDisplayName());
    }

    /** Shows the message of a code: the id of the message's string. */
    final void showCode(int code)
    {
        if (activity != null && !activity.isFinishing())
            Toast.makeText(activity, code, Toast.LENGTH_LONG).show();
    }

    /** The document could not be copied to the device: try again, or close. */
    final void showRetryPrompt()
    {
        if (activity == null || activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.file_open_failed_retry)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOpen();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelLoading();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** Asks the cloud for the revision of a document opened from its cached copy. */
    private void checkCachedRevision()
    {
        if (cacheRevision == null || documentInfo._original.uri == null)
            return;
        CloudStorageApi api = LoginManager2.getInstance(activity).getStorageApi();
        Uri uri = documentInfo._original.uri;
        if (api != null)
            api.details(CloudAccountUtils.createFileId(CloudAccountUtils.getFileKey(uri), CloudAccountUtils.getAccountId(uri)))
                    .enqueue(new RevisionCheckCallback(this));
    }

    /** The cloud holds a newer revision than the cached copy shown: it can be opened instead. */
    private void onNewerRevision()
    {
        if (activity == null || activity.isFinishing())
            return;
        final Uri uri = documentInfo._original.uri;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.file_newer_revision)
                .setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.getIntent().removeExtra("com.dalnevia.office.OfficeIntent.CACHE_REVISION");
                        DocumentLauncher.launch(activity, uri, getMimeType(), null, true);
                        cancelLoading();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** The document's file is in the cloud drive: it has versions. */
    protected final boolean isVersionsAvailable()
    {
        return FileEntryFactory.isCloudUri(documentInfo._original.uri);
    }

    protected final boolean isPropertiesAvailable()
    {
        return documentInfo._original.uri != null;
    }

    /** A cloud document can be shared by link. */
    protected final boolean isShareable()
    {
        return FileEntryFactory.isCloudUri(documentInfo._original.uri);
    }

    /** Starts a chat about the document; the answer comes to onActivityResult (300). */
    protected final void openChat()
    {
        ChatActions.startChatForFragment(this, documentInfo._original.uri, 300, false, "Module-Edit mode", getMimeType(),
                null, false, getSaveName(), null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SAVE_AS) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                onSaveFinished(false, true);
                return;
            }
            Uri target = data.getData();
            // the save compares the chosen type with the document's own: the document takes the chosen file after it
            saveFile(new File(target.getPath()));
            documentInfo.initFromUri(target, FileEntryFactory.getFileName(target), false, documentInfo._dataFilePath);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void postToActivity(Runnable runnable)
    {
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppContext.handler.post(new AdsResumeTask(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("doc_info", documentInfo);
        outState.putCharSequence("doc_title", title);
    }

    public void restoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
            return;
        DocumentInfo saved = (DocumentInfo) savedInstanceState.getSerializable("doc_info");
        if (saved != null)
            documentInfo = saved;
        title = savedInstanceState.getCharSequence("doc_title");
    }

    @Override
    public void onTaskProgress(int taskId, TaskProgressStatus status)
    {
        modalTaskRunning = true;
    }

    @Override
    public void onTaskFinished(int taskId)
    {
        modalTaskRunning = false;
    }

    // EditorFragment

    @Override
    public File getDataFile()
    {
        return documentInfo._dataFilePath != null ? new File(documentInfo._dataFilePath) : null;
    }

    @Override
    public String getDocumentName()
    {
        return documentInfo.getDisplayName();
    }

    @Override
    public void releaseContent()
    {
    }

    @Override
    public Dialog createDialog(int id)
    {
        return null;
    }

    @Override
    public void prepareDialog(int id, Dialog dialog)
    {
    }

    @Override
    public void onHostRestart()
    {
    }

    @Override
    public void onHostMenuClosed()
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return false;
    }

    @Override
    public void onLicenseChanged(boolean hasPremium, int action)
    {
    }

    static final class UploadFailedTask
    	implements
    		Runnable
    {
    	final FileOpenFragment fragment;

        UploadFailedTask( FileOpenFragment fragment)
        {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void run() {
            Toast.makeText(fragment.activity, R.string.box_net_err_upload_failed, Toast.LENGTH_SHORT).show();
            // After the failure toast, a save is requested once, only when the original document has a uri.
            if ( fragment.documentInfo._original.uri != null && !fragment.uploadRetried ) {
                fragment.uploadRetried = true;
                fragment.requestSave();
            }
        }
    }

    /**
     * File sink callback that holds the launch arguments until the local copy is ready. It then opens
     * the copy with the original uri, type and crc.
     */
    static final class LocalCopyCallback
            implements
            FileSink.Callback
    {
        final FileOpenFragment fragment;
        final Uri uri;
        final String type;
        final boolean isLocked;
    LocalCopyCallback( FileOpenFragment fragment, Uri uri, String s, boolean flag)
    {
        super();
        this.fragment = fragment;
        this.uri = uri;
        type = s;
        isLocked = false;
    }

    @Override
    public final void onFileReady( File file, int crc )
    {
        fragment.openFile( uri, file, type, crc );

        if ( isLocked )
        {
            new File(uri.getPath()).delete();
        }
    }
    }

    /**
     * Upload listener for the fragment's document. It maps byte progress to the tracker and adopts the
     * file name the upload ends with.
     */
    static final class CloudUploadListener
    	implements
    		OneCloudData.UploadListener
    {
        final FileOpenFragment fragment;

        CloudUploadListener( FileOpenFragment fragment)
        {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onProgress(long progress, long maxProgress) {
            // For example, 512 of 2048 gives 25. A maxProgress of 0 gives NaN or Infinity, which the
            // cast turns into 0 or Integer.MAX_VALUE.
            int percent = (int) (((double)progress / (double)maxProgress) * 100);
            fragment.activity.progressTracker.setProgress(percent);
            // Once everything is sent, the bar turns indeterminate until onComplete ends it.
            if (percent >= 100 )
                fragment.activity.progressTracker.onIndeterminateStart();
        }

        @Override
        public final void onError() {
            fragment.showSaveError(new BoxWrapperException(fragment.getString(R.string.box_net_err_upload_failed)));
            fragment.activity.progressTracker.onFinished();
        }

        @Override
        public final void onComplete()  {
            fragment.activity.progressTracker.onIndeterminateEnd();
            fragment.uploadRetried = false;
            String name = fragment.oneCloudData.getFileName();
            // A differing name is split into base name and compound extension. The base is what
            // precedes the extension at the end of the name.
            if (!name.equals(fragment.documentInfo._name + fragment.documentInfo._extension)) {
                fragment.documentInfo._extension = FileUtils.getExtensionWithCompound(name);
                fragment.documentInfo._name = name.substring(0, name.length() - fragment.documentInfo._extension.length());
            }
            fragment.refreshUi();
        }
    }

    /**
     * Resumes ads for the fragment. It does nothing once the fragment has no activity.
     */
    static final class AdsResumeTask
            implements
            Runnable
    {
        final FileOpenFragment fragment;

        @Override
        public final void run()
        {
            if (fragment.activity == null)
                return;

            if (!AdLogicFactory.isBannerEnabled() || fragment.adView == null)
            {
                AdContainer.resumeAds(fragment.activity);
            }
            else
            {
                // The banner is attached only once, and adView must be a FrameLayout for this cast. A
                // missing container still leaves it initialised and resumed.
                if (!fragment.adView.isBannerAttached()) {
                    FrameLayout layout = (FrameLayout) fragment.activity.findViewById(R.id.ad_banner_container);
                    if (layout != null)
                        layout.addView((FrameLayout)fragment.adView);
                }
                fragment.adView.initIfNotInit();
                fragment.adView.resume(fragment.activity);
            }
        }

        AdsResumeTask(FileOpenFragment fragment)
        {
            this.fragment = fragment;
        }
    }

    static final class UpgradeCheckTask
    		implements
    		Runnable
    {
    	final FileOpenFragment fragment;
    	final PremiumManager premium;

    	UpgradeCheckTask(FileOpenFragment fragment, PremiumManager premiummanager)
    	{
    		this.fragment = fragment;
    		premium = premiummanager;
    	}

    	@Override
    	public final void run() {
    		// The upgrade prompt shows only when an upgrade is due and the app runs as the free
    		// version.
    		if (premium.shouldShowUpgrade() && premium.isFreeVersion() && ( premium.isFreeVersion() || AnalyticsTracker.getTracker() != null ) )
    		{
    			fragment.showLaunchDialog(new UpgradePrompt());
    		}
    	}
    }

    static final class RevisionCheckCallback
    		implements
    		ApiCallback
    {
    	final FileOpenFragment fragment;

    	RevisionCheckCallback(FileOpenFragment fragment)
    	{
    		this.fragment = fragment;
    	}

    	@Override
    	public final void onSuccess(Object result) {
    		// The result must be a Details object.
    		Details details = (Details) result;
    		// Acts only when a cached revision exists and differs from the server's head revision.
    		// Without a cache nothing happens.
    		if ( fragment.cacheRevision != null && !fragment.cacheRevision.equals(details.getHeadRevision()) ) {
    			fragment.onNewerRevision();
    		}
    	}

    	@Override
    	public final void onError(ApiException apiException) {
    		new StringBuilder("details onError ").append(apiException);
    	}
    }

    /**
     * Runnable that calls showCode later with the code fixed at construction.
     */
    static final class ShowCodeTask
    		implements
    		Runnable
    {
    	final FileOpenFragment fragment;
    	final int code;

    	ShowCodeTask(FileOpenFragment fragment, int i)
    	{
    		this.fragment = fragment;
    		code = i;
    	}

    	@Override
    	public final void run()
    	{
    		fragment.showCode(code);
    	}
    }

    /**
     * Runnable that calls showRetryPrompt on the fragment when it runs.
     */
    static final class RetryPromptTask
    		implements
    		Runnable
    {
    	final FileOpenFragment fragment;

    	RetryPromptTask(FileOpenFragment fragment)
    	{
    		this.fragment = fragment;
    	}

    	@Override
    	public final void run()
    	{
    		fragment.showRetryPrompt();
    	}
    }
}
