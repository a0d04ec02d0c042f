package com.mb.mon;

/**
 * A message that arrived by push; start() shows it.
 */
public interface PushMessage extends MonetizationFeature {
}
