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
    }
