package com.dalnevia.office.chat.contact.search;

/**
 * Told that the user went to the system settings to allow reading the contacts.
 */
public interface SearchCallback {
    void onOpenPermissionSettings();
}
