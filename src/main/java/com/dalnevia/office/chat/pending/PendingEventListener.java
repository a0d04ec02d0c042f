package com.dalnevia.office.chat.pending;

import com.dalnevia.libfilemng.copypaste.ModalTaskManager;

/**
 * A screen that queued a file for a chat: its task manager runs the file's upload.
 */
public interface PendingEventListener {

    ModalTaskManager getModalTaskManager();
}
