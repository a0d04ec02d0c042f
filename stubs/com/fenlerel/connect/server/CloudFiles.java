package com.fenlerel.connect.server;

import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileOpProgress;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.files.Pager;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cloud server stand-in: the "files" commands on the signed-in account's drive. A file's bytes are
 * sent to the url that stream-create gives (POST/PUT, whole or in Content-Range pieces) and become
 * its new head revision at stream-commit; url gives an address that answers Range GETs. Files and
 * folders are copied and moved on the server (a copy is a new file with a copy of the head
 * revision's bytes). An account reaches only its own files.
 */
class CloudFiles {
    private final CloudServer server;
    /** The copies begun by files-copy-adv, by operation id (kept while the server runs). */
    private final Map<Long, FileOpProgress> operations = new java.util.HashMap<>();
    private long nextOperation = 1;

    CloudFiles(CloudServer server) {
        this.server = server;
    }

    private Map<String, CloudData.Node> nodes(FileId id) {
        String account = server.account().id;
        if (id != null && id.getAccount() != null && !id.getAccount().equals(account))
            throw new ApiException(ApiErrorCode.faeNoReadAccess);
        return server.data().files(account);
    }

    private static String key(FileId id) {
        return id == null || id.getKey() == null ? "" : id.getKey();
    }

    /** The file or folder of the id; a folder's key may come without its closing "/" (as in a uri). */
    private CloudData.Node node(FileId id) {
        CloudData.Node node = nodes(id).get(key(id));
        if (node == null)
            node = nodes(id).get(key(id) + "/");
        if (node == null)
            throw new ApiException(ApiErrorCode.faeEntryNotFound);
        return node;
    }

    private FileResult result(CloudData.Node node) {
        return fill(new FileResult(), node);
    }

    private <T extends FileResult> T fill(T r, CloudData.Node node) {
        String account = server.account().id;
        r.setAccount(account);
        r.setKey(node.key);
        r.setName(node.name);
        r.setDir(node.dir);
        r.setAccessOwn("write");
        r.setAccessParent("write");
        r.setModified(node.modified);
        r.setContentType(node.contentType);
        r.setParent(node.parentKey == null ? null : new FileId(account, node.parentKey));
        r.setNumRevisions(node.revisions.size());
        if (!node.revisions.isEmpty()) {
            CloudData.Rev head = node.revisions.get(node.revisions.size() - 1);
            r.setHeadRevision(head.id);
            r.setSize(head.size);
        }
        return r;
    }

    public Pager<FileResult> list(FileId parent, ListOptions options) {
        return list(parent, false);
    }

    public Pager<FileResult> listDirs(FileId parent, ListOptions options) {
        return list(parent, true);
    }

    private Pager<FileResult> list(FileId parent, boolean dirsOnly) {
        synchronized (server) {
            CloudData.Node dir = node(parent);
            if (!dir.dir)
                throw new ApiException(ApiErrorCode.faeNotDir);
            List<FileResult> items = new ArrayList<>();
            for (CloudData.Node n : nodes(parent).values())
                if (dir.key.equals(n.parentKey) && (n.dir || !dirsOnly))
                    items.add(result(n));
            return new Pager<>(items, null);
        }
    }

    public FileResult fileResult(FileId id) {
        synchronized (server) {
            return result(node(id));
        }
    }

    /** The file's facts with its owner (the account: no file is shared here). */
    public Details details(FileId id) {
        synchronized (server) {
            Details details = fill(new Details(), node(id));
            CloudData.Account owner = server.account();
            details.setOwnerProfile(new com.fenlerel.connect.common.beans.AccountProfile(owner.id, owner.name, null));
            return details;
        }
    }

    public FileResult mkdir(FileId parent, String name) {
        if (name == null || !name.endsWith("/") || name.length() < 2 || name.substring(0, name.length() - 1).contains("/"))
            throw new ApiException(ApiErrorCode.clientError, "a folder name ends with /");
        synchronized (server) {
            CloudData.Node dir = node(parent);
            if (!dir.dir)
                throw new ApiException(ApiErrorCode.faeNotDir);
            String key = dir.key + name;
            if (nodes(parent).containsKey(key))
                throw new ApiException(ApiErrorCode.faeEntryAlreadyExists);
            CloudData.Node n = new CloudData.Node();
            n.key = key;
            n.parentKey = dir.key;
            n.name = name.substring(0, name.length() - 1);
            n.dir = true;
            n.modified = new Date();
            nodes(parent).put(key, n);
            server.save();
            return result(n);
        }
    }

    public Boolean fileDelete(FileId id, String revision) {
        synchronized (server) {
            CloudData.Node node = node(id);
            if (node.key.isEmpty())
                throw new ApiException(ApiErrorCode.faeNoWriteAccess);
            for (Iterator<CloudData.Node> it = nodes(id).values().iterator(); it.hasNext(); ) {
                CloudData.Node n = it.next();
                if (n.key.equals(node.key) || (node.dir && n.key.startsWith(node.key))) {
                    for (CloudData.Rev rev : n.revisions)
                        server.blob(rev.id).delete();
                    it.remove();
                }
            }
            server.save();
            return true;
        }
    }

    public List<Revision> revisions(FileId id) {
        synchronized (server) {
            CloudData.Node node = node(id);
            List<Revision> revisions = new ArrayList<>();
            for (int i = node.revisions.size() - 1; i >= 0; i--) {
                CloudData.Rev rev = node.revisions.get(i);
                Revision r = new Revision();
                r.setId(rev.id);
                r.setCreated(rev.created);
                r.setModified(rev.created);
                r.setCreator(rev.creator);
                r.setSize(rev.size);
                r.setContentType(node.contentType);
                r.setIdx(i + 1);
                revisions.add(r);
            }
            return revisions;
        }
    }

    /** The address of the revision's bytes (the head when revision is null). */
    public String url(FileId id, String revision, DataType type, Date expires) {
        synchronized (server) {
            CloudData.Node node = node(id);
            if (node.dir || type == DataType.thumb)
                throw new ApiException(ApiErrorCode.faeNotFile);
            for (CloudData.Rev rev : node.revisions)
                if (revision == null || rev.id.equals(revision))
                    if (revision != null || rev == node.revisions.get(node.revisions.size() - 1))
                        return server.getUrl() + "/blob/" + rev.id;
            throw new ApiException(ApiErrorCode.faeRevisionNotFound);
        }
    }

    /**
     * The name a new file or folder takes in the folder dir where one of that name may be: that
     * one fails the request (fail), is replaced (override) or is kept beside the new one, which
     * takes a free "name (n)" (duplicate, the default).
     */
    private static String freeName(Map<String, CloudData.Node> nodes, CloudData.Node dir, String name, boolean isDir,
                                   Files.DeduplicateStrategy strategy) {
        String slash = isDir ? "/" : "";
        CloudData.Node existing = nodes.get(dir.key + name + slash);
        if (existing == null)
            existing = nodes.get(dir.key + name + (isDir ? "" : "/"));
        if (existing == null || strategy == Files.DeduplicateStrategy.override && existing.dir == isDir)
            return name;
        if (strategy == Files.DeduplicateStrategy.fail || strategy == Files.DeduplicateStrategy.override)
            throw new ApiException(ApiErrorCode.faeEntryAlreadyExists);
        int dot = isDir ? -1 : name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String free = name;
        for (int i = 1; nodes.containsKey(dir.key + free) || nodes.containsKey(dir.key + free + "/"); i++)
            free = stem + " (" + i + ")" + ext;
        return free;
    }

    /** The folder a file or folder is copied or moved into; not into itself. */
    private CloudData.Node target(CloudData.Node from, FileId dst) {
        CloudData.Node dir = node(dst);
        if (!dir.dir)
            throw new ApiException(ApiErrorCode.faeNotDir);
        if (from.key.isEmpty() || (from.dir && dir.key.startsWith(from.key)))
            throw new ApiException(ApiErrorCode.faeNoWriteAccess);
        return dir;
    }

    /** Copies the file or folder into the folder dst at once (files-copy-now). */
    public FileResult copyNow(FileId src, FileId dst, Files.DeduplicateStrategy strategy) {
        return copy(src, dst, strategy, new long[2]);
    }

    /** Copies the file or folder into the folder dst; the operation's id tells how it went (files-op-progress). */
    public Long copy(FileId src, FileId dst, Files.DeduplicateStrategy strategy) {
        Date started = new Date();
        long[] done = new long[2];
        ApiErrorCode error = null;
        String details = null;
        try {
            copy(src, dst, strategy, done);
        } catch (ApiException e) {
            error = e.getApiErrorCode();
            details = e.getMessage();
        }
        synchronized (server) {
            long id = nextOperation++;
            operations.put(id, new FileOpProgress(id, done[0], (int) done[1], started, new Date(), error, details));
            return id;
        }
    }

    public FileOpProgress progress(Long operationId) {
        synchronized (server) {
            FileOpProgress progress = operations.get(operationId);
            if (progress == null)
                throw new ApiException(ApiErrorCode.faeEntryNotFound);
            return progress;
        }
    }

    private FileResult copy(FileId src, FileId dst, Files.DeduplicateStrategy strategy, long[] done) {
        synchronized (server) {
            CloudData.Node from = node(src);
            CloudData.Node dir = target(from, dst);
            Map<String, CloudData.Node> nodes = nodes(dst);
            String name = freeName(nodes, dir, from.name, from.dir, strategy);
            CloudData.Node copy = copyInto(nodes, from, dir.key, name, done);
            server.save();
            return result(copy);
        }
    }

    /** Copies the node (a folder with all it holds) into the folder of the key as name; done: bytes, files. */
    private CloudData.Node copyInto(Map<String, CloudData.Node> nodes, CloudData.Node from, String dirKey, String name, long[] done) {
        String key = dirKey + name + (from.dir ? "/" : "");
        CloudData.Node copy = nodes.get(key);
        if (copy == null) {
            copy = new CloudData.Node();
            copy.key = key;
            copy.parentKey = dirKey;
            copy.name = name;
            copy.dir = from.dir;
            nodes.put(key, copy);
        }
        copy.contentType = from.contentType;
        copy.modified = new Date();
        if (!from.dir && !from.revisions.isEmpty()) {
            CloudData.Rev head = from.revisions.get(from.revisions.size() - 1);
            CloudData.Rev rev = new CloudData.Rev();
            rev.id = UUID.randomUUID().toString();
            try {
                java.nio.file.Files.copy(server.blob(head.id).toPath(), server.blob(rev.id).toPath());
            } catch (java.io.IOException e) {
                throw new ApiException(e, ApiErrorCode.serverError);
            }
            rev.size = head.size;
            rev.created = copy.modified;
            rev.creator = server.account().id;
            copy.revisions.add(rev);
            done[0] += rev.size;
        }
        done[1]++;
        List<CloudData.Node> children = new ArrayList<>();
        for (CloudData.Node n : nodes.values())
            if (from.dir && from.key.equals(n.parentKey))
                children.add(n);
        for (CloudData.Node child : children)
            copyInto(nodes, child, key, child.name, done);
        return copy;
    }

    /** Moves the file or folder into the folder dst (a file of its name there is replaced with override). */
    public FileResult moveTo(FileId src, FileId dst, Files.DeduplicateStrategy strategy) {
        synchronized (server) {
            CloudData.Node from = node(src);
            CloudData.Node dir = target(from, dst);
            if (dir.key.equals(from.parentKey))
                return result(from);
            Map<String, CloudData.Node> nodes = nodes(dst);
            String name = freeName(nodes, dir, from.name, from.dir, strategy);
            String key = dir.key + name + (from.dir ? "/" : "");
            if (nodes.containsKey(key))
                fileDelete(new FileId(server.account().id, key), null);
            List<CloudData.Node> moved = new ArrayList<>();
            for (Iterator<CloudData.Node> it = nodes.values().iterator(); it.hasNext(); ) {
                CloudData.Node n = it.next();
                if (n == from || (from.dir && n.key.startsWith(from.key))) {
                    moved.add(n);
                    it.remove();
                }
            }
            String oldKey = from.key;
            for (CloudData.Node n : moved) {
                if (n != from)
                    n.parentKey = key + n.parentKey.substring(oldKey.length());
                n.key = key + n.key.substring(oldKey.length());
                nodes.put(n.key, n);
            }
            from.parentKey = dir.key;
            from.name = name;
            from.modified = new Date();
            server.save();
            return result(from);
        }
    }

    /**
     * Opens an upload: to an existing file by id (a new revision), or by parent and name, where a
     * file of that name is failed (fail), given a new revision (override) or kept beside a renamed
     * one (duplicate, the default).
     */
    public StreamCreateResponse streamCreate(StreamCreateRequest request) {
        synchronized (server) {
            if (request.getType() == DataType.thumb)
                throw new ApiException(ApiErrorCode.faeNotImplemented, "thumbnails");
            CloudData.Stream stream = new CloudData.Stream();
            stream.account = server.account().id;
            if (request.getId() != null) {
                CloudData.Node node = node(request.getId());
                stream.key = node.key;
                stream.parentKey = node.parentKey;
                stream.name = node.name;
            } else {
                CloudData.Node dir = node(request.getParent());
                if (!dir.dir)
                    throw new ApiException(ApiErrorCode.faeNotDir);
                String name = request.getName();
                if (name == null || name.isEmpty() || name.contains("/"))
                    throw new ApiException(ApiErrorCode.clientError, "file name");
                name = freeName(nodes(request.getParent()), dir, name, false, request.getStrategy());
                stream.parentKey = dir.key;
                stream.key = dir.key + name;
                stream.name = name;
            }
            stream.contentType = request.getContentType();
            stream.revision = UUID.randomUUID().toString();
            String id = UUID.randomUUID().toString();
            server.data().streams.put(id, stream);
            server.save();
            return new StreamCreateResponse(new FileId(stream.account, id), stream.revision, 256 * 1024,
                    server.getUrl() + "/stream/" + id, "POST", new FileId(stream.account, stream.key), false);
        }
    }

    /**
     * Records how an upload of a file shared in a chat went (uploading, failed, canceled); the
     * chats show it with the file.
     */
    public Void streamUpdateStatus(FileId id, com.fenlerel.connect.common.files.StreamStatus status) {
        synchronized (server) {
            String key = server.account().id + "/" + key(id);
            if (status == null)
                server.data().streamStatus.remove(key);
            else
                server.data().streamStatus.put(key, status);
            server.save();
            return null;
        }
    }

    /** Makes the bytes sent to the stream the file's new head revision. */
    public FileResult streamCommit(FileId id, String revision, DataType type) {
        synchronized (server) {
            CloudData.Stream stream = server.data().streams.get(id == null ? null : id.getKey());
            if (stream == null || !stream.account.equals(server.account().id) || !stream.revision.equals(revision))
                throw new ApiException(ApiErrorCode.faeEntryNotFound);
            File bytes = server.streamFile(id.getKey());
            if (!bytes.isFile())
                throw new ApiException(ApiErrorCode.faeUploadCanceled);
            if (!bytes.renameTo(server.blob(revision)))
                throw new ApiException(ApiErrorCode.serverError, "could not keep the upload");
            server.data().streams.remove(id.getKey());
            Map<String, CloudData.Node> nodes = server.data().files(stream.account);
            CloudData.Node node = nodes.get(stream.key);
            if (node == null) {
                node = new CloudData.Node();
                node.key = stream.key;
                node.parentKey = stream.parentKey;
                node.name = stream.name;
                nodes.put(node.key, node);
            }
            node.contentType = stream.contentType;
            node.modified = new Date();
            CloudData.Rev rev = new CloudData.Rev();
            rev.id = revision;
            rev.size = server.blob(revision).length();
            rev.created = node.modified;
            rev.creator = stream.account;
            node.revisions.add(rev);
            server.save();
            return result(node);
        }
    }
}
