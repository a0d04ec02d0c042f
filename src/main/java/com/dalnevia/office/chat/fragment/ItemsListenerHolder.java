package com.dalnevia.office.chat.fragment;

import com.dalnevia.office.fragment.invites.AbsInvitesFragment;

/**
 * The invitations dialog closed: the picker may show it again.
 */
final class ItemsListenerHolder implements AbsInvitesFragment.DismissCallback {
    private final ContactSearchFragment fragment;

    ItemsListenerHolder(ContactSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismissed() {
        fragment.invitesShown = false;
    }
}
