package com.dalnevia.office.pdf;

import com.fenlerel.pdf.ui.ContentProfilesListFragment;
import com.mb.login.ILogin;

import java.util.Set;

/**
 * Hears sign-ins while a PDF is open: the signature and stamp profiles shown are read again for
 * the account now signed in.
 */
final class PdfLoginListener implements ILogin.Listener
{
    private static final PdfLoginListener INSTANCE = new PdfLoginListener();

    static PdfLoginListener getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void onLoggedIn(String operationId)
    {
        ContentProfilesListFragment.reloadAll();
    }

    @Override
    public void onLoginCanceled()
    {
    }

    @Override
    public void onLoggedOut()
    {
        ContentProfilesListFragment.reloadAll();
    }

    @Override
    public void onAccountDataChanged(boolean accountNameChanged)
    {
    }

    @Override
    public void onAccountRefreshed()
    {
    }

    @Override
    public void onSyncAuthoritiesChanged(Set<String> syncAuthorityInfo)
    {
    }
}
