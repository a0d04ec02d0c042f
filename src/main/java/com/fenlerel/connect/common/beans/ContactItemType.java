/*
 * Kinds of contact data; only email, phone and name are searchable.
 */
package com.fenlerel.connect.common.beans;

public enum ContactItemType {
  email, phone, picture, name, other;

  public final boolean isSearchable() {
    return this == email || this == phone || this == name;
  }
}
