/*
 * Shows content profiles of one type in a list or grid and lets the user open, create, edit, copy
 * and delete them. onCreateView builds a ProfileListState from the arguments or from saved state,
 * binds a ProfileListAdapter and adds the fragment to the static instances list, so reloadAll can
 * refresh every fragment whose view exists. Editing goes through SignatureEditorDialog. Database
 * work runs in BackgroundTasks whose constructors set the loading flag through showProgress, and
 * while that flag is set the item menus ignore clicks. Subclasses decide what opening a profile
 * means through openProfile.
 */
package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.ProfileListState;

import java.util.LinkedList;
import java.util.UUID;

/**
 * A fragment showing a list or grid of ContentProfiles based on the provided profile type
 */
public abstract class ContentProfilesListFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Holds fragments whose views exist: each is added at the end of onCreateView and removed in
	 * onDestroyView. reloadAll walks this list.
	 */
	static LinkedList<ContentProfilesListFragment> instances = new LinkedList<ContentProfilesListFragment>();

	public static enum DisplayMode {
		LIST,
		GRID
	}

	private AbsListView listView = null;
	private BaseProfileAdapter adapter = null;
	private ProfileListState listState;
	private View progressBar;
	boolean loading = false;

	/**
	 * Chooses both the item layout and which of the two AbsListView ids is used; as initialized,
	 * the grid.
	 */
	private DisplayMode displayMode = DisplayMode.GRID;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (PDFTrace.isLoggable(3))
			PDFTrace.d("ContentProfilesListFragment: onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// Sort settings are stored as enum ordinals and the type in its persistent int form. On
		// recreation this Bundle is handed to ProfileListState in onCreateView.
		outState.putInt("CONTENT_PROFILE_LIST_SORT_BY", listState.sortBy.ordinal());
		outState.putInt("CONTENT_PROFILE_LIST_SORT_ORDER", listState.sortOrder.ordinal());
		outState.putString("CONTENT_PROFILE_LIST_FILTER_TEXT", listState.filterText);
		outState.putInt("CONTENT_PROFILE_LIST_TYPE", listState.type.toPersistent());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pdf_content_profiles_list_fragment, container, false);

		// A fresh fragment takes its profile type from the "CONTENT_PROFILE_TYPE" argument. A
		// recreated one rebuilds the whole state from the saved Bundle, so the arguments are not
		// read again.
		if (savedInstanceState == null) {
			listState = new ProfileListState();
			Bundle arguments = getArguments();
			listState.type = ContentConstants.ContentProfileType.fromPersistent(arguments.getInt("CONTENT_PROFILE_TYPE"));
		} else {
			listState = new ProfileListState(savedInstanceState);
		}

		// Both modes use ProfileListAdapter; only the item layout and the target view differ.
		if (displayMode == DisplayMode.LIST) {
			adapter = new ProfileListAdapter(getActivity(), listState, R.layout.pdf_content_profiles_list_item);
			listView = (AbsListView) rootView.findViewById(R.id.list);
		} else {
			adapter = new ProfileListAdapter(getActivity(), listState, R.layout.pdf_content_profiles_grid_item);
			listView = (AbsListView) rootView.findViewById(R.id.grid);
		}

		listView.setAdapter(adapter);

		listView.setVisibility(View.VISIBLE);
		listView.setEmptyView(rootView.findViewById(R.id.list_empty));
		listView.setOnItemClickListener(this);

		progressBar = rootView.findViewById(R.id.progress_bar);

		((TextView) rootView.findViewById(R.id.list_empty)).setText(listState.type.getProfilesListEmptyResId());

		// PopupMenu needs API 11, older versions use a context menu instead
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb the long-press context menu takes the place of the per-item overflow
			// button, which ProfileListAdapter hides on those versions.
			registerForContextMenu(listView);
		}

		// Registration happens only once the adapter exists, because reloadAll calls
		// reloadContent, which goes through the adapter.
		instances.add(this);
		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (PDFTrace.isLoggable(3)) {
			PDFTrace.d("ContentProfilesListFragment: onActivityCreated");
		}
		super.onActivityCreated(savedInstanceState);

		// The reload is skipped while a background task has the progress bar up; the copy and
		// access-time tasks reload on success.
		if (!loading) {
			reloadContent();
		}
	}

	@Override
	public void onDestroyView() {
		instances.remove(this);
		if (PDFTrace.isLoggable(3))
			PDFTrace.d("ContentProfilesListFragment: onDestroyView ");
		super.onDestroyView();
		// Dropping the views lets showProgress, which a finishing task may call after the view is
		// gone, find progressBar null and return early.
		listView = null;
		progressBar = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the registered list view gets this menu. It uses the pressed row's adapter id, or
		// -1 when the menu info is not adapter info.
		if (v == listView) {
			long profileId = -1;
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				profileId = info.id;
			}
			populateContextMenu(menu, getActivity().getMenuInflater(), profileId);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final int itemViewType = adapter.getItemViewType(position);
		// View type 1 opens the editor with id -1 instead of a stored profile id.
		if (itemViewType == 1) {
			showEditor(listState.type, -1);
		} else {
			// For a stored profile, DeleteProfileTask updates its access time in the background
			// and shows progress. Meanwhile the row's cursor is read at once into a ContentProfile
			// for openProfile.
			BackgroundTasks.execute(new DeleteProfileTask(id));
			Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
			ContentProfile profile = new ContentProfile(cursor);
			openProfile(profile);
		}
	}

	public final void reloadContent() {
		if (PDFTrace.isLoggable(3))
			PDFTrace.d("ContentProfilesListFragment: reloadContent");
		// The filter is triggered with a null constraint, and only when filterText is non-null;
		// otherwise this method does nothing beyond logging.
		if (listState.filterText != null) {
			adapter.state.getFilter().filter(null);
		}
	}

	public abstract void openProfile(ContentProfile profile);

	/**
	 * Shared by the context menu on old versions and by the popup menu on API 11 and up. Each
	 * inflated item gets a listener bound to profileId.
	 */
	final void populateContextMenu(final Menu menu, MenuInflater menuInflater, final long profileId) {
		menuInflater.inflate(R.menu.pdf_content_profiles_list_context_menu, menu);
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					// Actions are refused while a background task runs, so a copy or delete cannot
					// start on top of another.
					if (loading) {
						return false;
					}
					if (menuItem.getItemId() == R.id.item_edit) {
						showEditor(listState.type, profileId);
						return true;
					} else if (menuItem.getItemId() == R.id.item_copy) {
						if (PDFTrace.isLoggable(3))
							PDFTrace.d("Copy content profile. ID=" + profileId);
						BackgroundTasks.execute(new CopyProfileTask(profileId));
						return true;
					} else if (menuItem.getItemId() == R.id.item_delete) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(listState.type.getProfileDeleteTitleResId());
						builder.setMessage(listState.type.getProfileDeleteMsgResId());
						builder.setPositiveButton(R.string.pdf_btn_ok, new ConfirmDeleteListener(ContentProfilesListFragment.this, profileId));
						builder.setNegativeButton(R.string.pdf_btn_cancel, null);
						builder.show();
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * loading is set even when the view is gone, so the flag stays correct after onDestroyView.
	 */
	final void showProgress(boolean on) {
		loading = on;
		if (progressBar == null) return;
		if (on) {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes every fragment currently in instances, for example after the editor stores a
	 * profile or after a profile is deleted.
	 */
	public static void reloadAll() {
		for (ContentProfilesListFragment f : instances) {
			f.reloadContent();
		}
	}

	/**
	 * The editor is shown through this fragment's manager. Id -1 comes from the new-item entry;
	 * other ids come from the menus.
	 */
	private void showEditor(ContentConstants.ContentProfileType type, long id) {
		SignatureEditorDialog editorDialog = new SignatureEditorDialog();
		editorDialog.setProfileArguments(type, id, null);
		editorDialog.show(getFragmentManager(), null);
	}

	/**
	 * Copies a profile under a new random name. The constructor runs on the caller's thread,
	 * captures the application context and turns progress on.
	 */
	final class CopyProfileTask extends BackgroundTasks.BackgroundTask {
		Context context;
		long profileId;

		CopyProfileTask(long profileId) {
			this.profileId = profileId;
			context = getActivity().getApplicationContext();
			showProgress(true);
		}

		@Override
		public final void doInBackground() throws PDFPersistenceExceptions.DuplicateSignatureProfile, PDFPersistenceExceptions.GeneralDBException {
			PDFPersistenceMgr mgr = new PDFPersistenceMgr(context);
			ContentProfile profile = mgr.getContentProfile(profileId);
			// A random UUID name keeps the copy from clashing with the original's name.
			profile.name = UUID.randomUUID().toString();
			mgr.addContentProfile(profile, true);
		}

		@Override
		public final void onRequestFinished(Throwable ex) {
			// Progress is turned off before the activity check, so loading is cleared even when
			// the fragment has been detached.
			showProgress(false);
			if (getActivity() == null) {
				return;
			}

			if (ex != null) {
				Utils.showError(ContentProfilesListFragment.this.getActivity(), ex);
				return;
			} else {
				Toast.makeText(ContentProfilesListFragment.this.getActivity(), listState.type.getProfileCopiedResId(), Toast.LENGTH_LONG).show();
				reloadContent();
			}
		}

	}

	/**
	 * Updates the access time of the opened profile and reloads the list on success.
	 */
	final class DeleteProfileTask extends BackgroundTasks.BackgroundTask {
		Context context;
		long profileId;

		DeleteProfileTask(long profileId) {
			this.profileId = profileId;
			context = getActivity().getApplicationContext();
			showProgress(true);
		}

		@Override
		public final void doInBackground() throws PDFPersistenceExceptions.GeneralDBException {
			new PDFPersistenceMgr(context);
			PDFPersistenceMgr.updateContentProfileAccessTime(profileId);
		}

		@Override
		public final void onRequestFinished(Throwable ex) {
			showProgress(false);
			if (getActivity() == null) {
				return;
			}

			if (ex != null) {
				Utils.showError(getActivity(), ex);
				return;
			} else {
				reloadContent();
			}
		}

	}

	/**
	 * Loads a profile and then deletes it from storage. The class is static and keeps only the
	 * application context, so it can outlive the fragment that started it. On success every listed
	 * fragment reloads.
	 */
	public static class LoadProfileTask extends BackgroundTasks.BackgroundTask {
		protected ContentProfile profile;
		long profileId;
		Context context;

		public LoadProfileTask(Context context, long profileId) {
			this.profileId = profileId;
			this.context = context.getApplicationContext();
		}

		@Override
		public final void doInBackground() throws PDFPersistenceExceptions.GeneralDBException {
			// profile is read before the delete, so it still holds the data after the row is
			// removed.
			profile = new PDFPersistenceMgr(context).getContentProfile(profileId);
			PDFPersistenceMgr.deleteContentProfile(profileId);
		}

		@Override
		public void onRequestFinished(Throwable error) {
			if (error != null) {
				Utils.showError(context, error);
			} else {
				reloadAll();
			}
		}
	}

	/**
	 * Provides the dialog view for the content profile editor.
	 */
	public static class SignatureEditorDialog extends ContentEditorFragment {

		/**
		 * Any stored profile refreshes all open lists.
		 */
		@Override
		public void onProfileStored(ContentProfile profile) {
			reloadAll();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// During onCreateDialog getDialog() is still null, so the super call builds the
			// content. When the framework later calls this with the dialog in place, returning
			// null keeps the content from being attached twice.
			if (getDialog() != null)
				return null;

			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.pdf_alert_dialog_content_container, null, false);
			View content = onCreateView(inflater, view, savedInstanceState);
			view.addView(content);

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setPositiveButton(R.string.pdf_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK saves only when something has changed; both buttons close the dialog.
					if (hasUnsavedChanges())
						saveProfile();
				}
			});
			b.setNegativeButton(R.string.pdf_btn_cancel, null);

			b.setView(view);

			// Falls back to UNKNOWN when no type argument was passed.
			int type = getArguments().getInt("CONTENT_PROFILE_TYPE", ContentConstants.ContentProfileType.UNKNOWN.toPersistent());
			b.setTitle(ContentConstants.ContentProfileType.fromPersistent(type).getEditorTitleResId());
			return b.create();
		}
	}

	/**
	 * Provides a list adapter filled with all the available profiles of a certain type.
	 */
	private final class ProfileListAdapter extends BaseProfileAdapter {
		public ProfileListAdapter(Context c, ProfileListState state, int viewResId) {
			super(c, state, viewResId);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View ret = super.getView(position, convertView, parent);
			// Layouts without an overflow button skip this setup.
			View menuButton = ret.findViewById(R.id.overflow_menu);
			if (menuButton != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The id is captured when the row is bound, so a recycled view takes the id of
					// its new position.
					final long itemId = getItemId(position);
					menuButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The same loading guard as the menu items, so no popup opens during a
							// task.
							if (loading) {
								return;
							}
							PopupMenu menu = new PopupMenu(getActivity(), view);
							populateContextMenu(menu.getMenu(), menu.getMenuInflater(), itemId);
							menu.show();
						}
					});
				} else {
					menuButton.setVisibility(View.GONE);
				}
			}

			return ret;
		}
	}

	/**
	 * Holds the fragment and the profile id. OK runs LoadProfileTask, which loads and then deletes
	 * that profile.
	 */
	static final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
		final ContentProfilesListFragment fragment;
		final long profileId;

		ConfirmDeleteListener(ContentProfilesListFragment fragment, long id) {
			this.fragment = fragment;
			profileId = id;
		}

		@Override
		public final void onClick(DialogInterface dialogInterface, int which) {
			BackgroundTasks.execute(new ContentProfilesListFragment.LoadProfileTask(fragment.getActivity(), profileId));
		}
	}
}
