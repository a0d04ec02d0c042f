package com.fenlerel.registration;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.util.DialogUtils;
import com.fenlerel.registration2.PremiumManager;

/**
 * Licence-server stand-in: registration of the app with a code is checked by the maker's licence
 * server, which can't be had here, so every code is refused and the user stays unregistered.
 */
public final class RegistrationHelper {

    public interface Listener {
        void onUserStatusChanged(boolean registered);
    }

    private final Activity activity;
    private final Listener listener;
    /**
     * Whether onResume checks the registration by itself.
     */
    public boolean autoCheck = true;

    public RegistrationHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onResume() {
        if (autoCheck) {
            listener.onUserStatusChanged(PremiumManager.getInstance().isPremium());
        }
    }

    public void showRedeemDialog() {
        final EditText code = new EditText(activity);
        code.setSingleLine(true);
        DialogUtils.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.redeem_code)
                .setView(code)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Toast.makeText(activity, R.string.feature_not_supported_title, Toast.LENGTH_LONG).show();
                    listener.onUserStatusChanged(false);
                })
                .setNegativeButton(R.string.cancel, null)
                .create());
    }
}
