package com.dalnevia.office.chat.pending;

/**
 * What a pending chat event does once it is sent to the service.
 */
public enum PendingEventType {
    send_message, upload_file, remove_event, remove_file, update_status
}
