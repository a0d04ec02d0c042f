/*
 * Converts lists of AccountProfile to and from a serializable form holding the id, name, native id
 * and photo URL. toSerializableList and toProfileList rebuild each other over these four fields,
 * keeping the list order. Both return null for a null list.
 */
package com.dalnevia.office.chat;

import com.fenlerel.connect.common.beans.AccountProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An account as a cached conversation keeps it: id, name, native contact id and photo.
 */
public class AccountProfileSerializable implements Serializable {
    /**
     * Declared so the serialized form's identity does not change with unrelated edits to the
     * class; changing it makes lists stored earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final String nativeId;
    private final String photoUrl;

    private AccountProfileSerializable(AccountProfile account) {
        id = account.getId();
        name = account.getName();
        nativeId = account.getNativeId();
        photoUrl = account.getPhotoUrl();
    }

    public static ArrayList<AccountProfileSerializable> toSerializableList(List<AccountProfile> accounts) {
        if (accounts == null)
            return null;
        ArrayList<AccountProfileSerializable> list = new ArrayList<>();
        for (AccountProfile a : accounts)
            list.add(new AccountProfileSerializable(a));
        return list;
    }

    public static List<AccountProfile> toProfileList(ArrayList<AccountProfileSerializable> list) {
        if (list == null)
            return null;
        List<AccountProfile> accounts = new ArrayList<>();
        for (AccountProfileSerializable s : list) {
            // The photo URL is not a constructor argument, so it is set afterwards.
            AccountProfile a = new AccountProfile(s.id, s.name, s.nativeId);
            a.setPhotoUrl(s.photoUrl);
            accounts.add(a);
        }
        return accounts;
    }
}
