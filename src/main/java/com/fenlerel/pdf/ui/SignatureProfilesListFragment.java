/*
 * Shows saved signature profiles in a list, with one tab for each of the certification, approval
 * and timestamp signature types, and opens, renames, copies or deletes them. The current sort,
 * sort order, filter text and selected type are kept in a SignatureQuery that is built or restored
 * in onCreate and written to the bundle in onSaveInstanceState. reloadContent hands that state to
 * the query provider and starts the adapter's filter, and the resulting cursor arrives through
 * swapCursor, which clears the loading view. Row clicks and the context or popup menu lead to the
 * abstract openProfile or to dialog fragments. Each fragment with a live view sits in a static
 * list, so refreshAll can reload all of them.
 */
package com.fenlerel.pdf.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.SignatureQuery;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;

import java.util.ArrayList;

/**
 * A fragment to show a list of signature profiles.
 */
public abstract class SignatureProfilesListFragment extends DialogFragment implements AdapterView.OnItemClickListener
{

	/**
	 * Kind of tab carried by each SigTypeTabs entry; only one kind is defined.
	 */
	private enum TabType
	{

		TAB_TYPE_ITEM
	}

	/**
	 * Links each tab to its label resource and to the signature type whose profiles it lists.
	 */
	private enum SigTypeTabs
	{

		CERTIFICATION(R.string.pdf_sig_type_certification, TabType.TAB_TYPE_ITEM, PDFSignatureConstants.SigType.CERTIFICATION),

		APPROVAL(R.string.pdf_sig_type_approval, TabType.TAB_TYPE_ITEM, PDFSignatureConstants.SigType.APPROVAL),

		TIME_STAMP(R.string.pdf_sig_type_timestamp, TabType.TAB_TYPE_ITEM, PDFSignatureConstants.SigType.TIME_STAMP);

		SigTypeTabs(int nTextResId, TabType type, PDFSignatureConstants.SigType sigType)
		{
			mTextResId = nTextResId;
			mType = type;
			mSigType = sigType;
		}

		/**
		 * Returns null until init has run, because the label is read from resources only there.
		 */
		public String getText()
		{
			return mText;
		}

		public TabType getType()
		{
			return mType;
		}

		public PDFSignatureConstants.SigType getSigType()
		{
			return mSigType;
		}

		/**
		 * Not final because the text needs a Context, which only init receives.
		 */
		private String mText;

		private final int mTextResId;

		private final PDFSignatureConstants.SigType mSigType;

		private final TabType mType;

		/**
		 * Keyed by SigType ordinal; it is static and replaced on every init call.
		 */
		private static SparseArray<SigTypeTabs> mSigTypeMap;

		/**
		 * Called from onCreate, so labels and the lookup are ready before onCreateView builds the
		 * tabs.
		 */
		public static void init(Context context)
		{
			mSigTypeMap = new SparseArray<SigTypeTabs>();
			for (SigTypeTabs tab : SigTypeTabs.values())
			{
				tab.mText = context.getResources().getString(tab.mTextResId);

				if (tab.mSigType != null)
				{
					// Entries with no signature type stay out of the lookup, so fromSigType
					// returns null for them.
					mSigTypeMap.put(tab.mSigType.ordinal(), tab);
				}

			}
		}

		/**
		 * Returns null for any type that no tab lists, and fails if init has not yet filled the
		 * map.
		 */
		public static SigTypeTabs fromSigType(PDFSignatureConstants.SigType type)
		{
			return mSigTypeMap.get(type.ordinal());
		}

	}

	/**
	 * Each tab gets an empty zero-sized view; the tabs only pick the type, while the shared list
	 * below them shows the rows.
	 */
	final class TabContentFactory implements TabHost.TabContentFactory
	{

		TabContentFactory(Context context)
		{
			this.context = context;
		}

		@Override
		public View createTabContent(String tag)
		{
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

		private final Context context;

	}

	/**
	 * Runs the profile query for the adapter's filter, reading all parameters except an explicit
	 * constraint from state.
	 */
	final class ProfileQueryProvider implements FilterQueryProvider
	{

		/**
		 * Set by reloadContent before the filter starts; runQuery dereferences it without a null
		 * check.
		 */
		SignatureQuery state = null;

