package com.fenlerel.messages;

import com.fenlerel.messagecenter.MessageCenterBase;

/**
 * Gives the libraries the app's message center, looked up by name (the libraries do not depend on
 * the app's classes).
 */
public final class MessageCenter {

    private static final String CONTROLLER = "com.dalnevia.office.fragment.msgcenter.MessageCenterController";

    private MessageCenter() {
    }

    public static MessageCenterBase createInstance() {
        try {
            return (MessageCenterBase) Class.forName(CONTROLLER).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
