/*
 * Keeps the app's pending chat events in memory, grouped by chat id. Every method is synchronized
 * on the one shared instance, so the background sender and the screens can use it together.
 */
package com.dalnevia.office.chat.pending;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pending events of every chat, in the order they were made.
 */
public final class PendingEventsStore {

    private static final PendingEventsStore INSTANCE = new PendingEventsStore();

    /**
     * LinkedHashMap keeps chats in the order their first event arrived, so getEvents lists older
     * chats first; a chat's key is dropped once its list empties.
     */
    private final Map<Long, List<PendingEvent>> events = new LinkedHashMap<>();

    private PendingEventsStore() {
    }

    public static PendingEventsStore getInstance() {
        return INSTANCE;
    }

    public synchronized void addEvent(long chatId, PendingEvent event) {
        List<PendingEvent> list = events.get(chatId);
        if (list == null) {
            list = new ArrayList<>();
            events.put(chatId, list);
        }
        list.add(event);
    }

    public synchronized void removeEvent(long chatId, PendingEvent event) {
        List<PendingEvent> list = events.get(chatId);
        if (list != null) {
            list.remove(event);
            if (list.isEmpty()) {
                events.remove(chatId);
            }
        }
    }

    /** Every pending event, oldest first per chat. */
    public synchronized List<PendingEvent> getEvents() {
        // A fresh list is returned, so callers may iterate it while events are added or removed.
        List<PendingEvent> all = new ArrayList<>();
        for (List<PendingEvent> list : events.values()) {
            all.addAll(list);
        }
        return all;
    }

    /** The pending message of the chat with this local message id, or null. */
    public synchronized PendingMessageEvent findMessage(long chatId, int messageId) {
        List<PendingEvent> list = events.get(chatId);
        if (list != null) {
            for (PendingEvent event : list) {
                // Only message events are compared; status events in the same chat are skipped.
                if (event instanceof PendingMessageEvent && ((PendingMessageEvent) event).item.messageId == messageId) {
                    return (PendingMessageEvent) event;
                }
            }
        }
        return null;
    }
}
