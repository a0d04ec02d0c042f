package com.dalnevia.office.chat.pending;

import com.fenlerel.connect.common.beans.GroupProfile;
import com.mb.login.ApiCallback;
import com.dalnevia.office.chat.ChatBundle;
import com.dalnevia.office.chat.MessageItem;

/**
 * A message or file shown in the chat at once (item, marked pending) and sent later. The callback
 * and listener live only while the app runs.
 */
public class PendingMessageEvent extends PendingEvent {

    public final MessageItem item;
    public final ChatBundle bundle;
    public transient ApiCallback<GroupProfile> callback;
    public transient PendingEventListener listener;
    /** Whether the file is still on the device, null when not known. */
    public Boolean hasLocalFile;

    public PendingMessageEvent(long chatId, MessageItem item, ChatBundle bundle, PendingEventType type) {
        super(chatId, type);
        this.item = item;
        this.bundle = bundle;
    }
}