		/**
		 * Runs the query with the provided constraint.
		 *
		 * @param constraint The constraint to query with
		 *
		 * @return The resulting cursor
		 */
		@Override
		public Cursor runQuery(CharSequence constraint)
		{
			// A detached fragment yields a null cursor instead of a query.
			final Activity activity = getActivity();
			if (activity == null)
			{
				return null;
			}

			final PDFPersistenceMgr loader = new PDFPersistenceMgr(activity.getApplicationContext());
			String filter = null;
			// A null or empty constraint falls back to the stored filter text; reloadContent
			// always passes null, so the saved text is what gets used.
			if (constraint != null && constraint.length() > 0)
			{
				filter = new StringBuilder(constraint.length()).append(constraint).toString();
			}
			if (filter == null)
			{
				filter = state.filterText;
			}
			PDFPersistenceMgr.SigProfileListSortBy sortBy = state.sortBy;
			PDFPersistenceMgr.SortOrder sortOrder = state.sortOrder;
			Cursor cursor = null;
			try
			{
				// On a database error the failure is logged and null is returned, so the list
				// keeps its old contents.
				cursor = loader.getSignatureProfileList(filter, state.sigType, sortBy, sortOrder);
			}
			catch (PDFPersistenceExceptions.DBException e)
			{
				PDFTrace.e("Error reading signature profile list", e);
			}
			return cursor;
		}
	}

	/**
	 * Holds every fragment whose view exists: added in onCreateView, removed in onDestroyView,
	 * walked by refreshAll.
	 */
	static ArrayList<SignatureProfilesListFragment> fragments = new ArrayList<>();

	/**
	 * Current query parameters; the tab listener and reloadContent read and update it.
	 */
	SignatureQuery profileListState;

	private ListView listView = null;

	/**
	 * True from reloadContent until a non-null cursor reaches swapCursor.
	 */
	private boolean loading;

	/**
	 * setLoading shows either this view or mainView, never both.
	 */
	private View progressBar;

	private View mainView;

	private SimpleCursorAdapter adapter = null;

	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (PDFTrace.isLoggable(Log.DEBUG))
		{
			PDFTrace.d("SignatureProfilesListFragment: OnCreate");
		}

		super.onCreate(savedInstanceState);

		SigTypeTabs.init(getActivity());

		// With no saved bundle the query starts from defaults; otherwise it is rebuilt from the
		// keys written in onSaveInstanceState.
		if (savedInstanceState == null)
		{
			profileListState = new SignatureQuery();
		}
		else
		{
			if (PDFTrace.isLoggable(Log.DEBUG))
			{
				PDFTrace.d("SignatureProfilesListFragment: OnCreate - restore saved state");
			}
			profileListState = new SignatureQuery(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (PDFTrace.isLoggable(Log.DEBUG))
		{
			PDFTrace.d("SignatureProfilesListFragment: onSaveInstanceState");
		}

		super.onSaveInstanceState(outState);

		SignatureQuery currentState = this.profileListState;
		// The sort values are stored as enum ordinals, so reordering those enum constants would
		// change what a saved bundle means.
		outState.putInt("SIG_PROFILE_LIST_SORT_BY", currentState.sortBy.ordinal());
		outState.putInt("SIG_PROFILE_LIST_SORT_ORDER", currentState.sortOrder.ordinal());
		outState.putString("SIG_PROFILE_LIST_FILTER_TEXT", currentState.filterText);
		// The type is stored through its persistent code, not its ordinal.
		outState.putInt("SIG_PROFILE_LIST_SIG_TYPE", currentState.sigType.toPersistent());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (PDFTrace.isLoggable(Log.DEBUG))
		{
			PDFTrace.d("SignatureProfilesListFragment: onCreateView");
		}

		View root = inflater.inflate(R.layout.pdf_signature_profiles_list_fragment, container, false);

		// set the event handler for button
		View btnAdd = root.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (PDFTrace.isLoggable(Log.DEBUG))
				{
					PDFTrace.d("Add signature profile");
				}

				// check android API
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					// Below API 14 only timestamp profiles can be added, and other types just show
					// a toast; when allowed, openProfile gets -1 as the id of a new profile.
					if (profileListState.sigType != PDFSignatureConstants.SigType.TIME_STAMP)
					{
						Toast.makeText(getActivity(), R.string.pdf_sig_err_android_version, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// start activity to edit new profile
				openProfile(profileListState.sigType, -1);
			}
		});

		tabHost = (TabHost) root.findViewById(android.R.id.tabhost);

		FragmentActivity activity = getActivity();
		// initialize tabs
		tabHost.setup();

		// cert
		tabHost.addTab(tabHost.newTabSpec(SigTypeTabs.CERTIFICATION.name()).setIndicator(SigTypeTabs.CERTIFICATION.getText()).setContent(new TabContentFactory(activity)));

		// approval
		tabHost.addTab(tabHost.newTabSpec(SigTypeTabs.APPROVAL.name()).setIndicator(SigTypeTabs.APPROVAL.getText()).setContent(new TabContentFactory(activity)));

		// timestamp
		tabHost.addTab(tabHost.newTabSpec(SigTypeTabs.TIME_STAMP.name()).setIndicator(SigTypeTabs.TIME_STAMP.getText()).setContent(new TabContentFactory(activity)));

		// The stored type must be one of the three tab types; any other type gives a null tab and
		// name() would fail.
		SigTypeTabs sigTypeTab = SigTypeTabs.fromSigType(profileListState.sigType);
		// Set before the change listener is attached, so restoring the selection does not trigger
		// a second reload.
		tabHost.setCurrentTabByTag(sigTypeTab.name());

		// change event
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{

			@Override
			public void onTabChanged(String tabId)
			{
				if (PDFTrace.isLoggable(Log.DEBUG))
				{
					PDFTrace.d("onTabChanged tab = " + tabId);
				}

				// Tab tags are the enum constant names, so valueOf maps the tag back to its tab.
				final SigTypeTabs tab = SigTypeTabs.valueOf(tabId);

				setSelectedType(tab.getSigType());
			}
		});

