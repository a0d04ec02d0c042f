package com.dalnevia.office.chat.notifications;

import com.dalnevia.office.chat.cache.ChatCache;

/**
 * What the chat notifications know of each chat: whether it is muted (no notification comes).
 */
public final class ChatNotificationService {
    private static final ChatNotificationService INSTANCE = new ChatNotificationService();

    private ChatNotificationService() {
    }

    public static ChatNotificationService getInstance() {
        return INSTANCE;
    }

    public boolean isMuted(long chatId) {
        return ChatCache.getInstance().isMuted(chatId);
    }
}
