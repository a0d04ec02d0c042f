package com.dalnevia.office.chat;

import com.fenlerel.android.AppContext;
import com.mb.login.ILogin;
import com.mb.login.LoginManager2;

import java.util.Set;

/**
 * Keeps the chats' idea of the account in step with sign-in: the signed-in account id is saved for
 * the chats (and cleared on sign-out), and the account is marked as a chats user. Registered with
 * the service's event client and with LoginManager2 by ChatActions.registerHandlers.
 */
final class ChatEventListener implements ILogin.Listener {

    @Override
    public void onLoggedIn(String operationId) {
        ChatActions.saveAccountId(LoginManager2.getInstance(AppContext.get()).getAccountId());
        ChatActions.saveChatsMeta();
    }

    @Override
    public void onLoginCanceled() {
    }

    @Override
    public void onLoggedOut() {
        ChatActions.saveAccountId(null);
    }

    @Override
    public void onAccountDataChanged(boolean accountNameChanged) {
    }

    @Override
    public void onAccountRefreshed() {
    }

    @Override
    public void onSyncAuthoritiesChanged(Set<String> syncAuthorityInfo) {
    }
}
