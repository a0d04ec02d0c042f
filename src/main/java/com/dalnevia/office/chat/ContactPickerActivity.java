package com.dalnevia.office.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.mb.login.LoginManager2;
import com.dalnevia.libfilemng.R;

/**
 * Picks the contacts or chat a file (the "chatBundle" extra) is sent to; started by ChatActions.
 * Chats need the chat service of a signed-in account: without one the user is told to sign in and
 * the picker closes with RESULT_CANCELED. The contact search itself (ContactSearchFragment) is not
 * in the build yet, so the picker closes the same way when a chat service is there.
 */
public class ContactPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LoginManager2.getInstance(this).getChatApi() == null) {
            Toast.makeText(this, R.string.chats_sign_in_needed, Toast.LENGTH_LONG).show();
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
