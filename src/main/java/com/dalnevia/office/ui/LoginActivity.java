/*
 * Base activity whose content fragment must act as a login host. It relays login-manager events to
 * that fragment and gives it the first chance to handle key events. The listener is registered
 * only between onResume and onPause, so events that arrive while the activity is paused are not
 * relayed. Setting a content fragment that is not a LoginHost finishes the activity.
 */
package com.dalnevia.office.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.mb.login.ILogin;
import com.mb.login.LoginManager2;
import com.fenlerel.android.AppContext;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.slots.SlotActivity;

import java.util.Set;

public abstract class LoginActivity extends FileOpenActivity {

	@Override
	public IContentFragment getContentFragment()
    {
        return getLoginHandler();
    }

	public LoginHost getLoginHandler()
    {
        // Casts the parent's fragment, so a content fragment of any other type would throw
        // ClassCastException here.
        return (LoginActivity.LoginHost) super.getContentFragment();
    }

    @Override
    protected void setContentFragment(Fragment fragment)
    {
        super.setContentFragment(fragment);

        // A non-host fragment ends the activity, because every relayed event and key below reaches
        // the fragment through getLoginHandler.
        ILogin.Listener loginHandler = fragment instanceof LoginActivity.LoginHost ? (LoginActivity.LoginHost) fragment : null;
        if (loginHandler == null)
        {
            finish();
            return;
        }
    }

    @Override
    public void onResume()
    {
        LoginManager2.getInstance(this).addListener(loginListener);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LoginManager2.getInstance(this).removeListener(loginListener);
    }

    private ILogin.Listener loginListener = new ILogin.Listener() {


        @Override
        public void onLoggedIn(String operationId) {
        	// File-type state is updated before the host fragment reacts to the login.
        	FileTypeUtils.onLoggedIn();
            getLoginHandler().onLoggedIn(operationId);
            // Only this operation id opens the signed-in account's cloud location in a browser,
            // carrying the slot component when this activity is a SlotActivity.
            if ("open_ms_cloud_on_login_key".equals(operationId))
            {
                Intent intent = HomeBrowserActivity.createBrowseIntent(CloudAccountUtils.getAccountUri(LoginManager2.getInstance(AppContext.get()).getAccountId()), (LoginActivity.this instanceof SlotActivity ? ((SlotActivity)LoginActivity.this).component : null));
                LoginActivity.this.startActivity(intent);
            }
        }

        @Override
        public void onLoginCanceled() {

        }

		@Override
		public void onLoggedOut() {
			FileTypeUtils.onLoggedOut();
	    	getLoginHandler().onLoggedOut();
		}

		@Override
		public void onAccountDataChanged(boolean accountNameChanged) {
			getLoginHandler().onAccountDataChanged(accountNameChanged);
			
		}

		@Override
		public void onAccountRefreshed() {
	    	getLoginHandler().onAccountRefreshed();
			
		}

		@Override
		public void onSyncAuthoritiesChanged(Set<String> syncAuthorityInfo) {
	    	getLoginHandler().onSyncAuthoritiesChanged(syncAuthorityInfo);
			
		}

    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The host sees each key first, for example to close an open drawer on Back; only
        // unconsumed events reach normal dispatch.
        boolean consumed = getLoginHandler().handleKeyEvent(event);
        if (!consumed)
            consumed = super.dispatchKeyEvent(event);
        return consumed;
    }

    public interface LoginHost extends ILogin.Listener, IContentFragment {
		public boolean handleKeyEvent(
				KeyEvent event);

	}
}
