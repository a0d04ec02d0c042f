/*
 * Each command runs under the server object's lock and saves after its changes; chat commands
 * reach a chat only as its member (groupNotFound or groupNotAMember otherwise), and most answer
 * with a GroupProfile rebuilt from stored data. Adding an event marks it seen by its sender, so a
 * member's new-event count covers only others' events above its last seen id; getGroup marks all
 * seen. Removing events or files keeps them: events get a removed date, unshared files an
 * owner/key entry, and such a file, like a missing one, is reported with access none. Chats list
 * by last activity, newest first.
 */
package com.fenlerel.connect.server;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ContactSearchResult;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.beans.GroupEventsList;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.ListEventsFilter;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cloud server stand-in: chats ("groups", ChatCommands) and the contacts search ("contacts"). A
 * file shared in a chat stays in its owner's drive; its members read it from there. Sharing with
 * one account uses the personal chat of the two, made on first use; with several, a new group.
 * Every account the server knows is a contact; the device contacts an account syncs name accounts
 * for its searches too.
 */
class Chats {
    private final CloudServer server;

    Chats(CloudServer server) {
        this.server = server;
    }

    private String me() {
        return server.account().id;
    }

    private CloudData.Group group(Long id) {
        CloudData.Group g = id == null ? null : server.data().groups.get(id);
        if (g == null)
            throw new ApiException(ApiErrorCode.groupNotFound);
        if (!g.members.contains(me()))
            throw new ApiException(ApiErrorCode.groupNotAMember);
        return g;
    }

    private AccountProfile profile(String id) {
        CloudData.Account a = server.data().accounts.get(id);
        return a == null ? new AccountProfile(id, id, null) : new AccountProfile(a.id, a.name, null);
    }

    private GroupEventInfo info(CloudData.Event e) {
        GroupEventInfo info = new GroupEventInfo();
        info.setEventId(e.id);
        info.setType(e.type);
        info.setDate(e.date);
        info.setAccount(profile(e.account));
        List<AccountProfile> accounts = new ArrayList<>();
        for (String id : e.accounts)
            accounts.add(profile(id));
        info.setAccounts(accounts);
        info.setMessage(e.message);
        info.setRemoved(e.removed);
        info.getMetadata().putAll(e.metadata);
        List<GroupEventInfo.GroupFileInfo> files = new ArrayList<>();
        for (String[] f : e.files) {
            CloudData.Node node = server.data().files(f[0]).get(f[1]);
            FileResult file = new FileResult();
            file.setAccount(f[0]);
            file.setKey(f[1]);
            boolean gone = node == null || e.removedFiles.contains(f[0] + "/" + f[1]);
            if (node != null) {
                file.setName(node.name);
                file.setContentType(node.contentType);
                file.setModified(node.modified);
                if (!node.revisions.isEmpty()) {
                    file.setHeadRevision(node.revisions.get(node.revisions.size() - 1).id);
                    file.setSize(node.revisions.get(node.revisions.size() - 1).size);
                }
            }
            GroupEventInfo.GroupFileInfo fileInfo = new GroupEventInfo.GroupFileInfo();
            fileInfo.setFile(file);
            fileInfo.setAccess(gone ? "none" : "read");
            fileInfo.setStatus(server.data().streamStatus.get(f[0] + "/" + f[1]));
            files.add(fileInfo);
        }
        info.setFiles(files);
        return info;
    }

    private GroupProfile profile(CloudData.Group g) {
        GroupProfile p = new GroupProfile();
        p.setId(g.id);
        p.setName(g.name);
        p.setPersonal(g.personal);
        p.setCreator(g.creator);
        p.setCreated(g.created);
        List<AccountProfile> members = new ArrayList<>();
        for (String id : g.members)
            members.add(profile(id));
        p.setMembers(members);
        p.setTotalMembers(members.size());
        p.setMuted(g.muted.get(me()));
        CloudData.Event last = g.events.isEmpty() ? null : g.events.get(g.events.size() - 1);
        if (last != null) {
            p.setLastEvent(info(last));
            p.setNewestEvent(last.date);
        }
        p.setLastActive(last != null ? last.date : g.created);
        Long seen = g.seen.get(me());
        int unseen = 0;
        for (CloudData.Event e : g.events)
            if ((seen == null || e.id > seen) && !me().equals(e.account))
                unseen++;
        p.setNumNewEvents(unseen);
        return p;
    }

