/*
 * Routes an incoming open, new-document or recovery intent to an editor module and starts that
 * module in a slot activity with its own temp directory. onCreate resolves the document URI, the
 * read-only default and the module. It then forwards to EulaActivity, shows the recovery list,
 * creates a new document, or offers recognizers whose choice reaches openDocument. openDocument,
 * inside a DocumentRecoveryManager transaction, swaps in an offline cached copy when one exists
 * and either registers a fresh temp directory or resumes an existing one through else_part and
 * openRecovery. Editor starts and pending recoveries go through dialogQueue one at a time,
 * optionally behind a login initial screen, and the activity finishes when that queue runs dry or
 * a finish is pending.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.mb.login.ILogin;
import com.mb.login.LoginManager2;
import com.fenlerel.RequestPermissionActivity;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.tempFiles.TempFiles;
import com.fenlerel.tasks.BackgroundTask;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.util.DeviceModeUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.Pair;
import com.fenlerel.util.StorageUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.libfilemng.DialogCallback;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.InitialScreenDialog;
import com.dalnevia.libfilemng.LaunchDialog;
import com.dalnevia.office.DocumentRecoveryManager.RecoveryData;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.analytics.AnalyticsEvent;
import com.dalnevia.office.eula.EulaSettings;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.fragment.invites.InvitesFragment;
import com.dalnevia.office.fragment.msgcenter.MessageCenterController;
import com.dalnevia.office.monetization.EngagementNotification;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.offline.OfflineFilesStore;
import com.dalnevia.office.offline.OfflineRevision;
import com.dalnevia.office.spellcheck.SpellCheckPreferences;
import com.dalnevia.office.ui.ModulesInitialScreen;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.spellchecker.DictionaryStorage;
import com.dalnevia.window.EulaActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Responsible for deciding which module to start.
 * 
 * Also responsible for moving files to temp location.
 */
public class EditorLauncher extends RequestPermissionActivity implements LaunchDialog.DialogListener, DialogCallback {

    /**
	 * A recognizer that may offer a module for the opened file.
	 */
	public interface IRecognizer extends Serializable
	{

		/**
		 * Gets the component for the recognizer.
		 */
		public Component getComponent();

		/**
		 * Determines if the recognizer is available.
		 */
		public boolean isAvailable();

	}

	/**
	 * True when assertions are disabled for this class; the explicit AssertionError checks in
	 * onCreate and showConfirmDialog only throw when it is false.
	 */
	private static final boolean assertionsOff = !EditorLauncher.class.desiredAssertionStatus();

	public static final boolean DEBUG = DebugFlags.isEnabled(DebugFlags.EDITOR_LAUNCHER_DEBUG);

	/** This is one of the intents sent to EditorLauncher. */
	private static final String NEW_DOCUMENT = "com.dalnevia.office.OfficeIntent.NEW_DOCUMENT";

	/**
	 * Action written onto the intent by openRecovery when a loaded recovery continues an existing
	 * file; trackFileOpen treats it as a recovered open.
	 */
	private static final String RECOVER_DOCUMENT = "com.dalnevia.office.OfficeIntent.RECOVER_DOCUMENT";

	/**
	 * Action written by openRecovery when a loaded recovery must start as a new, unsaved document
	 * rather than overwrite a file.
	 */
	private static final String RECOVER_NEW_DOCUMENT = "com.dalnevia.office.OfficeIntent.RECOVER_NEW_DOCUMENT";

	/**
	 * This is one of the intents sent to EditorLauncher. Shows the recovery
	 * list without going to EulaActivity.
	 */
	private static final String SHOW_RECOVERY_LIST = "com.dalnevia.office.OfficeIntent.SHOW_RECOVERY_LIST";

	/**
	 * Bundle key for recoveryData.tempPath, so a recreated activity can look the same recovery
	 * entry up again in onCreate.
	 */
	private static final String OTHER_TEMP_DIR_PATH = "other_temp_dir_path";

	/**
	 * Bundle key for the serialized recoveryDirs list shown in the recovery list dialog.
	 */
	private static final String RECOVERY_DIRS = "recovery_dirs";

	/** Adapter for context menu */
	public final class RecoveryListHandler
	implements DialogInterface.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

