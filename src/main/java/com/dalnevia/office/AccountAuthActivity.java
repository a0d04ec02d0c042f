/*
 * Runs sign-in for a OneDrive, Box or Google account object, handing the object to this activity
 * through a static map instead of the intent. A static start method stores the account under its
 * toString() key, then launches the activity with that key, the account type and the mode as
 * extras. onCreate removes the account from the map and hands control to that account's own auth
 * flow, passing this activity. The Google account picker's result comes back to onActivityResult
 * and is finished on a background thread.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.MultiWindowActivity;
import com.fenlerel.threads.BackgroundThread;
import com.fenlerel.onedrive.auth.PrimaryAuthenticator;
import com.fenlerel.onedrive.auth.SecondaryAuthenticator;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.onlineDocs.accounts.BoxAccount;
import com.dalnevia.office.onlineDocs.accounts.GoogleAccount2;
import com.dalnevia.office.onlineDocs.accounts.GoogleAuthCallback;
import com.dalnevia.office.onlineDocs.accounts.OneDriveAccount;
import com.dalnevia.office.util.DialogUtils;
import com.onedrive.sdk.authentication.DisambiguationAuthenticator;
import com.onedrive.sdk.core.IClientConfig;

import com.fenlerel.util.ActivityUtils;

import java.util.HashMap;
import java.util.Map;

public class AccountAuthActivity extends MultiWindowActivity {
    public enum AccAuthMode {
        NewAccount,
        Login
    }

    /**
     * Intent extra keys: the map key string, the serialized AccountType and the serialized
     * AccAuthMode.
     */
    private static final String MAP_KEY = "map_key";
    private static final String ACCOUNT_TYPE_KEY = "account_type_key";
    private static final String MODE_KEY = "mode_key";

    /**
     * Shared between the static start methods and onCreate, and touched only inside the
     * synchronized helpers; created lazily on the first store.
     */
    private static Map<String, BaseAccount> accounts;
    /**
     * Set in onCreate and read by getSharedPreferences and onActivityResult, so both only act
     * while an account is being authenticated.
     */
    private BaseAccount currentAccount = null;

    /**
     * Box sign-in always starts in Login mode.
     */
    public static void startBoxAuth(BaseAccount initedAcc) {
        storeAccount(initedAcc);
        launchAuthActivity(initedAcc.toString(), AccountType.BoxNet, AccAuthMode.Login);
    }

    public static void startSkyDriveAuth(BaseAccount initedAcc, AccAuthMode mode) {
        storeAccount(initedAcc);
        launchAuthActivity(initedAcc.toString(), AccountType.SkyDrive, mode);
    }

    /**
     * addAccount true selects NewAccount, which opens the account picker; false re-authorizes the
     * existing account.
     */
    public static void startGoogleAuth(BaseAccount parentAccount, boolean addAccount) {
        storeAccount(parentAccount);
        AccAuthMode mode;
        if (addAccount)
            mode = AccAuthMode.NewAccount;
        else
            mode = AccAuthMode.Login;
        launchAuthActivity(parentAccount.toString(), AccountType.Google, mode);
    }

    /**
     * accName must equal the stored account's toString(), or onCreate finds nothing and finishes.
     */
    private static void launchAuthActivity(String accName, AccountType type, AccAuthMode mode) {
        Intent intent = new Intent(AppContext.get(), AccountAuthActivity.class);
        intent.putExtra(MAP_KEY, accName);
        intent.putExtra(ACCOUNT_TYPE_KEY, type);
        intent.putExtra(MODE_KEY, mode);

        AppContext context = AppContext.get();
        Activity startedAct = context.getCurrentActivity();
        if (startedAct != null)
            startedAct.startActivity(intent);
        else {
            // если приложение было закрыто, то нет запущенной Activity
            // надо запустить Activity в новой задаче
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Accounts with equal toString() values share one key, so a later store replaces an earlier
     * one that was not yet taken.
     */
    private static synchronized void storeAccount(BaseAccount account) {
        if (accounts == null) {
            accounts = new HashMap<>();
        }
        String key = account.toString();
        accounts.put(key, account);
    }

    /**
     * Removing the entry means each stored account is taken once; a second onCreate with the same
     * key gets null and finishes.
     */
    private static synchronized BaseAccount takeAccount(String key) {
        BaseAccount account = null;
        if (accounts != null)
            account = accounts.remove(key);
        return account;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When this returns true, neither super.onCreate nor any auth step runs.
        if (kitKatTaskHackOnCreate())
            return;
        super.onCreate(savedInstanceState);

        setContentView(com.dalnevia.office.accountMethods.R.layout.account_auth_activity);
        AccountType type = (AccountType) DialogUtils.getSerializable(getIntent(), ACCOUNT_TYPE_KEY);
        String accName = getIntent().getStringExtra(MAP_KEY);
        AccAuthMode mode = (AccAuthMode) DialogUtils.getSerializable(getIntent(), MODE_KEY);
        // Without an account type the activity ends at once.
        if (UiUtils.reportIf(type == null)) {
            finish();
            return;
        }

        // Any other type is only reported, and the activity is not finished.
        if (AccountType.SkyDrive == type || AccountType.BoxNet == type || AccountType.Google == type) {
            currentAccount = takeAccount(accName);
            if (currentAccount == null) {
                finish();
                return;
            }

            // The branch follows the account's runtime class, not the type extra, so a mismatched
            // pair still reaches that account's own flow.
            if (currentAccount instanceof OneDriveAccount) {
                OneDriveAccount onedrive = (OneDriveAccount) currentAccount;
                if (mode == AccAuthMode.NewAccount) {
                    onedrive.setAuthActivity(this);
                    String accountName = onedrive.getName();
                    IClientConfig cfg = onedrive.getClientConfig(false);
                    // A new login is built only when the account has no name yet and a client
                    // config exists; otherwise finishLogin is called with a null second argument.
                    if (accountName == null && cfg != null) {
                        PrimaryAuthenticator authProvider = new PrimaryAuthenticator(onedrive);
                        SecondaryAuthenticator callbacker = new SecondaryAuthenticator(onedrive);

                        DisambiguationAuthenticator auth = new DisambiguationAuthenticator(authProvider, callbacker);
                        // This activity is passed as the context, so the getSharedPreferences
                        // override below applies to what is read through it.
                        auth.init(cfg.getExecutors(), cfg.getHttpProvider(), this, cfg.getLogger());

                        OneDriveAccount.LoginCallback listener = new OneDriveAccount.LoginCallback(onedrive, cfg);
                        auth.login(null, listener);
                    } else {
                        UiUtils.reportUnexpected();
                        onedrive.finishLogin(cfg, null);
                    }
                } else if (mode == AccAuthMode.Login) {
                    onedrive.login(this, true);
                } else
                    UiUtils.reportUnexpected();
            } else if (currentAccount instanceof BoxAccount) {
                BoxAccount boxAcc = (BoxAccount) currentAccount;
                boxAcc.authenticate(this);
            } else if (currentAccount instanceof GoogleAccount2) {
                GoogleAccount2 googleAcc = (GoogleAccount2) currentAccount;
                if (mode == AccAuthMode.NewAccount) {
                    googleAcc.setAuthActivity(this);
                    Intent accPicker = googleAcc.getAddAccountIntent(null);
                    // Request code 1 is the value onActivityResult checks for.
                    ActivityUtils.startForResultOrElse(this, accPicker, 1,
                            new GoogleAuthCallback(googleAcc));
                } else if (mode == AccAuthMode.Login) {
                    googleAcc.setAuthActivity(this);
                    googleAcc.getAuthorizer().authorize(this);
                } else
                    UiUtils.reportUnexpected();
            } else
                UiUtils.reportUnexpected();
        } else
            UiUtils.reportUnexpected();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so later callbacks on this instance no longer see the account, even when
        // the hack skips super.onDestroy.
        currentAccount = null;
        if (kitKatTaskHackOnDestroy())
            return;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Removes the whole task as well, including the separate task opened when no activity was
        // running at launch.
        super.finishAndRemoveTask();
    }

    /**
     * For a OneDrive account, name and mode are ignored and every lookup returns that account's
     * own preferences.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        SharedPreferences prefs;
        if (currentAccount instanceof OneDriveAccount) {
            OneDriveAccount onedriveAccount = (OneDriveAccount) currentAccount;
            prefs = onedriveAccount.getSharedPrefs(null);
        } else
            prefs = super.getSharedPreferences(name, mode);
        return prefs;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (currentAccount instanceof GoogleAccount2) {
            final GoogleAccount2 googleAccount = (GoogleAccount2) currentAccount;
            if (requestCode == 1) {
                // Only RESULT_CANCELED counts as canceled; for example, RESULT_OK, or any other
                // code, makes canceled false.
                final boolean canceled = resultCode == RESULT_CANCELED;
                // finishAddAccount runs off the main thread, and this method returns without
                // waiting for it.
                BackgroundThread t = new BackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        googleAccount.finishAddAccount(canceled);
                    }
                });
                t.start();
            } else
                UiUtils.reportUnexpected();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }


}
