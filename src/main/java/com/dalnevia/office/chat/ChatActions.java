/*
 * Drives the app's chat features through static helpers. Sending a file starts with a ChatBundle
 * that describes it, which is handed to ContactPickerActivity. Uploads, text notices, removals and
 * status changes are queued as pending events, and PendingEventsIntentService.processPending() is
 * then called to work through them. Direct ChatApi calls cover sharing, muting, blocking, leaving
 * and fetching, and local results are mirrored into ChatListStore and ChatCache and announced by
 * broadcasts. Group events are turned into display text, and invite links are built and parsed;
 * the last parsed invite stays in the shared cachedInvite field. Each method that calls ChatApi
 * first takes it from LoginManager2 and stops, returning false or null where it returns a value,
 * when it is null.
 */
package com.dalnevia.office.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.mb.login.ApiCallback;
import com.mb.login.ApiCall;
import com.mb.login.LoginManager2;
import com.mb.login.LoginPrefs;
import com.mb.login.MetaApi;
import com.mb.login.chat.ChatApi;
import com.mb.login.storage.CloudStorageApi;
import com.fenlerel.android.AppContext;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.connect.client.events.ConnectClient;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamStatus;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.config.remote.AnalyticsTracker;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.net.NetworkUtils;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.copypaste.ModalTaskManager;
import com.dalnevia.libfilemng.fragment.chats.ChatItem;
import com.dalnevia.libfilemng.fragment.chats.ChatListStore;
import com.dalnevia.office.chat.cache.ChatCache;
import com.dalnevia.office.chat.upload.ChatUploadTask;
import com.dalnevia.office.chat.contact.ContactSelector;
import com.dalnevia.office.chat.pending.PendingEventHandler;
import com.dalnevia.office.chat.pending.PendingEventType;
import com.dalnevia.office.chat.pending.PendingEventsIntentService;
import com.dalnevia.office.chat.pending.PendingEventsStore;
import com.dalnevia.office.chat.pending.PendingMessageEvent;
import com.dalnevia.office.chat.pending.PendingStatusEvent;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fragment.invites.InvitesPickerActivity;
import com.dalnevia.office.onlineDocs.MsCloudFileId;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.util.EmailUtils;
import com.dalnevia.office.util.ValueFormatter;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.HelpUrls;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.officeviewer.web.HelpActivity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All members are static. Unqualified calls such as queueEvent, updatePendingStatus and
 * updateSentMessage are not declared here, so they resolve through the PendingEventHandler
 * superclass.
 */
public final class ChatActions extends PendingEventHandler {

    public static String DYNAMIC_LINK_DATA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA";
    public static String ANALYTICS_REASON_KEY = "com.google.android.finsky.analytics.LoggingContext.KEY_REASON";

    /**
     * Holds the last invite that parseInviteUri decoded into exactly two parts, as (from id, to
     * id). It is read by getCachedInvite and is never cleared in this class. Being volatile, a
     * value written on one thread is seen by readers on other threads.
     */
    private static volatile Pair<String, String> cachedInvite;

    /**
     * Every picker launch in this class calls ContactSelector.prepare() first. The bundle gets
     * isHttp false and no open-as name or destination directory, so its display name for opening
     * falls back to the file name taken from the URI. The result comes back to the activity's
     * onActivityResult under requestCode.
     */
    public static void startChatForUri(Activity activity, Uri uri, int requestCode, String flurrySource, String inMimeType, Uri destinationUri) {
        ContactSelector.prepare();
        String mimeType = EmailUtils.getMimeType(inMimeType);
        String displayName = FileEntryFactory.getFileName(uri);
        Intent data = buildChatIntent(activity, uri, flurrySource, mimeType, destinationUri, false, displayName, null, null);
        activity.startActivityForResult(data, requestCode);
    }

    /**
     * Sends a file to a chat: the contact picker opens for it. The file's type is read from the
     * extension of its name; chatFileTypes are the MIME types chats accept.
     */
    public static void sendToChat(Activity activity, Uri uri, int requestCode, String flurrySource, String fileName, String[] chatFileTypes) {
        // The destination URI is passed as null, so the bundle's target URI is left unset.
        startChatForUri(activity, uri, requestCode, flurrySource, com.fenlerel.util.FileUtils.getExtension(fileName), null);
    }

    /**
     * Same bundle as startChatForUri, plus a createNewChat extra. It is started from the fragment
     * so that the fragment, not its activity, receives the result; the fragment's context builds
     * the intent.
     */
    public static void startChatForFragment(Fragment fragment, Uri uri, int requestCode, boolean createNewChat, String flurrySource, String mimeType, Uri destinationUri, boolean isHttp, String fileName, String openAsDisplayName, Uri destinationDir) {
        ContactSelector.prepare();
        Intent data = buildChatIntent(fragment.getContext(), uri, flurrySource, mimeType, destinationUri, isHttp, fileName, openAsDisplayName, destinationDir);
        data.putExtra("createNewChat", createNewChat);
        fragment.startActivityForResult(data, requestCode);
    }

