package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One event of a chat (group): who did what and when. A message carries its text, a file event
 * its files, an accounts event the accounts added or removed, a name or picture edit its payload.
 * metadata holds what the sender attached (the client's "messageId"); removed is when the event was
 * removed, or null.
 */
public class GroupEventInfo implements Serializable {

    private long eventId;
    private GroupEventType type;
    private Date date;
    private AccountProfile account;
    private List<AccountProfile> accounts;
    private String message;
    private Date removed;
    private List<GroupFileInfo> files = new ArrayList<>();
    private Map<String, Object> payload = new HashMap<>();
    private Map<String, String> metadata = new HashMap<>();

    public GroupEventInfo() {
    }

    /**
     * Sample event built from a GroupProfile spec: a message sent now by the account named by the
     * spec's first part.
     */
    public GroupEventInfo(String spec) {
        type = GroupEventType.message;
        date = new Date();
        account = new AccountProfile(spec.split(",")[0] + 1);
        message = "";
    }

    public long getEventId() {
        return eventId;
    }

    public GroupEventType getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public AccountProfile getAccount() {
        return account;
    }

    /** The id of the account the event came from, null when it names none. */
    public String getAccountId() {
        return account != null ? account.getId() : null;
    }

    public List<AccountProfile> getAccounts() {
        return accounts;
    }

    public String getMessage() {
        return message;
    }

    public Date getRemoved() {
        return removed;
    }

    public List<GroupFileInfo> getFiles() {
        return files;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setType(GroupEventType type) {
        this.type = type;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAccount(AccountProfile account) {
        this.account = account;
    }

    public void setAccounts(List<AccountProfile> accounts) {
        this.accounts = accounts;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public void setFiles(List<GroupFileInfo> files) {
        this.files = files;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * A file of a file event, the access the reader has to it ("none" once it is unshared or
     * removed) and, while it is still being uploaded, its stream status.
     */
    public static class GroupFileInfo implements Serializable {
        private FileResult file;
        private String access;
        private StreamStatus status;

        public FileResult getFile() {
            return file;
        }

        public String getAccess() {
            return access;
        }

        public StreamStatus getStatus() {
            return status;
        }

        public void setFile(FileResult file) {
            this.file = file;
        }

        public void setAccess(String access) {
            this.access = access;
        }

        public void setStatus(StreamStatus status) {
            this.status = status;
        }
    }
}
