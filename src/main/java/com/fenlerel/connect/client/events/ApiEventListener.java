package com.fenlerel.connect.client.events;

/**
 * Handles events of the chat service (ConnectClient.addListener). Listeners are asked in order of
 * priority, highest first, until one handles the event.
 */
public interface ApiEventListener {
    /**
     * The event's result (of getResultType's type) or its error; true when handled.
     */
    boolean handleEvent(Object result, ApiError error);

    int getPriority();

    /**
     * The type the result of the named event is read as.
     */
    Class<?> getResultType(String name);
}