		/**
		 * Positive button of the recovery list dialog built by showConfirmDialog(3) releases every
		 * listed recovery directory; any other button leaves them untouched.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) {
				return;
			}
			// Each entry is released only if this task can claim it, as decided in
			// releaseRecovery.
			for (DocumentRecoveryManager.RecoveryData rm : recoveryDirs) {
				releaseRecovery(rm);
			}
		}

		/**
		 * Sets this handler on every inflated item, so choices arrive in onMenuItemClick rather
		 * than in the activity's own menu callbacks.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			getMenuInflater().inflate(R.menu.recovery_list_context_menu, menu);
			final int count = menu.size();
			for (int i = 0; i < count; i++) {
				menu.getItem(i).setOnMenuItemClickListener(this);
			}
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The long-pressed row's parent is the list itself, which gives both the adapter and
			// the item at cmi.position.
			final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final AdapterView<?> adapterView = (AdapterView<?>) cmi.targetView.getParent();
			final int position = cmi.position;

			if (item.getItemId() == R.id.recovery_list_open) {
				// Opening from the menu reuses the tap path; onItemClick does not read the null
				// view or the zero id.
				onItemClick(adapterView, null, position, 0);
				return true;
			}

			else if (item.getItemId() == R.id.recovery_list_remove) {
				DocumentRecoveryManager.RecoveryData rm = (DocumentRecoveryManager.RecoveryData) adapterView.getItemAtPosition(position);
				releaseRecovery(rm);

				// When the list has header or footer views its adapter is a HeaderViewListAdapter,
				// so the backing ArrayAdapter must be unwrapped before the entry can be removed
				// from it.
				Adapter adapter = adapterView.getAdapter();
				if (adapter instanceof HeaderViewListAdapter) {
					adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				}
				ArrayAdapter<DocumentRecoveryManager.RecoveryData> dirAdapter = (ArrayAdapter<DocumentRecoveryManager.RecoveryData>) adapter;
				dirAdapter.remove(rm);

				// Once the last entry is gone there is nothing left to choose, so the confirm
				// dialogs are dismissed; the list dialog carries dismissFinishListener from
				// showConfirmDialog(3).
				if (dirAdapter.isEmpty()) {
					ConfirmDialog.dismissAll(EditorLauncher.this);
				}
				return true;
			}
			return false;
		}

		/**
		 * claimTempDir yields the id of the task holding the directory, and only when that is this
		 * task is the directory released, so a document held by another task is left alone. SQLite
		 * failures are swallowed so one bad entry does not stop the loop in onClick.
		 */
		private void releaseRecovery(DocumentRecoveryManager.RecoveryData rm) {
			final String dir = rm.tempPath;

			try {
				if (getTaskId() == DocumentRecoveryManager.claimTempDir(EditorLauncher.this, dir)) {
					AppInstallInfo.releaseTempDir(dir);
				}
			} catch (SQLiteException ignored) {

			}
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The list dialog is closed first; the chosen recovery then continues in openRecovery.
			ConfirmDialog.dismissAll(EditorLauncher.this);

			DocumentRecoveryManager.RecoveryData rm = (DocumentRecoveryManager.RecoveryData) adapterView.getItemAtPosition(position);

			for (DocumentRecoveryManager.RecoveryData r : recoveryDirs) {
				// Only the chosen entry stays marked as shown; every other listed entry is
				// unmarked.
				DocumentRecoveryManager.setShown(r.tempPath, r == rm);
			}

			try {
				// we should lock before opening
				if (getTaskId() == DocumentRecoveryManager.claimTempDir(EditorLauncher.this, rm.tempPath)) {
					// The recovery is opened first and its shown mark cleared afterwards.
					enterRecoveryFromList(rm.tempPath);
					DocumentRecoveryManager.setShown(rm.tempPath, false);
				} else {
					// Another task already holds this directory, so it is reported instead of
					// opened twice.
					ErrorReporter.reportMessage(EditorLauncher.this, getString(R.string.error_document_already_recovered));
				}
			} catch (SQLiteException e) {
				ErrorReporter.report(EditorLauncher.this, e, (File) null, (String) null);
			}
		}

	}

	/**
	 * Handles both the recover prompt (code 2) and the storage-unavailable prompt (code 4). Both
	 * read the recoveryData field, which startPendingRecovery or openRecovery sets before showing
	 * the dialog.
	 */
	private final class RecoveryChoiceHandler
	implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		@Override
		public void onCancel(DialogInterface dialog) {
		    // Cancelling only finishes here when recoveryData is missing; otherwise finishing is
		    // left to the dialog's dismiss listener.
		    UiUtils.check(recoveryData != null);
            if (recoveryData == null) {
                EditorLauncher.this.finish();
                return;
            }
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
            UiUtils.check(recoveryData != null);
			if (recoveryData == null) {
				EditorLauncher.this.finish();
				return;
			}

			// For the code 4 dialog the positive button is Retry: openRecovery runs again and
			// shows the same prompt if storage is still not mounted.
			if (which == DialogInterface.BUTTON_POSITIVE) { // recover
				enterRecoveryFromList(recoveryData.tempPath);
				DocumentRecoveryManager.setShown(recoveryData.tempPath, false);
				dismissCurrentDialog();
				return;
			}
			// don't recover
			final String tempPath = recoveryData.tempPath;
			// Declining recovery resets the temp directory and starts the editor writable on the
			// same path. everModified is cleared so that findRecoveryPath may later treat this
			// directory as stale.
			AppInstallInfo.resetTempDir(tempPath);
			EditorLauncher.this.startEditor(false, tempPath, recoveryData.comp);

			DocumentRecoveryManager.setEverModified(tempPath, false);
			dismissCurrentDialog();
		}

	}

	/**
	 * A queued LaunchDialog with no UI of its own, used so a loaded recovery is handled only after
	 * the login initial screen. show() hands off to startPendingRecovery, which either starts the
	 * editor or shows the recover prompt.
	 */
	private final class PendingStartDialog implements LaunchDialog {
		private LaunchDialog.DialogListener listener;
		private RecoveryData recoveryData;

		public PendingStartDialog(RecoveryData recoveryData) {
			this.recoveryData = recoveryData;
		}

		@Override
		public void show(final Activity act) {
			startPendingRecovery(recoveryData);
		}

		@Override
		public void setListener(LaunchDialog.DialogListener listener) {
			this.listener = listener;
		}

		@Override
		public void dismiss() {
			// The listener is reported once and then dropped, so a repeated dismiss cannot advance
			// the dialog queue twice.
			if (listener != null) {
				listener.onDialogDismissed(this, false);
				listener = null;
			}
		}
	}

	/**
	 * comp is the recognizer choice, or null when no recognizer applies; null keeps the component
	 * found in onCreate. If that is still Recognizer, no module can open the file, so a toast is
	 * shown and the activity finishes. markTransactionSuccessful is reached only when no exception
	 * occurs, and endTransaction2 runs in every case.
	 */
	final void openDocument(Component comp) {
		if(comp != null)
		{
			EditorLauncher.this.component = comp;
		}
		// the recognizer found no module for the file
		if (Component.Recognizer == EditorLauncher.this.component && comp == null) {
			Toast.makeText(AppContext.get(), getString(R.string.recognizer_failed), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Uri uri = getIntent().getData();
		try {
			DocumentRecoveryManager.beginTransaction2();
			try {
				boolean isLocal = false;
				//see if it handles local files
				if (null != uri) {
					String scheme = uri.getScheme();
					// A missing scheme or "file" counts as local. For example, "/sdcard/a.docx"
					// gives origFilePath "/sdcard/a.docx", while a content URI or a null URI gives
					// null.
					isLocal = scheme == null || scheme.equals("file");
				}
				String origFilePath = isLocal ? uri.getPath() : null;

				OfflineRevision data = null;
				//processing offline revisions
				Cursor c = OfflineFilesStore.getInstance().query(uri);
				// Only the first row is read, and the cursor is closed before its values are used.
				if (null != c) {
					String pathStr = null;
					String revision = null;

					if (c.moveToFirst()) {
						pathStr = c.getString(c.getColumnIndex("local_uri"));
						revision = c.getString(c.getColumnIndex("revision"));
					}
					c.close();

					if (null != pathStr) {
						data = new OfflineRevision(Uri.parse(pathStr), revision);
					}
				}
				// When a cached local copy exists, the intent is rewritten: the original URI is
				// kept as an extra and the data now points at the local copy. The copy is made
				// writable unless the intent marks it as a revision of a file.
				if (null != data && null != data.localUri) {
					getIntent().putExtra("com.dalnevia.office.OfficeIntent.ORIGINAL_URI", getIntent().getDataString());
					if (!getIntent().getBooleanExtra("com.dalnevia.office.OfficeIntent.IS_REVISION_OF_FILE", false)) {
						isRemoteDataReadOnly = false;
						getIntent().putExtra("com.fenlerel.files.remote_readonly", isRemoteDataReadOnly);
					}

					getIntent().putExtra("com.dalnevia.office.OfficeIntent.CACHE_REVISION", data.revision);

					getIntent().setDataAndType(data.localUri, getIntent().getType());
				}

				//find recovery path
				String otherPath = findRecoveryPath(uri);

				// With no recovery found for the original URI, the cached copy's URI is searched
				// too; uri is reassigned so prepareTempFile works from the local path.
				if (otherPath == null && data != null && data.localUri != null) {
					uri = data.localUri;
					otherPath = findRecoveryPath(uri);
				}

				//chose option
				if (otherPath == null) {
					// No recovery exists, so a fresh temp directory is registered along with the
					// launcher and the local source path, and the editor starts on it.
					String tempPath = prepareTempFile(uri, getIntent(), isRemoteDataReadOnly, component.launcher, origFilePath);
					startEditor(isRemoteDataReadOnly, tempPath, component);
				} else {
					else_part(otherPath);
				}
				DocumentRecoveryManager.markTransactionSuccessful();
			} finally {
				DocumentRecoveryManager.endTransaction2();
			}
		} catch (Exception ex) {
			ErrorReporter.report(EditorLauncher.this, ex, (File) null, (String) null);
		}
	}

	/**
	 * Resumes an existing recovery directory. The task id returned by claimTempDir decides whether
	 * this task may use the directory or must defer to the task that holds it.
	 */
	private void else_part(String otherPath) {
		int lockedTaskId = DocumentRecoveryManager.claimTempDir(EditorLauncher.this, otherPath);

		RecoveryData recoveryData = DocumentRecoveryManager.getRecoveryData(otherPath);

		UiUtils.check(recoveryData != null);

		// we will recover
		if (recoveryData != null) {

			// the document is locked by another task, so bring that task to the front
			if (lockedTaskId != getTaskId()) {
				// The document is already open in another task, so that task is brought forward
				// and this launcher is marked to finish.
				VersionCompatibilityUtils.getInstance().moveTaskToFront(lockedTaskId);
				finishPending = true;
			} else {
				// A loaded recovery is queued behind the initial screen, or directly when no login
				// screen is needed. A recovery that was never loaded opens at once.
				if (recoveryData.isLoaded) {
					PendingStartDialog pending = new PendingStartDialog(recoveryData);
					if (!showInitialScreenThen(pending)) {
						enqueueDialog(pending);
					}
				} else {
					openRecovery(recoveryData);
				}
			}

		}
	}

	/**
	 * Finishes the launcher when a confirm dialog or the storage error task it is attached to is
	 * dismissed.
	 */
	private final DialogInterface.OnDismissListener dismissFinishListener = new DialogInterface.OnDismissListener() {

        @Override
        public final void onDismiss(DialogInterface dialog) {
            EditorLauncher.this.finish();
        }
    };

	/**
	 * Read-only flag for remote data: taken from the intent extra, true by default for the
	 * redirected or mail sources found in onCreate, and cleared in openDocument for offline copies
	 * that are not revisions.
	 */
	private boolean isRemoteDataReadOnly;

	/**
	 * Entries shown in the recovery list dialog; kept across recreation through RECOVERY_DIRS.
	 */
	private List<DocumentRecoveryManager.RecoveryData> recoveryDirs;

	/**
	 * The recovery entry that RecoveryChoiceHandler acts on; set before the code 2 or 4 dialog is
	 * shown.
	 */
	private DocumentRecoveryManager.RecoveryData recoveryData;

	/**
	 * Slot activity resolved by ensureSlotActivity; startEditor uses it as the target of non-iWork
	 * launches.
	 */
	private Class<? extends Activity> slotActivityClass;

	/**
	 * True while a queued dialog is active. It is also read by the delayed runnable in
	 * showInitialScreenThen to decide whether to start the queue.
	 */
	volatile boolean dialogShowing;

	/**
	 * Dialog most recently polled from the queue; null once the queue is empty.
	 */
	private LaunchDialog currentDialog;

	/**
	 * FIFO of launch steps (initial screen, pending recovery, editor start), shown one at a time.
	 */
	Queue<LaunchDialog> dialogQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Module to open. It starts from the launcher alias, may be refined by MIME type or extension,
	 * and is replaced by a recognizer choice or by the recovery entry's component.
	 */
	private Component component;

	/**
	 * Login initial screen, kept so a second call to showInitialScreenThen does not queue another
	 * one while it is showing.
	 */
	private InitialScreenDialog initialDialog = null;

	/**
	 * Set when the launcher has nothing left to do. It is acted on at the end of onCreate and in
	 * onResume, and only once the EULA is accepted or its acceptance is pending.
	 */
	private boolean finishPending = false;

	/**
	 * Latest multi-window state from onMultiWindowModeChanged, cleared on every pause.
	 */
	private boolean multiWindowMode;

	@Override
	protected void onPause()
	{
		multiWindowMode = false;
		super.onPause();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass always receives a bundle with the "initialize_facebook_sdk" key set to
        // false; a fresh launch gets a new bundle, so savedInstanceState itself stays null and
        // later checks still see a first start.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("initialize_facebook_sdk", false);
            super.onCreate(bundle);
        } else {
            savedInstanceState.putBoolean("initialize_facebook_sdk", false);
            super.onCreate(savedInstanceState);
        }
        setContentView(R.layout.main_fragments);
        AppInstallInfo.prepareIntent(getIntent());
        FileEntryFactory.getFileName(getIntent());
        FileEntryFactory.getMimeType(getIntent());
        boolean wasRedirected = false;
        boolean gmail = false;
        {
            Uri uri = getIntent().getData();
            // A content URI from another app is resolved to a local file where possible. Only file
            // URIs outside "/data/" replace the intent data; paths there keep the original content
            // URI.
            if (uri != null && "content".equals(getIntent().getScheme()) && !FileEntryFactory.isAppContentUri(uri)) {
                String auth = uri.getAuthority();
                // Content from these authorities defaults to read-only through the gmail flag.
                if (auth.contains("gmail-ls") || auth.contains("com.google.android.gm")) {
                    gmail = true;
                }
                uri = FileEntryFactory.resolveToLocalUri(uri, true, EulaSettings.isAccepted());
                if (uri != null && "file".equals(uri.getScheme())) {
                    if (auth.contains("org.kman.AquaMail")) {
                        wasRedirected = true;
                    }
                    if (!uri.getPath().startsWith("/data/")) {
                        getIntent().setDataAndType(uri, getIntent().getType());
                    }
                }
            }
        }
        // An explicit extra always wins; without one the document is read-only when it came
        // redirected or from the mail authorities above.
        isRemoteDataReadOnly = getIntent().getBooleanExtra("com.fenlerel.files.remote_readonly",
                wasRedirected || gmail);
        component = Component.getByLauncher(getComponentName());

        // An unknown launcher alias has no module to start, so the activity finishes immediately.
        if (component == null) {
            UiUtils.check(false);
            finish();
            return;
        }

        // For the Recognizer alias, the MIME type is tried first and the file extension second.
        // For example, "report.xlsx" with no usable MIME type is looked up as "xlsx"; if neither
        // matches, the component stays Recognizer and showRecognizerChooser decides.
        if (component == Component.Recognizer && getIntent().getData() != null) {
            String gMime = FileEntryFactory.getMimeType(getIntent());
            boolean gotMimeComponent = false;
            if (gMime != null) {
                Component mimeComp = Component.getByMime(gMime);
                if (mimeComp != null && mimeComp != Component.Recognizer) {
                    component = mimeComp;
                    gotMimeComponent = true;
                }
            }

            if (!gotMimeComponent) {
                String fileName = FileEntryFactory.getFileName(getIntent());
                if (fileName != null) {
                    Component extComp = Component.getByExt(FileUtils.getExtensionNoDot(fileName));
                    if (extComp != null) {
                        component = extComp;
                    }
                }
            }
        }

		if (savedInstanceState != null) {

			String recoveryTempPath = savedInstanceState.getString(OTHER_TEMP_DIR_PATH);

			// The recovery entry is looked up again by its saved temp path, because only the path
			// is stored in the bundle.
			if (recoveryTempPath != null) {
				recoveryData = DocumentRecoveryManager.getRecoveryData(recoveryTempPath);

				if (!assertionsOff) {
					if (recoveryData == null)
						throw new AssertionError();
				}
			}

			recoveryDirs = (List<DocumentRecoveryManager.RecoveryData>) savedInstanceState.getSerializable(RECOVERY_DIRS);
		}
		// Runs on every creation, restored ones included, before the early return below.
		EngagementNotification.trackAppOpened(true);
		InvitesFragment.createFragmentInstance();
        // A restored activity stops here, so no dialog or editor launch is started again.
        if (savedInstanceState != null) {
            return;
        }
		// Without EULA acceptance the original intent, module and file name go to EulaActivity.
		// finishPending is set, but this activity is not finished until onResume sees the
		// acceptance pending.
		if (!EulaSettings.isAccepted()) {
			Intent eulaIntent = new Intent(EditorLauncher.this, EulaActivity.class);
			eulaIntent.setData(getIntent().getData());
			eulaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			eulaIntent.putExtra("com.dalnevia.office.LAUNCHER_INTENT", getIntent());

			final String uriPath = FileEntryFactory.getFileName(getIntent());
			eulaIntent.putExtra("com.dalnevia.window.EulaActivity.module", component);
			eulaIntent.putExtra("com.dalnevia.window.EulaActivity.fileName", uriPath);

			AppInstallInfo.addExtras(eulaIntent);

			try {
				startActivity(eulaIntent);
			} catch (Throwable ex) {

				// Any failure to start EulaActivity is reported as a FileNotFoundException
				// carrying the file name.
				FileNotFoundException e = new FileNotFoundException(uriPath);
				ErrorReporter.reportFailure(EditorLauncher.this, e, null);
			}
			EditorLauncher.this.finishPending = true;
		} else {

            Analytics.create("app_open").put("from", "EditorLauncher").send();
			// preload message
			MessageCenterController.getInstance().startPreloadMessagesSave();
			MessageCenterController.getInstance().checkForWhatIsNewMessageIfNeeded();
			try {
				if (!TempFiles.isStorageAvailable()) {
					// Missing storage shows an error whose dismissal finishes the launcher through
					// dismissFinishListener.
					new ErrorReporter.ErrorReportTask(EditorLauncher.this, EditorLauncher.this.dismissFinishListener).run();
				} else if (SHOW_RECOVERY_LIST.equals(getIntent().getAction())) {
					List<DocumentRecoveryManager.RecoveryData> dirs = DocumentRecoveryManager.getRecoveryDirs(this, true);

					if (dirs.isEmpty()) {
						this.finishPending = true;
						UiUtils.check(false);
					} else {
						int slotIndex = AppInstallInfo.getSlotIndex();
						// The slot index must lie in the range 0 to slotCount minus 1; outside it
						// the launcher just finishes.
						if (!(slotIndex >= 0 && slotIndex < AppInstallInfo.slotCount)) {
							this.finishPending = true;
						} else {
							initAnalytics();
							if (dirs != null && !dirs.isEmpty()) {
								this.recoveryDirs = dirs;
								showConfirmDialog(3);
							} else {
								UiUtils.check(false);
								this.finishPending = true;
							}
						}

					}
				} else if (ensureSlotActivity(true)) {

					initAnalytics();
					DictionaryStorage.initialize(SpellCheckPreferences.getDictionarySetting(), this);

					String action = getIntent().getAction();
					if (NEW_DOCUMENT.equals(action)) {
						if (component == null) {
							UiUtils.check(false);
						} else {
							// A new document gets a temp directory named from the storage root,
							// the slot class's simple name and "_newDoc". It is registered for
							// recovery and started writable.
							String tempPath = TempFiles.create(FileUtils.getStorageRootPath() + slotActivityClass.getSimpleName() + "_newDoc").dir.getPath();

							DocumentRecoveryManager.registerTempDir(tempPath, getIntent(), getComponentName());
							getIntent().putExtra("IS_CALLED_FROM_OFFICE_SUITE", true);
							startEditor(false, tempPath, component);
						}

					} else if (getIntent().getData() == null) {
						UiUtils.check(false);
						this.finishPending = true;
					} else {
						// With data but no explicit action, recognizers are offered before
						// openDocument runs.
						showRecognizerChooser();
					}
				}
			} catch (SQLiteException e) {
				ErrorReporter.report(EditorLauncher.this, e, (File) null, (String) null);
			} catch (DocumentRecoveryManager.TempDirInUseException e) {
				ErrorReporter.report(EditorLauncher.this, e, (File) null, (String) null);
			}
		}
		// Finishing is deferred while the EULA is unaccepted so EulaActivity can take over first.
		if (this.finishPending && EulaSettings.isAccepted()) {
			finish();
		}

    }

	@Override
	protected void onResume() {
		super.onResume();

        // Once the user is logged in, the login initial screen is dismissed, which moves the queue
        // on to the next step.
        if (LoginManager2.getInstance(AppContext.get()).isLoggedIn() && currentDialog instanceof InitialScreenDialog) {
            dismissCurrentDialog();
        }
        if (this.finishPending && (EulaSettings.isAccepted() || EulaSettings.pendingAccept)) {
            finish();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//allow whatIsNew messages to be shown if they are available
		MessageCenterController.getInstance().setIsCheckWhatIsNewMessagesRunning(false);
	}

	/**
	 * Collects the recognizers whose isAvailable succeeds; one that throws is skipped. With none
	 * left, openDocument(null) continues with the current component; otherwise a
	 * RecognizerFragment receives the list under "arr".
	 */
	private void showRecognizerChooser() {
		List<IRecognizer> recs = AppInstallInfo.getRecognizers();

		List<IRecognizer> targetlist = new ArrayList<IRecognizer>();
		for (IRecognizer recognizer : recs) {
			try {
				Intent intent = EditorLauncher.this.getIntent();
				if (recognizer.isAvailable()) {
					targetlist.add(recognizer);
				}

			} catch (Throwable th) {
				UiUtils.check(false);
			}
		}

		if (targetlist.isEmpty()) {
			openDocument(null);
		} else {
			Fragment recognizerFragment = new RecognizerFragment();
			Bundle args = new Bundle();
			args.putSerializable("arr", (ArrayList) targetlist);
			recognizerFragment.setArguments(args);

			setContentView(R.layout.main_fragments);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.main_fragment_container, recognizerFragment);
			// Committed while allowing state loss, so the fragment is still added if the
			// activity's state was already saved.
			fragmentTransaction.commitAllowingStateLoss();

		}

	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the temp path is saved; onCreate rebuilds the entry from it. recoveryDirs is saved
		// even when null.
		if (recoveryData != null)
			outState.putString(OTHER_TEMP_DIR_PATH, recoveryData.tempPath);
		outState.putSerializable(RECOVERY_DIRS, (Serializable) recoveryDirs);
	}
	
	/**
	 * Dialog codes: 5 no free slot, 2 recover prompt, 3 recovery list, 4 storage unavailable; any
	 * other value only dismisses what is showing. Existing confirm dialogs are always dismissed
	 * first so at most one is visible.
	 */
	private void showConfirmDialog(int which) {
		ConfirmDialog.dismissAll(this);

		// no free slots
		if (which == 5) {
			final ConfirmDialog dlg = new ConfirmDialog(this, null, getString(R.string.dlg_no_free_slots_message), getString(R.string.ok), null, 5);
			dlg.dismissListener = dismissFinishListener;
			dlg.show();
		} 
		// create a recovery alert
		else if (which == 2) {
			RecoveryChoiceHandler handler = new RecoveryChoiceHandler();
			final ConfirmDialog dlg2 = new ConfirmDialog(this, getString(R.string.dlg_recover_title), getString(R.string.dlg_recover_message), getString(R.string.yes), getString(R.string.no), 2);
			dlg2.positiveListener = handler;
			dlg2.negativeListener = handler;
			dlg2.dismissListener = dismissFinishListener;
			dlg2.show();
		}
		// create a recovery list
		else if (which == 3) {
			if (!assertionsOff) {
				if (recoveryDirs == null)
					throw new AssertionError();
			}
			RecoveryListHandler handler = new RecoveryListHandler();
			final ConfirmDialog dlg = new ConfirmDialog(this, getString(R.string.document_recovery), null, getString(R.string.document_recovery_clear), null, 3, recoveryDirs);
			dlg.positiveListener = handler;
			dlg.dismissListener = dismissFinishListener;
			// Every listed entry is marked as shown before the list appears; onItemClick later
			// narrows this to the chosen one.
			for (RecoveryData r : recoveryDirs) {
				DocumentRecoveryManager.setShown(r.tempPath, true);
			}
			dlg.show();
		}
		// external storage is not available
		else if (which == 4) {
			// MEDIA_SHARED means the storage is shared with a connected computer, which gets its
			// own message; every other state gets the unavailable message.
			String msg = Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState()) ? getString(R.string.shared_external_storage) : getString(R.string.unavailable_external_storage);
			ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.dlg_recover_title), msg, getString(R.string.retry), getString(R.string.no), 4);
			RecoveryChoiceHandler choiceHandler = new RecoveryChoiceHandler();
			dialog.positiveListener = choiceHandler;
			dialog.negativeListener = choiceHandler;
			dialog.dismissListener = dismissFinishListener;
			dialog.show();
		}
	}

	/**
	 * Turns on analytics tracking and remote config; onCreate calls it only on paths where the
	 * EULA is accepted.
	 */
	private static void initAnalytics()
	{
		AnalyticsTracker.setEnabled(true);
		AnalyticsTracker.initialize();
		RemoteConfig.setEnabled(true);
	}

	/**
	 * Creates a temp directory derived from the source path and records it with the launch intent,
	 * read-only flag, launcher and local path, so a later open of the same file can find it.
	 * src_file must be non-null.
	 */
	public static String prepareTempFile(Uri src_file, Intent launchIntent, boolean isRemoteDataReadOnly, ComponentName launcherCompName, String origFilePath)
	{
		String tempPath = TempFiles.create(src_file.getPath()).dir.getPath();

		DocumentRecoveryManager.insertTempDir(tempPath, launchIntent, isRemoteDataReadOnly, launcherCompName, origFilePath);

		return tempPath;
	}

	/**
	 * A found directory that was never modified is treated as possibly stale. Stale directories
	 * are cleaned, and the lookup repeats and may return null, in which case openDocument creates
	 * a fresh temp directory instead.
	 */
	private String findRecoveryPath(Uri src_file)
	{
		String ret = lookupRecoveryPath(src_file);

		if (ret != null)
		{
			DocumentRecoveryManager.RecoveryData data = DocumentRecoveryManager.getRecoveryData(ret);

			if (data != null && !data.everModified)
			{
				DocumentRecoveryManager.cleanStaleTempDirs(this);
				ret = lookupRecoveryPath(src_file);
			}
		}

		return ret;
	}

	/**
	 * Looks for a direct match first, then a match by resolved URI. A failure during resolution
	 * marks the launcher to finish and yields null.
	 */
	private String lookupRecoveryPath(Uri src_file)
	{
		String otherPath;
		otherPath = DocumentRecoveryManager.findTempPath(src_file);

		if (otherPath == null)
		{
			try
			{
				Uri any = DocumentRecoveryManager.resolveUri(src_file);

				if (any != null)
				{
					otherPath = DocumentRecoveryManager.findByResolvedUri(any);
				}
			}
			catch (Throwable ignore)
			{
				finishPending = true;
			}
		}

		return otherPath;
	}

	private void openRecovery(DocumentRecoveryManager.RecoveryData recoveryData) {
		UiUtils.check(recoveryData != null);

		component = recoveryData.comp;

		// A recovery can only open in a slot activity; here no no-slots dialog is shown.
		if (!ensureSlotActivity(false)) {
			UiUtils.check(false);
			finish(); // shouldn't happen
			return;
		}

		String tempPath = recoveryData.tempPath;
		String extStoragePath = FileUtils.getStorageRootPath();
		String filePath = recoveryData.filePath;

		// the document lives on external storage that is not mounted now
		boolean isExternalStorage = !"mounted".equals(Environment.getExternalStorageState());
		// The storage check is true whenever storage is not "mounted". A recovery whose temp or
		// file path lies under the storage root then waits for the Retry prompt, with recoveryData
		// kept for RecoveryChoiceHandler.
		if (isExternalStorage && (tempPath.startsWith(extStoragePath) || filePath != null && filePath.startsWith(extStoragePath))) {
			this.recoveryData = recoveryData;
			showConfirmDialog(4);
			return;
		}

		Uri originalUri = recoveryData.getOriginalUri();
		// Content and "boxonecloud" originals are opened through their URI. With no file path and
		// a file original, intentUri is that original and startAsNew is true. A file path with an
		// original under a "tmp_file_export" folder opens the file but still starts as new.
		boolean bUriPrefered = originalUri != null && ("content".equals(originalUri.getScheme()) || "boxonecloud".equals(originalUri.getScheme()));
		boolean startAsNew;
		Uri intentUri;
		if (filePath == null || bUriPrefered)
		{
			intentUri = originalUri;
			startAsNew = !bUriPrefered;
		}
		else
		{
			File file = new File(filePath);
			intentUri = Uri.fromFile(file);

			startAsNew = false;

			if (originalUri != null && "file".equals(originalUri.getScheme()))
			{
				File file2 = new File(originalUri.getPath());
				String parent = file2.getParent();

				if(parent.endsWith("tmp_file_export"))
				{
					//this is not an user provided file
					startAsNew = true;
				}
			}
		}

		// startEditor reads the intent data, so it must be set first.
		getIntent().setData(intentUri);

		// A loaded recovery is tagged with a recover action; when it continues an existing file,
		// the data goes back to the original URI. An unloaded recovery resets its temp directory
		// and starts like a fresh open.
		if (recoveryData.isLoaded) {
			if (startAsNew) {
				getIntent().setAction(RECOVER_NEW_DOCUMENT);
			} else {
				getIntent().setAction(RECOVER_DOCUMENT);
				getIntent().setDataAndType(recoveryData.getOriginalUri(), getIntent().getType());
			}


			startEditor(recoveryData.isReadOnly, tempPath, recoveryData.comp);
		} else {
			AppInstallInfo.resetTempDir(tempPath);
			startEditor(recoveryData.isReadOnly, tempPath, recoveryData.comp);
		}
	}

	/**
	 * The per-component slot base name is used when IS_CALLED_FROM_OFFICE_SUITE is true or absent,
	 * since it defaults to true. A missing class is ignored and leaves slotActivityClass as it
	 * was. Returns whether a slot class is set.
	 */
	private boolean ensureSlotActivity(boolean showDialogs) {
		String key = "com.dalnevia.office.slots.SlotActivity";
		 final Intent intent = EditorLauncher.this.getIntent();

	     if (intent.getBooleanExtra("IS_CALLED_FROM_OFFICE_SUITE", true) && component.slotBaseName != null) {
	     	key = component.slotBaseName;
	     }

		String slotName = AppInstallInfo.getSlotClassName(key);

		if (slotName != null) {
			try {
				slotActivityClass = (Class<? extends Activity>) Class.forName(slotName);
			} catch (ClassNotFoundException e) {
			}
		}

		final boolean slotFound = slotActivityClass != null;

		if (!slotFound && showDialogs) {
			AnalyticsTracker.trackEvent("EditorLauncher", "EditorLauncher", "too_many_docs_dialog");
			showConfirmDialog(5);
		}

		return slotFound;

	}

	/**
	 * A non-iWork component without a fragmentClass starts nothing. Otherwise the module intent
	 * gets the launcher's flags minus one bit, every extra and the temp path, and is launched only
	 * when its queued step is shown.
	 */
	private void startEditor(boolean isReadOnly, String tempPath, final Component component) {
	    Uri uri = getIntent().getData();
		
    	uri = FileEntryFactory.resolveUri(uri, true);
    	String name = FileEntryFactory.getFileName(uri);
    	boolean isIWork = FileUtils.isIWorkExtension(name);
    	if (component.fragmentClass == null && isIWork == false) {
    		return;
    	}
        final Intent moduleIntent;
    	
    	if(isIWork) {
    		moduleIntent = EulaIntentFactory.createIWorkIntent(uri, name, false);
    	} else {
    		moduleIntent = new Intent(AppContext.get(), slotActivityClass);
    		moduleIntent.setAction(AppInstallInfo.getSlotAction(EditorLauncher.this.getIntent(), component));
    		moduleIntent.setDataAndType(getIntent().getData(), getIntent().getType());    		
    	}
    	moduleIntent.setFlags(getIntent().getFlags() & ~0x00800000);
		moduleIntent.putExtras(getIntent());
		moduleIntent.putExtra("com.dalnevia.office.TEMP_PATH", tempPath);


		if (getIntent().getBooleanExtra("is-shortcut", false)) {
			moduleIntent.putExtra("is-shortcut", true);
		}

        if (isReadOnly) {
            moduleIntent.putExtra("com.fenlerel.files.remote_readonly", isReadOnly);
        }

        // Outside single-task mode each editor opens as a separate document task on Lollipop and
        // later, or as a new task on older versions.
        if (!DeviceModeUtils.getInstance().singleTaskMode) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                moduleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                moduleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

		if (moduleIntent.getBooleanExtra("isFromEula", false)) {
			AppInstallInfo.addExtras(moduleIntent);
		}

		// save_as_path is copied explicitly and may be null.
		moduleIntent.putExtra("save_as_path", (Uri) getIntent().getParcelableExtra("save_as_path"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A launch-adjacent flag inherited from the caller is removed, since XOR on a set bit
			// clears it. Otherwise, when no ACTIVE_PROCESS entries exist and the screen is split,
			// the editor is launched adjacent in a new task, unless it came from the EULA.
			if ((moduleIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) == Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) {
				moduleIntent.setFlags(moduleIntent.getFlags() ^ Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
			} else {
				int activeCount = PreferenceFactory.get("ACTIVE_PROCESS").getAll().size();

				if (!(activeCount > 0)) {
					if (isInMultiWindowMode() && !moduleIntent.getBooleanExtra("isFromEula", false)) {
						moduleIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK);
					}
				}
			}
		}

		// The launch is wrapped as a queued step, so it runs only after any initial screen; the
		// launcher finishes right after starting the editor.
		final FileOpenCompListener dialog = new FileOpenCompListener(new Runnable() {
            @Override
            public void run() {
                EditorLauncher.this.startActivity(moduleIntent);
                EditorLauncher.this.finish();
            }
		});

		if (!showInitialScreenThen(dialog)) {
			enqueueDialog(dialog);
		}
	}

	/**
	 * Returns true when a login screen is required; the initial screen and dialog are then queued
	 * together after 500 ms. Returns false when no login is needed or the screen is already
	 * showing, and the caller must then enqueue dialog itself. The module's background, banner and
	 * status-bar colour are applied first.
	 */
	private boolean showInitialScreenThen(final LaunchDialog dialog) {
	    final ILogin ls = LoginManager2.getInstance(AppContext.get());
	    LoginManager2.init(ls);
	    if (LoginManager2.shouldShowLogin(ls)) {

	        boolean dialogShown = false;
	        if (initialDialog != null && initialDialog.isShowing()) {
	            dialogShown = true;
	        }
	        if (dialogShown) {
	            return false;
            }

	        ModulesInitialScreen.ModuleStyle moduleStyle = ModulesInitialScreen.getModuleStyle(component);
	        findViewById(R.id.main_fragment_container).setBackgroundResource(moduleStyle.backgroundRes);
	        ((ImageView) findViewById(R.id.office_banderol)).setImageResource(moduleStyle.iconRes);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, ModulesInitialScreen.getModuleStyle(component).primaryColorRes));
            }

            AppContext.handler.postDelayed(new Runnable() {
	            @Override
                public void run() {
                    EditorLauncher.this.initialDialog = new InitialScreenDialog(ls);
                    dialogQueue.addAll(Arrays.asList(new LaunchDialog[]{initialDialog, dialog}));
                    if (!dialogShowing) {
                        EditorLauncher.this.showNextDialog();
                    }
                }
            }, 500);
	        return true;
	    }
        return false;
    }

    /**
     * The intent action must be non-null. The URI comes from the ORIGINAL_URI extra set for
     * offline copies, falling back to the intent data. Without it, only new documents are tracked.
     */
    public static void trackFileOpen(final Component component, final Intent intent) {
        final String action = intent.getAction();
        final boolean newDocument = action.equals("com.dalnevia.office.OfficeIntent.NEW_DOCUMENT");

        final AnalyticsEvent event = Analytics.create("file_open");

        final boolean isTablet = DialogUtils.isTablet(AppContext.get(), false);
        event.put("device_type", (isTablet ? "Tablet" : "Phone"));
        if (component.flurryComponent != null) {
            event.put("module", component.flurryComponent);
        }

        final String originalUriString = intent.getStringExtra("com.dalnevia.office.OfficeIntent.ORIGINAL_URI");
        final Uri originalUri = (originalUriString != null) ? Uri.parse(originalUriString) : intent.getData();
        if (originalUri == null && !newDocument) {
            return;
        }

        boolean tempRecovered = RECOVER_DOCUMENT.equals(intent.getAction())
                || RECOVER_NEW_DOCUMENT.equals(intent.getAction());

        if (originalUri != null) {
            final boolean fTempRecovered = tempRecovered;
            // Extension, MIME type and scheme are gathered off the main thread, with a missing
            // scheme counted as "file". Recovered opens return Pair(null, null), so no MIME type
            // reaches trackOpenDetails.
            new BackgroundTask() {

                @Override
                protected Object runInBackground() {
                    final String extension = FileEntryFactory.getFileName(originalUri);
                    if (extension != null) {
                        final String ext = FileUtils.getExtensionNoDot(extension);
                        if (!TextUtils.isEmpty(ext)) {
                            event.put("file_extension", ext);
                        }
                    }

                    if (fTempRecovered) {
                        return new Pair<>(null, null);
                    }

                    String mimeType = FileEntryFactory.getMimeType(intent);
                    if (mimeType != null) {
                        event.put("mime_type", mimeType);
                    }
                    String scheme = originalUri.getScheme();
                    scheme = scheme == null ? "file" : scheme;
                    event.put("scheme", scheme);

                    return new Pair<String, String>(mimeType, scheme);
                }

                @Override
                protected void onPostExecute(final Object r) {
                    final Pair<String, String> p = (Pair<String, String>) r;
                    trackOpenDetails(event, newDocument, intent, originalUri, p.first, fTempRecovered);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        trackOpenDetails(event, newDocument, intent, originalUri, null, tempRecovered);
    }

    /**
     * Fills in source, create flag and storage, then sends per-module events. A MIME type ending
     * in "template" counts as creation. Content URIs are resolved first so the storage type
     * reflects the real location.
     */
    private static void trackOpenDetails(final AnalyticsEvent event, final boolean newDocument, final Intent intent,
                                         Uri originalUri, final String mimeType,
                                         final boolean tempRecovered) {
        String origin = intent.getStringExtra("flurry_analytics_module");

        if (newDocument) {
            event.put("create", "Yes");
            event.put("source", origin != null ? origin : "Create document");

        } else {
            boolean fileData = originalUri != null;
            if (fileData && "content".equals(originalUri.getScheme())) {
                Uri real = FileEntryFactory.resolveUri(originalUri, true);
                if (real != null) {
                    String scheme = real.getScheme();
                    originalUri = real;
                }
            }
            // Reached without a URI for an existing document, the event is dropped unsent.
            if (!UiUtils.check(fileData)) {
                return;
            }

            origin = origin != null ? origin : "External";
            event.put("source", origin);
            if (origin.equals("Create document")) {
                event.put("create", "Yes");
            } else {
                if (mimeType != null && mimeType.endsWith("template")) {
                    event.put("create", "Yes");
                } else {
                    event.put("create", "No");
                }
            }

            final boolean prepareUri = intent.getBooleanExtra("extra_downloading_file", false);
            String storage = StorageUtils.getStorageType(originalUri, prepareUri);
            if ("content".equals(originalUri.getScheme())) {
                String cAuth = originalUri.getAuthority();
                event.put("content_authority", cAuth);
            }
            event.put("storage", storage);
        }

        // Module events are sent even for recovered opens, with create forced to "No"; the general
        // file_open event is sent only for opens that were not recovered.
        if (Component.Word.flurryComponent.equals(event.get("module"))) {
            trackEvent(event, tempRecovered, "word_file_open");
        } else if (Component.PowerPoint.flurryComponent.equals(event.get("module"))) {
            trackEvent(event, tempRecovered, "powerpoint_file_open");
        }

        if (Component.Excel.flurryComponent.equals(event.get("module"))) {
            trackEvent(event, tempRecovered, "excel_file_open");
        }

        if (!tempRecovered) {
            event.send();
        }
    }

    /**
     * file_type falls back to "unknown" when no extension was recorded.
     */
    private static void trackEvent(final AnalyticsEvent event, final boolean tempRecovered, final String eventId) {
        String fileType = event.get("file_extension");
        if (fileType == null) {
            fileType = "unknown";
        }
        Analytics.create(eventId)
                .put("file_type", fileType)
                .put("create", tempRecovered ? "No" : event.get("create"))
                .send();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        multiWindowMode = isInMultiWindowMode;
    }
	/**
	 * Adds to the queue and shows it immediately only if nothing is currently showing.
	 */
	@Override
	public final void enqueueDialog(LaunchDialog dialog) {
		dialogQueue.add(dialog);

		if (!dialogShowing) {
			showNextDialog();

		}
	}

	/**
	 * Does nothing when no queued dialog is active. PendingStartDialog reports its dismissal to
	 * onDialogDismissed, which advances the queue.
	 */
	public final void dismissCurrentDialog() {
		if (dialogShowing && currentDialog != null) {
			currentDialog.dismiss();
		}
	}

	/**
	 * An empty queue or a finishing activity clears dialogShowing. The activity registers as
	 * listener before show so each step can report its dismissal.
	 */
	public final void showNextDialog() {
		currentDialog = dialogQueue.poll();

		if (currentDialog != null && !isFinishing()) {
			dialogShowing = true;
			currentDialog.setListener(this);
			currentDialog.show(this);
		} else {
			dialogShowing = false;
		}
	}

	/**
	 * The launcher lives only as long as steps remain. For example, with [initial screen, editor
	 * start] queued, dismissing the initial screen shows the editor step, and dismissing the last
	 * step finishes the activity.
	 */
	@Override
	public final void onDialogDismissed(LaunchDialog sender, boolean isFinishing)
	{
		if (isFinishing)
		{
			finish();
		}
		else
		{
			if (dialogQueue.peek() == null)
			{
				finish();
			}
			else
			{
				showNextDialog();
			}
		}
	}
	private void enterRecoveryFromList(String recoveryPath) {
		final RecoveryData rm = DocumentRecoveryManager.getRecoveryData(recoveryPath);
		// A path with no recovery data is ignored.
		if (rm != null) {
			openRecovery(rm);
		}
	}

	// starts the editor right away in single task mode, otherwise asks whether to recover
	private void startPendingRecovery(RecoveryData data) {
		if (DeviceModeUtils.getInstance().singleTaskMode) {
			final String tempPath = data.tempPath;
			// Resets the temp directory and starts writable, as when recovery is declined.
			// dismissCurrentDialog then closes the pending step, and the code 2 dialog's handler
			// relies on recoveryData being set.
			AppInstallInfo.resetTempDir(tempPath);
			startEditor(false, tempPath, data.comp);
			dismissCurrentDialog();
			return;
		}
		this.recoveryData = data;
		showConfirmDialog(2);
	}

}