    /**
     * Has two modes. With includeNewParticipants true, only extraCreateGroup=true is added and no
     * bundle is attached. Otherwise extraCreateNewGroup is set to !false, which is true, and a
     * bundle whose _chatIds is chatId is attached. In both modes the participant set is passed as
     * a serializable extra.
     */
    static void startContactPicker(Activity activity, int requestCode, long chatId, HashSet<AccountProfile> participantsInNewChat, boolean includeNewParticipants) {
        ContactSelector.prepare();
        Intent intent = new Intent(activity, ContactPickerActivity.class);
        if (includeNewParticipants) {
            intent.putExtra("extraCreateGroup", includeNewParticipants);
        } else {
            intent.putExtra("extraCreateNewGroup", !includeNewParticipants);
            ChatBundle bundle = new ChatBundle();
            bundle._chatIds = chatId;
            intent.putExtra("chatBundle", bundle);
        }
        intent.putExtra("extraGroupParticipants", participantsInNewChat);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Packs the file description into one ChatBundle under the "chatBundle" extra. For example,
     * fileName "a.docx" with localSourceName null gives _displayNameForOpen "a.docx".
     * _resetSharing always starts false, and _destinationUri stays unset unless destinationDir is
     * non-null.
     */
    private static Intent buildChatIntent(Context context, Uri uri, String flurrySource, String mimeType, Uri destinationUri, boolean isHttp, String fileName, String localSourceName, Uri destinationDir) {
        Intent intent = new Intent(context, ContactPickerActivity.class);

        ChatBundle bundle = new ChatBundle();
        bundle.setUri(uri);
        bundle._flurrySource = flurrySource;
        bundle._mimeType = mimeType;
        bundle.setTargetUri(destinationUri);
        bundle._isHttp = isHttp;
        bundle._fileName = fileName;
        bundle._displayNameForOpen = (localSourceName != null) ? localSourceName : fileName;

        bundle._resetSharing = false;
        if (destinationDir != null) {
            bundle._destinationUri = destinationDir.toString();
        }

        intent.putExtra("chatBundle", bundle);
        return intent;
    }

    /**
     * Content URIs are swapped for the persistent URI from FileEntryFactory when one is returned;
     * otherwise the original URI stays in the bundle. The upload is then queued as a filesAdded
     * event for the bundle's chat ids, with the file name as its text, and the pending queue is
     * run.
     */
    public static void uploadBundleFile(ChatBundle bundle, ApiCallback<GroupProfile> callback) {
        Uri uri = bundle.getUri();
        if (uri != null && "content".equals(uri.getScheme())) {
            Uri persistendUri = FileEntryFactory.getPersistentUri(uri, true);
            if (persistendUri != null) {
                bundle.setUri(persistendUri);
            }
        }
        queueEvent(bundle._chatIds, bundle._fileName, GroupEventType.filesAdded, bundle, callback, null);
        PendingEventsIntentService.processPending();
    }

    /**
     * Only a Long chat id leads to a queued event; for any other _chatIds value, processPending is
     * still called but nothing new is added. The bundle's _metaData is replaced with the new
     * item's messageId, so later steps can tie the upload back to this pending item.
     */
    public static void saveOfflineFile(ChatBundle bundle) {
        Object o = bundle._chatIds;
        GroupEventType eventType = GroupEventType.offline_file_save;
        MessageItem.Builder itemBuilder = new MessageItem.Builder();
        itemBuilder.timestamp = System.currentTimeMillis();
        // -1 marks an item with no server event yet; it is flagged pending until the server
        // answers.
        itemBuilder.eventId = -1;
        itemBuilder.eventType = eventType;
        itemBuilder.isPending = true;

        MessageItem messageItem = itemBuilder.build();
        if (o instanceof Long) {
            Long chatId = (Long) o;
            bundle._metaData = messageIdMap(messageItem.messageId);
            PendingMessageEvent event = new PendingMessageEvent(chatId, messageItem, bundle, PendingEventType.upload_file);
            event.listener = null;
            event.hasLocalFile = null;
            PendingEventsStore.getInstance().addEvent(chatId, event);
        }

        PendingEventsIntentService.processPending();
    }

    /**
     * Returns false only when there is no ChatApi. Otherwise it either hands a ChatUploadTask to
     * the task manager and returns true, leaving the sending to that task, or shares existing
     * cloud file ids straight away through sendBundle.
     */
    public static boolean uploadWithDedupe(ModalTaskManager taskManager, ChatBundle bundle, long chatId, ApiCallback<GroupProfile> callback, ChatUploadListener progressListener) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        if (loginManager.getChatApi() == null) {
            return false;
        }

        // Reuses the message id stored in the bundle metadata so the pending item keeps its
        // identity; a bundle without metadata gets a fresh id from a random UUID's hash.
        int actualMessageId = (bundle._metaData != null) ? messageIdFrom(bundle._metaData) : UUID.randomUUID().toString().hashCode();
        if (bundle.getUri() != null) {
            Uri uri = bundle.getUri();
            boolean upload = true;
            // A cloud URI owned by the current account skips the upload when it converts to a
            // FileId that is not an MsCloudFileId, or that has no revision; the file is then
            // shared by id.
            if ((FileEntryFactory.isMsCloudUri(uri)) && CloudAccountUtils.getAccountId(uri).equals(currentAccountId())) {
                FileId fileId = CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(uri), currentAccountId());
                if (fileId != null && (!(fileId instanceof MsCloudFileId) || ((MsCloudFileId) fileId).revision == null)) {
                    upload = false;
                }
            }
            if (upload) {
                // The task is only stored as the manager's pendingTask, with its progress display
                // turned off; this method does not run it.
                ChatUploadTask serialisedTask = new ChatUploadTask(actualMessageId, bundle, progressListener, callback);
                taskManager.pendingTask = serialisedTask;
                taskManager.setShowProgress(false);
                return true;
            }
        }
        
