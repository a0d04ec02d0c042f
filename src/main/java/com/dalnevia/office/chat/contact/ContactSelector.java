package com.dalnevia.office.chat.contact;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Contacts;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ContactSyncAction;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.RequestCall;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The contacts picked in the contact picker, and the sync of the device's contacts to the cloud
 * (their e-mail addresses), which lets the search show them as contacts. Each pick starts afresh:
 * prepare() is called before the picker opens.
 */
public final class ContactSelector {
    /** Told when a contacts sync starts and ends (on the sync's thread). */
    public interface SyncListener {
        void onSyncStateChanged(boolean syncing);
    }

    private static final Set<AccountProfile> selected = new LinkedHashSet<>();
    private static final List<SyncListener> listeners = new CopyOnWriteArrayList<>();

    private ContactSelector() {
    }

    public static synchronized void prepare() {
        selected.clear();
    }

    public static void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    /** Sends the device's contacts (name and e-mail) to the cloud, in the background. */
    public static void sync() {
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (SyncListener l : listeners)
                    l.onSyncStateChanged(true);
                try {
                    final List<ContactSyncAction> actions = readContacts();
                    RequestCall.of(Contacts.class, c -> c.sync(actions)).execute();
                } catch (ApiException | SecurityException e) {
                    // the contacts stay as the cloud had them
                } finally {
                    for (SyncListener l : listeners)
                        l.onSyncStateChanged(false);
                }
            }
        }).start();
    }

    private static List<ContactSyncAction> readContacts() {
        List<ContactSyncAction> actions = new ArrayList<>();
        Cursor cursor = AppContext.get().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
        if (cursor == null)
            return actions;
        try {
            while (cursor.moveToNext())
                actions.add(new ContactSyncAction(cursor.getString(0), ContactSyncAction.Type.save, cursor.getString(2), cursor.getString(1)));
        } finally {
            cursor.close();
        }
        return actions;
    }
}
