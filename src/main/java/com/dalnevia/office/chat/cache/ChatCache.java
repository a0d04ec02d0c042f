package com.dalnevia.office.chat.cache;

import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the app knows of the account's chats while it runs: which chats are muted, which chats are
 * gone and which users are blocked. A muted chat's unread count is cleared.
 */
public final class ChatCache {

    private static final ChatCache INSTANCE = new ChatCache();

    private final Set<Long> mutedChats = new HashSet<>();
    private final Set<Long> removedChats = new HashSet<>();
    private final Map<Long, Integer> unreadCounts = new HashMap<>();
    private final Set<String> blockedUsers = new HashSet<>();

    private ChatCache() {
    }

    public static ChatCache getInstance() {
        return INSTANCE;
    }

    /** Makes sure the cache is read: it lives in memory, so there is nothing to read. */
    public static void init() {
        INSTANCE.load();
    }

    /**
     * Whether to offer adding the account to the device's contacts when it is picked: once per
     * account (the answer is remembered).
     */
    public static boolean shouldOfferAddContact(String accountId) {
        android.content.SharedPreferences offered = com.fenlerel.android.AppContext.get()
                .getSharedPreferences("chat_contact_offers", android.content.Context.MODE_PRIVATE);
        if (accountId == null || offered.getBoolean(accountId, false))
            return false;
        offered.edit().putBoolean(accountId, true).apply();
        return true;
    }

    /**
     * Reads back what was kept between runs: the cache lives in memory only, so there is nothing to
     * read and the state of this run stays.
     */
    public synchronized void load() {
    }

    public synchronized void onChatMuted(long chatId) {
        mutedChats.add(chatId);
        unreadCounts.remove(chatId);
    }

    /**
     * Each pair is a chat id and whether it is now muted.
     */
    public synchronized void applyMuteChanges(List<Pair<Long, Boolean>> changes) {
        for (Pair<Long, Boolean> change : changes) {
            if (change.second) {
                onChatMuted(change.first);
            } else {
                mutedChats.remove(change.first);
            }
        }
    }

    public synchronized void setMuted(long chatId, boolean muted) {
        if (muted)
            onChatMuted(chatId);
        else
            mutedChats.remove(chatId);
    }

    public synchronized boolean isMuted(long chatId) {
        return mutedChats.contains(chatId);
    }

    /**
     * exists false forgets the chat (it was left or deleted).
     */
    public synchronized void updateChat(long chatId, boolean exists) {
        if (exists) {
            removedChats.remove(chatId);
        } else {
            removedChats.add(chatId);
            mutedChats.remove(chatId);
            unreadCounts.remove(chatId);
        }
    }

    public synchronized void setUserBlocked(String userId, boolean blocked) {
        if (blocked) {
            blockedUsers.add(userId);
        } else {
            blockedUsers.remove(userId);
        }
    }
}
