package com.mb.login.storage;

import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileOpProgress;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamStatus;
import com.mb.login.ApiCall;
import com.mb.login.RequestCall;

/**
 * Cloud storage client stand-in: CloudStorageApi as the server's "files" commands.
 */
public final class ServerStorageApi implements CloudStorageApi
    {
    @Override
    public ApiCall<Void> updateStreamStatus(final FileId fileId, final StreamStatus status)
        {
        return RequestCall.of(Files.class, f -> f.streamUpdateStatus(fileId, status));
        }

    @Override
    public ApiCall<com.fenlerel.connect.common.files.Details> details(final FileId fileId)
        {
        return RequestCall.of(Files.class, f -> f.details(fileId));
        }

    @Override
    public ApiCall<Long> copyFolderAsync(final FileId from, final FileId to, final Files.DeduplicateStrategy strategy)
        {
        return RequestCall.of(Files.class, f -> f.copy(from, to, strategy));
        }

    @Override
    public ApiCall<FileOpProgress> getProgress(final Long operationId)
        {
        return RequestCall.of(Files.class, f -> f.progress(operationId));
        }

    @Override
    public ApiCall<FileResult> move(final FileId from, final FileId to, final Files.DeduplicateStrategy strategy)
        {
        return RequestCall.of(Files.class, f -> f.moveTo(from, to, strategy));
        }

    @Override
    public ApiCall<FileResult> copy(final FileId from, final FileId to, final Files.DeduplicateStrategy strategy)
        {
        return RequestCall.of(Files.class, f -> f.copyNow(from, to, strategy));
        }
    }
