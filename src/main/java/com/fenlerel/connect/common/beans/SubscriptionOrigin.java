/*
 * Enum that names three possible sources of a subscription.
 */
package com.fenlerel.connect.common.beans;

public enum SubscriptionOrigin {
    payment, manual, subscriptionKey
}
