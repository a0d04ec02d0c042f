package com.dalnevia.office.chat.pending;

import com.dalnevia.libfilemng.copypaste.ModalTaskManager;
import com.dalnevia.office.chat.ChatBundle;

/**
 * A screen that queued a file for a chat, or that shows the document a queued file is: its task
 * manager runs the file's upload.
 */
public interface PendingEventListener {

    ModalTaskManager getModalTaskManager();

    /** Whether the queued file is this screen's document; its upload then shows there. */
    boolean handlePendingEvent(ChatBundle bundle);
}
