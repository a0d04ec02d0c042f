package com.dalnevia.office.monetization;

import com.fenlerel.apps.MsAppsClient;
import com.mb.mon.PushMessage;
import com.mb.mon.PushNotificationData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A custom message that came by push: its data is the message's payload, with "title" and
 * "content" as its text. Started, it goes to the message center and, when the payload asks for it,
 * shows as a notification, as fetched custom messages do.
 */
public class PushNotificationMessage extends CustomNotification implements PushMessage {

    private final PushNotificationData _pushData;

    public PushNotificationMessage(PushNotificationData pushData) {
        _pushData = pushData;
    }

    @Override
    protected void postInit() {
        Map<String, String> payload = new HashMap<>(_pushData.getData());
        payload.put("receivedFromPushNotification", "true");

        MsAppsClient.CustomMsgItem item = new MsAppsClient.CustomMsgItem();
        item.setLang("en");
        item.setTitle(payload.get("title"));
        item.setContent(payload.get("content"));

        MsAppsClient.CustomMsg message = new MsAppsClient.CustomMsg();
        message.setId(_pushData.getID());
        message.setPayload(payload);
        message.getItems().put("en", item);

        synchronized (this) {
            _messages = Collections.singletonList(message);
            _enabled = true;
            _conditionsReady = true;
            notifyConditionsReady();
        }
    }
}