    private CloudData.Event add(CloudData.Group g, GroupEventType type, String text, Map<String, String> metadata) {
        CloudData.Event e = new CloudData.Event();
        e.id = server.data().nextEventId++;
        e.type = type;
        e.date = new Date();
        e.account = me();
        e.message = text;
        if (metadata != null)
            e.metadata.putAll(metadata);
        g.events.add(e);
        g.seen.put(me(), e.id);
        return e;
    }

    /** The files, each the sender's own (a member can share only its own drive's files). */
    private void addFiles(CloudData.Event e, Set<FileId> fileIds) {
        if (fileIds == null)
            return;
        for (FileId id : fileIds) {
            String owner = id.getAccount() == null ? me() : id.getAccount();
            if (!owner.equals(me()))
                throw new ApiException(ApiErrorCode.faeNoOwnerAccess);
            String key = id.getKey() == null ? "" : id.getKey();
            if (server.data().files(owner).get(key) == null)
                throw new ApiException(ApiErrorCode.faeEntryNotFound);
            e.files.add(new String[]{owner, key});
        }
    }

    public GroupProfile getGroup(Long chatId) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            if (!g.events.isEmpty())
                g.seen.put(me(), g.events.get(g.events.size() - 1).id);
            server.save();
            return profile(g);
        }
    }

    public PaginatedResults<GroupProfile> listGroups() {
        synchronized (server) {
            List<GroupProfile> list = new ArrayList<>();
            for (CloudData.Group g : server.data().groups.values())
                if (g.members.contains(me()))
                    list.add(profile(g));
            Collections.sort(list, (a, b) -> b.getLastActive().compareTo(a.getLastActive()));
            return new PaginatedResults<>(null, list);
        }
    }

    public GroupEventsList listEvents(Long chatId, ListEventsFilter filter) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            List<GroupEventInfo> events = new ArrayList<>();
            for (int i = g.events.size() - 1; i >= 0; i--) {
                CloudData.Event e = g.events.get(i);
                if (filter != null && filter.getMin() != null && e.date.before(filter.getMin()))
                    continue;
                if (filter != null && filter.getMax() != null && e.date.after(filter.getMax()))
                    continue;
                events.add(info(e));
            }
            return new GroupEventsList(null, events, null);
        }
    }

    public GroupProfile sendMessage(Long chatId, String text, Map<String, String> metadata) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            add(g, GroupEventType.message, text, metadata);
            server.save();
            return profile(g);
        }
    }

    public GroupProfile shareFilesWithAccounts(Set<AccountProfile> accounts, Set<FileId> fileIds, Map<String, String> metadata) {
        synchronized (server) {
            Set<String> others = new HashSet<>();
            for (AccountProfile a : accounts)
                if (a.getId() != null && !a.getId().equals(me())) {
                    if (!server.data().accounts.containsKey(a.getId()))
                        throw new ApiException(ApiErrorCode.accountNotFound);
                    others.add(a.getId());
                }
            if (others.isEmpty())
                throw new ApiException(ApiErrorCode.groupCannotAddNonContact);
            CloudData.Group g = null;
            if (others.size() == 1)
                for (CloudData.Group c : server.data().groups.values())
                    if (c.personal && c.members.contains(me()) && c.members.containsAll(others))
                        g = c;
            for (String other : others) {
                Set<String> blocked = server.data().blocked.get(other);
                if (blocked != null && blocked.contains(me()))
                    throw new ApiException(ApiErrorCode.groupsBlockedAccount);
            }
            if (g == null) {
                g = new CloudData.Group();
                g.id = server.data().nextGroupId++;
                g.personal = others.size() == 1;
                g.creator = me();
                g.created = new Date();
                g.members.add(me());
                g.members.addAll(others);
                server.data().groups.put(g.id, g);
                CloudData.Event created = add(g, GroupEventType.groupCreated, null, null);
                created.accounts.addAll(g.members);
            }
            share(g, fileIds, metadata);
            server.save();
            return profile(g);
        }
    }

    private void share(CloudData.Group g, Set<FileId> fileIds, Map<String, String> metadata) {
        if (fileIds == null || fileIds.isEmpty())
            return;
        CloudData.Event e = add(g, GroupEventType.filesAdded, null, metadata);
        addFiles(e, fileIds);
    }

    public GroupProfile shareFilesInChat(Long chatId, Set<FileId> fileIds, Map<String, String> metadata) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            share(g, fileIds, metadata);
            server.save();
            return profile(g);
        }
    }

    public GroupProfile addMembers(Long chatId, Set<String> accountIds) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            if (g.personal)
                throw new ApiException(ApiErrorCode.groupPersonalModificationDisabled);
            CloudData.Event e = add(g, GroupEventType.accountsAdded, null, null);
            for (String id : accountIds) {
                if (!server.data().accounts.containsKey(id))
                    throw new ApiException(ApiErrorCode.accountNotFound);
                if (g.members.contains(id))
                    throw new ApiException(ApiErrorCode.groupAlreadyAMember);
                g.members.add(id);
                e.accounts.add(id);
            }
            server.save();
            return profile(g);
        }
    }

    /** Marks the sender's own events removed. */
    public GroupProfile removeEvents(Long chatId, Set<Long> eventIds) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            for (CloudData.Event e : g.events)
                if (eventIds.contains(e.id) && me().equals(e.account) && e.removed == null)
                    e.removed = new Date();
            CloudData.Event removal = add(g, GroupEventType.eventRemoved, null, null);
            removal.accounts.add(me());
            server.save();
            return profile(g);
        }
    }

    /** Unshares the sender's own files from the chat. */
    public GroupProfile removeFiles(Long chatId, Set<FileId> fileIds) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            CloudData.Event removal = add(g, GroupEventType.filesRemoved, null, null);
            for (FileId id : fileIds) {
                String owner = id.getAccount() == null ? me() : id.getAccount();
                if (!owner.equals(me()))
                    throw new ApiException(ApiErrorCode.faeNoOwnerAccess);
                for (CloudData.Event e : g.events)
                    for (String[] f : e.files)
                        if (f[0].equals(owner) && f[1].equals(id.getKey()))
                            e.removedFiles.add(owner + "/" + f[1]);
                removal.files.add(new String[]{owner, id.getKey()});
            }
            server.save();
            return profile(g);
        }
    }

    public GroupProfile mute(Long chatId, Boolean mute) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            if (Boolean.TRUE.equals(mute))
                g.muted.put(me(), new Date());
            else
                g.muted.remove(me());
            server.save();
            return profile(g);
        }
    }

    public Void blockUser(String accountId, Boolean block) {
        synchronized (server) {
            Set<String> blocked = server.data().blocked.computeIfAbsent(me(), k -> new HashSet<>());
            if (Boolean.TRUE.equals(block))
                blocked.add(accountId);
            else
                blocked.remove(accountId);
            server.save();
            return null;
        }
    }

    /** An upload in a chat stopped: the event that waited for it is removed. */
    public Void cancelUpload(Long chatId, Long eventId) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            for (CloudData.Event e : g.events)
                if (e.id == eventId && me().equals(e.account))
                    e.removed = new Date();
            server.save();
            return null;
        }
    }

    public Void leave(Long chatId) {
        synchronized (server) {
            CloudData.Group g = group(chatId);
            if (g.members.size() > 1 && !g.personal) {
                CloudData.Event e = add(g, GroupEventType.accountsRemoved, null, null);
                e.accounts.add(me());
            }
            g.members.remove(me());
            g.muted.remove(me());
            g.seen.remove(me());
            if (g.members.isEmpty() || g.personal && g.members.size() < 2)
                server.data().groups.remove(g.id);
            server.save();
            return null;
        }
    }

    /** Keeps (save) or forgets (remove) the device's contacts of the account, by their device id. */
    public Void sync(List<com.fenlerel.connect.common.beans.ContactSyncAction> actions) {
        synchronized (server) {
            Map<String, List<com.fenlerel.connect.common.beans.ContactItem>> contacts =
                    server.data().contacts.computeIfAbsent(me(), k -> new java.util.HashMap<>());
            for (com.fenlerel.connect.common.beans.ContactSyncAction action : actions)
                if (action.getType() == com.fenlerel.connect.common.beans.ContactSyncAction.Type.remove)
                    contacts.remove(action.getId());
                else
                    contacts.put(action.getId(), action.getItems());
            server.save();
            return null;
        }
    }

    /** The names the account's device contacts give the e-mail. */
    private List<String> contactNames(String email) {
        List<String> names = new ArrayList<>();
        Map<String, List<com.fenlerel.connect.common.beans.ContactItem>> contacts = server.data().contacts.get(me());
        if (contacts != null)
            for (List<com.fenlerel.connect.common.beans.ContactItem> items : contacts.values()) {
                boolean hasEmail = false;
                for (com.fenlerel.connect.common.beans.ContactItem item : items)
                    hasEmail |= item.getType() == com.fenlerel.connect.common.beans.ContactItemType.email && email.equalsIgnoreCase(item.getValue());
                for (com.fenlerel.connect.common.beans.ContactItem item : items)
                    if (hasEmail && item.getType() == com.fenlerel.connect.common.beans.ContactItemType.name && item.getValue() != null)
                        names.add(item.getValue());
            }
        return names;
    }

    /**
     * Accounts (and, with includeGroups, chats) whose e-mail, name or name in the account's
     * device contacts has a word starting with the prefix.
     */
    public com.fenlerel.connect.common.beans.PaginatedResults<ContactSearchResult> search(String prefix, Boolean includeGroups, ListOptions options) {
        synchronized (server) {
            String p = prefix == null ? "" : prefix.trim().toLowerCase(Locale.ROOT);
            List<ContactSearchResult> results = new ArrayList<>();
            for (CloudData.Account a : server.data().accounts.values()) {
                if (a.id.equals(me()))
                    continue;
                boolean match = a.id.startsWith(p);
                List<String> names = contactNames(a.id);
                names.add(a.name == null ? "" : a.name);
                for (String name : names)
                    for (String word : name.toLowerCase(Locale.ROOT).split("\\s+"))
                        match |= word.startsWith(p);
                if (match)
                    results.add(new ContactSearchResult(profile(a.id), null));
            }
            if (Boolean.TRUE.equals(includeGroups))
                for (CloudData.Group g : server.data().groups.values())
                    if (!g.personal && g.members.contains(me()) && g.name != null && g.name.toLowerCase(Locale.ROOT).startsWith(p))
                        results.add(new ContactSearchResult(null, profile(g)));
            return new com.fenlerel.connect.common.beans.PaginatedResults<>(null, results);
        }
    }

    public com.fenlerel.connect.common.beans.PaginatedResults<ContactSearchResult> searchWithNatives(String prefix, Boolean includeGroups, ListOptions options) {
        return search(prefix, includeGroups, options);
    }

    public com.fenlerel.connect.common.beans.PaginatedResults<ContactSearchResult> searchWithNativesQuick(String prefix, Boolean includeGroups, ListOptions options) {
        return search(prefix, includeGroups, options);
    }
}
