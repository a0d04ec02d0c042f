package com.google.firebase.messaging;

/**
 * Push messaging stand-in (Firebase Cloud Messaging): there is no push service here, so topic
 * subscriptions go nowhere and no message ever arrives.
 */
public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }

    public void unsubscribeFromTopic(String topic) {
    }
}
