package com.fenlerel.connect.common.beans;

/**
 * One detail of a contact sent in a sync: its key, value (an address, a number, a name), type and
 * whether it is the contact's primary one of that type.
 */
public class ContactItem {
    private String key;
    private String value;
    private ContactItemType type;
    private boolean primary;

    public ContactItem() {
    }

    /** A primary e-mail item with the spec as its value. */
    public ContactItem(String spec) {
        this("email", spec, ContactItemType.email, true);
    }

    public ContactItem(String key, String value, ContactItemType type, boolean primary) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.primary = primary;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ContactItemType getType() {
        return type;
    }

    public void setType(ContactItemType type) {
        this.type = type;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
