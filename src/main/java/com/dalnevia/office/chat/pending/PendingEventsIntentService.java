/*
 * Sends queued chat events to the chat service on a background worker. processPending starts the
 * service only when PendingEventsStore holds something. onHandleIntent walks a snapshot of the
 * store, hands each event to send, and removes the event when send reports it done. Screens
 * register through addListener so that a queued file upload can run under the task manager of the
 * screen that claims the file. An ApiException ends the round at once, leaving that event and
 * every later one queued for the next round.
 */
package com.dalnevia.office.chat.pending;

import android.app.IntentService;
import android.content.Intent;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.LoginManager2;
import com.dalnevia.office.chat.ChatActions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the pending chat events to the chat service in the background, oldest first. Without the
 * chat service of a signed-in account they wait. An event the service refuses stays queued and
 * stops the round; a message's callback hears the error.
 */
public class PendingEventsIntentService extends IntentService {

    /** The screens open now that may show a queued file's upload (see PendingEventListener). */
    private static final List<PendingEventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(PendingEventListener listener) {
        // The contains check keeps a screen from being registered twice, so each event asks it
        // handlePendingEvent only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(PendingEventListener listener) {
        listeners.remove(listener);
    }

    public PendingEventsIntentService() {
        super("PendingEventsIntentService");
    }

    /** Starts a round of sending, when anything is pending. */
    public static void processPending() {
        if (PendingEventsStore.getInstance().getEvents().isEmpty()) {
            return;
        }
        AppContext context = AppContext.get();
        context.startService(new Intent(context, PendingEventsIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a chat API nothing is sent and the events stay in the store; a later
        // processPending call starts another round.
        if (LoginManager2.getInstance(this).getChatApi() == null) {
            return;
        }
        PendingEventsStore store = PendingEventsStore.getInstance();
        // getEvents returns a copy, so removing events inside this loop does not disturb the
        // iteration.
        for (PendingEvent event : store.getEvents()) {
            try {
                if (send(event)) {
                    store.removeEvent(event.chatId, event);
                }
            } catch (ApiException e) {
                if (event instanceof PendingMessageEvent && ((PendingMessageEvent) event).callback != null) {
                    ((PendingMessageEvent) event).callback.onError(e);
                }
                // Returning here rather than continuing keeps later events behind the failed one,
                // so they reach the service in their original order.
                return;
            }
        }
    }

    /** True when the event is done with. */
    private static boolean send(PendingEvent event) {
        if (event instanceof PendingMessageEvent) {
            PendingMessageEvent message = (PendingMessageEvent) event;
            if (message.type == PendingEventType.send_message) {
                ChatActions.sendTextMessage(message.chatId, message.item);
                return true;
            }
            // A file upload claims a listener once: the first registered screen whose
            // handlePendingEvent accepts the bundle, which is then remembered on the event for
            // later rounds.
            if (message.listener == null) {
                for (PendingEventListener l : listeners) {
                    if (l.handlePendingEvent(message.bundle)) {
                        message.listener = l;
                        break;
                    }
                }
            }
            if (message.listener != null && message.listener.getModalTaskManager() != null) {
                return ChatActions.uploadWithDedupe(message.listener.getModalTaskManager(), message.bundle, message.chatId, message.callback, null);
            }
            // With no screen's task manager, a bundle that already has file ids is sent as is;
            // otherwise false leaves the event queued.
            if (message.bundle._fileIds != null) {
                return ChatActions.sendBundle(message.bundle, message.callback);
            }
            return false;
        }
        PendingStatusEvent status = (PendingStatusEvent) event;
        switch (status.type) {
            case remove_event:
                ChatActions.leaveChat(status.chatId, status.eventId);
                return true;
            case remove_file:
                ChatActions.removeFileFromChat(status.chatId, status.fileId);
                return true;
            // Any other type, update_status included, goes to cancelOrFailStream, and its result
            // decides whether the event leaves the queue.
            default:
                return ChatActions.cancelOrFailStream(status.fileId, status.status, status.chatId, status.eventId);
        }
    }
}
