package com.mb4.googlesignin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenlerel.connect.client.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in stand-in (the account picker of Google's service can't be had): the user types a
 * name and an e-mail, and the result is an account whose id token carries them as JSON
 * ({"name":…,"email":…}) for the cloud stand-in server to take. Back cancels.
 */
public class GoogleSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_stand_in);
        EditText email = (EditText) findViewById(R.id.sign_in_email);
        String accountName = getIntent().getStringExtra("accountName");
        if (accountName != null)
            email.setText(accountName);
        findViewById(R.id.sign_in_name).requestFocus();
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        String name = ((EditText) findViewById(R.id.sign_in_name)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.sign_in_email)).getText().toString().trim();
        if (TextUtils.isEmpty(name) || !email.contains("@")) {
            ((EditText) findViewById(R.id.sign_in_email)).setError(getString(R.string.sign_in_stand_in_needed));
            return;
        }
        String idToken;
        try {
            idToken = new JSONObject().put("name", name).put("email", email).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra("account", new GoogleSignInAccount(email, name, idToken)));
        finish();
    }
}
