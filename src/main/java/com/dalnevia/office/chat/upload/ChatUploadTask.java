/*
 * Uploads one chat attachment to the cloud account as a background modal task and passes each
 * upload event on to chat status updates, a listener and notifications. A static map keyed by
 * source URI lets a second task for the same unchanged file join the first one's callbacks. A new
 * task for a changed file whose upload is still running first asks, through a blocking dialog,
 * whether to overwrite or duplicate. doInBackground runs run(), which starts the upload, then
 * waits on the controller until clearUploadId or onSuccess finishes it. Dialog answers arrive on
 * the UI thread and wake the upload thread through a shared lock.
 */
package com.dalnevia.office.chat.upload;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mb.login.ApiCallback;
import com.mb.login.LoginManager2;
import com.mb.login.callback.ApiErrorHandler;
import com.mb.mon.NotificationHelper;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.StreamStatus;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.util.UploadResult;
import com.dalnevia.android.ui.modaltaskservice.ModalTask;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskController;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskHost;
import com.dalnevia.android.ui.modaltaskservice.ModalTaskProgressActivity;
import com.dalnevia.android.ui.modaltaskservice.TaskProgressStatus;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.copypaste.ModalTaskManager;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.versions.VersionsFragment;
import com.dalnevia.office.CloudUploadParams;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.chat.ChatBundle;
import com.dalnevia.office.chat.ChatUploadListener;
import com.dalnevia.office.exceptions.RemoteFileNotFoundException;
import com.dalnevia.office.filesList.FileAlreadyExistsException;
import com.dalnevia.office.offline.OfflineUtils;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.EmailUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ChatUploadTask extends ModalTask implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		ApiCallback, ApiErrorHandler, CloudUploadParams, Runnable
{
	ModalTaskController			controller;
	private TaskProgressStatus	status;
	/**
	 * Set by run() and cleared when the upload ends, fails or is canceled; the constructor of
	 * another task reads it to decide whether this upload can still be joined.
	 */
	private volatile boolean	running;

	/**
	 * One blocking question to the user: show() builds and displays the dialog on the UI thread,
	 * and getMessage() supplies the text the controller receives before anything is shown.
	 */
	interface DialogStep
	{
		public void show();

		CharSequence getMessage();
	}

	/**
	 * Equality and hash use only the URI, so a map lookup finds any task for the same file; the
	 * constructor then compares length and lastModified to tell an identical file from a changed
	 * one.
	 */
	private final class UploadKey
	{
		String	uri;
		long	length;
		long	lastModified;

		UploadKey(String uri, long length, long lastModified)
		{
			this.uri = uri;
			this.lastModified = lastModified;
			this.length = length;
		}

		@Override
		public boolean equals(Object o)
		{
			if ( this == o )
				return true;
			if ( o == null || !(o instanceof UploadKey) )
				return false;
			UploadKey uploadKey = (UploadKey)o;
			return uri.equals(uploadKey.uri);
		}

		@Override
		public int hashCode()
		{
			return uri.hashCode();
		}
	}

	private int							taskId	= -1;
	private ChatBundle					bundle;
	private ChatUploadListener			listener;
	private ApiCallback<GroupProfile>	callback;
	private UploadResult				uploadHandle;
	private FileId						uploadId;
	private AlertDialog							overwriteDialog;
	private AlertDialog							earlyVersionDialog;
	AlertDialog									failureDialog;
	private boolean						versionConflict;
	/**
	 * Pending file id from onStreamCreated; a task that joins later copies it from here in its
	 * constructor to catch up.
	 */
	private FileId						pendingId;
	private FileId						existingFileId;
	private String						accountId;
	private String						destinationUri;
	/**
	 * -1 until onSuccess stores the chat's values; getGroupId falls back to the bundle while it is
	 * -1.
	 */
	private volatile long				groupId	= -1;
	private volatile long				lastEventId	= -1;
	/**
	 * Shared by all instances, mapping each source key to the primary task uploading it; entries
	 * are removed with remove(key, this), so a task never drops an entry that a newer task has
	 * put.
	 */
	private static ConcurrentMap<UploadKey, ChatUploadTask>	runningTasks	= new ConcurrentHashMap<UploadKey, ChatUploadTask>();
	private UploadKey					key;
	/**
	 * Tasks that joined this upload and receive every forwarded callback; copy-on-write lets
	 * another task's constructor add to it while a callback iterates it.
	 */
	private Set<ChatUploadTask>			associatedTasks	= new CopyOnWriteArraySet<ChatUploadTask>();
	private boolean						associated	= false;
	/**
	 * earlierPresent marks a changed file whose earlier upload still runs; once the user picks
	 * overwrite, overridesEarlier is set and this task cancels earlierTask and forwards its events
	 * to it.
	 */
	private boolean						earlierPresent	= false;
	private boolean						overridesEarlier	= false;
	private ChatUploadTask				earlierTask	= null;
	private final Object				lock	= new Object();
	/**
	 * Set by runInDialog and cleared by onClick or onCancel under lock; it also hides the cancel
	 * action in notifications.
	 */
	private volatile boolean			waitingForDialog	= false;
	public boolean						updateChatStatus	= true;
	public boolean						offlineMode	= false;
	public boolean						suppressDialogs;
	public boolean						backgroundMode;
	public Files.DeduplicateStrategy	deduplicateStrategy	= Files.DeduplicateStrategy.fail;
	private boolean						checkThumbUri;
	private boolean						resetSharing;

	public ChatUploadTask(int id, ChatBundle bundle, ChatUploadListener listener, ApiCallback<GroupProfile> callback)
	{
		taskId = id;
		this.bundle = bundle;
		this.listener = listener;
		this.callback = callback;
		status = new TaskProgressStatus();
		status.fileName = getFileName();
		status.progress = 0;
		status.max = 100;

		accountId = LoginManager2.get(AppContext.get()).getAccountId();
		// The key uses the destination URI when one is given, so two uploads to the same cloud
		// file collide even from different sources.
		Uri uri = this.bundle.getUri();
		destinationUri = this.bundle._destinationUri;
		if ( destinationUri != null )
		{
			uri = Uri.parse(destinationUri);
		}
		checkThumbUri = this.bundle._checkThumbUri;

		long lastModified = 0;
		long length = 0;

		// Only local files get a length and timestamp; for other schemes both stay 0, so two
		// content URIs with the same string always count as the same unchanged file.
		if ( "file".equalsIgnoreCase(uri.getScheme()) )
		{
			File f = new File(uri.getPath());
			if ( f.exists() )
			{
				lastModified = f.lastModified();
				length = f.length();
			}
		}

		key = new UploadKey(uri.toString(), length, lastModified);
		resetSharing = this.bundle._resetSharing;

		// Example: a task is uploading a 2048-byte local file; a new task for the same path with
		// 2048 bytes and the same timestamp joins it, while one seeing 4096 bytes sets
		// earlierPresent. Canceled or finished tasks are ignored and replaced in the map.
		if ( runningTasks.containsKey(key) )
		{
			ChatUploadTask otherTask = runningTasks.get(key);
			if ( !otherTask.isCancelled() && otherTask.running )
			{
				UploadKey theirKey = otherTask.key;
				UploadKey ourKey = key;

				if ( ourKey.uri.equals(theirKey.uri)
						&& (ourKey.lastModified == theirKey.lastModified && (ourKey.length == theirKey.length)) )
				{
					// if files are equal, attach this task
					// to already existing
					otherTask.associatedTasks.add(this);
					associated = true;
					// If the earlier task already has a stream, the joining task catches up at
					// once, with conflict passed as false.
					if ( otherTask.pendingId != null )
					{
						onStreamCreated(otherTask.uploadId, otherTask.pendingId, false);
					}
				}
				else
				{
					earlierPresent = true;
					earlierTask = otherTask;
				}
			}
		}
		// A joined task stays out of the map, leaving the primary's entry; a changed-file task
		// replaces the earlier task's entry.
		if ( !associated )
		{
			runningTasks.put(key, this);
		}
	}

	@Override
	public int getTaskId()
	{
		return taskId;
	}

	@Override
	public void start(ModalTaskHost host)
	{
		// The controller must exist before the background work, since run(), the dialogs and all
		// callbacks go through it.
		this.controller = new ModalTaskController(host, this);
		executeOnExecutor(DialogUtils.BACKGROUND_EXECUTOR);
	}

	/**
	 * Starts the upload and keeps the task with the service until the controller is finished.
	 */
	@Override
	protected Object doInBackground(Object... params)
	{
		run();
		try
		{
			controller.awaitFinish();
		}
		catch ( InterruptedException e )
		{
			// The upload is canceled only if a handle already exists.
			cancelTask();
		}
		return null;
	}

	// blocks the upload thread until the dialog has been answered
	private final void runInDialog(final DialogStep step)
	{
		synchronized ( lock )
		{
			// Set before the dialog is prepared so that wakeUp and the click handlers see the
			// wait.
			waitingForDialog = true;
			controller.onWaitStarted();
			try
			{
				// When prepareDialog returns null nothing is shown and the method returns without
				// waiting.
				if ( controller.prepareDialog(step.getMessage()) != null )
				{
					// Each wake-up shows the dialog again, for example after wakeUp. Only a button
					// click or a cancel clears the flag and ends the loop.
					while ( waitingForDialog )
					{
						try
						{
							controller.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									step.show();
								}
							});
							// wait() releases the lock, so onClick or onCancel on the UI thread
							// can take it, clear the flag and notify.
							lock.wait();
						}
						catch ( InterruptedException e )
						{
							// An interrupt is only logged; the loop keeps waiting while the flag
							// is set.
							ThrowableExtension.printStackTrace(e);
						}
					}
				}
			}
			finally
			{
				controller.onWaitFinished();
			}
		}

	}

	private void showOverwriteDialog(final FileAlreadyExistsException exception)
	{
		if ( suppressDialogs )
		{
			return;
		}
		runInDialog(new DialogStep()
		{
			@Override
			public void show()
			{
				// The existing file's key comes from the exception payload; if it is empty,
				// existingFileId keeps its previous value, which the View button passes to
				// openFile.
				String parentNode = exception._payload.get("key");

				if ( !TextUtils.isEmpty(parentNode) )
				{
					existingFileId = new FileId(accountId, parentNode);
				}

				Context context = controller.getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getMessage());
				builder.setOnCancelListener(ChatUploadTask.this);
				builder.setPositiveButton(context.getString(R.string.btn_chats_overwrite_dialog_view),
						ChatUploadTask.this);
				builder.setNegativeButton(context.getString(R.string.btn_chats_overwrite_dialog_add_version),
						ChatUploadTask.this);
				builder.setNeutralButton(context.getString(R.string.btn_chats_overwrite_dialog_upload_new),
						ChatUploadTask.this);
				overwriteDialog = builder.create();
				overwriteDialog.setCanceledOnTouchOutside(false);
				DialogUtils.showDialog(overwriteDialog);
			}

			@Override
			public CharSequence getMessage()
			{
				return String.format(AppContext.get()
						.getString(R.string.chats_overwriting_dialog_text), getFileName());
			}
		});
	}

	private void showEarlyVersionDialog()
	{
		// Unlike the overwrite dialog, this one is shown even when suppressDialogs is set.
		runInDialog(new DialogStep()
		{
			@Override
			public void show()
			{

				Context context = controller.getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getMessage());
				builder.setOnCancelListener(ChatUploadTask.this);
				builder.setPositiveButton(context.getString(R.string.btn_chats_overwrite_dialog_upload_new),
						ChatUploadTask.this);
				builder.setNegativeButton(context.getString(R.string.btn_chats_overwrite_dialog_overwrite),
						ChatUploadTask.this);
				earlyVersionDialog = builder.create();
				earlyVersionDialog.setCanceledOnTouchOutside(false);
				DialogUtils.showDialog(earlyVersionDialog);
			}

			@Override
			public CharSequence getMessage()
			{
				return AppContext.get()
						.getString(R.string.early_version_is_uploading);
			}
		});
	}

	/**
	 * Static helper for activities: OK only closes the dialog, the other button opens the versions
	 * screen for uri.
	 */
	public static void showVersionsConflictDialog(final Activity activity, final Uri uri)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.file_versions_conflict_message));
		builder.setOnCancelListener((DialogInterface.OnCancelListener)null);
		builder.setPositiveButton(activity.getString(R.string.ok), null);
		builder.setNegativeButton(activity.getString(R.string.versions_context_menu_title),
				new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				VersionsFragment.start(activity, uri);
			}
		});
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(false);
		DialogUtils.showDialog(dlg);
	}

	@Override
	public void refreshProgress()
	{
		controller.updateProgress(status);
	}

	@Override
	public String getNotificationTitle()
	{
		return getFileName();
	}

	@Override
	public void cancelTask()
	{
		// isCancelled() stays false until an upload handle exists. A task that is associated or
		// waiting on the early-version dialog ignores cancelTask().
		if ( uploadHandle != null )
		{
			uploadHandle.cancel();
			cancel(false);
		}
	}

	@Override
	public void wakeUp()
	{
		// Wakes the dialog loop only after one of the dialogs has been created; the woken loop
		// calls show() again on the UI thread.
		if ( waitingForDialog && (overwriteDialog != null || earlyVersionDialog != null || failureDialog != null) )
			synchronized ( lock )
			{
				lock.notifyAll();
			}
	}

	public boolean isPrimaryTask()
	{
		return !associated;
	}

	public boolean isPrimaryForResult()
	{
		return !associated;
	}

	public void attachActivity(ModalTaskManager manager, Activity activity)
	{
		manager.attachActivity(taskId, activity);
	}

	public boolean isBackgroundMode()
	{
		return backgroundMode;
	}

	public NotificationCompat.Builder buildNotification(Class serviceClass, CharSequence text)
	{
		// The task id is the request code, so each task's pending intents stay separate, and
		// FLAG_UPDATE_CURRENT refreshes their extras.
		int taskId = this.taskId;
		Context context = AppContext.get();
		NotificationCompat.Builder builder = NotificationHelper.createBuilder();
		Intent intent = new Intent(ModalTaskProgressActivity.ACTION_SHOW_PROGRESS);

		if ( offlineMode )
		{
			intent.setAction(OfflineUtils.ACTION_BACKGROUND);
		}
		Context ctx = controller.getContext();
		if(ctx instanceof Activity) {
			intent.putExtra("activityTaskId", ((Activity)ctx).getTaskId());
		}
		intent.setComponent(DialogUtils.getLauncherComponent());
		intent.addCategory("android.intent.action.MAIN");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("taskId", taskId);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentTitle(context.getText(R.string.uloading_file_message))
				.setProgress(0, 0, false).setWhen(System.currentTimeMillis())
				.setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setOnlyAlertOnce(true).setOngoing(true)
				.setContentIntent(pendingIntent);

		// The cancel action is left out while a dialog waits or when chat status is not tracked;
		// it sends action "cancel" with this task's id to serviceClass.
		if ( !waitingForDialog && updateChatStatus )
		{
			intent = new Intent(context, serviceClass);
			intent.setAction("cancel");
			intent.putExtra("taskId", taskId);
			pendingIntent = PendingIntent.getService(
					context, taskId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			builder.setProgress(100, 100, true)
					.setDeleteIntent(pendingIntent)
					.addAction(0, context.getString(R.string.cancel), pendingIntent);
		}
		return builder;
	}

	private String getFileName()
	{
		String fileName = bundle._fileName;
		if ( TextUtils.isEmpty(fileName) )
		{
			// Without an explicit name in the bundle, the name is derived from the source URI.
			fileName = FileEntryFactory.getFileName(bundle.getUri());
		}
		return fileName;
	}


	@Override
	public void run()
	{
		// Clears any dialog wait and marks the task running; status.done always mirrors !running.
		waitingForDialog = false;
		running = true;
		status.done = !running;

		// A joined task starts nothing here and only receives callbacks forwarded by its primary.
		if ( !associated && !earlierPresent )
		{
			Uri loginUri;
			String destinationPath;

			// With no destination the path is the default folder name plus the file name, for
			// example that folder followed by "/report.docx"; otherwise it is the key parsed from
			// the destination URI.
			if ( destinationUri == null )
			{
				loginUri = CloudAccountUtils.getAccountUri(accountId);
				destinationPath = AppContext.get().getString(
						CloudAccountUtils.getDefaultFolderNameRes())
						+ File.separator + getFileName();
			}
			else
			{
				loginUri = CloudAccountUtils.getAccountUri(accountId);
				destinationPath = CloudAccountUtils.getFileKey(
						Uri.parse(destinationUri));
			}

			// create unique for this uploading session dummy sessionId
			if ( bundle._sessionId == null )
			{
				String sessionId = UUID.randomUUID().toString();
				bundle._sessionId = sessionId;
			}

			String mimeType = bundle._mimeType;
			// The MIME type comes from the bundle or is guessed from the file name; a thumbnail
			// URI is passed only when checkThumbUri is set.
			uploadHandle = FileEntryFactory.getAccountOperations().uploadFileToMSCloud(
					bundle.getUri(), loginUri, destinationPath, this, this,
					TextUtils.isEmpty(mimeType) ? EmailUtils.getMimeType(getFileName()) : mimeType,
					deduplicateStrategy,
					bundle._sessionId, bundle._headRevision,
					checkThumbUri ? Uri.parse(destinationUri) : null, resetSharing);
			// The earlier upload is canceled only after this upload has its own handle.
			if ( overridesEarlier )
			{
				// i.e. cancel the earlier uploading
				earlierTask.cancelTask();
			}
		}
		// No upload is started yet; the dialog blocks this thread until the user chooses overwrite
		// or duplicate.
		if ( earlierPresent )
		{
			showEarlyVersionDialog();
		}
	}

	@Override
	public synchronized void onStreamCreated(FileId originalFile, FileId pending, boolean conflict)
	{
		// Only the first call counts; repeats from the primary or from the constructor's catch-up
		// are ignored.
		if ( uploadId != null )
		{
			return;
		}

		this.uploadId = originalFile;
		this.pendingId = pending;

		if ( updateChatStatus )
		{
			// The chat message carries the pending id as its only file id; sendBundle reports back
			// through onSuccess with the group profile.
			HashSet<FileId> dummyList = new HashSet<FileId>();
			dummyList.add(pending);
			bundle._fileIds = dummyList;
			ChatActions.updateFileStatus(uploadId,
					StreamStatus.uploading, getGroupId(), taskId, lastEventId);

			ChatActions.sendBundle(bundle, this);
		}

		// Joined and overridden tasks get the same stream so their chat entries point at it too.
		for ( ChatUploadTask upload : associatedTasks )
		{
			upload.onStreamCreated(originalFile, pending, conflict);
		}
		if ( overridesEarlier )
		{
			earlierTask.onStreamCreated(originalFile, pending, conflict);
		}
		// Stored for onUploadFinished, which posts the versions-conflict notification.
		versionConflict = conflict;
	}

	@Override
	public void onUploadFinished(Uri fileUri, String contentId)
	{
		if ( updateChatStatus )
		{
			ChatActions.updateFileStatus(uploadId, null, getGroupId(), taskId, lastEventId);
		}

		if ( listener != null )
		{
			listener.onUploadFinished(taskId, fileUri, contentId);
		}

		running = false;
		status.done = !running;
		// Finishing the controller here releases awaitFinish in doInBackground.
		clearUploadId();
		runningTasks.remove(key, this);

		for ( ChatUploadTask upload : associatedTasks )
		{
			upload.onUploadFinished(fileUri, contentId);
		}
		if ( overridesEarlier )
		{
			earlierTask.onUploadFinished(fileUri, contentId);
		}
		// the upload ended with a versions conflict
		if ( versionConflict )
		{
			String name = getFileName();
			Context context = AppContext.get();
			NotificationCompat.Builder builder = NotificationHelper.createBuilder();

			Intent intent = new Intent(
					OfflineUtils.ACTION_FILE_VERSIONS);
			intent.setComponent(
					DialogUtils.getLauncherComponent());
			intent.addCategory("android.intent.action.MAIN");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.dalnevia.office.OfficeIntent.ORIGINAL_URI",
					bundle._destinationUri);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentTitle(name).setWhen(System.currentTimeMillis())
					.setContentText(
							context.getText(R.string.file_versions_conflict_message))
					.setStyle(
							new NotificationCompat.BigTextStyle()
									.bigText(context.getString(
											R.string.file_versions_conflict_message)))
					.setOnlyAlertOnce(true).setOngoing(false).setAutoCancel(true)
					.setContentIntent(pendingIntent);

			NotificationHelper.setSmallIcon(builder, R.drawable.notification_icon);

			builder.setLargeIcon(DialogUtils.loadBitmap(R.drawable.icon));

			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(
					Context.NOTIFICATION_SERVICE);

			// A random id gives each conflict notification its own slot instead of replacing an
			// earlier one.
			mNotificationManager.notify(UUID.randomUUID().toString().hashCode(), builder.build());
		}
	}

	@Override
	public void onUploadCanceled()
	{
		// Walks the chain of overridden tasks in a loop: each one is marked canceled, reported to
		// its listener, finished and removed, its joined tasks are canceled recursively, and the
		// walk goes on to earlierTask only while the current task overrides it.
		ChatUploadTask task = this;
		while ( true )
		{
			if ( task.updateChatStatus )
			{
				ChatActions.updateFileStatus(task.uploadId,
						StreamStatus.canceled, task.getGroupId(), task.taskId, task.lastEventId);
			}

			if ( task.listener != null )
			{
				task.listener.onUploadCanceled(task.taskId);
			}

			task.running = false;
			task.status.done = !task.running;
			task.clearUploadId();
			runningTasks.remove(task.key, task);

			for ( ChatUploadTask upload : task.associatedTasks )
			{
				upload.onUploadCanceled();
			}

			if ( !task.overridesEarlier )
			{
				break;
			}
			task = task.earlierTask;

		}
	}

	@Override
	public void onUploadFailed(Throwable t)
	{
		running = false;
		status.done = !running;

		// On a name clash with dialogs allowed, the task stays in runningTasks and the listener
		// hears nothing; the overwrite dialog's answer decides what follows.
		if ( t instanceof FileAlreadyExistsException && !suppressDialogs )
		{
			showOverwriteDialog((FileAlreadyExistsException)t);
			return;
		}
		runningTasks.remove(key, this);

		if ( updateChatStatus )
		{
			ChatActions.updateFileStatus(uploadId, StreamStatus.failed, getGroupId(), taskId, lastEventId);
		}

		for ( ChatUploadTask upload : associatedTasks )
		{
			upload.onUploadFailed(t);
		}
		if ( overridesEarlier )
		{
			earlierTask.onUploadFailed(t);
		}
		// Only a standalone primary reports the failure to the user; joined and overridden tasks
		// reach here through forwarding and skip it.
		if ( !associated && !earlierPresent )
		{
			if ( t instanceof RemoteFileNotFoundException )
			{
				// A missing remote file finishes the task on the UI thread and hands a not-found
				// ApiException to the callback.
				controller.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						clearUploadId();
						onError(new ApiException(ApiErrorCode.faeEntryNotFound));
					}
				});
			}
			else if ( suppressDialogs )
			{
				// With dialogs suppressed, the failure is broadcast with its error status and
				// shown by the controller instead.
				Intent intent = new Intent(
						"com.dalnevia.office.chat.task.SendMessageTask.IntrentFilter");
				intent.putExtra("upload_failed", true);
				intent.putExtra("task_id", taskId);
				intent.putExtra("status", OfflineUtils.getErrorStatus(t));
				AppContext.get().sendBroadcast(intent);

				controller.showFailure(getFileName(),
						AppContext.get().getString(
								R.string.chats_uploading_failed_message), true);

			}
			else
				runInDialog(new UploadFailureDialog(this));

		}
		// The listener hears of every failure that got past the overwrite case.
		if ( listener != null )
		{
			listener.onUploadFailed(taskId, t);
		}
	}

	@Override
	public void onProgress(long downSize, long fullSize)
	{
		// Sizes are kept in KiB by integer division, e.g. 3,145,728 of 10,485,760 bytes gives 3072
		// of 10240; a file under 1024 bytes gives a max of 0.
		status.progress = downSize / 1024;
		status.max = fullSize / 1024;
		reportProgress();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Dialogs are told apart by identity, so each must be stored in its field before it is
		// shown.
		if ( dialog == overwriteDialog )
		{
			switch ( which )
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					// View: cancels this upload, which also finishes the controller, then opens
					// the existing file under its display name.
					onUploadCanceled();
					FileId folder = existingFileId;
					Activity callerActivity = controller.getActivity();
					String uid = accountId;
					String fileId = null;

					String uri = destinationUri;
					String name = bundle._displayNameForOpen;
					if ( TextUtils.isEmpty(name) )
					{
						name = getFileName();
					}
					FileBrowserActivity.openFile(folder,
							callerActivity, uid, false, fileId,
							uri, name);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
					// Add version overwrites the existing file, upload new keeps both; restart
					// retries with the chosen strategy.
					deduplicateStrategy = Files.DeduplicateStrategy.override;
					controller.restart();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					deduplicateStrategy = Files.DeduplicateStrategy.duplicate;
					controller.restart();
					break;
			}
		}
		else if ( dialog == earlyVersionDialog )
		{
			switch ( which )
			{
				// Overwrite clears earlierPresent so run() uploads, and sets overridesEarlier so
				// the earlier task is canceled and receives this upload's events.
				case DialogInterface.BUTTON_NEGATIVE:
					deduplicateStrategy = Files.DeduplicateStrategy.override;
					earlierPresent = false;
					overridesEarlier = true;
					controller.restart();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					earlierPresent = false;
					deduplicateStrategy = Files.DeduplicateStrategy.duplicate;
					controller.restart();
					break;
			}
		}
		else if ( dialog == failureDialog )
		{
			switch ( which )
			{
				// OK on the failure dialog finishes the controller.
				case DialogInterface.BUTTON_POSITIVE:
					clearUploadId();
					break;
			}
		}
		// Every answer must clear the flag and notify, otherwise the upload thread stays in the
		// runInDialog loop.
		synchronized ( lock )
		{
			waitingForDialog = false;
			lock.notify();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Backing out of the failure dialog only finishes; backing out of the other dialogs
		// cancels the whole upload chain.
		if ( dialog == failureDialog )
		{
			clearUploadId();
		}
		else
		// on all other cases cancel
		{
			onUploadCanceled();
		}
		synchronized ( lock )
		{
			waitingForDialog = false;
			lock.notify();
		}
	}

	@Override
	public void setPersistentState(Serializable result)
	{
	}

	@Override
	public Serializable getPersistentState()
	{
		return null;
	}

	public void release()
	{
	}

	@Override
	public void onError(ApiException apiException)
	{
		if ( callback != null )
		{
			callback.onError(apiException);
		}
	}

	@Override
	public void onSuccess(Object result)
	{
		// The result comes from sendBundle; the group and event ids feed every later status
		// update.
		GroupProfile profile = (GroupProfile)result;
		groupId = profile.getId();
		lastEventId = profile.getLastEvent().getEventId();

		// Was canceled while upload was in progress
		if ( updateChatStatus && isCancelled() )
		{
			ChatActions.updateFileStatus(pendingId,
					StreamStatus.canceled, groupId, taskId, lastEventId);
		}

		if ( callback != null )
		{
			callback.onSuccess(profile);
		}

		// If the upload already ended, the controller is finished now; otherwise the end callback
		// finishes it later.
		if ( !running && controller != null )
		{
			controller.finish();
		}
	}

	/**
	 * Besides dropping the stream id, this finishes the controller, releasing awaitFinish in
	 * doInBackground.
	 */
	private void clearUploadId()
	{
		uploadId = null;
		if ( controller != null )
		{
			controller.finish();
		}
	}

	/** Returns the chat's group id, falling back to the bundle's one */
	private long getGroupId()
	{
		return groupId != -1 ? groupId : this.bundle.getGroupId();
	}
}
