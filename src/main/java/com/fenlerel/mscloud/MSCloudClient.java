package com.fenlerel.mscloud;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.onlineDocs.EntriesCache;
import com.dalnevia.office.onlineDocs.accounts.MSCloudAccount;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.auth.ConnectClient;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileInfo;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.files.io.FilesIOUtil;
import com.fenlerel.connect.common.files.io.UploadEntry;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.LoginManager2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The suite's cloud drive of the signed-in account, through the cloud server's "files" commands:
 * list, create folders, delete, upload (stream-create, the bytes, stream-commit) and read files
 * (Range requests to the url the server gives). A refused token tells LoginManager2.
 */
public class MSCloudClient {
    /** A call of the Files api, made on the service given. */
    interface Call<T> {
        void make(Files files);
    }

    /** Told when the server has made an upload's stream. */
    interface StreamListener {
        void onStreamCreated(StreamCreateResponse response);
    }

    private final MSCloudAccount account;

    public MSCloudClient(MSCloudAccount account) {
        this.account = account;
    }

    private String accountName() {
        return account.getName();
    }

    /** Makes the call now, waiting for the server. */
    <T> T call(Call<T> call) {
        LoginManager2 login = LoginManager2.get(AppContext.get());
        ConnectClient client = login.client();
        call.make(client.getService(Files.class));
        try {
            return client.<T>getRequest().execute();
        } catch (ApiException e) {
            login.onApiError(e);
            throw e;
        }
    }

    FileId toFileId(Uri uri) {
        return CloudAccountUtils.createFileId(CloudAccountUtils.getFileKey(uri), accountName());
    }

    public IListEntry[] listEntries(Uri folder) {
        final FileId id = toFileId(folder);
        List<FileResult> files = this.<com.fenlerel.connect.common.files.Pager<FileResult>>call(f -> f.list(id, null)).getItems();
        List<IListEntry> entries = new ArrayList<>();
        for (FileResult file : files)
            entries.add(new MSCloudListEntry(accountName(), file));
        EntriesCache.putCachedEntries(folder, entries);
        return entries.toArray(new IListEntry[0]);
    }

    public IListEntry createFolder(Uri parent, final String name) {
        final FileId id = toFileId(parent);
        FileResult dir = call(f -> f.mkdir(id, name + "/"));
        return new MSCloudListEntry(accountName(), dir);
    }

    /** The entry of the file at uri; of the revision its "revision" parameter names, if any. */
    public IListEntry createEntry(Uri uri) {
        final FileId id = toFileId(uri);
        FileResult file = call(f -> f.fileResult(id));
        for (com.fenlerel.connect.common.files.Revision revision : uri.getQueryParameter("revision") != null ? revisions(id) : new ArrayList<com.fenlerel.connect.common.files.Revision>())
            if (revision.getId().equals(uri.getQueryParameter("revision")))
                return new MSCloudListVersionEntry(file, revision);
        return new MSCloudListEntry(accountName(), file);
    }

    public void delete(final FileInfo file) {
        call(f -> f.fileDelete(file, null));
    }

    public List<com.fenlerel.connect.common.files.Revision> revisions(final FileId id) {
        return call(f -> f.revisions(id));
    }

    /**
     * Uploads the stream as fileName into the folder (a new revision when the strategy says so);
     * length -1 sends it in pieces.
     */
    public IListEntry uploadFile(InputStream in, String fileName, String contentType, long length, Uri folder,
                                 String description, Files.DeduplicateStrategy strategy, String revision, String sessionId,
                                 boolean allowIdxRename) throws IOException {
        UploadEntry entry = new UploadEntry(contentType, in, length);
        FileResult result = ioUtil().scFileOnly(toFileId(folder), fileName, entry, strategy, allowIdxRename);
        return new MSCloudListEntry(accountName(), result);
    }

    /** The bytes of the file at uri; of the revision its "revision" parameter names, if any. */
    public InputStream openInputStream(Uri uri, String scheme) throws IOException {
        String revision = uri.getQueryParameter("revision");
        Uri file = uri.buildUpon().clearQuery().build();
        return ioUtil().openStream(toFileId(file), DataType.file, revision);
    }

    /** No thumbnails are kept by the server. */
    public boolean uploadThumbnail(Uri uri, InputStream in, String key, String locationHint) {
        return false;
    }

    FilesIOUtil ioUtil() {
        return ioUtil(null);
    }

    FilesIOUtil ioUtil(final StreamListener listener) {
        return new FilesIOUtil() {
            @Override
            public void log(Object... messages) {
            }

            @Override
            public String url(final FileId id, final DataType dataType, final String revisionId) {
                return call(f -> f.url(id, revisionId, dataType, null));
            }

            @Override
            public StreamCreateResponse streamCreate(final StreamCreateRequest request) {
                StreamCreateResponse response = call(f -> f.streamCreate(request));
                if (listener != null)
                    listener.onStreamCreated(response);
                return response;
            }

            @Override
            public StreamCreateResponse streamCreateVersion(final StreamCreateRequest request, final String versionId) {
                return call(f -> f.streamCreateVersion(request, versionId));
            }

            @Override
            public FileResult streamCommit(final FileId fileId, final String revisionId, final DataType dataType) {
                return call(f -> f.streamCommit(fileId, revisionId, dataType));
            }
        };
    }
}
