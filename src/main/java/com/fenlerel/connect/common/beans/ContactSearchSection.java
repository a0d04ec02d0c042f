/*
 * Ordered search sections that are walked from first() through next() until null, in declaration
 * order.
 */
package com.fenlerel.connect.common.beans;

public enum ContactSearchSection {
  groups, business, contacts, other;

  public final boolean last() {
    return ordinal() == values().length - 1;
  }

  public final ContactSearchSection next() {
    if (last()) {
      return null;
    }
    // Example: contacts.next() is other, and other.next() is null.
    return ContactSearchSection.values()[ordinal() + 1];
  }

  public static ContactSearchSection first() {
    return ContactSearchSection.values()[0];
  }
}
