package com.dalnevia.office.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalnevia.libfilemng.PendingOpActivity;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.chat.fragment.BasePickerFragment;
import com.dalnevia.office.chat.fragment.ContactSearchFragment;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.mb.login.LoginManager2;

import java.util.HashSet;

/**
 * Picks the contacts or chat a file (the "chatBundle" extra) is sent to, or the people added to a
 * chat; started by ChatActions, it shows ContactSearchFragment and answers with its result. Chats
 * need the chat service of a signed-in account: without one the user is told to sign in and the
 * picker closes with RESULT_CANCELED. The starters' extras are given to the fragment under its
 * names: extraCreateGroup (createGroup), extraCreateNewGroup (addPeople to the bundle's chat),
 * extraGroupParticipants (participants), createNewChat (newChat).
 */
public class ContactPickerActivity extends PendingOpActivity {
    private static final int CONTAINER_ID = 0x7e0c0001;
    private View.OnClickListener backListener;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LoginManager2.getInstance(this).getChatApi() == null) {
            Toast.makeText(this, R.string.chats_sign_in_needed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        if (savedInstanceState == null) {
            ChatBundle bundle = (ChatBundle) getIntent().getSerializableExtra("chatBundle");
            Fragment fragment = ContactSearchFragment.newInstance(bundle,
                    getIntent().getBooleanExtra("createNewChat", false),
                    getIntent().getBooleanExtra("extraCreateNewGroup", false),
                    getIntent().getBooleanExtra("extraCreateGroup", false),
                    (HashSet<AccountProfile>) getIntent().getSerializableExtra("extraGroupParticipants"));
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commitNow();
        }
    }

    /** The action bar's up arrow shows (VISIBLE) or not. */
    public void setBackButtonVisibility(int visibility) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(visibility == View.VISIBLE);
    }

    public void setBackButtonListener(View.OnClickListener listener) {
        backListener = listener;
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (backListener != null) {
            backListener.onClick(null);
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_ID);
        if (fragment instanceof BasePickerFragment && ((BasePickerFragment) fragment).onBackPressed())
            return;
        super.onBackPressed();
    }

    /** Closes the picker (with the result set before). */
    public void close(boolean animate) {
        finish();
    }
}
