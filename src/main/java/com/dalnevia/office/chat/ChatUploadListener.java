package com.dalnevia.office.chat;

import android.net.Uri;

/**
 * Hears how the upload of a file sent to a chat ends; taskId names the upload.
 */
public interface ChatUploadListener {

    void onUploadFinished(int taskId, Uri fileUri, String contentId);

    void onUploadCanceled(int taskId);

    void onUploadFailed(int taskId, Throwable error);
}
