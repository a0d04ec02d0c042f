package com.dalnevia.office.chat.pending;

import android.content.Intent;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.StreamStatus;
import com.mb.login.ApiCallback;
import com.dalnevia.office.chat.ChatBundle;
import com.dalnevia.office.chat.MessageItem;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Queues chat changes made on the device and keeps their local messages up to date until the
 * service has them (PendingEventsIntentService sends them). Open chats hear of each change through
 * the " com.fenlerel.sent" broadcast.
 */
public abstract class PendingEventHandler {

    /**
     * Queues a message (text) or file (bundle) for the chat and shows it there at once as pending.
     * A chat is named by a Long id; a bundle for new chats (accounts or a group id) is queued under
     * -1. The bundle gets the item's messageId as metadata, so the service's event maps back to it.
     */
    protected static void queueEvent(Serializable chatId, String text, GroupEventType eventType, ChatBundle bundle, ApiCallback<GroupProfile> callback, PendingEventListener listener) {
        long id = (chatId instanceof Long) ? (Long) chatId : -1;
        MessageItem.Builder builder = new MessageItem.Builder();
        builder.body = text;
        builder.timestamp = System.currentTimeMillis();
        builder.eventId = -1;
        builder.eventType = eventType;
        builder.isPending = true;
        MessageItem item = builder.build();

        HashMap<String, String> metaData = new HashMap<>(1);
        metaData.put("messageId", Integer.toString(item.messageId));
        bundle._metaData = metaData;

        PendingEventType type = GroupEventType.message.equals(eventType) ? PendingEventType.send_message : PendingEventType.upload_file;
        PendingMessageEvent event = new PendingMessageEvent(id, item, bundle, type);
        event.callback = callback;
        event.listener = listener;
        PendingEventsStore.getInstance().addEvent(id, event);
        broadcastMessage(id, item);
    }

    /**
     * Sets the status of the chat's pending message (null once it is done). A failed or canceled
     * upload is also queued for the service.
     */
    protected static void updatePendingStatus(long chatId, int messageId, StreamStatus status, FileId fileId, long eventId) {
        PendingEventsStore store = PendingEventsStore.getInstance();
        PendingMessageEvent pending = store.findMessage(chatId, messageId);
        if (pending != null) {
            pending.item.status = status;
            broadcastMessage(chatId, pending.item);
        }
        if (status == StreamStatus.failed || status == StreamStatus.canceled) {
            PendingStatusEvent event = new PendingStatusEvent(chatId, messageId, PendingEventType.update_status, fileId, eventId, System.currentTimeMillis());
            event.status = status;
            store.addEvent(chatId, event);
        }
    }

    /**
     * The service has the message: its pending copy goes and the sent one takes its place.
     */
    protected static void updateSentMessage(long chatId, MessageItem item) {
        PendingEventsStore store = PendingEventsStore.getInstance();
        PendingMessageEvent pending = store.findMessage(chatId, item.messageId);
        if (pending != null) {
            store.removeEvent(chatId, pending);
        }
        broadcastMessage(chatId, item);
    }

    private static void broadcastMessage(long chatId, MessageItem item) {
        Intent intent = new Intent(" com.fenlerel.sent");
        intent.putExtra("com.fenlerel.chat_id", chatId);
        intent.putExtra("com.fenlerel.message", item);
        AppContext.get().sendBroadcast(intent);
    }
}
