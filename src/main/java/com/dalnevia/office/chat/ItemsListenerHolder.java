package com.dalnevia.office.chat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screens that show the chat list (none is in the build yet); they are told when the stored
 * list changes.
 */
final class ItemsListenerHolder {

    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    private ItemsListenerHolder() {
    }

    static void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