        // Reached only when nothing is uploaded. With a URI, the bundle's file ids become the
        // single converted id; with no URI, the bundle keeps whatever _fileIds it already had.
        if (bundle.getUri() != null) {
            HashSet<FileId> fileIds = new HashSet<>();
            fileIds.addAll(Collections.singletonList(CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(bundle.getUri()), currentAccountId())));
            bundle._fileIds = fileIds;
        }
        // Marks the pending message as uploading before the share request goes out; -1 means no
        // event id is known.
        updatePendingStatus(chatId, actualMessageId, StreamStatus.uploading, null, -1);

        return sendBundle(bundle, callback);
    }

    /**
     * Queues a background, offline-mode upload that does not touch chat status and has no
     * callback. True means the task was queued, not that the upload worked. When the bundle has no
     * dedupe strategy, override is used.
     */
    public static boolean uploadToCloud(ModalTaskManager taskManager, ChatBundle bundle, ChatUploadListener progressListener) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        if (loginManager.getChatApi() == null) {
            return false;
        }

        int actualMessageId = metaDataHash(bundle);
        Files.DeduplicateStrategy deduplicateStrategy = bundle._strategy != null ? bundle._strategy : Files.DeduplicateStrategy.override;

        ChatUploadTask serialisedTask = new ChatUploadTask(actualMessageId, bundle, progressListener, null);
        serialisedTask.offlineMode = true;
        serialisedTask.deduplicateStrategy = deduplicateStrategy;
        serialisedTask.updateChatStatus = false;
        // Silent (suppressDialogs) follows updateChatStatus. With updateChatStatus set false just
        // above, this task is always silent.
        if (!serialisedTask.updateChatStatus)
            serialisedTask.suppressDialogs = true;
        serialisedTask.backgroundMode = true;
        taskManager.pendingTask = serialisedTask;
        taskManager.setShowProgress(false);
        return true;
    }

    /**
     * Gives the message id for a bundle. For example, metadata {"messageId":"42"} gives 42, and
     * metadata without that key gives -1 through messageIdFrom. Null metadata gives the hash of a
     * random UUID string, so two calls on such a bundle give different ids.
     */
    public static int metaDataHash(ChatBundle bundle) {
        if (bundle._metaData != null) {
            return messageIdFrom(bundle._metaData);
        } else {
            return UUID.randomUUID().toString().hashCode();
        }
    }

    /**
     * Chooses a ChatApi share call by bundle._operation and enqueues it with a BundleCallback,
     * which receives the local URI, text, participant count, source and HTTP flag. True means the
     * request was enqueued or the operation was unknown; the outcome arrives only through the
     * callback.
     */
    public static boolean sendBundle(ChatBundle bundle, final ApiCallback<GroupProfile> callback) {
        int participantCount = bundle._participantsInNewChat;
        Uri localFileUrl = bundle.getUri();
        String flurrySource = bundle._flurrySource;
        boolean isHttp = bundle._isHttp;

        int operation = bundle._operation;
        Object o = bundle._chatIds;
        Set<FileId> fileIds = bundle._fileIds;
        String text = bundle._message;
        Map<String, String> metadata = bundle._metaData;

        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();
        if (chatApi == null)
            return false;

        // Null metadata or file ids are replaced by empty collections for the request; the bundle
        // itself is not changed.
        if (null == metadata)
            metadata = new HashMap<>();
        Set<FileId> tempFileIds = (null == fileIds) ? new HashSet<FileId>() : fileIds;

        BundleCallback sendCallback = new BundleCallback(
                localFileUrl,
                text,
                participantCount,
                flurrySource,
                isHttp,
                callback);

        // 1: share with accounts, 2: share with a group, 3: share in an existing chat
        switch (operation) {
            case 1:
                // The type of _chatIds has to match the operation: a Set of accounts for 1, a
                // String group id for 2 and a Long chat id for 3. Any other operation value sends
                // nothing.
                Set input = (Set) o;
                chatApi.shareFilesWithAccounts(input, tempFileIds, metadata).enqueue(sendCallback);
                break;
            case 2:
                String groupId = (String) o;
                chatApi.shareFilesWithGroup(groupId, tempFileIds, metadata).enqueue(sendCallback);
                break;
            case 3:
                Long inputChatId = (Long) o;
                chatApi.shareFilesInChat(inputChatId, tempFileIds, metadata).enqueue(sendCallback);
                break;
        }
        return true;
    }

    /**
     * The text is queued as a plain message event with an empty bundle and no callback, and the
     * queue is run straight away.
     */
    public static void sendTextNotice(long chatId, String text) {
        ChatBundle chatBundle = new ChatBundle();
        GroupEventType eventType = GroupEventType.message;
        queueEvent(chatId, text, eventType, chatBundle, null, null);
        PendingEventsIntentService.processPending();
    }

    /**
     * Uses the synchronous execute(), unlike the enqueue-based methods here, and returns the
     * server's profile. The pending entry is updated with the item's event id before sending. The
     * messageId goes out as metadata so the returned event carries the same id, and
     * updateSentMessage can match the local item through toMessageItem.
     */
    public static GroupProfile sendTextMessage(long chatId, MessageItem item) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();
        if (chatApi == null)
            return null;
        updatePendingStatus(chatId, item.messageId, null, null, item.eventId);
        GroupProfile res = chatApi.sendMessage(
                chatId,
                item.body,
                messageIdMap(item.messageId)).execute();
        Analytics.event("send_text_message").send();
        updateSentMessage(chatId, toMessageItem(res.getLastEvent()));
        return res;
    }

    /**
     * Records the new stream status for the pending message, then runs the queue so the change is
     * processed.
     */
    public static void updateFileStatus(FileId fileId, StreamStatus status, long chatId, int messageId, long eventId) {
        updatePendingStatus(chatId, messageId, status, fileId, eventId);
        PendingEventsIntentService.processPending();
    }

    /**
     * The caller's item is changed in place. The remove_event is queued with the item's file info,
     * event id and timestamp. The broadcast carries the chat id and the changed item, so listeners
     * can update before the queue runs.
     */
    static void removeMessage(MessageItem messageItem, long chatId) {
        messageItem.removed = true;
        PendingStatusEvent pendingStatusEvent = new PendingStatusEvent(chatId, messageItem.messageId, PendingEventType.remove_event, messageItem.fileInfo, messageItem.eventId, messageItem.timestamp);
        PendingEventsStore.getInstance().addEvent(chatId, pendingStatusEvent);
        Intent intent = new Intent(" com.fenlerel.sent");
        intent.putExtra("com.fenlerel.chat_id", chatId);
        intent.putExtra("com.fenlerel.message", messageItem);
        AppContext.get().sendBroadcast(intent);
        PendingEventsIntentService.processPending();
    }

    /**
     * A null fileId does nothing at all: no event is queued, no broadcast is sent and the queue is
     * not run.
     */
    static void removeFileFromMessage(MessageItem messageItem, FileId fileId, long chatId) {
        if (null != fileId) {
            PendingStatusEvent pendingStatusEvent = new PendingStatusEvent(chatId, messageItem.messageId, PendingEventType.remove_file, fileId, messageItem.eventId, messageItem.timestamp);
            PendingEventsStore.getInstance().addEvent(chatId, pendingStatusEvent);
            Intent intent = new Intent(" com.fenlerel.remove_file");
            intent.putExtra("com.fenlerel.chat_id", chatId);
            intent.putExtra("com.fenlerel.file_id", fileId);
            AppContext.get().sendBroadcast(intent);
            PendingEventsIntentService.processPending();
        }
    }

    /**
     * Removes one event, eventId, from the chat on the server synchronously, and returns the
     * updated profile.
     */
    public static GroupProfile leaveChat(long chatId, long eventId) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();
        if (chatApi == null)
            return null;
        Set<Long> eventIds = new HashSet<>(1);
        eventIds.add(eventId);
        GroupProfile groupProfile = chatApi.removeEvents(chatId, eventIds).execute();
        return groupProfile;
    }

    /**
     * Synchronous. After the file is removed, the files of the returned last event are passed to
     * saveEventFiles so recent files and bookmarks get their shared flags again.
     */
    public static GroupProfile removeFileFromChat(long chatId, FileId fileId) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();
        if (chatApi == null)
            return null;
        Set<FileId> fileIds = new HashSet<>(1);
        fileIds.add(fileId);
        GroupProfile groupProfile = chatApi.removeFiles(chatId, fileIds).execute();
        saveEventFiles(groupProfile.getLastEvent());
        return groupProfile;
    }

    /**
     * Muting updates ChatCache at once, before the server replies; unmuting has no such early
     * step. On success, the local mute flag is saved and MuteChangedRunnable is posted to
     * AppContext.HANDLER before the caller's callback runs. On error the exception is only passed
     * on.
     */
    public static void setChatMuted(final long chatId, final boolean mute, final Context context, final ApiCallback<GroupProfile> callback) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();
        if (chatApi == null)
            return;
        ApiCall<GroupProfile> call;
        if (mute) {
            call = chatApi.muteChat(chatId);
            ChatCache.getInstance().onChatMuted(chatId);
        } else {
            call = chatApi.unmuteChat(chatId);
        }
        call.enqueue(new ApiCallback<GroupProfile>() {
            @Override
            public void onSuccess(GroupProfile result) {
                setMuted(chatId, mute);
                AppContext.HANDLER.post(new MuteChangedRunnable(context, mute, result));
                if (callback != null)
                    callback.onSuccess(result);
            }

            @Override
            public void onError(ApiException exception) {
                if (callback != null)
                    callback.onError(exception);
            }
        });
    }

    /**
     * Synchronized on the class, the same lock removeChat uses, so reading, changing and saving
     * the stored chat list never interleave. For example, flags {5:true} with chat 5 unmuted
     * updates chat 5 and records (5, true), while chats with no flag are left alone. If the stored
     * list is null, nothing is changed and no broadcast is sent.
     */
    public synchronized static void setMutedFlags(LongSparseArray<Boolean> mutedFlags, boolean clearUnread) {
        ChatListStore chatListStore = ChatListStore.getInstance();
        ArrayList<ChatItem> items = chatListStore.getChats(null);

        List<Pair<Long, Boolean>> updatedMuteChats = new ArrayList<>();
        if (items != null) {
            for (ChatItem item : items) {
                long id = item._groupId;
                Boolean mute = mutedFlags.get(id);
                if (mute != null && item._isMuted != mute) {
                    item._isMuted = mute;
                    updatedMuteChats.add(new Pair<>(id, mute));
                }
            }
            // When clearUnread is false, ChatCache is not told about the changes.
            if (clearUnread)
                ChatCache.getInstance().applyMuteChanges(updatedMuteChats);
            ArrayList<Long> updatedMuteChatsIds = new ArrayList<>(updatedMuteChats.size());
            for (Pair<Long, Boolean> pair : updatedMuteChats) {
                updatedMuteChatsIds.add(pair.first);
            }
            // The broadcast goes out even when the list of changed ids is empty; the list is saved
            // only when something changed.
            broadcastMuteChange(updatedMuteChatsIds);
            if (!updatedMuteChats.isEmpty()) {
                chatListStore.saveChats(null, items);
            }
        }
    }

    /**
     * Wraps one chat's flag in a one-entry array and always applies it with clearUnread true.
     */
    static void setMuted(long chatId, boolean mute) {
        LongSparseArray<Boolean> mutedFlags = new LongSparseArray<>(1);
        mutedFlags.put(chatId, mute);
        setMutedFlags(mutedFlags, true);
    }

    /**
     * Removes the first stored chat whose id matches, tells ChatCache, and saves the list. The
     * broadcast and listener notice are sent even when no chat matched.
     */
    public synchronized static void removeChat(long chatId) {
        ChatListStore chatListStore = ChatListStore.getInstance();
        ArrayList<ChatItem> items = chatListStore.getChats(null);
        boolean updated = false;

        if (items != null) {
            for (ChatItem item : items) {
                long id = item._groupId;
                if (id == chatId) {
                    items.remove(item);
                    updated = true;
                    ChatCache.getInstance().updateChat(id, false);
                    // The break is needed: continuing the for-each after items.remove would throw
                    // ConcurrentModificationException on the next iteration.
                    break;
                }
            }
        }
        if (updated) {
            chatListStore.saveChats(null, items);
        }

        Intent intent = new Intent(" com.fenlerel.chat_update");
        intent.putExtra("com.fenlerel.chat_id", chatId);
        intent.putExtra(" com.fenlerel.chat_operation_info", "extraRemoveChat");
        AppContext.get().sendBroadcast(intent);
        ItemsListenerHolder.notifyListeners();
    }

    /**
     * Matches the intents built by removeChat; both the action and the operation-info extra have
     * to match.
     */
    public static boolean isRemoveChatIntent(Intent intent) {
        return (" com.fenlerel.chat_update".equals(intent.getAction()) && "extraRemoveChat".equals(intent.getStringExtra(" com.fenlerel.chat_operation_info")));
    }

    /**
     * Pairs with isMuteChatIntent and matchesChatId. The ids go under the list extra, not the
     * single-id extra.
     */
    public static void broadcastMuteChange(ArrayList<Long> updatedMuteChats) {
        Intent intent = new Intent(" com.fenlerel.chat_update");
        intent.putExtra("com.fenlerel.chat_id_list", updatedMuteChats);
        intent.putExtra(" com.fenlerel.chat_operation_info", "extraMuteChat");
        AppContext.get().sendBroadcast(intent);
    }

    public static boolean isMuteChatIntent(Intent intent) {
        return (" com.fenlerel.chat_update".equals(intent.getAction()) && "extraMuteChat".equals(intent.getStringExtra(" com.fenlerel.chat_operation_info")));
    }

    /**
     * First compares the single chat-id extra, which defaults to -1, then falls back to the id
     * list extra. For example, an intent from broadcastMuteChange with list [3, 8] matches chatId
     * 8. A null intent matches only when chatId is -1.
     */
    static boolean matchesChatId(Intent intent, long chatId) {
        long chatIdFromBroadcast = -1;
        if (intent != null) {
            chatIdFromBroadcast = intent.getLongExtra("com.fenlerel.chat_id", -1);
        }
        boolean idMatches = chatIdFromBroadcast == chatId;
        if (!idMatches) {
            List<Long> chatIdsFromBroadcast = null;
            if (intent != null) {
                chatIdsFromBroadcast = (List<Long>) intent.getSerializableExtra("com.fenlerel.chat_id_list");
            }
            if (chatIdsFromBroadcast != null) {
                return chatIdsFromBroadcast.contains(chatId);
            }
        }
        return idMatches;
    }

    /**
     * Blocks the account, using its name for the confirmation shown on success.
     */
    static void blockAccount(AccountProfile accountProfile, ApiCallback<Void> callback) {
        setUserBlocked(accountProfile.getName(), accountProfile.getId(), true, callback);
    }

    /**
     * On success, ChatCache records the new block state and BlockChangedRunnable is posted to
     * AppContext.HANDLER. Then the callback runs, and analytics is sent only when blocking. On
     * error the exception is only passed on.
     */
    public static void setUserBlocked(final String userName, final String userId, final boolean block, final ApiCallback<Void> callback) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();
        if (chatApi == null)
            return;
        chatApi.blockUser(userId, block).enqueue(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ChatCache.getInstance().setUserBlocked(userId, block);
                AppContext.HANDLER.post(new BlockChangedRunnable(block, userName));
                if (callback != null)
                    callback.onSuccess(result);
                if (block) {
                    Analytics.event("block_user").send();
                }
            }

            @Override
            public void onError(ApiException exception) {
                if (callback != null)
                    callback.onError(exception);
            }
        });
    }

    /**
     * Pairs with isBlockUsersIntent and getBlockedUserIds, which read back the same list extra.
     */
    public static void broadcastBlockChange(ArrayList<String> userIds) {
        Intent intent = new Intent(" com.fenlerel.user_info_update");
        intent.putExtra("com.fenlerel.user_id_list", userIds);
        intent.putExtra(" com.fenlerel.chat_operation_info", "extraBlockUsers");
        AppContext.get().sendBroadcast(intent);
    }

    public static boolean isBlockUsersIntent(Intent intent) {
        return (" com.fenlerel.user_info_update".equals(intent.getAction()) && "extraBlockUsers".equals(intent.getStringExtra(" com.fenlerel.chat_operation_info")));
    }

    /**
     * Returns null for a null intent or when the list extra is missing.
     */
    public static List<String> getBlockedUserIds(Intent intent) {
        List<String> ids = null;
        if (intent != null) {
            ids = (List<String>) intent.getSerializableExtra("com.fenlerel.user_id_list");
        }
        return ids;
    }

    /**
     * All buttons share clickListener, so the caller tells them apart by the button index. A
     * personal chat shows unblock and cancel; a group shows leave, cancel and see-conversation.
     */
    public static void showBlockedDialog(boolean isPersonal, Context context, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.blocked_contact_text);
        builder.setMessage(isPersonal ? R.string.message_personal_chat_blocked_user : R.string.message_group_with_block_users);
        builder.setOnCancelListener(cancelListener);
        builder.setPositiveButton(context.getString(isPersonal ? R.string.menu_unblock : R.string.leave_group), clickListener);
        builder.setNegativeButton(context.getString(R.string.cancel), clickListener);
        if (!isPersonal)
            builder.setNeutralButton(context.getString(R.string.see_conversation), clickListener);
        showDialogWithOutsideCancel(builder);
    }

    /**
     * Canceled streams are canceled through ChatApi and failed streams are reported through the
     * storage API, both synchronously. Any other status does nothing and returns true. False comes
     * only when the API a branch needs is missing.
     */
    public static boolean cancelOrFailStream(FileId fileId, StreamStatus streamStatus, long chatId, long eventId) {
        if (streamStatus == StreamStatus.canceled) {
            LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
            ChatApi chatApi = loginManager.getChatApi();
            if (chatApi == null)
                return false;

            chatApi.cancelUpload(chatId, eventId).execute();
        } else if (streamStatus == StreamStatus.failed) {
            LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
            CloudStorageApi storageApi = loginManager.getStorageApi();
            if (storageApi == null)
                return false;

            storageApi.updateStreamStatus(fileId, streamStatus).execute();
        }
        return true;
    }

    /**
     * Builds a bundle for sharing into an existing chat: operation 3 makes sendBundle cast chatId
     * to Long, so chatId must be a Long there. Participant count is -1, and there is no message
     * text and no file ids.
     */
    static ChatBundle createBundle(Uri uri, String fileName, String mimeType, String flurrySource, Serializable chatId) {
        ChatBundle bundle = new ChatBundle();
        bundle._participantsInNewChat = -1;
        bundle.setUri(uri);
        bundle._fileName = fileName;
        bundle._mimeType = mimeType;
        bundle._message = null;
        bundle._flurrySource = flurrySource;
        bundle._isHttp = false;
        bundle._operation = 3;
        bundle._chatIds = chatId;
        bundle._fileIds = null;
        bundle.setTargetUri(null);
        bundle._resetSharing = false;
        return bundle;
    }

    /**
     * Turns an event into display text. Message and file events show the body, or a "removed" text
     * when the item is removed. Membership, name and picture events are formatted from resources.
     * Unhandled types, and membership events with a null account list, give "".
     */
    public static String messageText(MessageItem messageItem) {
        GroupEventType eventType = messageItem.eventType;
        // "mine" compares the sender id with the current account id and picks the first-person
        // texts.
        boolean mine = ObjectsCompat.equals(messageItem.sender.getId(), currentAccountId());
        String message = null;
        if (GroupEventType.message.equals(eventType)) {
            if (messageItem.removed) {
                message = AppContext.get().getResources().getString(R.string.chat_message_removed);
            } else {
                message = messageItem.body;
            }

        } else if (GroupEventType.containsAddedFiles(eventType)) {
            if (messageItem.removed) {
                message = AppContext.get().getResources().getString(R.string.chat_file_removed);
            } else {
                message = messageItem.body;
            }
        } else if (GroupEventType.accountsAdded.equals(eventType)) {
            List<AccountProfile> accounts = messageItem.accounts;
            if (accounts != null) {
                StringBuilder sb = new StringBuilder();
                for (AccountProfile account : accounts) {
                    // Names are joined with "," and no space, for example "Ann,Bob".
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(account.getName());
                }

                if (mine) {
                    message = AppContext.get().getString(R.string.added_to_chat_by_me2, sb);
                } else {
                    boolean readOnlyInvite = false;
                    // Another user adding only the current account uses the added-by-unknown text,
                    // which names just the sender.
                    if (accounts.size() == 1) {
                        String accountId = accounts.get(0).getId();
                        if (!TextUtils.isEmpty(accountId)) {
                            if (accountId.equals(currentAccountId())) {
                                readOnlyInvite = true;
                            }
                        }
                    }
                    if (readOnlyInvite) {
                        message = AppContext.get().getString(R.string.added_by_unknown_dialog_content, messageItem.sender.getName());
                    } else {
                        message = AppContext.get().getString(R.string.added_to_chat_by_user2, messageItem.sender.getName(), sb);
                    }
                }
            }
        } else if (GroupEventType.accountsRemoved.equals(eventType)) {
            AccountProfile remover = messageItem.sender;
            if (messageItem.accounts != null) {
                // A single removed account equal to the sender means they left. An empty list is
                // shown as an unknown user leaving, and anything else is shown as the sender
                // removing the listed accounts.
                if (messageItem.accounts.size() == 1 && messageItem.accounts.get(0) != null
                        && messageItem.accounts.get(0).getId().equals(remover.getId())) {
                    message = AppContext.get().getString(R.string.left_chat, remover.getName());
                } else {
                    if (messageItem.accounts.isEmpty()) {
                        message = AppContext.get().getString(R.string.left_chat, AccountProfile.unknown.getName());
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (AccountProfile account : messageItem.accounts) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(account.getName());
                        }
                        message = AppContext.get().getString(R.string.removed_from_chat, remover.getName(), sb);
                    }
                }
            }
        } else if (GroupEventType.nameEdit.equals(eventType)) {
            if (mine) {
                message = AppContext.get().getString(R.string.chats_you_changed_group_name, messageItem.body);
            } else {
                message = AppContext.get().getString(R.string.chats_user_changed_group_name,
                        messageItem.sender.getName(), messageItem.body);
            }
        } else if (GroupEventType.pictureEdit.equals(eventType)) {
            if (mine) {
                message = AppContext.get().getString(messageItem.removed ?
                        R.string.chats_you_removed_group_picture :
                        R.string.chats_you_changed_group_picture);
            } else {
                message = AppContext.get().getString(messageItem.removed ?
                                R.string.chats_user_removed_group_picture :
                                R.string.chats_user_changed_group_picture,
                        messageItem.sender.getName());
            }
        } else if (GroupEventType.filesRemoved.equals(eventType)) {
            message = AppContext.get().getResources().getString(R.string.chat_file_removed);
        } else if (GroupEventType.eventRemoved.equals(eventType)) {
            message = AppContext.get().getResources().getString(R.string.chat_file_removed);
        }

        if (null != message)
            return message;
        return "";
    }

    /**
     * Convenience wrapper that converts the event with toMessageItem and renders it with
     * messageText.
     */
    public static String eventText(GroupEventInfo eventInfo) {
        MessageItem messageItem = toMessageItem(eventInfo);
        String message = messageText(messageItem);
        return message;
    }

    /**
     * The joiner compares each name with the current user's name so it can treat the user's own
     * name as self; the joined string fills the single argument of the formatId resource.
     */
    public static String joinedNames(int formatId, List<String> joinNames) {
        final String me = LoginManager2.getInstance((Context) null).getUserName();

        ValueFormatter.ListJoiner listJoiner = new ValueFormatter.ListJoiner() {
            @Override
            public final boolean isSelf(Object o) {
                String n = (String) o;
                return me.equals(n);
            }

            @Override
            public final String getName(Object o) {
                String n = (String) o;
                return n;
            }
        };

        String names = listJoiner.join(joinNames);
        String res = AppContext.get().getResources().getString(formatId, names);

        return res;
    }

    /**
     * Only faeEntryNotFound has its own text; every other error code gets the generic send-failure
     * text.
     */
    public static String errorMessage(ApiException e) {
        if (e.getApiErrorCode() == ApiErrorCode.faeEntryNotFound) {
            return AppContext.get().getResources().getString(R.string.anon_file_not_found);
        }
        return AppContext.get().getResources().getString(R.string.chat_message_error_files_send_to);
    }

    /**
     * Stores the id as a decimal string under "messageId"; messageIdFrom reads it back, so 42
     * comes back as 42.
     */
    public static HashMap<String, String> messageIdMap(int messageId) {
        HashMap<String, String> messageIdMap = new HashMap<String, String>(1);
        messageIdMap.put("messageId", Integer.toString(messageId));
        return messageIdMap;
    }

    /**
     * A missing or empty value gives -1; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    static int messageIdFrom(Map<String, String> metadata) {
        String strVal = metadata.get("messageId");
        if (TextUtils.isEmpty(strVal)) {
            return -1;
        }
        int res = Integer.parseInt(strVal);
        return res;
    }

    /**
     * Copies the fields common to all events, then the ones for each type. For file events, only
     * the first file counts: the body is its name, and the item is removed when access is "none"
     * or the file result is null. The messageId is set only when the metadata has a non-empty
     * value.
     */
    public static MessageItem toMessageItem(GroupEventInfo eventInfo) {
        MessageItem res = null;
        GroupEventType eventType = eventInfo.getType();
        MessageItem.Builder builder = new MessageItem.Builder();
        builder.body = "";
        builder.timestamp = eventInfo.getDate().getTime();
        builder.sender = eventInfo.getAccount();
        builder.eventId = eventInfo.getEventId();
        builder.eventType = eventType;
        if (GroupEventType.message.equals(eventType)) {
            builder.body = eventInfo.getMessage();
            builder.removed = (eventInfo.getRemoved() != null);
        } else if (GroupEventType.containsAddedFiles(eventType)) {
            List<GroupEventInfo.GroupFileInfo> groupFiles = eventInfo.getFiles();
            if ((groupFiles != null) && !groupFiles.isEmpty()) {
                GroupEventInfo.GroupFileInfo groupFile = groupFiles.get(0);
                if (null != groupFile) {
                    FileResult fileResult = groupFile.getFile();
                    if (null != fileResult) {
                        builder.body = fileResult.getName();
                    }
                    builder.fileInfo = fileResult;
                    builder.removed = "none".equals(groupFile.getAccess()) || fileResult == null;
                    builder.status = groupFile.getStatus();
                }
            }
        } else if (GroupEventType.accountsAdded.equals(eventType) ||
                GroupEventType.accountsRemoved.equals(eventType)) {
            builder.accounts = eventInfo.getAccounts();
        } else if (GroupEventType.nameEdit.equals(eventType)) {
            Map<String, Object> payload = eventInfo.getPayload();
            String newName = (String) payload.get("newName");
            if (newName != null) {
                builder.body = newName;
            }
        } else if (GroupEventType.pictureEdit.equals(eventType)) {
            Map<String, Object> payload = eventInfo.getPayload();
            // The payload value is a string: "true" in any case gives removed, and any other
            // value, or none, gives false.
            builder.removed = Boolean.valueOf((String) payload.get("removed"));
        }

        String msgId = eventInfo.getMetadata().get("messageId");
        if (!TextUtils.isEmpty(msgId)) {
            builder.messageId = Integer.parseInt(msgId);
        }

        res = builder.build();
        return res;
    }

    public static String currentAccountId() {
        String id = LoginManager2.getInstance((Context) null).getAccountId();
        return id;
    }

    /**
     * Saved in the "CollaborationPreferences" store through savePreference.
     */
    static void saveAccountId(String accountId) {
        savePreference("AccountId", accountId);
    }

    static void saveCollabEnabled() {
        savePreference("isCollaborationEnabled", String.valueOf(CollaborationSettings.isEnabled()));
    }

    /**
     * apply() updates the preferences in memory at once and writes them to disk in the background,
     * so the value can be read straight away.
     */
    private static void savePreference(String name, String data) {
        PreferenceFactory factory = PreferenceFactory.get("CollaborationPreferences");
        SharedPreferences.Editor edit = factory.edit();
        edit.putString(name, data);
        edit.apply();
    }

    /**
     * Sends the chats meta flag to the server at most once per account. It is skipped when
     * collaboration is off, there is no network, the user is logged out, or the account's local
     * flag is already set. The flag is set only on success, so a failed send is tried again on a
     * later call.
     */
    public static void saveChatsMeta() {
        if (!CollaborationSettings.isEnabled() || !NetworkUtils.isConnected()
                || !LoginManager2.getInstance(AppContext.get()).isLoggedIn()) {
            return;
        }

        final String key = "os_android_chats";
        final String userMetaKey = "user-has-chats-meta" + LoginManager2.getInstance(AppContext
                .get()).getAccountId();

        boolean saved = LoginPrefs.isFlagSet(userMetaKey, key);
        if (saved)
            return;

        MetaApi metaApi = LoginManager2.getInstance(AppContext.get()).getMetaApi();
        if (metaApi == null)
            return;

        HashMap<String, String> metaMap = new HashMap<>();
        metaMap.put(key, "true");
        new StringBuilder("saving meta: ").append(key);
        metaApi.saveMeta(metaMap).enqueue(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LoginPrefs.setFlag(userMetaKey, key);
            }

            @Override
            public void onError(ApiException exception) {
            }
        });
    }

    private interface UriCallback {
        void accept(Uri link);
    }

    /**
     * Joins the two ids as "from:to", encodes them as URL-safe Base64 with no padding or line
     * wraps, and appends them to the invite link base. The callback runs at once on the calling
     * thread; parseInviteUri reverses the encoding.
     */
    private static void createInviteLink(final String fromId, final String toId, final UriCallback callback) {
        String params = (fromId + ":" + toId);
        try {
            params = Base64.encodeToString(params.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException ex) {
            // When the charset is supported should never happen.
        }

        final String invite = AnalyticsTracker.getInviteLinkBase() + params;
        final Uri link = Uri.parse(invite);
        callback.accept(link);
    }

    /**
     * Picks one channel. SMS is used when the device has telephony and a phone number is given;
     * otherwise email when an address is given; otherwise a generic text share that carries the
     * phone if present, else the email. Each channel sends the invite body followed by the link.
     */
    public static void inviteUser(final Activity activity, final String email, final String phone) {
        boolean phoneSend = AppContext.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean hasPhone = !TextUtils.isEmpty(phone);
        boolean hasEmail = !TextUtils.isEmpty(email);
        String fromAccountId = LoginManager2.getInstance(AppContext.get()).getAccountId();

        if (phoneSend && hasPhone) {
            createInviteLink(fromAccountId, phone, new UriCallback() {
                @Override
                public void accept(Uri invitationUri) {
                    String invite = invitationUri.toString();
                    String text = AppContext.get().getString(R.string.invite_chats_body, AppContext.get().getString(R.string.app_name)) + " " + invite;
                    Intent smsIntent = null;
                    // On KitKat and later, the intent is aimed at the default SMS app when there
                    // is one. Otherwise the older mms-sms VIEW intent is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
                        if (defaultSmsPackageName != null) {
                            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                            smsIntent.setPackage(defaultSmsPackageName);
                            smsIntent.putExtra("sms_body", text);
                        }
                    }
                    if (smsIntent == null) {
                        smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", phone);
                        smsIntent.putExtra("sms_body", text);
                    }

                    try {
                        activity.startActivity(smsIntent);
                    } catch (ActivityNotFoundException ex) {
                        Intent smsIntent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                        smsIntent2.putExtra("sms_body", text);
                        try {
                            activity.startActivity(smsIntent2);
                        } catch (ActivityNotFoundException ex2) {
                            ActivityUtils.showActivityNotFound(-1);
                        }
                    }
                }
            });
        } else if (hasEmail) {
            final String emailAddress = email;
            createInviteLink(fromAccountId, email, new UriCallback() {
                @Override
                public void accept(Uri invitationUri) {
                    String invite = invitationUri.toString();
                    String subjectStr = AppContext.get().getString(R.string.invite_chats_subject, AppContext.get().getString(R.string.app_name));
                    String text = AppContext.get().getString(R.string.invite_chats_body, AppContext.get().getString(R.string.app_name)) + " " + invite;

                    // Tries the app's own picker first. Any exception falls back to the system
                    // email chooser with the same recipient, subject and text.
                    Intent sendIntent = new Intent(AppContext.get(), InvitesPickerActivity.class);
                    sendIntent.setAction(Intent.ACTION_SENDTO);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
                    sendIntent.setType("text/html");
                    sendIntent.setData(Uri.parse("mailto:" + emailAddress));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.putExtra(Intent.EXTRA_TITLE, AppContext.get().getString(com.fenlerel.office.common.R.string.send_via_intent_chooser_title));
                    try {
                        activity.startActivity(sendIntent);
                    } catch (Exception e) {
                        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
                        intentBuilder.setType("message/rfc822");
                        intentBuilder.addEmailTo(emailAddress);
                        intentBuilder.setSubject(subjectStr);
                        intentBuilder.setText(text);
                        intentBuilder.setChooserTitle(R.string.send_via_intent_chooser_title);
                        intentBuilder.startChooser();
                    }
                }
            });
        } else {
            createInviteLink(fromAccountId, hasPhone ? phone : email, new UriCallback() {
                @Override
                public void accept(Uri invitationUri) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppContext.get().getString(R.string.invite_chats_subject, AppContext.get().getString(R.string.app_name)));

                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppContext.get().getString(R.string.invite_chats_body, AppContext.get().getString(R.string.app_name)) + " " + invitationUri);
                    ActivityUtils.startActivitySafe(activity, sendIntent);
                }
            });
        }
    }

    /**
     * Reverses createInviteLink from the "collaborationinvite" query parameter. Input that is not
     * valid Base64 gives null. The decoded text has to split on ':' into exactly two parts, so an
     * id that contains ':' also gives null. A successful result is cached as well as returned.
     */
    public static Pair<String, String> parseInviteUri(Uri invitationUri) {
        String extParams = invitationUri.getQueryParameter("collaborationinvite");
        if (extParams != null) {
            try {
                byte[] encoded = extParams.getBytes();
                byte[] extParamsDecoded = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                extParams = new String(extParamsDecoded, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always supported
            } catch (IllegalArgumentException ex) {
                return null;
            }

            String[] splittedParams = extParams.split(":");
            if (splittedParams.length == 2) {
                final Pair<String, String> invite = new Pair<>(splittedParams[0], splittedParams[1]);
                cachedInvite = invite;
                new StringBuilder("getDynamicLink:params - ").append(splittedParams[0]).append(" / ").append(splittedParams[1]);
                return invite;
            }
        }
        return null;
    }

    public static Pair<String, String> getCachedInvite() {
        return cachedInvite;
    }

    /**
     * The same ChatEventListener instance is registered with ConnectClient and with LoginManager2.
     * The connect handler is registered before ChatsInitializer.init(), and the sync and push
     * handlers after it.
     */
    public static void registerHandlers() {
        saveCollabEnabled();
        ChatEventListener chatEventListener = new ChatEventListener();
        ConnectClient.register(chatEventListener);
        LoginManager2.getInstance(AppContext.get()).addListener(chatEventListener);
        ConnectClient.register(new ChatsConnectHandler());
        ChatsInitializer.init();

        ConnectClient.register(new ChatsSyncHandler());
        ConnectClient.register(new ChatsPushHandler());
    }

    /**
     * Brings the shared flag for a URI into line in both recent files and bookmarks.
     */
    static void notifyRecentFiles(String uri, boolean shared) {
        RecentFilesClient.setShared(uri, shared);
        BookmarkManager.updateBookmark(uri, shared);
    }

    /**
     * Muting is offered only when leaving (delete true) a chat that ChatCache says is not muted.
     * Then the neutral button leaves, and the positive button mutes. Otherwise the only positive
     * button leaves or deletes. Cancel just dismisses the dialog, and the method always returns
     * true.
     */
    public static boolean showDeleteDialog(final Long chatId, final Context context, DialogInterface.OnClickListener leftOrDeleteListener, DialogInterface.OnClickListener muteListener, boolean delete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(delete ? R.string.leave_delete : R.string.delete);
        boolean canMute = false;
        if (delete) {
            ChatCache chatCache = ChatCache.getInstance();
            canMute = !chatCache.isMuted(chatId);
        }

        if (delete) {
            builder.setMessage(canMute ? R.string.leave_or_mute_chat_confirmation : R.string.leave_chat_confirmation);
        } else {
            builder.setMessage(R.string.delete_conversation_confirmation);
        }
        if (canMute) {
            builder.setNeutralButton(R.string.leave_delete, leftOrDeleteListener);
            builder.setPositiveButton(context.getString(R.string.mute_btn), muteListener);
        } else {
            builder.setPositiveButton(delete ? R.string.leave_delete : R.string.delete, leftOrDeleteListener);
        }
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog));
        DialogUtils.show(builder.create());
        return true;
    }

    final static void dismissDialog(DialogInterface d) {
        d.dismiss();
    }

    /**
     * Each file in the event goes through notifyRecentFiles, using the entry that FileEntryFactory
     * builds for the current account.
     */
    public static void saveEventFiles(GroupEventInfo eventInfo) {
        for (GroupEventInfo.GroupFileInfo info : eventInfo.getFiles()) {
            FileResult fileResult = info.getFile();
            IListEntry entry = FileEntryFactory.createEntry(currentAccountId(), fileResult);
            notifyRecentFiles(entry.getUri().toString(), entry.isShared());
        }
    }

    /**
     * Null or empty input gives ""; otherwise the name is looked up with
     * NativeContacts.getDisplayName.
     */
    public static String normalizeName(String name) {
        return !TextUtils.isEmpty(name) ? NativeContacts.getDisplayName(name) : "";
    }

    /**
     * Offers to add a person picked for a chat to the device's contacts: the positive listener
     * adds, the negative one declines.
     */
    public static void showAddToContactsPrompt(boolean picked, Context context, DialogInterface.OnClickListener positive,
                                               DialogInterface.OnClickListener negative) {
        new android.support.v7.app.AlertDialog.Builder(context)
                .setMessage(R.string.chats_add_to_contacts_prompt)
                .setPositiveButton(R.string.chats_add_to_contacts, positive)
                .setNegativeButton(R.string.not_now_btn_label, negative)
                .show();
    }

    /**
     * The name from the device's contacts, looked up by the account's native id, wins; when it is
     * empty, the account name is used.
     */
    public static String displayName(AccountProfile account) {
        String name = normalizeName(account.getNativeId());
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return account.getName();
    }

    /**
     * Returns a new list and leaves the input as it was. Matching accounts go to the front, and
     * the rest keep their order. For example, [A, B, C] with C's id gives [C, A, B]. If several
     * match, the last match ends up first.
     */
    static List<AccountProfile> moveAccountFirst(List<AccountProfile> accounts, String accountId) {
        List<AccountProfile> sortedAccounts = new ArrayList<>();
        for (AccountProfile account: accounts) {
            if  (account.getId().equals(accountId)) {
                sortedAccounts.add(0, account);
            }
            else
                sortedAccounts.add(account);
        }
        return sortedAccounts;
    }

    /**
     * A title of zero members is "". With one member, a personal chat is "just you", and a group
     * uses its name or a "group, just you" text. With more members, a group uses its name or a
     * generic title. A personal chat shows the other member: [me, Bob] and [Bob, me] both give
     * Bob's display name. A member list holding only me, or an empty one, gives the unknown name.
     */
    public static String chatTitle(GroupProfile data) {
        String title = "";
        int totalMembers = data.getTotalMembers();
        if (totalMembers == 0) {
            title = "";
        } else if (totalMembers == 1) {
            if (data.isPersonal()) {
                title = AppContext.get().getResources().getString(R.string.chat_just_you);
            } else {
                String name = data.getName();
                if (!TextUtils.isEmpty(name)) {
                    title = name;
                } else {
                    title = AppContext.get().getResources().getString(R.string.chat_group_just_you);
                }
            }
        } else {
            if (data.isPersonal()) {
                String meId = ChatActions.currentAccountId();
                title = AccountProfile.unknown.getName();
                List<AccountProfile> accounts = data.getMembers();
                if (!accounts.isEmpty()) {
                    AccountProfile firstAccount = accounts.get(0);
                    boolean iFirst = ((meId != null) && (meId.equals(firstAccount.getId())));
                    if (accounts.size() == 1) { //second is unknown
                        if (iFirst) { //I am first -> unknown on my right
                            title = AccountProfile.unknown.getName();
                        } else {
                            title = displayName(firstAccount);
                        }
                    }
                    else { //more participants
                        if (iFirst)
                            title = displayName(accounts.get(1));
                        else
                            title = displayName(firstAccount);
                    }
                }
            } else {
                if (TextUtils.isEmpty(data.getName())) {
                    title = AppContext.get().getResources().getString(R.string.chat_properties_title);
                } else {
                    title = data.getName();
                }
            }
        }
        return title;
    }

    /**
     * The dialog counts as visible when it is showing.
     */
    public static void showDialogError(Dialog d, ApiException e) {
        boolean dialogVisible = d.isShowing();
        showErrorToast(dialogVisible, e, d.getContext());
    }

    /**
     * The fragment counts as visible only when it is added and visible and its view exists and is
     * shown.
     */
    public static void showFragmentError(Fragment fragment, ApiException e) {
        View view = fragment.getView();
        boolean fragmentVisible = fragment.isAdded() && fragment.isVisible() && (view != null) && view.isShown();
        showErrorToast(fragmentVisible, e, fragment.getContext());
    }

    /**
     * A clientError shows the no-network UI when the view is visible, and a short toast otherwise.
     * Any other error shows the ErrorReporter message in a long toast.
     */
    private static void showErrorToast(boolean viewVisible, ApiException e, Context context) {
        if (e.getApiErrorCode() == ApiErrorCode.clientError) {
            if (viewVisible) {
                NetworkUtils.showNoNetwork(context, null);
            } else {

                Toast.makeText(context, R.string.error_no_network, Toast.LENGTH_SHORT).show();
            }
        } else {
            String text = ErrorReporter.getMessage(context,e,null, null);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When there is no ChatApi, nothing is sent and the callback is never called.
     */
    public static void leaveChatRemote(long chatId, ApiCallback<Void> callback) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();
        if (chatApi != null) {
            chatApi.leaveChat(chatId).enqueue(callback);
        }
    }

    /**
     * Like leaveChatRemote, the callback is never called when there is no ChatApi.
     */
    public static void fetchChat(long chatId, ApiCallback<GroupProfile> callback) {
        LoginManager2 loginManager = LoginManager2.getInstance(AppContext.get());
        ChatApi chatApi = loginManager.getChatApi();

        if (chatApi != null) {
            chatApi.getChat(chatId).enqueue(callback);
        }
    }

    /**
     * Opens the chats help page in HelpActivity.
     */
    public static void openHelp(Activity activity) {
        String url = HelpUrls.getUrl("chats.html");
        Intent intent = HelpActivity.createIntent(url);
        activity.startActivity(intent);
    }

    /**
     * All three buttons share okListener, so the caller tells them apart by the button index. The
     * negative label is "delete" for a personal chat and "leave" for a group.
     */
    static void showUnknownAdderDialog(String adderName, boolean personal, Context context, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.why_am_i_seeing_this);
        String messageText = context.getString(R.string.added_by_unknown_dialog_content, adderName);
        builder.setMessage(messageText);
        builder.setPositiveButton(context.getString(R.string.mute_btn_text), okListener);
        builder.setNegativeButton(context.getString(personal ? R.string.delete : R.string.leave_delete), okListener);
        builder.setNeutralButton(context.getString(R.string.see_conversation), okListener);
        showDialogWithOutsideCancel(builder);
    }

    /**
     * Creating and showing the dialog is posted to AppContext.HANDLER. Touches outside the dialog
     * do not dismiss it, though the back key can still cancel it.
     */
    private static void showDialogWithOutsideCancel(final AlertDialog.Builder builder) {
        AppContext.HANDLER.post(() -> {
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            DialogUtils.show(dialog);
        });
    }

}
