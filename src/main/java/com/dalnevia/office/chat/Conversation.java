/*
 * Holds one chat's state (its id, members, group profile and a newest-first first page of
 * messages) and persists it through ConversationLoader using hand-written Java serialization.
 * loadOrCreate uses the cached copy and builds a fresh one from the chat API only when the cache
 * yields nothing or a copy without a group profile. The static helpers edit the list returned by
 * getFirstPage in place, and addOrReplaceMessage also moves lastEventId and lastLoadedDate to the
 * newest item. writeObject and readObject must stay in step; fields after lastEventId are gated by
 * a format number so that older streams still load.
 */
package com.dalnevia.office.chat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mb.login.LoginManager2;
import com.mb.login.chat.ChatApi;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.files.FileId;
import com.dalnevia.office.chat.cache.ConversationLoader;
import com.dalnevia.office.chat.cache.ChatCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Conversation implements Serializable {

    private long chatId = -1;
    private List<AccountProfile> participants = null;
    private ArrayList<MessageItem> firstPage;
    public GroupProfile groupProfile;
    /**
     * Set only by readObject, so true marks an instance that came from serialized data rather than
     * from the constructor.
     */
    boolean isFromCache = false;
    long lastEventId = -1;
    Date lastLoadedDate = null;
    boolean showHi;

    /**
     * A cached conversation without a groupProfile, such as one read from a stream with a format
     * number below 3, is dropped and rebuilt from the network.
     */
    public static Conversation loadOrCreate(long chatId) {
        Conversation conversation = (Conversation) new ConversationLoader(chatId).load();
        if (conversation == null || conversation.groupProfile == null) {
            conversation = new Conversation(chatId);
        }
        return conversation;
    }

    /**
     * Fetches the group profile and, when it arrives, stores the new conversation through
     * restoreMessages and copies the mute state into ChatCache. If the fetch fails, the object is
     * still returned, with groupProfile and participants left null.
     */
    private Conversation(long chatId) {
        this.chatId = chatId;
        boolean first = groupProfile == null;
        // load profile
        loadGroupProfile();
        if (first && groupProfile != null) {
            restoreMessages();
        }

        if (groupProfile != null) {
            // The chat counts as muted when getMuted() returns any non-null value.
            ChatCache.getInstance().setMuted(groupProfile.getId(), groupProfile.getMuted() != null);
        }
    }

    /**
     * Calls the chat API synchronously. Any exception is printed and swallowed, and groupProfile
     * keeps its previous value, so the returned boolean is the only failure signal. On success,
     * participants is replaced with the group's members.
     */
    public final boolean loadGroupProfile() {
        final ChatApi chatApi = LoginManager2.get(AppContext.get()).getChatApi();
        try {
            groupProfile = chatApi.getGroup(chatId).execute();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (groupProfile != null) {
            participants = groupProfile.getMembers();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes this conversation to the ConversationLoader store for chatId, which is the same store
     * that loadOrCreate reads back.
     */
    public final void restoreMessages() {
        ConversationLoader conversationLoader = new ConversationLoader(chatId);
        conversationLoader.save(this);
    }


    /**
     * With no loaded members, it returns a new fixed-size list of two hard-coded profiles. Callers
     * therefore never get null, but they cannot add to that list.
     */
    public final List<AccountProfile> getParticipants() {
        if (participants != null) {
            return participants;
        } else {
            AccountProfile account1 = new AccountProfile("");
            AccountProfile account2 = new AccountProfile("");

            account1.setId("accountId-0");
            account1.setName("Test User");

            account2.setId("accountId-1");
            account2.setName("Albert Einstein");

            return Arrays.asList(account1, account2);
        }
    }


    public final synchronized void setFirstPage(List<MessageItem> eventList) {
        firstPage = new ArrayList<>(eventList);
    }

    /**
     * Returns the live list rather than a copy, so the static helpers below change the
     * conversation's own page.
     */
    public final synchronized List<MessageItem> getFirstPage() {
        if (firstPage == null) {
            firstPage = new ArrayList<>();
        }

        return firstPage;
    }

    /**
     * The int 4 is the format number that readObject checks. When adding a field, raise this
     * number and append the field at the end, keeping both methods in step.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeLong(chatId);
        stream.writeObject(AccountProfileSerializable.toSerializableList(participants));
        stream.writeObject(firstPage);
        stream.writeLong(lastEventId);
        stream.writeInt(4);
        stream.writeObject(lastLoadedDate);
        stream.writeObject(groupProfile);
        stream.writeBoolean(showHi);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        chatId = stream.readLong();
        participants = AccountProfileSerializable.toProfileList((ArrayList<AccountProfileSerializable>) stream.readObject());
        firstPage = (ArrayList<MessageItem>) stream.readObject();
        lastEventId = stream.readLong();


        // A stream that ends before the format int keeps version 1 and reads no further fields.
        // For example, version 4 reads the date, the profile and showHi, while version 2 reads
        // only the date.
        int version = 1;
        try {
            version = stream.readInt();
        } catch (Exception e) {
            // do nothing
        }
        if (version > 1) {
            lastLoadedDate = (Date) stream.readObject();
        }

        if (version > 2) {
            groupProfile = (GroupProfile) stream.readObject();
        }

        if (version > 3) {
            showHi = stream.readBoolean();
        }
        isFromCache = true;
    }

    /**
     * The page is ordered newest first. The scan stops at a matching messageId or at the first
     * item older than the new one. For example, with timestamps [300, 200, 100], a new item at 250
     * is inserted at index 1. Returns true for an insertion and false for an in-place replacement.
     */
    public static boolean addOrReplaceMessage(Conversation conversation, MessageItem messageItem) {
        List<MessageItem> firstPage = conversation.getFirstPage();

        int i = 0;
        final int toFind = messageItem.messageId;
        final long timestamp = messageItem.timestamp;
        boolean firePopup = true;
        for (MessageItem m : firstPage) {
            if (m.messageId == toFind) {
                firePopup = false;
                break;
            } else if (timestamp > m.timestamp) {
                break;
            } else {
                i++;
            }
        }
        if (firePopup) {
            firstPage.add(i, messageItem);
            // After an insert, lastEventId and lastLoadedDate follow index 0, the newest item,
            // whether or not the new item landed there.
            final MessageItem messageItem1 = conversation.getFirstPage().get(0);
            conversation.lastEventId = messageItem1.eventId;
            conversation.lastLoadedDate = new Date(messageItem1.timestamp);
        } else {
            firstPage.set(i, messageItem);
        }

        return firePopup;
    }

    /**
     * Removes only the first item with the given eventId and reports whether one was found.
     */
    public static boolean removeMessageByEventId(Conversation conversation, long eventId) {
        List<MessageItem> firstPage = conversation.getFirstPage();

        int i = 0;
        boolean found = false;
        for (MessageItem m : firstPage) {
            if (m.eventId == eventId) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            firstPage.remove(i);
        }
        return found;
    }

    /**
     * Sets removed on each message whose fileInfo equals one of the listed ids, skipping null ids.
     * Returns true only if at least one flag actually changed.
     */
    public static boolean markFilesRemoved(Conversation conversation, List<FileId> fileIds, boolean removed) {
        List<MessageItem> firstPage = conversation.getFirstPage();
        boolean result = false;
        for (FileId fileIdToCheck : fileIds) {
            if (fileIdToCheck != null) {
                for (MessageItem messageItem : firstPage) {
                    if (fileIdToCheck.equals(messageItem.fileInfo)) {
                        if (messageItem.removed != removed) {
                            messageItem.removed = removed;
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }
}
