/*
 * Test screen for LoginManager2 that forwards the activity lifecycle to it and draws its state.
 * buildLayout rebuilds the whole content view from LoginPrefs and the login state; it runs at
 * startup, after a sync option is picked, and on most listener events. The theme is stored in the
 * "TestActivity" preferences and applied in onCreate, so changing it requires recreate.
 */
package com.fenlerel.connect.client.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mb.login.ILogin;
import com.mb.login.LoginManager2;
import com.mb.login.LoginPrefs;
import com.fenlerel.LoginUtilsActivity;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.ConnectClientUtils;
import com.dalnevia.office.util.DialogUtils;

import java.util.Set;

public class TestActivity extends LoginUtilsActivity {

	private LoginStateListener loginListener = new LoginStateListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any stored value other than "light" gives the dark theme; with nothing stored the
		// default is light. setTheme runs before buildLayout calls setContentView.
		isLightTheme = getSharedPreferences("TestActivity", Activity.MODE_PRIVATE).getString("theme", "light").equals("light");
		setTheme(isLightTheme ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
		// onStart is called here together with onCreate rather than from an onStart override.
		LoginManager2.get(this).onCreate(this, savedInstanceState);
		LoginManager2.get(this).onStart();

		buildLayout();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		LoginManager2.get(this).saveState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoginManager2.get(this).onDestroy(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LoginManager2.get(this).addListener(loginListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LoginManager2.get(this).removeListener(loginListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// LoginManager2 sees the result before the superclass does.
		LoginManager2.get(this).onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The initial true is overwritten in onCreate from the stored preference.
	 */
	private boolean isLightTheme = true;

	/**
	 * Creates new views and replaces the content view each time, so repeated calls from the
	 * listener or the option dialog do not stack views.
	 */
	final void buildLayout() {
		LinearLayout syncButtons = new LinearLayout(this);
		// Width 0 with weight 1 splits the row equally among the three buttons.
		syncButtons.addView(createSyncButton("s1", new String[] {"1", "2", "3"}), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		syncButtons.addView(createSyncButton("s2", new String[] {"a", "b", "c"}), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		syncButtons.addView(createSyncButton("s3", new String[] {"@", "#", "$"}), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));		

		final Button autoSyncButton = new Button(this);
		autoSyncButton.setText("Auto Sync: " + LoginPrefs.isAutoSync());
		autoSyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is re-read from LoginPrefs after the toggle, so it shows the stored
				// value.
				LoginPrefs.setAutoSync(!LoginPrefs.isAutoSync());
				autoSyncButton.setText("Auto Sync: " + LoginPrefs.isAutoSync());
			}
		});

		final Button forceSyncButton = new Button(this);
		forceSyncButton.setText("Forse Sync");
		forceSyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forceSync();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView text = new TextView(this);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the status text starts sign-in with both flags false.
				LoginManager2.get(v.getContext()).startSignIn(false, false);
			}
		});
		text.setGravity(Gravity.CENTER);
		// Each row has height 0 and weight 1, so the five rows share the screen height equally.
		layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(syncButtons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(forceSyncButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(autoSyncButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		
		Button themeToggler = new Button(this);
		themeToggler.setText(ConnectClientUtils.class.getSimpleName());
		themeToggler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLightTheme = !isLightTheme;
				getSharedPreferences("TestActivity", Activity.MODE_PRIVATE).edit().putString("theme", isLightTheme ? "light" : "dark").apply();
				// recreate runs onCreate again, which reads the theme just stored.
				recreate();
			}
		});
		
		layout.addView(themeToggler, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		
		setContentView(layout);
		
		ILogin login = LoginManager2.get(this);
		String msg = login.isLoggedIn() ? "Welcome, " + login.getDisplayName() : "Sign In or Sign Up";
		// The client id string and the message are separated by a tab.
		text.setText(getString(R.string.msc_client_id) + "\t" + msg);
	}
	
	/**
	 * Labels the button name#value, or only name when nothing is selected. A click lists the
	 * options with the current one marked by a trailing "*".
	 */
	private Button createSyncButton(final String name, final String[] options) {
		String selectedValue = LoginPrefs.getSelected(name);

		Button selected = new Button(this);
		selected.setText(name + (selectedValue == null ? "" : "#" + selectedValue));
		selected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read again at click time, since the value may have changed since the button was
				// built.
				final String selectedValue = LoginPrefs.getSelected(name);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
				ListView listView = new ListView(TestActivity.this);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(TestActivity.this, android.R.layout.simple_list_item_1, options) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						TextView textView = (TextView) v;
						// A null selection matches no option, so no row is marked.
						if (textView.getText().toString().equals(selectedValue)) {
							textView.setText(selectedValue + "*");
						}
						return v;
					}
				};
				listView.setAdapter(adapter);
				builder.setView(listView);
				final AlertDialog dialog = builder.create();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						dialog.dismiss();
						// The selection is saved before buildLayout, so the rebuilt button shows
						// the new value.
						LoginPrefs.setSelected(name, options[position]);
						buildLayout();
					}
				});
				DialogUtils.show(dialog);
			}
		});
		return selected;
	}

	static void forceSync() {
		LoginPrefs.forceSync(false);
	}
	
	/**
	 * Every event except onLoginFailed rebuilds the layout.
	 */
	private final class LoginStateListener implements ILogin.Listener {
		@Override
		public void onUserChanged(String user) {
			buildLayout();
		}

		@Override
		public void onLogout() {
			buildLayout();
		}

		@Override
		public void onLoginFailed() {

		}

		@Override
		public void onSyncChanged(boolean sync) {
			buildLayout();
		}

		@Override
		public void onStateChanged() {
			buildLayout();
		}

		@Override
		public void onSelectionChanged(Set<String> selection) {
			buildLayout();
		}
	}
}
