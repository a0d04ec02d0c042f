package com.fenlerel.messagecenter;

import com.mb.mon.PushMessage;
import com.mb.mon.PushNotificationData;

/**
 * What the libraries may ask of the app's message center (MessageCenterController) without
 * knowing its classes.
 */
public abstract class MessageCenterBase {

    public abstract void setUpdateMessageAsRead();

    /** Stores the "new version available" message for the update at the URI. */
    public abstract void saveUpdateMessage(String updateUri);

    public abstract void setCustomMessageAsRead(String id);

    /** The message a cross-promotion push brings, ready to start. */
    public abstract PushMessage createCustomMessageFromPush(PushNotificationData pushNotificationData);

    /** Drops the custom messages that did not come by push (once). */
    public abstract void removeAllNonPushCustomMessages();
}
