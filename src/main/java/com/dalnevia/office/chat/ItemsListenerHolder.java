package com.dalnevia.office.chat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screens that show the chat list; they are told when the stored list changes.
 */
public final class ItemsListenerHolder {

    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    private ItemsListenerHolder() {
    }

    public static void addListener(Runnable listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    static void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
