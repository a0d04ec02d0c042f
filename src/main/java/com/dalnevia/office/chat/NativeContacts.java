package com.dalnevia.office.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.fenlerel.android.AppContext;

/**
 * The device's contacts, read through the contacts provider.
 */
final class NativeContacts {

    private NativeContacts() {
    }

    /**
     * The display name of the device contact with this id, or null when there is none or contacts
     * may not be read.
     */
    static String getDisplayName(String nativeId) {
        AppContext context = AppContext.get();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts._ID + " = ?", new String[]{nativeId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
