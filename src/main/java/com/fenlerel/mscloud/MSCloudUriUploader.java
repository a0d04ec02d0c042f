/*
 * Runs on the task's background thread. It walks the folder parts of the path, creating each one
 * below the previous one (a folder that already exists is not an error), and then streams the
 * source into the last folder under the last part of the path. Reads go through a counting stream
 * that reports progress to the params and aborts once the upload is cancelled. The server's new
 * stream is passed on to the params, and the FileResult returned becomes the entry whose uri and
 * head revision onUploaded hands over.
 */
package com.fenlerel.mscloud;

import android.net.Uri;

import com.dalnevia.office.CloudUploadParams;
import com.dalnevia.office.filesList.FileAlreadyExistsException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.onlineDocs.accounts.MSCloudAccount;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.files.io.FilesIOUtil;
import com.fenlerel.connect.common.files.io.UploadEntry;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.mb.login.cloud.CloudContext;

import java.io.InputStream;

/**
 * Uploads a file (a file or content uri) to a path of the suite's cloud drive ("folder/name",
 * from the account's root), making the folders on the way. A file of that name is handled by the
 * strategy; with "fail" the upload fails with FileAlreadyExistsException, whose payload names the
 * file ("key").
 */
public class MSCloudUriUploader extends MSCloudUploader {
    private final MSCloudAccount account;
    private final String path;
    private final String mimeType;
    private final Files.DeduplicateStrategy strategy;

    public MSCloudUriUploader(MSCloudAccount account, CloudUploadParams params, CloudContext context, Uri accountUri,
                              String path, String mimeType, Files.DeduplicateStrategy strategy, String sessionId,
                              String headRevision, Uri originUri, boolean resetSharing) {
        super(params);
        this.account = account;
        this.path = path;
        this.mimeType = mimeType;
        this.strategy = strategy;
    }

    @Override
    protected Object upload(Uri source) throws Exception {
        final MSCloudClient client = new MSCloudClient(account);
        // For example, "docs/work/report.docx" splits into three parts: the first two are folders
        // and the last is the file name. A leading slash gives an empty first part, which the loop
        // skips.
        String[] parts = path.split("/");
        // Starts at the account's root, which is a FileId with no key.
        FileId folder = new FileId(account.getName(), null);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].isEmpty())
                continue;
            final FileId parent = folder;
            final String name = parts[i];
            try {
                client.call(f -> f.mkdir(parent, name + "/"));
            } catch (ApiException e) {
                // A folder that already exists is passed over; any other server error ends the
                // upload.
                if (e.getApiErrorCode() != ApiErrorCode.faeEntryAlreadyExists)
                    throw e;
            }
            // key grows to "docs/" and then "docs/work/", and the next parent becomes the FileId
            // of that key.
            key.append(name).append('/');
            folder = new FileId(account.getName(), key.toString());
        }
        // Only file uris have a known length. Content uris give -1, which sends the upload in
        // pieces and reports -1 as the progress total.
        final long length = sizeOf(source);
        InputStream in = AppContext.get().getContentResolver().openInputStream(source);
        try {
            InputStream counted = new ProgressNotificationInputStream(in, new ProgressNotificationInputStream.Listener() {
                @Override
                public void onBytesRead(long bytesRead) {
                    params.onProgress(bytesRead, length);
                }

                @Override
                public boolean shouldAbort() {
                    // Reading aborts once cancel() has set the flag.
                    return cancelled;
                }
            });
            FilesIOUtil io = client.ioUtil(new MSCloudClient.StreamListener() {
                @Override
                public void onStreamCreated(StreamCreateResponse response) {
                    // Tells the params the pending file's id and whether the head revision
                    // changed, with null as the first argument.
                    params.onStreamCreated(null, response.getPendingFileId(), response.isHeadChanged());
                }
            });
            return io.scFileOnly(folder, parts[parts.length - 1], new UploadEntry(mimeType, counted, length), strategy, false);
        } catch (ApiException e) {
            // With the "fail" strategy, a name already taken in the folder comes back as
            // faeEntryAlreadyExists. It is rethrown as FileAlreadyExistsException whose "key" is
            // the full path from the root, e.g. "docs/work/report.docx".
            if (e.getApiErrorCode() != ApiErrorCode.faeEntryAlreadyExists)
                throw e;
            FileAlreadyExistsException exists = new FileAlreadyExistsException();
            exists._payload.put("key", key + parts[parts.length - 1]);
            throw exists;
        } finally {
            // The content stream is closed whether the upload succeeded or failed.
            in.close();
        }
    }

    private static long sizeOf(Uri source) {
        if ("file".equals(source.getScheme()))
            return new java.io.File(source.getPath()).length();
        return -1;
    }

    @Override
    protected void onUploaded(Object result) {
        // result is the FileResult that upload returned; the uri is built the same way as for any
        // listed entry.
        IListEntry entry = new MSCloudListEntry(account.getName(), (com.fenlerel.connect.common.files.FileResult) result);
        params.onUploadFinished(entry.getUri(), ((com.fenlerel.connect.common.files.FileResult) result).getHeadRevision());
    }
}
