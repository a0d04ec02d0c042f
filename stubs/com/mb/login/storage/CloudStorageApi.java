package com.mb.login.storage;

import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.StreamStatus;
import com.mb.login.ApiCall;

/**
 * Chat/cloud service client stand-in: the signed-in account's cloud storage. Never handed out here
 * (no one signs in).
 */
public interface CloudStorageApi
    {
    ApiCall<Void> updateStreamStatus(FileId fileId, StreamStatus status);
    /** The file's details: owner, permissions, head revision. */
    ApiCall<com.fenlerel.connect.common.files.Details> details(FileId fileId);

    /** Starts copying a folder on the server; the call gives the operation's id. */
    ApiCall<Long> copyFolderAsync(FileId from, FileId to, com.fenlerel.connect.common.api.Files.DeduplicateStrategy strategy);

    ApiCall<com.fenlerel.connect.common.files.FileOpProgress> getProgress(Long operationId);

    ApiCall<com.fenlerel.connect.common.files.FileResult> move(FileId from, FileId to, com.fenlerel.connect.common.api.Files.DeduplicateStrategy strategy);

    ApiCall<com.fenlerel.connect.common.files.FileResult> copy(FileId from, FileId to, com.fenlerel.connect.common.api.Files.DeduplicateStrategy strategy);
    }
