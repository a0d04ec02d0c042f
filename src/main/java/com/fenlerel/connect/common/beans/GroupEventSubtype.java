/*
 * Six subtype constants for group events, with no behaviour of their own.
 */
package com.fenlerel.connect.common.beans;

public enum GroupEventSubtype {
  muted, cleared, hidden, deleted, blocked, left
}
