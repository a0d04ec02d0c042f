package com.fenlerel.connect.server;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cloud server stand-in: everything the server keeps, saved as JSON (state.json) in its data
 * folder after each change. Files' bytes lie beside it (blobs/).
 */
public class CloudData {
    /** Accounts by id (the e-mail, in lower case). */
    public Map<String, Account> accounts = new LinkedHashMap<>();
    /** Sign-in sessions by their token. */
    public Map<String, Session> sessions = new HashMap<>();
    /** Files and folders by account, then by key (a folder's key ends with "/"; the root is ""). */
    public Map<String, Map<String, Node>> files = new HashMap<>();
    /** Uploads begun by stream-create, by stream id. */
    public Map<String, Stream> streams = new HashMap<>();

    public static class Account {
        public String id;
        public String name;
        public String email;
        public Map<String, String> meta = new HashMap<>();
    }

    public static class Session {
        public String accountId;
        public Date validTo;
    }

    /** A file or folder; a file's revisions, oldest first, each with its bytes in blobs/<id>. */
    public static class Node {
        public String key;
        public String parentKey;
        public String name;
        public boolean dir;
        public String contentType;
        public Date modified;
        public java.util.List<Rev> revisions = new java.util.ArrayList<>();
    }

    public static class Rev {
        public String id;
        public long size;
        public Date created;
        public String creator;
    }

    /** An upload: where its file goes once committed. */
    public static class Stream {
        public String account;
        public String parentKey;
        public String key;
        public String name;
        public String contentType;
        public String revision;
    }

    Map<String, Node> files(String account) {
        Map<String, Node> nodes = files.get(account);
        if (nodes == null) {
            nodes = new LinkedHashMap<>();
            Node root = new Node();
            root.key = "";
            root.name = "";
            root.dir = true;
            root.modified = new Date();
            nodes.put("", root);
            files.put(account, nodes);
        }
        return nodes;
    }

}