		// Columns pair with the view ids below by position; ProfileRowBinder binds all three
		// itself.
		String projection[] = new String[]{"sig_profile_sig_type", "sig_profile_name", "sig_profile_cert_alias"};

		int views[] = new int[]{R.id.image_view_sig_profile_type, R.id.text_sig_profile_name, R.id.text_sig_profile_details};

		// The adapter outlives a recreated view, so it and its query provider are created once for
		// each fragment instance.
		if (adapter == null)
		{
			// create the adapter
			adapter = new ProfileListAdapter(getActivity(), R.layout.pdf_signature_profiles_list_item, projection, views);
			adapter.setViewBinder(new ProfileRowBinder());

			// set the query provider
			adapter.setFilterQueryProvider(new ProfileQueryProvider());
		}

		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setEmptyView(root.findViewById(R.id.list_empty));
		listView.setOnItemClickListener(this);

		mainView = root.findViewById(R.id.main_view);
		progressBar = root.findViewById(R.id.progress_bar);

		// Before Honeycomb a long-press context menu takes the place of the per-row overflow
		// popup, which getView hides there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			registerForContextMenu(listView);
		}

		fragments.add(this);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (PDFTrace.isLoggable(Log.DEBUG))
		{
			PDFTrace.d("SignatureProfilesListFragment: onActivityCreated");
		}

		super.onActivityCreated(savedInstanceState);

