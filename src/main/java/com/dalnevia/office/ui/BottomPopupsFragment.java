/*
 * Base for document fragments that adds chat sending, toast popups, snackbars and link sharing. It
 * listens to ConnectClient and PendingEventsIntentService from onCreate to onDestroy. When
 * handleEvent learns that the open document's file was removed, it sets sourceRemoved, and
 * sendFileToChat then sends the local data file instead. sendFileToChat starts the chat flow with
 * request code 300, and sendingInProgress blocks repeat sends until onActivityResult handles that
 * code. handlePendingEvent decides whether a queued chat bundle belongs to this document, and may
 * attach this fragment to its running upload task.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.mb.login.LoginManager2;
import com.mb.mon.LayoutAnimationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.connect.client.events.ApiError;
import com.fenlerel.connect.client.events.ApiEventListener;
import com.fenlerel.connect.client.events.ConnectClient;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.copypaste.ModalTaskManager;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.chat.ChatBundle;
import com.dalnevia.office.chat.ShareLinkUtils;
import com.dalnevia.office.chat.pending.PendingEventListener;
import com.dalnevia.office.chat.pending.PendingEventsIntentService;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.ui.common.base.UiModel;

import java.io.File;
import java.util.List;

public abstract class BottomPopupsFragment<T extends UiModel> extends TwoRowFragment<T> implements ApiEventListener, PendingEventListener
{
    private ToastPopup leftToast;
    private ToastPopup rightToast;
    private boolean sendingInProgress;
    /**
     * Written in handleEvent and read in sendFileToChat; volatile makes the write visible across
     * threads.
     */
    private volatile boolean sourceRemoved;
    public Animation snackbarAnimation;

    /**
     * Each removed file is turned into an entry uri, resolved, and compared with the document's
     * original uri; a single match sets sourceRemoved.
     */
    @Override
    public boolean handleEvent(Object source, ApiError origin)
    {
        GroupEventInfo info = (GroupEventInfo)source;
        if (info != null)
        {
            GroupEventType eventType = info.getType();
            if (eventType == GroupEventType.filesRemoved || eventType == GroupEventType.eventRemoved)
            {
                for (GroupEventInfo.GroupFileInfo fileInfo : info.getFiles())
                {
                    Uri uri = FileEntryFactory.resolveUri(FileEntryFactory.createEntry(info.getAccountId(), fileInfo.getFile()).getUri(), null);
                    if (uri != null && uri.equals(documentInfo._original.uri))
                    {
                        sourceRemoved = true;
                    }
                }
            }
        }
        // Always returns false, whatever the event.
        return false; 
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RemoteConfig.runWhenLoaded(new RemoteConfigCallback(this), activity);
        // Registered here and removed in onDestroy, so events reach this fragment only while it
        // exists.
        ConnectClient.addListener(this);
        PendingEventsIntentService.addListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ConnectClient.removeListener(this);
        PendingEventsIntentService.removeListener(this);
    }

    public final void sendFileToChat(String comment)
    {
        // Only one send may run at a time; the flag is cleared in onActivityResult for request
        // code 300.
        if (sendingInProgress)
            return;

        if (ActivityUtils.isClickBlocked())
            return;
        if (isNewDocument() || isReadOnly())
        {
            // New or read-only documents are not sent as they are; choosing save requests a save
            // with pending action 3, and handlePendingAction then resumes sending.
            showSendErrorDialog(R.string.send_file_error_dialog_content2, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    requestSave(3, false);
                }
            });
            return;
        }

        // Once the source is removed, the local data file replaces the original uri.
        Uri uri = sourceRemoved ? Uri.fromFile(new File(documentInfo._dataFilePath)) : documentInfo._original.uri;
        Uri contentUri = null;
        // A content uri is resolved; a cloud result is also passed on as contentUri, and a null
        // result falls back to the local data file when one exists.
        if (uri != null && "content".equals(uri.getScheme()))
        {
            uri = FileEntryFactory.resolveContentUri(uri, true);
            if (FileEntryFactory.isCloudUri(uri))
            {
                contentUri = uri;
            }
            if (uri == null && documentInfo._dataFilePath != null)
            {
                uri = Uri.fromFile(new File(documentInfo._dataFilePath));
            }
        }

        String fileName = getSaveName();
        String conversationName = fileName;
        // For a cloud uri with a known account, the cloud file's own name replaces the save name
        // as the conversation name.
        if (FileEntryFactory.isCloudUri(uri) && CloudAccountUtils.getAccount(uri) != null)
        {
            conversationName = FileEntryFactory.getFileName(uri);
        }

        ChatActions.startChatForFragment(this, uri, 300, false, comment, getMimeType(), FileTypeUtils.getMyDocumentsUri(),
                        getActivity().getIntent().getBooleanExtra("extra_downloading_file", false),
                        conversationName, fileName, contentUri);

        // Set only after the chat activity is started, so the early returns above leave it
        // unchanged.
        sendingInProgress = true;
    }

    @Override
    protected final boolean handlePendingAction()
    {
        // Pending action 3 resumes a send that waited for a save, using a fixed comment, and
        // resets to -1 so it does not run twice.
        if (pendingAction == 3)
        {
            sendFileToChat("Module-Edit mode");
            pendingAction = -1;
            return true;
        }
        return super.handlePendingAction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CallbacksActivity activity = this.activity;
        if (activity == null)
            return;

        if (requestCode == 300)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The finally block clears sendingInProgress even if a cast or lookup below
                // throws.
                try
                {
                    if (data.hasExtra("apiError"))
                    {
                        postChatResult(-1, ChatActions.errorMessage((ApiException)data.getSerializableExtra("apiError")));
                        return;
                    }

                    final ChatBundle bundle = (ChatBundle)data.getSerializableExtra("chatBundle");
                    // Without a bundle the result is posted with event id -1, and nothing is sent.
                    final long eventId = bundle != null ? bundle.getGroupId() : -1;
                    // Operation 3 means the files still need sending, which picks the "sending to"
                    // message and calls sendBundle.
                    final boolean isSend = bundle != null && bundle._operation == 3;
                    final List resultAliases = (List)data.getSerializableExtra("groupInfo");
                    final String msg = ChatActions.joinedNames(isSend ? R.string.chat_message_files_sending_to : R.string.chat_message_files_send_to, resultAliases);
                    postChatResult(eventId, msg);

                    if (isSend)
                    {
                        ChatActions.sendBundle(bundle, null);
                    }
                }
                finally
                {
                    sendingInProgress = false;
                }
                return;
            }
            else
            {
                sendingInProgress = false;
            }
        }

        // Other request codes, and non-OK results for 300 after the flag is cleared, go on to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The document can't be sent as it is: the user may save it first (saveListener). */
    private void showSendErrorDialog(int messageId, DialogInterface.OnClickListener saveListener)
    {
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(messageId)
                .setPositiveButton(R.string.save_menu, saveListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void postChatResult(long eventId, String msg)
    {
        // The result is posted through the activity as a task rather than shown directly from
        // here.
        postToActivity(new PostChatResultTask(this, eventId, msg));
    }
    
    final void showSnackbar(CharSequence message, CharSequence actionText, View.OnClickListener onClickListener)
    {
        View root = getView();
        // Does nothing once the fragment's view is gone; the action button is added only when a
        // listener is given.
        if (root == null)
            return;
        final View snackbarRoot = root.findViewById(R.id.snackbar_layout);
        Snackbar snackbar = Snackbar.make(snackbarRoot, message, Snackbar.LENGTH_LONG);
        if (onClickListener != null)
        {
            snackbar.setAction(actionText, onClickListener);
        }
        snackbar.show();
    }

    /**
     * Created once on first use; the toolbar is locked while it shows and unlocked only on
     * auto-hide, not on a direct hide call.
     */
    public final ToastPopup getRightToast()
    {
        if (rightToast == null)
        {
            rightToast = new ToastPopup((TextView)findViewInRoot(R.id.right_toast_textview))
            {
                @Override
                public void show()
                {
                    super.show();
                    getPresenter().setToolbarLocked(true);
                }

                @Override
                public void onAutoHide()
                {
                    super.onAutoHide();
                    getPresenter().setToolbarLocked(false);
                }
            };
        }
        return rightToast;
    }

    public final ToastPopup getLeftToast()
    {
        if (leftToast == null)
        {
            leftToast = new ToastPopup((TextView)findViewInRoot(R.id.left_toast_textview));
        }
        return leftToast;
    }

    public final int getLayoutMode()
    {
        return 2;
    }

    @Override
    public final int getPriority()
    {
        return 0;
    }

    /**
     * Only "group" events map to GroupEventInfo; any other type gives null.
     */
    @Override
    public final Class<GroupEventInfo> getResultType(String eventType)
    {
        if ("group".equals(eventType))
            return GroupEventInfo.class;
        return null;
    }

    @Override
    public final ModalTaskManager getModalTaskManager()
    {
        CallbacksActivity activity = this.activity;
        return activity.getModalTaskManager();
    }

    @Override
    public final boolean handlePendingEvent(ChatBundle bundle)
    {
        // Checks go in order: no original uri, then a direct match, then a resolved content uri,
        // then the bundle's destination uri.
        if (documentInfo._original.uri == null)
            return false;
        if (android.support.v4.util.ObjectsCompat.equals(documentInfo._original.uri, bundle.getUri()))
            return true;
        if ("content".equals(documentInfo._original.uri.getScheme()))
        {
            Uri resolvedUri = FileEntryFactory.resolveContentUri(documentInfo._original.uri, false);
            // When a content uri resolves, this comparison alone decides, and the destination
            // check below is skipped.
            if (resolvedUri != null)
                return android.support.v4.util.ObjectsCompat.equals(resolvedUri, bundle.getUri());
        }
        String destinationUri = bundle._destinationUri;
        if (destinationUri != null && android.support.v4.util.ObjectsCompat.equals(documentInfo._original.uri, Uri.parse(destinationUri)))
        {
            int taskId = ChatActions.metaDataHash(bundle);
            String userId = LoginManager2.get(AppContext.get()).getUserId();
            if (CloudAccountUtils.createFileId(CloudAccountUtils.getAccountId(documentInfo._original.uri), userId) == null)
            {
                // Attach to the running upload so its progress is shown in this document
                ModalTaskManager taskManager = activity.getModalTaskManager();
                if (taskManager != null)
                {
                    taskManager.taskListener = this;
                    taskManager.notifyListener(taskId);
                    modalTaskRunning = true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * TextView toast that animates in and hides itself 3500 ms after show via AppContext.HANDLER;
     * GONE means hidden, and clicks are forwarded only while isShowing is true.
     */
    public static class ToastPopup implements View.OnClickListener, Animation.AnimationListener
    {
        private final TextView textView;
        private final Animation showAnimation;
        private final Animation hideAnimation;
        public boolean isShowing = false;
        private boolean disabled;

        public View.OnClickListener clickListener;

        private Runnable hideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // A disabled popup ignores the scheduled hide.
                if (disabled)
                    return;
                onAutoHide();
            }
        };

        private ToastPopup(TextView textView)
        {
            this.textView = textView;
            showAnimation = AnimationUtils.loadAnimation(textView.getContext(), R.anim.popup_show);
            hideAnimation = AnimationUtils.loadAnimation(textView.getContext(), R.anim.popup_hide);
            disabled = false;
            showAnimation.setAnimationListener(this);
            hideAnimation.setAnimationListener(this);
            textView.setOnClickListener(this);
        }

        public final void scheduleAutoHide()
        {
            // The old callback is removed before posting, so at most one hide is pending and each
            // call restarts the 3500 ms.
            AppContext.HANDLER.removeCallbacks(hideRunnable);
            AppContext.HANDLER.postDelayed(hideRunnable, 3500);
        }

        public void onAutoHide()
        {
            hide(false);
        }

        public final synchronized void hide(boolean withoutAnimation)
        {
            if (disabled)
                return;
            // Already hidden popups are skipped; with animation, visibility becomes GONE only when
            // hideAnimation ends.
            if (textView.getVisibility() == View.GONE)
                return;
            isShowing = false;
            if (withoutAnimation)
            {
                textView.setVisibility(View.GONE);
                textView.clearAnimation();
            }
            else
            {
                textView.startAnimation(hideAnimation);
            }
        }

        public void show()
        {
            try
            {
                // A popup with empty text is never shown.
                if (textView.getText().length() == 0)
                    return;
                isShowing = true;
                // The show animation runs only when the popup is not yet visible, but the hide
                // timer restarts on every call, so a second show within 3500 ms extends the
                // display.
                if (textView.getVisibility() != View.VISIBLE)
                {
                    textView.setVisibility(View.VISIBLE);
                    textView.startAnimation(showAnimation);
                }
                AppContext.HANDLER.removeCallbacks(hideRunnable);
                AppContext.HANDLER.postDelayed(hideRunnable, 3500);
            }
            catch (Throwable t)
            {

            }
        }

        public final void setMessage(CharSequence message)
        {
            textView.setText(message);
        }

        @Override
        public void onClick(View v)
        {
            // Clicks during or after hiding are ignored, since isShowing is cleared when hiding
            // starts.
            if (!isShowing)
                return;
            if (clickListener != null)
                clickListener.onClick(v);
        }

        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Only the end of the hide animation changes state; the end of the show animation
            // leaves it as it is.
            if (animation == hideAnimation)
            {
                textView.setVisibility(View.GONE);
                isShowing = false;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    }

    @Override
    public void onFragmentReady()
    {
        super.onFragmentReady();

        // On Lollipop and later, the snackbar layout's animations are tracked: snackbarAnimation
        // holds the running one and the presenter is told one is running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            LayoutAnimationUtils.setup((CoordinatorLayout)findViewInRoot(R.id.snackbar_layout), null, new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            snackbarAnimation = animation;
                            getPresenter().setAnimationRunning(true);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            snackbarAnimation = null;
                            getPresenter().setAnimationRunning(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    }, null);
        }
    }
    
    /**
     * Empty hook; PopupDismissListener calls it on click, and subclasses may override it.
     */
    public void onPopupDismissed()
    {
        
    }

    @Override
    protected final void onShareLink()
    {
        super.onShareLink();

        // The document's original uri is resolved before a file entry is made for sharing, and any
        // message goes to the snackbar.
        Uri uri = FileEntryFactory.resolveUri(documentInfo._original.uri, true);

        ShareLinkUtils.MessageCallback listener = new ShareLinkUtils.MessageCallback()
        {
            @Override
            public void showMessage(CharSequence message, CharSequence actionName, View.OnClickListener listener)
            {
                showSnackbar(message, actionName, listener);
            }
        };
        ShareLinkUtils.shareLink(getContext(), FileEntryFactory.createEntry(uri, null), listener);
    }

    /**
     * The same request code that sendFileToChat uses and onActivityResult checks.
     */
    public final int getRequestCode()
    {
        return 300;
    }
}
