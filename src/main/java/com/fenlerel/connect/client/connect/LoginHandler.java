/*
 * Signs a user in through Google, through Facebook, or not at all: create picks the subclass from
 * a connect type, and callers then drive it with signIn, forward onActivityResult and
 * onActivityDestroy, and call signOut. The Google flow registers a request under two request codes
 * and launches a picker activity. It stores the returned tokens in the "GoogleAlt" preferences,
 * then on a background executor tries the saved id token with the host before falling back to
 * sending a saved exchange code to the server. The Facebook flow logs in through the Facebook
 * LoginManager and sends the resulting access token to the server. Both report through an
 * AuthCallback; the Google flow also shares the progressDialog field built here, and that field is
 * only changed on the UI thread.
 */
package com.fenlerel.connect.client.connect;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mb4.googlesignin.GoogleSignInActivity;
import com.fenlerel.android.AppContext;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.auth.AuthCallback;
import com.fenlerel.connect.client.auth.AuthResult;
import com.fenlerel.connect.client.auth.ConnectCallback;
import com.fenlerel.connect.client.auth.ConnectClient;
import com.fenlerel.connect.client.auth.ConnectRequest;
import com.fenlerel.connect.client.ui.LoginDialog;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.client.utils.ConnectProgressDialog;
import com.fenlerel.connect.client.utils.ProgressDialogFactory;
import com.fenlerel.connect.common.api.Connect;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.tasks.BackgroundTask;
import com.dalnevia.office.util.DialogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class LoginHandler {

	/**
	 * Supplies the activity, the connect client, the id-token connect call and the XchangeTask
	 * that receives server replies.
	 */
	final ConnectHost host;

	public LoginHandler(ConnectHost host) {
		this.host = host;
	}

	/**
	 * Null while no dialog is shown; both methods below touch it only inside runOnUiThread, so a
	 * second showProgress while one is up does nothing.
	 */
	ConnectProgressDialog progressDialog;

	/**
	 * Does nothing when the host has no activity; the null check and the creation run together on
	 * the UI thread.
	 */
	protected final void showProgress() {
		Activity activity = host.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog == null) {
						progressDialog = ProgressDialogFactory.create(activity);
						progressDialog.show();
					}
				}
			});
		}
	}

	/**
	 * Takes the activity as a parameter so onActivityDestroy can dismiss the dialog through the
	 * activity being destroyed rather than the host's current one.
	 */
	protected final void hideProgress(Activity activity) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
	}

	public abstract void onActivityDestroy(Activity activity);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void signIn(AuthCallback<Boolean> callback);

	public abstract void signOut();

	/** The handler of a sign-in type (ConnectType: google, facebook); others do nothing. */
	public static LoginHandler create(ConnectHost host, long type) {
		// Type is a long compared against the ConnectType constants; any other value falls through
		// to the no-op handler.
		if (type == com.fenlerel.connect.common.beans.ConnectType.google)
			return new GoogleLoginHandler(host);
		if (type == com.fenlerel.connect.common.beans.ConnectType.facebook)
			return new FacebookLoginHandler(host);
		return new NoOpLoginHandler(host);
	}

	private final static class NoOpLoginHandler extends LoginHandler {

		public NoOpLoginHandler(ConnectHost host) {
			super(host);
		}

		@Override
		public final void signIn(AuthCallback<Boolean> callback) {
		}

		@Override
		public final void signOut() {
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		}

		@Override
		public final void onActivityDestroy(Activity activity) {
		}

	}

	private final static class GoogleLoginHandler extends LoginHandler {

		/**
		 * Static, so it is shared by every Google handler and keyed by request code. Each request
		 * adds itself under both of its codes, and nothing in this class removes entries. The size
		 * therefore grows by two per sign-in and keeps codes apart: the first request gets
		 * 4321/4322, the second 4323/4324.
		 */
		private final static Map<Integer, GoogleRequest> pendingRequests = new HashMap<>();

		public GoogleLoginHandler(ConnectHost host) {
			super(host);
		}

		private final class GoogleRequest {
			private String pickedAccount;

			AuthCallback<Boolean> callback;

			int googleRequestCode;

			int pickerRequestCode;

			private GoogleRequest(AuthCallback<Boolean> callback) {
				// Reading the size and putting both entries under one lock keeps two concurrent
				// constructors from computing the same codes.
				synchronized (pendingRequests) {
					this.callback = callback;

					googleRequestCode = 4321 + pendingRequests.size();
					pickerRequestCode = 4321 + pendingRequests.size() + 1;

					// The account chosen in the login dialog is passed on to the host calls; other
					// callback types send null.
					if (callback instanceof LoginDialog.PickerCallback) {
						LoginDialog dialog = ((LoginDialog.PickerCallback) callback).dialog;
						pickedAccount = LoginDialog.getAccountName(dialog);
					} else {
						pickedAccount = null;
					}

					ConnectLog.log("requestCodeAuth", googleRequestCode, "requestCodePicker", pickerRequestCode);

					pendingRequests.put(googleRequestCode, this);
					pendingRequests.put(pickerRequestCode, this);
				}
			}

			/**
			 * Moves connectWithSavedToken off the UI thread because host.connectByIdToken is
			 * called there and its result is waited on.
			 */
			final void runAsync() {
				BackgroundTask task = new BackgroundTask(this::connectWithSavedToken);
				task.executeOnExecutor(DialogUtils.EXECUTOR, new Void[0]);
			}

			/**
			 * A web sign-in skips the id token and goes straight to exchanging the saved server
			 * code. A non-web sign-in tries the id token first and stops there on success.
			 */
			final void connectWithSavedToken() {
				boolean isWeb = getPreferences().getValue(Prefs.IS_WEB, false);
				
				if (!isWeb) {
					showProgress();
					String id_token = getPreferences().getValue(Prefs.ID_TOKEN, null);
					ConnectLog.log("saved id token: ", id_token != null);
					ConnectLog.log("will try to connect by id token");
					boolean connectById = host.connectByIdToken(id_token, pickedAccount);
					ConnectLog.log("connectById:", connectById);
					// Hidden before branching, so the exchange step below can show a fresh dialog.
					hideProgress(host.getActivity());
					if (connectById) {
						// This runs on the background executor, so the success result is posted to
						// the main looper for the callback.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								callback.onResult(new AuthResult(true));
							}
						});

						return;
					}
				}

				String accessToken = getPreferences().getValue(Prefs.SERVER_AUTH_CODE, null);
				ConnectLog.log("saved server auth token: ", accessToken != null);
				connectWithXchangeCode(accessToken, isWeb);
			}

			/**
			 * The progress dialog stays up until the server answers.
			 * couldNotXchangeAccessTokenCode restarts from the saved tokens through runAsync, unless
			 * the saved code itself was rejected, which is reported as a failure.
			 */
			final void connectWithXchangeCode(String tokenToExchange, boolean isWeb) {
				showProgress();
				ConnectHost host = GoogleLoginHandler.this.host;
				ConnectCallback handler = new ConnectCallback() {
					@Override
					public void onComplete(ApiException result, boolean wasCanceled) {
						ApiErrorCode errorCode = AuthResult.getErrorCode(result);
						ConnectLog.log("connectByXchangeCode, errorCode:", errorCode);
						hideProgress(host.getActivity());
						// Objects.equals treats two nulls as equal, so with no token passed and
						// none saved the failure branch is taken and runAsync is not entered
						// again.
						if (errorCode == ApiErrorCode.couldNotXchangeAccessTokenCode
								&& !Objects.equals(tokenToExchange, getPreferences().getValue(Prefs.SERVER_AUTH_CODE, null))) {
							runAsync();
						} else if (errorCode == ApiErrorCode.couldNotXchangeAccessTokenCode || wasCanceled) {
							callback.onResult(new AuthResult(false, errorCode));
						} else {
							callback.onResult(new AuthResult(true));
						}
					}
				};
				doXchange(tokenToExchange, handler, pickedAccount, isWeb);
			}
		}

		/**
		 * The service call comes before getRequest, and the request is read right after it. Any
		 * Throwable, from the client lookup to enqueueing, ends as onComplete(null, true), so the
		 * handler sees wasCanceled set.
		 */
		private void doXchange(String token, ConnectCallback handler, String account, boolean isWeb) {
			try {
				ConnectLog.log("connectByXchangeCode", 3L, token != null);
				ConnectClient connectClient = host.getConnectClient();
				Connect service = connectClient.getService(Connect.class);

				ConnectRequest request;
				if (isWeb) {
					service.connectByWebXchangeCode(3L, token);
					request = connectClient.getRequest();
				} else {
					service.connectByXchangeCode(3L, token);
					request = connectClient.getRequest();
				}
				request.enqueue(host.new XchangeTask("xchange", handler, account));
			} catch (Throwable e) {
				ConnectLog.log("connectByXchangeCode failed", e);
				handler.onComplete(null, true);
			}
		}

		@Override
		public final void signIn(AuthCallback<Boolean> callback) {
			// The request is registered before the picker starts so onActivityResult can find it
			// by pickerRequestCode. With no activity it stays registered, nothing launches and the
			// callback is not called.
			GoogleRequest request = new GoogleRequest(callback);

			Activity activity = host.getActivity();
			if (activity != null) {
				Intent pickerIntent = new Intent(host.getActivity(), GoogleSignInActivity.class);
				String accountName = getPreferences().getValue(Prefs.ACCOUNT_NAME, null);
				// Pre-fills the picker with the account from the last successful non-web sign-in,
				// or null after a cancel or signOut.
				pickerIntent.putExtra("accountName", accountName);
				activity.startActivityForResult(pickerIntent, request.pickerRequestCode);
			}
		}

		@Override
		public final void signOut() {
			// Only the account name is cleared; the saved id token and server code stay and
			// connectWithSavedToken can still read them.
			getPreferences().edit().putString(Prefs.ACCOUNT_NAME, null).apply();
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Runs for every request code, including ones this handler never registered.
			hideProgress(host.getActivity());
			GoogleRequest googleRequest = pendingRequests.get(requestCode);
			if (googleRequest != null) {
				ConnectLog.log("onActivityResult", requestCode, resultCode, data);

				// A cancel on either code clears the remembered account and reports clientError.
				if (resultCode == Activity.RESULT_CANCELED) {
					ConnectLog.log("will clear saved account name");
					getPreferences().edit().putString(Prefs.ACCOUNT_NAME, null).apply();
					googleRequest.callback.onResult(new AuthResult(false, ApiErrorCode.clientError));
					return;
				}

				if (resultCode == Activity.RESULT_OK) {
					// The picker returns either an authorization_code extra, which is a web
					// sign-in, or an account parcel. Both write their values before runAsync reads
					// them back.
					if (requestCode == googleRequest.pickerRequestCode) {
						SharedPreferences.Editor editor = getPreferences().edit();
						String xchangeToken = data.getStringExtra("authorization_code");

						if (xchangeToken != null) {
							editor.putString(Prefs.SERVER_AUTH_CODE, xchangeToken);
							// Only the code and the web flag are written; an older id token stays
							// stored, but the web path never reads it.
							editor.putBoolean(Prefs.IS_WEB, true);
							editor.apply();
						} else {
							GoogleSignInAccount acct = data.getParcelableExtra("account"); 

							getPreferences().edit().putString(Prefs.ACCOUNT_NAME, acct.getEmail()).
							putString(Prefs.ID_TOKEN, acct.getIdToken()).
							putString(Prefs.SERVER_AUTH_CODE, acct.getServerAuthCode()).
							putBoolean(Prefs.IS_WEB, false).
							apply();
						}
						googleRequest.runAsync();
					}

					// A token from this code is exchanged directly as non-web. Without one,
					// nothing is reported to the callback.
					if (requestCode == googleRequest.googleRequestCode) {
						ConnectLog.log("response auth");
						if (data.getExtras() != null && data.getExtras().getString(AccountManager.KEY_AUTHTOKEN) != null) {
							String xchangeToken = data.getExtras().getString(AccountManager.KEY_AUTHTOKEN);
							ConnectLog.log(AccountManager.KEY_AUTHTOKEN);
							googleRequest.connectWithXchangeCode(xchangeToken, false);
							return;
						} else {
							ConnectLog.log("no auth token in response");
						}
					}
				}
			}
		}

		@Override
		public final void onActivityDestroy(Activity activity) {
			// the progress bars are tied to the activity and they will be dismissed when activity will be destroyed
			// so we need to rebuild the progress bar for the new activity instance
			if (progressDialog != null && progressDialog.activity.equals(activity)) {
				// Dismiss is queued before the new dialog is created, so progressDialog is null
				// again when showProgress checks it and a dialog is rebuilt on the host's current
				// activity.
				hideProgress(activity);
				showProgress();
			}
		}

		/**
		 * Every Google request and handler reads and writes the same preference store.
		 */
		static PreferenceFactory getPreferences() {
			return PreferenceFactory.get("GoogleAlt");
		}
		
	}

	private static final class Prefs {
		static final String SERVER_AUTH_CODE = "server_auth_code";
		static final String ACCOUNT_NAME = "account_name";
		static final String ID_TOKEN = "id_token";
		static final String IS_WEB = "is_web";
	}

	private static final class FacebookLoginHandler extends LoginHandler {

		private CallbackManager callbackManager;

		/**
		 * One callback object per handler, reused across sign-ins. setCallback(null) after each
		 * outcome makes later Facebook events return early.
		 */
		private FacebookTokenCallback callback = new FacebookTokenCallback();

		public FacebookLoginHandler(ConnectHost host) {
			super(host);
		}

		@Override
		public final void signIn(AuthCallback<Boolean> result) {
			callback.setCallback(result);
			// Both read permissions are asked for.
			LoginManager.getInstance().logInWithReadPermissions(host.getActivity(), Arrays.asList("public_profile", "email"));
		}

		final class FacebookTokenCallback implements FacebookCallback<Object> {
			private String pickedAccount;

			AuthCallback<Boolean> resultCallback;

			public final void setCallback(AuthCallback<Boolean> callback) {
				this.resultCallback = callback;

				if (callback instanceof LoginDialog.PickerCallback) {
					LoginDialog dialog = ((LoginDialog.PickerCallback) callback).dialog;
					pickedAccount = LoginDialog.getAccountName(dialog);
				} else {
					pickedAccount = null;
				}
			}

			@Override
			public final void onCancel() {
				// Drops an event that arrives before any signIn or after the last one finished.
				if (resultCallback == null) {
					return;
				}
				resultCallback.onResult(new AuthResult(false));
				setCallback(null);
			}

			@Override
			public final void onError(FacebookException error) {
				if (resultCallback == null) {
					return;
				}
				resultCallback.onResult(new AuthResult(false));
				setCallback(null);
			}

			@Override
			public final void onSuccess(Object loginResult) {
				if (resultCallback == null) {
					return;
				}
				ConnectHost host = FacebookLoginHandler.this.host;
				String token = AccessToken.getCurrentAccessToken().getToken();
				ConnectCallback handler = new ConnectCallback() {

					@Override
					public void onComplete(ApiException result, boolean wasCanceled) {
						ApiErrorCode errorCode = AuthResult.getErrorCode(result);
						// A missing email fails the sign-in, shows a toast and logs out of
						// Facebook, so the next attempt starts without the current session. Any
						// other outcome is reported as success.
						if (errorCode == ApiErrorCode.couldNotLoadEmail) {
							resultCallback.onResult(new AuthResult(false, errorCode));
							Toast.makeText(AppContext.get(), R.string.facebook_email_required_msg, Toast.LENGTH_LONG).show();
							LoginManager.getInstance().logOut();
						} else {
							resultCallback.onResult(new AuthResult(true));
						}
						
						setCallback(null);
					}
				};

				try {
					ConnectLog.log("connectByToken", 2L, token != null);
					ConnectClient connectClient = host.getConnectClient();
					Connect service = connectClient.getService(Connect.class);
					service.connectByToken(2L, token);
					ConnectRequest request = connectClient.getRequest();
					// This path does not use the shared progressDialog; the factory builds a
					// dialog bound to the request and executes it.
					ProgressDialogFactory.create(host.getActivity(), request).execute(host.new XchangeTask("xchange", handler, pickedAccount));
				} catch (Throwable e) {
					ConnectLog.log("connectByXchangeCode failed", e);
					resultCallback.onResult(new AuthResult(false));
					setCallback(null);
				}
			}
		}

		@Override
		public final void signOut() {
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		}

		@Override
		public final void onActivityDestroy(Activity activity) {
		}

	}
}