		// Skips the reload when one is already running, for example one started by the tab
		// listener or refreshAll.
		if (!loading)
		{
			reloadContent();
		}
	}

	@Override
	public void onDestroyView()
	{
		fragments.remove(this);
		if (PDFTrace.isLoggable(Log.DEBUG))
		{
			PDFTrace.d("SignatureProfilesListFragment: onDestroyView ");
		}

		// swapCursor returns the old cursor without closing it, so it is closed here; a null
		// cursor leaves the loading flag unchanged.
		Cursor cursor = adapter.swapCursor(null);
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}

		super.onDestroyView();
		listView = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Stays -1 when the menu info carries no adapter position.
		int position = -1;

		if (v == listView)
		{

			MenuInflater inflater = getActivity().getMenuInflater();
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			{
				position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			}

			showContextMenu(menu, inflater, position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// start activity to edit profile
		editProfile(id);
	}

	/**
	 * Reloads only when the type really changes, so reselecting the same tab costs nothing.
	 */
	final void setSelectedType(PDFSignatureConstants.SigType sigType)
	{
		if (sigType == profileListState.sigType)
		{
			// nothing changed
			return;
		}

		this.profileListState.sigType = sigType;

		reloadContent();
	}

	final void reloadContent()
	{
		if (PDFTrace.isLoggable(Log.DEBUG))
		{
			PDFTrace.d("SignatureProfilesListFragment: reloadContent");
		}

		// Shows the progress bar at once; it is hidden again only when swapCursor gets a non-null
		// cursor.
		setLoading(true);

		// execute the query
		if (profileListState.filterText != null)
		{
			// The query runs only when filterText is non-null.
			ProfileQueryProvider provider = (ProfileQueryProvider) adapter.getFilterQueryProvider();
			if (SignatureProfilesListFragment.this.getActivity() != null)
			{
				// The provider gets a new SignatureQuery built from the current state, and
				// runQuery reads that object.
				provider.state = new SignatureQuery(profileListState);
			}
			// A null constraint makes runQuery use the stored filter text; the filter works
			// asynchronously and its cursor comes back through swapCursor.
			adapter.getFilter().filter(null);
		}
	}

	/**
	 * Uses the type of the selected tab, not the type stored in the row.
	 */
	private void editProfile(long itemId)
	{
		openProfile(profileListState.sigType, itemId);
	}

	/**
	 * profileId is a row id from the adapter, or -1 when a new profile of sigType is to be
	 * created.
	 */
	public abstract void openProfile(PDFSignatureConstants.SigType sigType, long profileId);

	/**
	 * Shared by the context menu and the overflow popup; the row id is looked up once, and
	 * CursorAdapter returns 0 for a position such as -1 that the cursor cannot reach.
	 */
	final void showContextMenu(Menu menu, MenuInflater inflater, int position)
	{
		inflater.inflate(R.menu.pdf_sig_profiles_list_context_menu, menu);
		final long itemId = adapter.getItemId(position);

		// add handlers for menu items
		for (int i = 0; i < menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);
			// Each item's listener keeps the itemId computed above, so the action targets the row
			// the menu was opened for.
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{

				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					if (item.getItemId() == R.id.item_rename)
					{
						if (PDFTrace.isLoggable(Log.DEBUG))
						{
							PDFTrace.d("Rename signature profile. ID=" + itemId);
						}

						// show the rename profile dialog
						SignatureProfileRenameFragment.newInstance(itemId).show(getActivity().getSupportFragmentManager(), "EditSingaturePrrofileTag");
						return true;
					}
					else if (item.getItemId() == R.id.item_edit)
					{
						// start activity to edit profile
						editProfile(itemId);
						return true;
					}
					else if (item.getItemId() == R.id.item_copy)
					{
						if (PDFTrace.isLoggable(Log.DEBUG))
						{
							PDFTrace.d("Copy signature profile. ID=" + itemId);
						}

						// show the copy profile dialog
						SignatureProfileCopyFragment.newInstance(itemId).show(getActivity().getSupportFragmentManager(), "EditSingaturePrrofileTag");
						return true;
					}
					else if (item.getItemId() == R.id.item_delete)
					{
						if (PDFTrace.isLoggable(Log.DEBUG))
						{
							PDFTrace.d("Delete signature profile. ID=" + itemId);
						}

						// show the delete profile dialog
						SignatureProfileDeleteFragment.newInstance(itemId).show(getActivity().getSupportFragmentManager(), "EditSingaturePrrofileTag");
						return true;
					}
					// Returning false leaves unknown items to the menu's default handling.
					return false;
				}

			});
		}
	}

	/**
	 * Binds the three projected columns by hand: name as text, type as an icon, and certificate
	 * alias or timestamp server URL as details.
	 */
	final class ProfileRowBinder implements SimpleCursorAdapter.ViewBinder
	{

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			boolean isBinded = false;

			// Column indexes are looked up on every call, so the binder does not depend on column
			// order in the cursor.
			int profileNameColIndex = cursor.getColumnIndex("sig_profile_name");
			if (columnIndex == profileNameColIndex)
			{
				isBinded = true;
				// bind profile name
				String profileName = cursor.getString(columnIndex);
				final TextView textViewName = (TextView) view;
				textViewName.setText(profileName);
			}
			else if (columnIndex == cursor.getColumnIndex("sig_profile_sig_type"))
			{
				isBinded = true;
				// bind the signature type icon
				final int imageId = cursor.getInt(columnIndex);
				// Starts as the unknown icon, which stays for any persistent code the switch does
				// not list.
				int resId = R.drawable.sig_status_unknown;
				switch (PDFSignatureConstants.SigType.fromPersistent(imageId))
				{
				case UNKNOWN:
					resId = R.drawable.sig_status_unknown;
					break;

				case CERTIFICATION:
					resId = R.drawable.sig_type_certify;
					break;

				case APPROVAL:
					resId = R.drawable.sig_type_sign;
					break;

				case TIME_STAMP:
					resId = R.drawable.sig_type_timestamp;
					break;

				case USAGE_RIGHTS:
					resId = R.drawable.sig_type_usage;
					break;

				default:
					break;
				}

				final ImageView image = (ImageView) view;
				image.setImageResource(resId);
			}
			else if (columnIndex == cursor.getColumnIndex("sig_profile_cert_alias"))
			{
				isBinded = true;
				// bind the certificate alias
				final int imageId = cursor.getInt(cursor.getColumnIndex("sig_profile_sig_type"));
				String certNameStr = "";
				if (PDFSignatureConstants.SigType.fromPersistent(imageId) == PDFSignatureConstants.SigType.TIME_STAMP)
				{
					// This column is not in the projection but must be in the cursor for timestamp
					// rows.
					final int timeStampUrlColIx = cursor.getColumnIndex("sig_profile_tss_url");
					final String timeStampUrl = cursor.getString(timeStampUrlColIx);
					certNameStr = getActivity().getResources().getString(R.string.pdf_text_sig_profile_list_tss_url, timeStampUrl);
				}
				else
				{
					certNameStr = getActivity().getResources().getString(R.string.pdf_text_sig_profile_list_certificate, cursor.getString(columnIndex));
				}

				final TextView textViewCert = (TextView) view;
				textViewCert.setText(certNameStr);
			}

			// false makes SimpleCursorAdapter fall back to its default binding for that view.
			return isBinded;
		}

	}

	final class ProfileListAdapter extends SimpleCursorAdapter
	{

		ProfileListAdapter(Context context, int layout, String[] from, int[] to)
		{
			// Starts without a cursor and with flags 0, so no automatic requery or content
			// observer is set up; data arrives only through the filter.
			super(context, layout, null, from, to, 0);
		}

		@Override
		public Cursor swapCursor(Cursor cursor)
		{
			Cursor old = super.swapCursor(cursor);
			// Only a real cursor ends loading; the null swap in onDestroyView leaves the flag as
			// it was.
			if (cursor != null)
			{
				setLoading(false);
			}
			return old;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final View view = super.getView(position, convertView, parent);

			// Each row layout must contain this container, since it is used below without a null
			// check.
			View overflow = view.findViewById(R.id.container_overflow_menu);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				overflow.setOnClickListener(new View.OnClickListener()
				{

					/**
					 * Called when a view has been clicked.
					 *
					 * @param v The view that was clicked.
					 */
					@Override
					public void onClick(View v)
					{
						final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
						final Menu menu = popupMenu.getMenu();
						final MenuInflater inflater = popupMenu.getMenuInflater();
						// position is captured per row, so the popup targets the row whose
						// overflow was tapped.
						showContextMenu(menu, inflater, position);
						popupMenu.show();
					}
				});
			}
			else
			{
				// android 2.x
				overflow.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Needs the views from onCreateView, because progressBar and mainView are dereferenced without
	 * checks.
	 */
	final void setLoading(boolean loading)
	{
		this.loading = loading;
		if (loading)
		{
			progressBar.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.INVISIBLE);
		}
		else
		{
			progressBar.setVisibility(View.INVISIBLE);
			mainView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each reload is asynchronous, so this returns before the lists show new data.
	 */
	public static void refreshAll()
	{
		for (int i = 0; i < fragments.size(); i++)
		{
			fragments.get(i).reloadContent();
		}
	}

}
