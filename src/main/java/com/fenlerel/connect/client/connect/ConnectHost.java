package com.fenlerel.connect.client.connect;

import android.app.Activity;

import com.fenlerel.connect.client.auth.ConnectCallback;
import com.fenlerel.connect.client.auth.ConnectClient;
import com.fenlerel.connect.client.auth.ConnectRequest;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.common.api.Connect;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.io.ApiException;

import java.lang.ref.WeakReference;

/**
 * What the sign-in handlers work with: the activity that the sign-in runs over, a client of the
 * cloud server, and the connect calls that turn a provider's token into the server's ApiToken,
 * which goes to the listener (the account state).
 */
public class ConnectHost {

    /** Takes the token of a finished sign-in. */
    public interface Listener {
        void onConnected(ApiToken token, String pickedAccount);
    }

    private final Listener listener;
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public ConnectHost(Listener listener) {
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity.get();
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** A client of the server for connect calls (no account yet). */
    public ConnectClient getConnectClient() {
        return new ConnectClient(ConnectEndpoints.getServerUrl(), null, null);
    }

    /** Signs in with a Google id token, waiting for the server; false when it refuses or fails. */
    public boolean connectByIdToken(String idToken, String pickedAccount) {
        if (idToken == null)
            return false;
        try {
            ConnectClient client = getConnectClient();
            client.getService(Connect.class).connectById(ConnectType.google, idToken);
            ConnectRequest<ApiToken> request = client.getRequest();
            listener.onConnected(request.execute(), pickedAccount);
            return true;
        } catch (ApiException e) {
            ConnectLog.log("connectById failed", e);
            return false;
        }
    }

    /** Hands the token of a connect call to the listener, then tells the handler how it ended. */
    public class XchangeTask implements ConnectRequest.Callback<ApiToken> {
        private final String name;
        private final ConnectCallback handler;
        private final String pickedAccount;

        public XchangeTask(String name, ConnectCallback handler, String pickedAccount) {
            this.name = name;
            this.handler = handler;
            this.pickedAccount = pickedAccount;
        }

        @Override
        public void onComplete(ApiToken result, ApiException error) {
            ConnectLog.log(name, error);
            if (error == null && result != null)
                listener.onConnected(result, pickedAccount);
            handler.onComplete(error, false);
        }
    }
}
