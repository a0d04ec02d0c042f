package com.dalnevia.office.chat.pending;

import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.StreamStatus;

/**
 * A change to a message already in the chat (removal of it or of its file, or a failed or canceled
 * upload) still to be sent to the service. messageId, eventId and timestamp name the message.
 */
public class PendingStatusEvent extends PendingEvent {

    public final int messageId;
    public final FileId fileId;
    public final long eventId;
    public final long timestamp;
    public StreamStatus status;

    public PendingStatusEvent(long chatId, int messageId, PendingEventType type, FileId fileId, long eventId, long timestamp) {
        super(chatId, type);
        this.messageId = messageId;
        this.fileId = fileId;
        this.eventId = eventId;
        this.timestamp = timestamp;
    }
}
