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
    /** Chats by id. */
    public Map<Long, Group> groups = new LinkedHashMap<>();
    public long nextGroupId = 1;
    public long nextEventId = 1;
    /** Accounts each account has blocked. */
    public Map<String, java.util.Set<String>> blocked = new HashMap<>();
    /** Each account's storage bins by key. */
    public Map<String, Map<String, com.fenlerel.connect.common.api.Storage.BinBlob>> bins = new HashMap<>();
    /** How the uploads of files shared in chats went, by "account/key". */
    public Map<String, com.fenlerel.connect.common.files.StreamStatus> streamStatus = new HashMap<>();
    /** Each account's device contacts (synced), by their device id. */
    public Map<String, Map<String, java.util.List<com.fenlerel.connect.common.beans.ContactItem>>> contacts = new HashMap<>();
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

    /** A chat: its members (account ids), per member when muted and the last event seen, events oldest first. */
    public static class Group {
        public long id;
        public String name;
        public boolean personal;
        public String creator;
        public Date created;
        public java.util.List<String> members = new java.util.ArrayList<>();
        public Map<String, Date> muted = new HashMap<>();
        public Map<String, Long> seen = new HashMap<>();
        public java.util.List<Event> events = new java.util.ArrayList<>();
    }

    public static class Event {
        public long id;
        public com.fenlerel.connect.common.beans.GroupEventType type;
        public Date date;
        public String account;
        public java.util.List<String> accounts = new java.util.ArrayList<>();
        public String message;
        public Date removed;
        /** Shared files: the owner's account and the file's key. */
        public java.util.List<String[]> files = new java.util.ArrayList<>();
        public java.util.List<String> removedFiles = new java.util.ArrayList<>();
        public Map<String, String> metadata = new HashMap<>();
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
