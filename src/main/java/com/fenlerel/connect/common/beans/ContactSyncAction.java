/*
 * A save or remove request for one contact, identified by id and carrying a list of contact items.
 * loadIdentificators pulls out the email and phone values that identify the contact.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncAction {
  private Type type;
  private String id;
  private List<ContactItem> items;

  public ContactSyncAction() {
    items = new ArrayList<>();
  }

  public ContactSyncAction(String testSpec) {
    items = new ArrayList<>();
    // Each comma-separated piece becomes one ContactItem; id is fixed at "1" and type at save.
    String[] split = testSpec.split(",");
    id = "" + 1;
    type = Type.save;
    for (String s : split) {
      items.add(new ContactItem(s));
    }
  }

  public ContactSyncAction(String id, Type type, String email, String name) {
    items = new ArrayList<>();
    this.id = id;
    this.type = type;

    ContactItem item;

    // Builds exactly two items, an email item and then a name item.
    item = new ContactItem("email", email, ContactItemType.email, true);
    items.add(item);

    item = new ContactItem("name", name, ContactItemType.name, true);
    items.add(item);
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public List<ContactItem> getItems() {
    return items;
  }

  public void setItems(List<ContactItem> items) {
    this.items = items;
  }

  public static List<String> loadIdentificators(ContactSyncAction contactSyncAction) {
    return loadIdentificators(contactSyncAction.getItems());
  }

  /**
   * Keeps the values of primary items typed phone or email, in list order and including
   * duplicates. For example, a primary email, a non-primary phone and a primary name yield only
   * the email's value. An empty list yields an empty list.
   */
  public static List<String> loadIdentificators(List<ContactItem> items) {
    List<String> tokens = new ArrayList<>();
    for (ContactItem contactItem : items) {
      if (contactItem.isPrimary()) {
        if ((contactItem.getType() == ContactItemType.phone) ||
            (contactItem.getType() == ContactItemType.email)) {
          tokens.add(contactItem.getValue());
        }
      }
    }
    return tokens;
  }

  public enum Type {
    save, remove;
  }

}
