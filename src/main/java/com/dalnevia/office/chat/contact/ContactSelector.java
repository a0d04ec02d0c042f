package com.dalnevia.office.chat.contact;

import com.fenlerel.connect.common.beans.AccountProfile;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The contacts picked in the contact picker. Each pick starts afresh: prepare() is called before
 * the picker opens.
 */
public final class ContactSelector {

    private static final Set<AccountProfile> selected = new LinkedHashSet<>();

    private ContactSelector() {
    }

    public static synchronized void prepare() {
        selected.clear();
    }
}
