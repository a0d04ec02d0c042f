package com.dalnevia.office.chat;

import com.dalnevia.office.chat.cache.ChatCache;
import com.dalnevia.office.chat.pending.PendingEventsIntentService;

/**
 * Starts the chats when the app starts: the chat cache is set up and whatever was left pending
 * from the last run is sent on.
 */
final class ChatsInitializer {

    private ChatsInitializer() {
    }

    static void init() {
        ChatCache.getInstance();
        PendingEventsIntentService.processPending();
    }
}
