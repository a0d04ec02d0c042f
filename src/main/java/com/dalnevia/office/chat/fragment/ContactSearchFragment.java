/*
 * Runs a contact picker that searches as the user types, pages sectioned results into a list, lets
 * the user pick contacts or groups, and then either returns a chat bundle, creates a chat, or adds
 * members to a group. Each text change stores the query in prefix and, 600 ms after the last
 * keystroke, restarts a ContactSearchLoader. onLoadFinished passes each page through
 * addSectionedResults, which adds headers and special rows (syncing, contacts permission, invite)
 * and carries currentSection across pages. Scrolling near the end asks the loader for another
 * page. A mode field switches the layout between a collapsible search list and a locked, expanded
 * sheet, and decides whether a chip row mirrors the selection. submitSelection reads the selection
 * from the results adapter and closes the host picker activity.
 */
package com.dalnevia.office.chat.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mb.login.ApiCallback;
import com.mb.login.LoginManager2;
import com.fenlerel.PermissionRequester;
import com.fenlerel.PermissionResultCallback;
import com.fenlerel.RequestPermissionActivity;
import com.fenlerel.RequestPermissionPrefsUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ContactSearchSection;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.dalnevia.android.ui.LockableBottomSheetBehavior;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.libfilemng.PendingOpActivity;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.chat.ChatBundle;
import com.dalnevia.office.chat.ChatItemClickSource;
import com.dalnevia.office.chat.cache.ChatCache;
import com.dalnevia.office.chat.contact.ContactItem;
import com.dalnevia.office.chat.contact.ContactSelector;
import com.dalnevia.office.chat.contact.ContactsPermissionPreRequestListener;
import com.dalnevia.office.chat.contact.ContactsPermissionSettingsListener;
import com.dalnevia.office.chat.contact.search.ContactResult;
import com.dalnevia.office.chat.contact.search.ContactSearchLoader;
import com.dalnevia.office.chat.contact.search.DebugLog;
import com.dalnevia.office.chat.contact.search.GroupResult;
import com.dalnevia.office.chat.contact.search.SearchActionListener;
import com.dalnevia.office.chat.contact.search.SearchCallback;
import com.dalnevia.office.chat.contact.search.SearchItem;
import com.dalnevia.office.chat.contact.search.SearchResultSet;
import com.dalnevia.office.chat.contact.search.SelectedUsersAdapter;
import com.dalnevia.office.fragment.invites.AbsInvitesFragment;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactSearchFragment extends BasePickerFragment implements ChatItemClickSource.ChatItemClickListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks,
        ContactSearchLoader.LoaderStateListener, SearchCallback {
    /**
     * Single loader id shared by initLoader, restartLoader and getLoader, and checked in every
     * loader callback before results are touched.
     */
    private static final int CONTACT_SEARCH_LOADER_ID = 1;

    /**
     * Default mode: toolbar shown, bottom sheet unlocked and collapsible, section headers enabled,
     * and the message field shown while the send button is visible.
     */
    private static final int SEARCHING_USERS_MODE = 0;
    /**
     * Set in createView when the "newChat" argument is true: sheet locked and expanded, sections
     * off, and back cancels the picker.
     */
    private static final int NEW_CHAT_MODE = 1;
    /**
     * Used for adding people, creating a group or picking a group: the chip row mirrors the
     * selection, send and cancel are hidden, and the done menu item submits or builds a pending
     * group.
     */
    private static final int SELECTING_USERS_MODE = 2;

    private RecyclerView contactsList;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the result rows and the selection map that submitSelection, hasGroupSelection and
     * updateSendButton read.
     */
    private SearchItem contactsAdapter;
    /**
     * Chip row of selected items; filled only in SELECTING_USERS_MODE and cleared whenever
     * updateMode leaves it.
     */
    private SelectedUsersAdapter selectedAdapter;

    private TextView sendButton;
    private TextView cancelButton;

    private View toolbar;
    private View bottomSheet;
    private View mainContainer;

    private View selectedContactsContainer;
    EditText searchView;
    private View clearSearchButton;

    private EditText messageView;
    private View messageWrapper;

    /**
     * Synthetic group built by the done action from the chips; addSectionedResults keeps it at the
     * top of each rebuilt list while the mode is not SELECTING_USERS_MODE.
     */
    private GroupResult pendingGroup;

    /**
     * Read and written only through the synchronized isSyncing and setSyncing; while true,
     * addSpecialItems shows the syncing row instead of the permission or invite rows.
     */
    private boolean syncing;
    private boolean addingPeople;
    private boolean createGroup;
    /**
     * Group that addMembers targets when adding people; stays 0 when no chat bundle was passed.
     */
    private long groupId;

    /**
     * Current query; updated on every keystroke and read by onCreateLoader, so a search uses
     * whatever text was present when the loader was rebuilt.
     */
    private String prefix = "";

    /**
     * Members already in the chat: filtered out of results when adding people, listed and
     * preselected when creating a group, and counted against the member limit in toggleItem.
     */
    private HashSet<AccountProfile> participants;

    /**
     * One of the three mode constants; restored from saved state only when the fragment has no
     * arguments.
     */
    private int mode = 0;

    /**
     * Makes onLoadFinished preselect the participants only once; it stays false if participants is
     * empty, because it is set inside the loop.
     */
    private boolean groupsAdded = false;

    /**
     * Set when the user opens the permission settings; onResume then syncs contacts once if
     * READ_CONTACTS has been granted since.
     */
    private boolean permissionRequested = false;
    /**
     * Written to _participantsInNewChat. It stays -1 unless submitSelection() creates a new chat.
     */
    private int pendingParticipantCount = -1;
    /**
     * True from onCreate until the end of the first onResume: onReady then uses initLoader instead
     * of a restart, and that first onResume skips its own restart.
     */
    private boolean firstResume = false;
    /**
     * Last section header emitted by addSectionedResults; it is kept across pages so a page that
     * continues the same section adds no second header. clearResults and reloadResults reset it.
     */
    private ContactSearchSection currentSection = null;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Pagination runs only on downward scrolls.
            if (dy > 0) {
                int visibleItemCount = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                int visibleThreshold = 10;
                // Example: with 50 rows loaded and row 40 as the last one visible, 40 >= 50 - 10,
                // so the next page is requested.
                if ((visibleItemCount) >= (totalItemCount - visibleThreshold)) {
                    ContactSearchLoader searchLoader = (ContactSearchLoader) (Loader) getLoaderManager().getLoader(CONTACT_SEARCH_LOADER_ID);
                    // A stopped loader that has not reached the end can start the next page now;
                    // while a page is still loading, the flag makes onLoadFinished start the next
                    // page instead of stopping the loader.
                    boolean acceptNewRequests = !searchLoader.isStarted() && !searchLoader.complete;
                    if (acceptNewRequests) {
                        searchLoader.startLoading();
                    } else if (searchLoader.loading) {
                        searchLoader.loadMoreRequested = true;
                    }
                }
            }
        }
    };

    /**
     * Handles taps on chips: a tap toggles the chip in selectedAdapter and, when that removes it,
     * also deselects the row in the result list and refreshes the done item and the chip row.
     */
    private ChatItemClickSource.ChatItemClickListener<ContactItem> selectionListener = new ChatItemClickSource.ChatItemClickListener() {

        @Override
        public final void onItemClick(Object model, View view) {
            toggleSelection((ContactItem) model);
        }

        @Override
        public final void onItemLongClick(Object model, View view) {
            toggleSelection((ContactItem) model);
        }

        private void toggleSelection(ContactItem item) {
            // Returns whether the item is selected after the toggle, so only a removal needs the
            // main list updated.
            boolean selected = selectedAdapter.toggleSelection(item.getId(), item);
            if (!selected) {
                contactsAdapter.deselect(item.getId());
                invalidateMenu();
                updateSelectedVisibility();
            }
        }
    };

    private SheetCallback sheetCallback = new SheetCallback();

    /**
     * In add-people, create-group and new-chat use, back cancels the picker through cancelPicker(). Otherwise
     * it returns from selecting mode to search mode.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (addingPeople || createGroup) {
                cancelPicker();
                return;
            }
            if (mode == NEW_CHAT_MODE) {  // New chat
                cancelPicker();
            } else {
                updateMode(false, true);
            }
        }
    };
    /**
     * Sync state may change away from the main thread, so the change is posted to the main handler
     * and applied by SyncStateRunnable.
     */
    private ContactSelector.SyncListener chatListener = new ContactSelector.SyncListener() {
        boolean pendingChange;

        @Override
        public final void onSyncStateChanged(boolean b) {
            AppContext.handler.post(new SyncStateRunnable(ContactSearchFragment.this, b));
        }
    };
    View progressBar;

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public final void afterTextChanged(Editable editable) {
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Debounce: each keystroke cancels the pending search and schedules a new one, so
            // typing "abc" quickly runs a single search for "abc" 600 ms after the last key.
            prefix = s.toString();
            AppContext.handler.removeCallbacks(searchRunnable);
            AppContext.handler.postDelayed(searchRunnable, 600L);
        }
    };

    private Runnable searchRunnable = new Runnable() {
        @Override
        public final void run() {
            // Restarts the loader with the latest prefix, then refreshes the send button and shows
            // the clear button only while the query is not empty.
            DebugLog.log("_onTextChangedRunnable ", prefix);
            restartSearch();
            // Guards the view updates, since this runnable is posted on a shared handler and can
            // fire after the fragment is detached.
            if (!isDetached()) {
                updateSendButton();
                if (TextUtils.isEmpty(prefix)) {
                    ViewUtils.hide(clearSearchButton);
                } else {
                    ViewUtils.show(clearSearchButton);
                }
            }
        }
    };
    /**
     * Lets the invite row open the invites dialog at most once per fragment instance; the onInvite
     * action below opens it without this check.
     */
    boolean invitesShown;

    /**
     * Receives actions from the special rows drawn by the results adapter.
     */
    private SearchActionListener resultListener = new SearchActionListener() {

        @Override
        public final void onRequestContactsPermission() {
            requestContactsPermission();
        }

        @Override
        public final void onInvite() {
            showInvites();
        }

        @Override
        public final void onInviteContact(ContactItem contactResult) {
            ChatActions.inviteUser(getActivity(), contactResult.getContactName(), contactResult.getContactDetails());
        }
    };
    /**
     * The no-network dialog while it is shown; onLoadFinished creates another only when this is
     * null, the dismiss listener clears it, and onPause dismisses it.
     */
    AlertDialog alertDialog;

    /**
     * Packs the picker options into arguments; a null chat bundle or participant set is left out,
     * so onCreate reads null for it. No "prefix" is written here, so onCreate starts with an empty
     * query.
     */
    public static ContactSearchFragment newInstance(ChatBundle chatBundle, boolean newChat, boolean addPeople, boolean createGroup, HashSet<AccountProfile> participants) {
        Bundle args = new Bundle();
        if (chatBundle != null) {
            args.putSerializable("chatBundle", chatBundle);
        }
        args.putBoolean("newChat", newChat);
        args.putBoolean("addPeople", addPeople);
        args.putBoolean("createGroup", createGroup);
        if (participants != null) {
            args.putSerializable("participants", participants);
        }
        ContactSearchFragment contactSearchFragment = new ContactSearchFragment();
        contactSearchFragment.setArguments(args);
        return contactSearchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take precedence, and saved state is read only when there are none, so with
        // arguments the mode starts at its default value of 0.
        if (getArguments() != null) {
            Bundle args = getArguments();
            prefix = args.getString("prefix", "");
            addingPeople = args.getBoolean("addPeople");
            createGroup = args.getBoolean("createGroup");
            ChatBundle bundle = (ChatBundle) args.getSerializable("chatBundle");
            if (bundle != null) {
                groupId = bundle.getGroupId();
            }
            participants = (HashSet<AccountProfile>) args.getSerializable("participants");
        } else if (savedInstanceState != null) {
            prefix = savedInstanceState.getString("prefix", "");
            mode = savedInstanceState.getInt("mode", 0);
            addingPeople = savedInstanceState.getBoolean("addPeople");
            createGroup = savedInstanceState.getBoolean("createGroup");
            groupId = savedInstanceState.getLong("groupId");
            participants = (HashSet<AccountProfile>) savedInstanceState.getSerializable("participants");
        }
        // Keeps the keyboard closed on entry; SheetCallback opens it only after the user taps the
        // search field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setHasOptionsMenu(true);
        // Marks the coming resume as the first one, which onReady and onResume use to avoid
        // restarting the loader twice.
        firstResume = true;
    }

    @Override
    public final void onLoadingChanged(boolean syncing) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new LoadingStateRunnable(this, syncing));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the fields that the saved-state branch of onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putString("prefix", prefix);
        outState.putInt("mode", mode);
        outState.putSerializable("participants", participants);
        outState.putBoolean("addPeople", addingPeople);
        outState.putBoolean("createGroup", createGroup);
        outState.putLong("groupId", groupId);
    }

    @Override
    public final View createView(LayoutInflater paramLayoutInflater, ViewGroup container) {
        View view = paramLayoutInflater.inflate(R.layout.contact_search_layout, container, false);
        contactsAdapter = new SearchItem(getActivity());
        contactsAdapter.setItemClickListener(this);
        contactsAdapter.setSelectionMode(true);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        layoutManager = new LinearLayoutManager(getContext(), 1, false);
        contactsAdapter.actionListener = resultListener;
        contactsList = (RecyclerView) view.findViewById(R.id.contacts);
        contactsList.setAdapter(contactsAdapter);
        contactsList.addOnScrollListener(scrollListener);
        contactsList.setLayoutManager(layoutManager);
        selectedAdapter = new SelectedUsersAdapter(getActivity());
        selectedAdapter.setItemClickListener(selectionListener);
        RecyclerView selectedContactsList = (RecyclerView) view.findViewById(R.id.selected_users_recycler_view);
        selectedContactsList.setAdapter(selectedAdapter);
        selectedContactsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        selectedContactsList.setNestedScrollingEnabled(false);
        searchView = (EditText) view.findViewById(R.id.search_view);
        // The touch is consumed, so the field never takes focus by itself. On finger-up, focus is
        // marked as pending and the keyboard opens at once if the sheet is already expanded;
        // otherwise expandSheet runs and SheetCallback opens the keyboard when the sheet reaches
        // EXPANDED.
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    SheetCallback sheetCallback = ContactSearchFragment.this.sheetCallback;
                    sheetCallback.pendingFocus = true;
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        sheetCallback.showKeyboard();
                    }
                    expandSheet();
                }

                return true;
            }
        });
        searchView.setOnFocusChangeListener(null);
        clearSearchButton = view.findViewById(R.id.clear_search_text);
        clearSearchButton.setOnClickListener(this);
        sendButton = (TextView) view.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        view.findViewById(R.id.add_group).setOnClickListener(this);
        toolbar = view.findViewById(R.id.toolbar);
        bottomSheet = view.findViewById(R.id.main_container_bottom_sheet_wrapper);
        LockableBottomSheetBehavior behavior = (LockableBottomSheetBehavior) LockableBottomSheetBehavior.from(bottomSheet);
        behavior.stateCallback = sheetCallback;
        progressBar = view.findViewById(R.id.progress);
        mainContainer = view.findViewById(R.id.main_container);
        selectedContactsContainer = view.findViewById(R.id.selected_contacts_container);
        messageView = (EditText) view.findViewById(R.id.msg_text_view);
        messageWrapper = view.findViewById(R.id.message_wrapper);
        // Matches the list's bottom padding to the message bar's height while the bar is visible,
        // so the last rows can scroll clear of it; when the bar is hidden, the padding is 0.
        messageWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                contactsList.setPadding(contactsList.getPaddingLeft(), contactsList.getPaddingTop(),
                                        contactsList.getPaddingRight(), messageWrapper.getVisibility() == View.VISIBLE ? messageWrapper.getHeight() : 0);
            }
        });
        // Hidden until a sheet mode is entered, where showSearchMode makes it visible.
        getPickerActivity().setBackButtonVisibility(View.GONE);

        // New chat: the mode is set directly, because updateMode would pick the same mode. The
        // sheet opens without animation and section headers are turned off.
        if (!isNotNewChat()) {
            mode = NEW_CHAT_MODE;
            showSearchMode(false);
            contactsAdapter.sectionsEnabled = false;
            contactsAdapter.notifyDataSetChanged();
        }
        // Add-people and create-group pickers start in selecting mode, without animation.
        if (addingPeople || createGroup) {
            updateMode(true, false);
        }
        getPickerActivity().setBackButtonListener(backClickListener);
        updateTitle();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_search_fragment_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_done).setVisible(mode == SELECTING_USERS_MODE && selectedAdapter != null && selectedAdapter.getItemCount() > 0);
        menu.findItem(R.id.action_add_group).setVisible(mode == NEW_CHAT_MODE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // In a plain picker, done turns the ContactResult chips into a pending group at the top
        // and returns to search mode, where updateMode selects that group. Other uses submit
        // directly through submitSelection().
        if (item.getItemId() == R.id.action_done) {
            if (!addingPeople && !createGroup && isNotNewChat()) {
                pendingGroup = null;
                if (!selectedAdapter.getItems().isEmpty()) {
                    // The group's count is the number of all chips, but only chips that are
                    // ContactResult instances are added to it as contacts.
                    pendingGroup = new GroupResult(-4L, selectedAdapter.getItemCount(), null, null, null);

                    for (ContactItem chatUserInfo : selectedAdapter.getItems()) {
                        if (chatUserInfo instanceof ContactResult) {
                            pendingGroup.addContact((ContactResult) chatUserInfo);
                        }
                    }
                    // Inserted into the visible list at once, while addSectionedResults keeps it
                    // at the top of later rebuilds.
                    contactsAdapter.insertItem(0, pendingGroup);
                }
                updateMode(false, true);
            } else {
                submitSelection();
            }
        } else if (item.getItemId() == R.id.action_add_group) {
            // Enters selecting mode with animation, seeding the chips from whatever is already
            // selected.
            updateMode(true, true);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        ContactSelector.addListener(chatListener);
        searchView.addTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume after the first, the search is re-run so results reflect changes made
        // while the fragment was away.
        if (!firstResume) {
            restartSearch();
        }
        // After a trip to the app settings, a granted READ_CONTACTS (0 is PERMISSION_GRANTED)
        // triggers one contact sync and clears the flag.
        if (permissionRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && AppContext.get().checkCallingOrSelfPermission("android.permission.READ_CONTACTS") == 0) {
            ContactSelector.sync();
            permissionRequested = false;
        }
        firstResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here also runs the dismiss listener, which resets alertDialog so a later
        // network error can show the dialog again.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels thumbnail loads, unregisters the listeners, and drops any pending debounced
        // search so it cannot run while the fragment is stopped.
        contactsAdapter.thumbnailLoader.cancelAll();
        ContactSelector.removeListener(chatListener);
        searchView.removeTextChangedListener(searchWatcher);
        AppContext.handler.removeCallbacks(searchRunnable);
    }

    @Override
    protected final void onReady() {
        // On success only the search hint changes; errors are ignored and the default hint stays.
        LoginManager2.get(AppContext.get()).api().getAccount().enqueue(new ApiCallback() {
            @Override
            public final void onSuccess(Object account) {
                if (!isDetached()) {
                    searchView.setHint(R.string.chats_search_view_label_fc);
                }
            }

            @Override
            public final void onError(ApiException ex) {
            }
        });

        // The first time, initLoader is used, which reuses an existing loader with this id if
        // there is one; later calls restart so the current prefix is applied.
        if (firstResume) {
            getLoaderManager().initLoader(CONTACT_SEARCH_LOADER_ID, null, this);
        } else {
            restartSearch();
        }
    }

    /**
     * restartLoader discards the current loader, and onCreateLoader builds a new one that captures
     * the current prefix.
     */
    final void restartSearch() {
        getLoaderManager().restartLoader(CONTACT_SEARCH_LOADER_ID, getArguments(), this);
    }

    @Override
    public Loader<SearchResultSet> onCreateLoader(int id, Bundle args) {
        if (id == CONTACT_SEARCH_LOADER_ID) {
            return new ContactSearchLoader(getContext(), prefix, this);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        SearchResultSet results = (SearchResultSet) data;
        if (contactsAdapter != null && loader.getId() == CONTACT_SEARCH_LOADER_ID) {
            ContactSearchLoader searchLoader = (ContactSearchLoader) loader;
            // Hides the spinner once the loader reports it is no longer loading.
            if (!searchLoader.loading) {
                onLoadingChanged(false);
            }
            try {
                ArrayList<ContactItem> newItems = new ArrayList<ContactItem>();
                // A loader that is neither loading nor complete either starts the page the scroll
                // listener queued during the load, or is stopped until the next scroll near the
                // end.
                boolean notify = searchLoader.loading || searchLoader.complete;
                if (!notify) {
                    if (searchLoader.loadMoreRequested) {
                        searchLoader.startLoading();
                        searchLoader.loadMoreRequested = false;
                    } else {
                        searchLoader.stopLoading();
                    }
                }
                List<ContactItem> sections = null;
                boolean loadedAll = false;
                if (results != null) {
                    sections = results.getItems();
                    if (sections != null) {
                        if (addingPeople) {
                            // When adding people, current members are removed by id before
                            // display.
                            sections = excludeParticipants(sections);
                        }
                        // Page 0 or lower starts a fresh result set, so earlier rows and the
                        // carried-over currentSection are cleared first.
                        if (results.page <= 0) {
                            clearResults();
                        }
                    }
                    // True only for page 0; addSectionedResults then leaves out the trailing
                    // invite row.
                    loadedAll = results.page == 0;
                }

                addSectionedResults(newItems, sections, loadedAll);
                contactsAdapter.setItems(newItems);
                //Add participants as selected
                if (participants != null && createGroup && !groupsAdded) {
                    Iterator it = participants.iterator();
                    while (it.hasNext()) {
                        AccountProfile participant = (AccountProfile) it.next();
                        toggleItem(new ContactResult(participant, ContactSearchSection.groups));
                        groupsAdded = true;
                    }
                }
                DebugLog.log("RESULTS SHOWN!!!");
            } catch (Throwable t) {
                if (t instanceof ApiException && ((ApiException) t).getApiErrorCode() == ApiErrorCode.clientError
                        && alertDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.error_no_network);
                    builder.setNegativeButton(R.string.close, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    });
                    // A failure to show the dialog, for example while the window is going away, is
                    // ignored, and alertDialog stays null.
                    try {
                        alertDialog = builder.show();
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    /**
     * Returns the input list itself when there are no participants; otherwise it returns a new
     * list without items whose id matches a participant's id.
     */
    private List<ContactItem> excludeParticipants(List<ContactItem> sectionedItems) {
        if (participants == null || participants.size() <= 0) {
            return sectionedItems;
        }
        List<ContactItem> items = new ArrayList();
        List<String> chatITemList = participantIds(participants);
        for (ContactItem item : sectionedItems) {
            if (!chatITemList.contains(item.getId())) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Collects each participant's id in iteration order; the list is only used for contains
     * checks.
     */
    private static List<String> participantIds(HashSet<AccountProfile> participants) {
        List<String> ids = new ArrayList<String>();
        Iterator profileIterator = participants.iterator();
        while (profileIterator.hasNext()) {
            ids.add(((AccountProfile) profileIterator.next()).getId());
        }
        return ids;
    }

    /**
     * Builds one page of rows into newItems: the pending group first, then new-group participants,
     * then each item with a non-null section, preceded by a header when its section changes. Items
     * with a null section are dropped. Example: with contacts A, B and other C, READ_CONTACTS
     * granted and no sync, the result is [Contacts header, A, B, Other header, C].
     */
    private void addSectionedResults(List<ContactItem> newItems, List<ContactItem> sections, boolean loadedAll) {
        if (pendingGroup != null && mode != SELECTING_USERS_MODE) {
            newItems.add(pendingGroup);
        }
        if (createGroup && participants != null) {
            Iterator it = participants.iterator();
            while (it.hasNext()) {
                AccountProfile participant = (AccountProfile) it.next();
                newItems.add(new ContactResult(participant, ContactSearchSection.groups));
            }
        }
        boolean showInvite = true;
        boolean groupsSection = false;
        boolean contactsSection = false;
        if (sections != null) {
            for (ContactItem item : sections) {
                if (item.getSection() != null) {
                    // A section change emits a header only for ContactResult items or in search
                    // mode; other items in sheet modes keep the previous currentSection.
                    if (item.getSection() != currentSection && (item instanceof ContactResult || isModeDefault())) {
                        currentSection = item.getSection();
                        String sectionTitle = null;
                        if (currentSection != null) {
                            switch (currentSection) {
                                case contacts:
                                    sectionTitle = getContext().getString(R.string.chats_contacts_list_view_name);
                                    contactsSection = true;
                                    break;
                                case business:
                                    sectionTitle = getContext().getString(R.string.chats_subscription_users_list_item);
                                    groupsSection = true;
                                    break;
                                case other:
                                    sectionTitle = getContext().getString(R.string.chats_other_users_list_item);
                                    break;
                                case groups:
                                    sectionTitle = getContext().getString(R.string.recent_tab_title);
                                    groupsSection = true;
                                    break;
                            }
                            // contactsSection and groupsSection track only this page. Before the
                            // "other" header, special rows are added when no contacts section
                            // appeared on this page or a sync is running, with a contacts
                            // pseudo-header only when groups or business appeared but contacts did
                            // not.
                            if (currentSection == ContactSearchSection.other && (!contactsSection || isSyncing())) {
                                addSpecialItems(newItems, !contactsSection && groupsSection, false);
                            }
                            newItems.add(new ContactResult(SearchItem.HEADER_ID, sectionTitle));
                            // Right after the contacts header, special rows are added with neither
                            // the pseudo-header nor the invite row.
                            if (currentSection == ContactSearchSection.contacts) {
                                addSpecialItems(newItems, false, false);
                            }
                        }
                    }
                    newItems.add(item);
                }
            }
        }
        // Trailing rows are added when no section was ever emitted, when the last section is
        // groups or business, or during a sync. The invite row is offered only when no section
        // exists and the page is not page 0.
        if (currentSection == null || ((currentSection == ContactSearchSection.groups || currentSection == ContactSearchSection.business) || isSyncing())) {
            // the contacts header is added only when some section was already shown
            addSpecialItems(newItems, currentSection != null, (loadedAll || currentSection != null) ? false : showInvite);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (contactsAdapter != null && loader.getId() == CONTACT_SEARCH_LOADER_ID) {
            clearResults();
        }
    }

    @Override
    public final void onItemClick(Object model, View view) {
        toggleItem((ContactItem) model);
    }

    @Override
    public final void onItemLongClick(Object model, View view) {
        toggleItem((ContactItem) model);
    }

    /**
     * Rows that are not selectable are ignored. The permission row asks for READ_CONTACTS, the
     * invite row opens invites once, the syncing row does nothing, and every other row toggles its
     * selection.
     */
    final void toggleItem(ContactItem contactResult) {
        if (contactResult.isSelectable()) {
            boolean addToContacts;
            String id = contactResult.getId();
            if (SearchItem.CONTACTS_PERMISSION_ID.equals(id)) {
                requestContactsPermission();
            } else if (SearchItem.INVITE_ID.equals(id)) {
                if (!invitesShown) {
                    invitesShown = true;
                    showInvites();
                }
            } else if (!SearchItem.SYNCING_ID.equals(id)) {
                // Limit check: 99 normally and 100 for a new group, counting participants plus
                // chips, and applied only when the row is not yet selected. Example: 3
                // participants and 97 chips give 100 >= 100, so the dialog shows. Outside
                // selecting mode the chip list is empty, so only participants count.
                int maxParticipants = 99;
                if (createGroup) {
                    maxParticipants = 100;
                }
                int participantCount = participants != null ? participants.size() : 0;
                if (!contactsAdapter.isSelected(id) && participantCount + selectedAdapter.getItems().size() >= maxParticipants) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.too_many_members);
                    builder.setPositiveButton(R.string.ok, null);
                    DialogUtils.showDialog(builder.create());
                    return;
                }
                // Returns true when the row is now selected; the chips mirror this only in
                // selecting mode.
                addToContacts = contactsAdapter.toggleSelection(id, contactResult);

                if (mode == SELECTING_USERS_MODE) {
                    if (addToContacts) {
                        selectedAdapter.add(contactResult);
                    } else {
                        selectedAdapter.remove(contactResult);
                    }
                }

                // New-chat pickers always show OK. Otherwise the label is add-people when adding
                // members, send-to-group when more than one row is selected, and send-to for a
                // single row.
                int btnText = R.string.ok;
                if (isNotNewChat()) {
                    btnText = addingPeople ? R.string.chat_properties_add_people :
                            (contactsAdapter.hasMultipleSelection() ? R.string.chats_send_to_group_label : R.string.chats_send_to_label);
                }
                sendButton.setText(btnText);

                // A newly selected id may offer to add the person to contacts, and both prompt
                // listeners get this fragment and the row.
                if (addToContacts) {
                    ChatCache.init();
                    if (ChatCache.shouldOfferAddContact(id)) {
                        ChatActions.showAddToContactsPrompt(true, getContext(), new ContactPromptPositiveListener(this, contactResult),
                                new ContactPromptNegativeListener(this, contactResult));
                        if (contactResult instanceof ContactResult) {
                            ((ContactResult) contactResult).consumeClickEvents = false;
                        }
                    }
                }
            }

            // The done item depends on the chip count, so the menu is refreshed only in selecting
            // mode.
            if (mode == SELECTING_USERS_MODE) {
                invalidateMenu();
            }
            updateSelectedVisibility();
            updateSendButton();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.send_btn) {
            if (!contactsAdapter.getSelectedItems().isEmpty()) {
                VersionCompatibilityUtils.get().hideSoftInput(messageView);
                sendButton.setEnabled(false);
                submitSelection();
            }
        } else if (id == R.id.cancel_button) {
            cancelPicker();
        } else if (id == R.id.add_group) {
            updateMode(true, true);
        } else if (id == R.id.clear_search_text) {
            // Clearing the text fires the watcher, which schedules a new search for the empty
            // query.
            searchView.setText(null);
        }
    }

    /**
     * Enters the sheet layout used by the new-chat and selecting modes: locks the sheet, hides the
     * toolbar, slides the top padding from chat_picker_top_offset to 0 over 100 ms or sets it to 0
     * at once, expands the sheet and shows back.
     */
    private void showSearchMode(boolean animate) {
        setSheetLocked(true);
        ViewUtils.hide(toolbar);
        // Left, right and bottom padding are captured once and reused by every animation frame, so
        // only the top padding changes.
        int left = mainContainer.getPaddingLeft();
        int right = mainContainer.getPaddingRight();
        int bottom = mainContainer.getPaddingBottom();
        if (animate) {
            int start = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_picker_top_offset);
            ValueAnimator animator = ValueAnimator.ofInt(new int[]{start, 0});
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    int value = ((Integer) animation.getAnimatedValue()).intValue();
                    mainContainer.setPadding(left, value, right, bottom);
                }
            });
            animator.setDuration(100L);
            animator.start();
        } else {
            mainContainer.setPadding(left, 0, right, bottom);
        }
        expandSheet();
        getPickerActivity().setBackButtonVisibility(View.VISIBLE);
    }

    /**
     * Expands only from COLLAPSED, leaving an already expanded or moving sheet alone.
     */
    private void expandSheet() {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Submits the selection and closes the picker. Every outcome, including API errors, ends with
     * result code Activity.RESULT_OK, so the caller must check the "apiError" extra rather
     * than the result code. When adding people, the union of the selected items' user ids goes to
     * addMembers, and the method returns before any chat bundle is built.
     */
    private void submitSelection() {
        int participantsCount = 0;
        Collection<ContactItem> selectedItems = contactsAdapter.getSelectedItems().values();
        final Intent intent = new Intent();
        // A missing chat bundle is replaced by an empty one, so the result always carries a
        // "chatBundle" extra unless members are being added.
        ChatBundle chatBundle = (ChatBundle) getArguments().getSerializable("chatBundle");
        if (chatBundle == null) {
            chatBundle = new ChatBundle();
        }
        boolean contactRequest = false;
        if (addingPeople) {
            setProgressVisible(true, R.string.adding_people_loader);
            // A set, so a user who appears in several selected items is sent once.
            HashSet<String> userIds = new HashSet();
            for (ContactItem chatUserInfo : selectedItems) {
                userIds.addAll(chatUserInfo.getUserIds());
            }
            LoginManager2.get(AppContext.get()).api().addMembers(Long.valueOf(groupId), userIds).enqueue(new ApiCallback() {
                @Override
                public final void onError(ApiException ex) {
                    setProgressVisible(false, 0);
                    intent.putExtra("apiError", ex);
                    getPickerActivity().setResult(Activity.RESULT_OK, intent);
                    getPickerActivity().close(true);
                }

                @Override
                public final void onSuccess(Object o) {
                    GroupProfile groupProfile = (GroupProfile) o;
                    setProgressVisible(false, 0);
                    intent.putExtra("groupInfo", groupProfile);
                    getPickerActivity().setResult(Activity.RESULT_OK, intent);
                    getPickerActivity().close(true);
                }
            });
            return;
        }
        int operation = 3;
        HashSet<String> chatIds;
        // Several rows or the group entry: the distinct user ids decide. Example: two contacts
        // give 2 ids, so a new chat is requested with operation 1 and 2 participants. With exactly
        // one id, the first row's existing chat is used, unless the group entry is selected.
        if (contactsAdapter.hasMultipleSelection() || hasGroupSelection()) {
            operation = 3;
            chatIds = new HashSet();
            for (ContactItem chatUserInfo : selectedItems) {
                chatIds.addAll(chatUserInfo.getUserIds());
            }
            participantsCount = chatIds.size();
            if (participantsCount > 1) {
                operation = 1;
                contactRequest = true;
                pendingParticipantCount = participantsCount;
                chatBundle._chatIds = chatIds;
            } else if (!hasGroupSelection()) {
                ContactItem start = selectedItems.iterator().next();
                chatBundle._chatIds = start.getChatId();
                intent.putExtra("groupInfo", new ArrayList(start.getGroupInfo()));
            } else {
                // Group entry with a single user: its first contact's chat is reused when its chat
                // id is not -1; otherwise a new chat is requested for that user.
                ContactItem firstContact = ((GroupResult) selectedItems.iterator().next())._contacts.get(0);
                long chatId = firstContact.getChatId();
                if (chatId != -1L) {
                    chatBundle._chatIds = chatId;
                    intent.putExtra("groupInfo", new ArrayList(firstContact.getGroupInfo()));
                } else {
                    operation = 1;
                    contactRequest = true;
                    pendingParticipantCount = 1;
                    chatBundle._chatIds = chatIds;
                }
            }
        } else if (selectedItems.iterator().next() instanceof ContactResult) {
            ContactResult contactResult = (ContactResult) selectedItems.iterator().next();
            if (contactResult.groupId == -1L) {
                operation = 2;
                contactRequest = true;
                pendingParticipantCount = 1;
                chatBundle._chatIds = contactResult.id;
            } else {
                intent.putExtra("groupInfo", new ArrayList(contactResult.getGroupInfo()));
                chatBundle._chatIds = contactResult.groupId;
            }
        } else {
            GroupResult groupResult = (GroupResult) selectedItems.iterator().next();
            chatBundle._chatIds = groupResult._id;
            operation = 3;
            intent.putExtra("groupInfo", new ArrayList(groupResult.getGroupInfo()));
        }
        chatBundle._operation = operation;
        chatBundle._participantsInNewChat = pendingParticipantCount;
        // Copies the launching activity's extras into the result, alongside the chat bundle and
        // group info.
        intent.putExtras(getActivity().getIntent());
        String message = null;
        if (messageView.getText() != null) {
            message = messageView.getText().toString();
        }
        // The typed message is attached only when it is not empty.
        if (!TextUtils.isEmpty(message)) {
            chatBundle._message = message;
        }
        intent.putExtra("chatBundle", chatBundle);
        // Creating a chat is asynchronous. The result is set and the picker closed only in the
        // callback. If createChat returns false, the picker is cancelled through cancelPicker().
        if (contactRequest) {
            setProgressVisible(true, R.string.creating_chat_loader);
            PendingOpActivity pendingOpActivity = null;
            FragmentActivity activity = getActivity();
            if (!(activity instanceof PendingOpActivity)) {
                UiUtils.assertTrue(false, "Activity must implement PendingOpActivity");
            } else {
                pendingOpActivity = (PendingOpActivity) activity;
            }
            final ChatBundle chatBundle2 = chatBundle;
            // The callbacks close the picker; on success, the bundle's ids are replaced by the
            // created group's id and "groupInfo" by the display names of its members.
            if (!ChatActions.uploadWithDedupe(pendingOpActivity.getModalTaskManager(), chatBundle, -1L, new ApiCallback() {
                @Override
                public final void onSuccess(Object obj) {
                    ArrayList members = new ArrayList();
                    GroupProfile groupProfile = (GroupProfile) obj;
                    setProgressVisible(false, 0);
                    chatBundle2._chatIds = groupProfile.getId();
                    for (AccountProfile member : groupProfile.getMembers()) {
                        members.add(ChatActions.displayName(member));
                    }
                    intent.putExtra("groupInfo", members);
                    intent.putExtra("chatBundle", chatBundle2);
                    getPickerActivity().setResult(Activity.RESULT_OK, intent);
                    getPickerActivity().close(true);
                }

                @Override
                public final void onError(ApiException ex) {
                    setProgressVisible(false, 0);
                    intent.putExtra("apiError", ex);
                    getPickerActivity().setResult(Activity.RESULT_OK, intent);
                    getPickerActivity().close(true);
                }
            }, null)) {
                cancelPicker();
                return;
            }
            return;
        }
        // Reached when an existing chat was chosen: the result is set at once with no network
        // call.
        setProgressVisible(false, 0);
        getPickerActivity().setResult(Activity.RESULT_OK, intent);
        getPickerActivity().close(true);
    }

    /**
     * Cancels with result code Activity.RESULT_CANCELED and no data.
     */
    private void cancelPicker() {
        getPickerActivity().setResult(Activity.RESULT_CANCELED, null);
        getPickerActivity().close(true);
    }

    /**
     * True only when arguments exist and "newChat" is false.
     */
    private boolean isNotNewChat() {
        return (getArguments() == null || getArguments().getBoolean("newChat")) ? false : true;
    }

    /**
     * The flag lives on the custom behavior attached to the bottom sheet.
     */
    private void setSheetLocked(boolean locked) {
        ((LockableBottomSheetBehavior) LockableBottomSheetBehavior.from(bottomSheet)).locked = locked;
    }

    /**
     * true enters selecting mode, seeding chips from the current selection and turning off the
     * adapter's selection mode; false clears the chips, turns that mode back on and returns to
     * search mode or new-chat mode depending on the "newChat" argument.
     */
    private void updateMode(boolean toAddingPeople, boolean animate) {
        if (toAddingPeople) {
            contactsAdapter.setSelectionMode(false);
            selectedAdapter.setItems(new ArrayList<ContactItem>() {
                {
                    addAll(contactsAdapter.getSelectedItems().values());
                }
            });
        } else {
            selectedAdapter.clear();
            contactsAdapter.setSelectionMode(true);
        }

        int oldMode = mode;
        boolean wasSheetMode = mode == SELECTING_USERS_MODE || mode == NEW_CHAT_MODE;
        mode = toAddingPeople ? SELECTING_USERS_MODE : (isNotNewChat() ? SEARCHING_USERS_MODE : NEW_CHAT_MODE);
        boolean willBeSheetMode = mode == SELECTING_USERS_MODE || mode == NEW_CHAT_MODE;

        // The layout changes only when crossing between search mode and a sheet mode; going from
        // NEW_CHAT_MODE to SELECTING_USERS_MODE keeps the sheet as it is.
        if (wasSheetMode ^ willBeSheetMode) {
            // Back to search: toolbar shown, top offset restored, sheet collapsed and unlocked,
            // and back hidden.
            if (mode == SEARCHING_USERS_MODE) {
                ViewUtils.show(toolbar);
                int top = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_picker_top_offset);
                int left = mainContainer.getPaddingLeft();
                int right = mainContainer.getPaddingRight();
                int bottom = mainContainer.getPaddingBottom();
                mainContainer.setPadding(left, top, right, bottom);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                setSheetLocked(false);
                getPickerActivity().setBackButtonVisibility(View.GONE);
            } else {
                showSearchMode(animate);
            }
        }

        contactsAdapter.sectionsEnabled = isModeDefault();
        // Headers depend on isModeDefault, so rows are rebuilt whenever search mode is entered or
        // left.
        boolean fetchSections = (oldMode == SEARCHING_USERS_MODE) ^ (mode == SEARCHING_USERS_MODE);
        if (fetchSections) {
            reloadResults();
        }

        // Entering selecting mode removes the pending group from the list; leaving it selects the
        // group and scrolls to the top.
        if (pendingGroup != null) {
            if (toAddingPeople) {
                contactsAdapter.removeItem(pendingGroup);
            } else {
                toggleItem(pendingGroup);
                layoutManager.smoothScrollToPosition(contactsList, null, 0);
            }
        }

        updateSendButton();
        updateSelectedVisibility();
        invalidateMenu();
        // The title needs the activity, which is absent while the fragment is detached.
        if (getActivity() != null) {
            updateTitle();
        }
    }

    /**
     * Selecting mode hides both buttons; otherwise send shows when something is selected and
     * cancel when nothing is.
     */
    private void updateSendButton() {
        if (mode == SELECTING_USERS_MODE) {
            ViewUtils.hide(sendButton);
            ViewUtils.hide(cancelButton);
        } else if (contactsAdapter.hasSelection()) {
            ViewUtils.show(sendButton);
            ViewUtils.hide(cancelButton);
        } else {
            ViewUtils.show(cancelButton);
            ViewUtils.hide(sendButton);
        }
        // The message bar is shown only in search mode with send visible; otherwise it collapses
        // and its text is cleared, so a typed message is dropped.
        if (sendButton.getVisibility() != View.VISIBLE || mode != SEARCHING_USERS_MODE) {
            ViewUtils.collapse(messageWrapper);
            messageView.setText(null);
        } else {
            ViewUtils.show(messageWrapper);
        }
    }

    private void updateSelectedVisibility() {
        // Chips show only in selecting mode and only when at least one item is selected.
        if (mode == SELECTING_USERS_MODE && selectedAdapter.getSelectedCount() > 0) {
            ViewUtils.show(selectedContactsContainer);
        } else {
            ViewUtils.hide(selectedContactsContainer);
        }
    }

    /**
     * Adding people takes priority over selecting mode or group creation.
     */
    private void updateTitle() {
        if (getActivity() != null) {
            if (addingPeople) {
                getActivity().setTitle(R.string.add_members_picker_title);
            } else if (mode == SELECTING_USERS_MODE || createGroup) {
                getActivity().setTitle(R.string.chats_new_group_title);
            } else {
                getActivity().setTitle(R.string.chats_select_contact_title);
            }
        }
    }

    /**
     * The group entry is tracked in the results adapter under the fixed GROUP_ID.
     */
    private boolean hasGroupSelection() {
        return contactsAdapter.isSelected(SearchItem.GROUP_ID);
    }

    private boolean isModeDefault() {
        return mode == SEARCHING_USERS_MODE;
    }

    /**
     * During a sync it adds an optional contacts pseudo-header and the syncing row. On Android M
     * and later without READ_CONTACTS, it puts the add-contacts row at index 0 of the whole list.
     * With the permission, the invite row is added only when asked for and the query is not empty.
     * Before M, the invite row is always added.
     */
    private void addSpecialItems(List<ContactItem> list, boolean displayContactsGroup, boolean addInviteItem) {
        if (isSyncing()) {
            if (displayContactsGroup) {
                list.add(createContactsItem());
            }
            list.add(createResult(SearchItem.SYNCING_ID, R.string.syncing_title));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!VersionCompatibilityUtils.get().hasPermission("android.permission.READ_CONTACTS")) {
                list.add(0, createResult(SearchItem.ADD_CONTACTS_ID, R.string.chat_contact_picker_add_contacts));
            } else if (!addInviteItem || TextUtils.isEmpty(prefix)) {
                return;
            } else {
                if (displayContactsGroup) {
                    list.add(createContactsItem());
                }
                list.add(createInviteItem());
            }
        } else {
            if (displayContactsGroup) {
                list.add(createContactsItem());
            }
            list.add(createInviteItem());
        }
    }

    private ContactResult createResult(String id, int label) {
        return new ContactResult(id, getContext().getString(label));
    }

    /**
     * Marks the invite row with consumeClickEvents set to true, unlike the other rows built here.
     */
    private ContactResult createInviteItem() {
        ContactResult result = createResult(SearchItem.INVITE_ID, R.string.friends_invite_title);
        result.consumeClickEvents = true;
        return result;
    }

    /**
     * A pseudo-header reusing the contacts title under HEADER_ID.
     */
    private ContactResult createContactsItem() {
        return createResult(SearchItem.HEADER_ID, R.string.chats_contacts_list_view_name);
    }

    /**
     * Guarded by the same lock as setSyncing and reloadResults.
     */
    private synchronized boolean isSyncing() {
        return syncing;
    }

    final synchronized void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Rebuilds headers for the new mode from the rows already shown: the section is reset, the
     * rows are re-sectioned, and they are put back. They are copied before clearResults, because
     * clearing empties the adapter.
     */
    private synchronized void reloadResults() {
        ArrayList<ContactItem> newItems = new ArrayList();
        currentSection = null;
        addSectionedResults(newItems, contactsAdapter.getItems(), false);
        clearResults();
        contactsAdapter.setItems(newItems);
    }

    /**
     * Resets currentSection too, so the next page starts its headers afresh.
     */
    private void clearResults() {
        contactsAdapter.clear();
        currentSection = null;
    }

    private void invalidateMenu() {
        // Skipped while the fragment is detached, when there is no activity menu to refresh.
        if (isAdded() && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public final boolean onBackPressed() {
        if (mode != SELECTING_USERS_MODE || addingPeople || createGroup) {
            return false;
        }
        updateMode(false, true);
        return true;
    }

    private void requestContactsPermission() {
        FragmentActivity activity = getActivity();
        PermissionResultCallback callback = new PermissionResultCallback() {
            @Override
            @SuppressLint({"MissingPermission"})
            public final void onPermissionResult(boolean permissionWasGranted) {
                // A granted permission starts a sync, which later rebuilds the list through the
                // sync listener.
                if (permissionWasGranted) {
                    ContactSelector.sync();
                }
            }
        };
        // Before Android M, the callback gets false and no sync starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPermissionResult(false);
            return;
        }
        // Sets up the explanation dialog shown before the request, the retry dialog shown after a
        // denial, and the dialog that leads to settings; the settings listener gets this fragment
        // so onOpenPermissionSettings can set the flag.
        PermissionRequester requestPermission = new PermissionRequester("android.permission.READ_CONTACTS", activity, RequestPermissionActivity.READ_CONTACTS_REQUEST_CODE);
        requestPermission.callback = callback;
        requestPermission.setPreRequestDialog(
                R.string.chats_explain_permission_pre_request_msg,
                R.string.continue_btn,
                R.string.not_now_btn_label,
                R.drawable.permission_artwork_collaboration,
                new ContactsPermissionPreRequestListener(activity, true, callback, requestPermission)
                );
        int titleRes = R.string.permission_non_granted_dlg_title;
        int messageRes = R.string.chats_explain_permission_post_request_msg;
        int retryRes = R.string.retry_btn_label;
        int confirmRes = R.string.i_am_sure_btn_label;
        String postRequestMessage = null;
        if (messageRes > 0) {
            postRequestMessage = AppContext.get().getString(messageRes);
        }
        requestPermission.setPostRequestDialog(titleRes, postRequestMessage, retryRes, confirmRes, null);
        String settingsMessage = AppContext.get().getString(R.string.permission_contacts_not_granted_dlg_msg,
                AppContext.get().getString(R.string.app_name));
        requestPermission.setSettingsDialog(R.string.permission_non_granted_dlg_title, settingsMessage,
                R.string.open_settings_dlg_btn, R.string.cancel, new ContactsPermissionSettingsListener(activity, this));
        // The system request runs at once when the platform wants a rationale or the user was
        // asked before; otherwise the explanation dialog comes first.
        if (requestPermission.shouldShowRationale() || RequestPermissionPrefsUtils.wasAsked(RequestPermissionPrefsUtils.Key.ChatsAddContacts)) {
            requestPermission.request();
        } else {
            requestPermission.showPreRequestDialog();
        }
    }

    private void showInvites() {
        AbsInvitesFragment.showInvitesDialogWithCallback(getActivity(), new ItemsListenerHolder(this));
    }

    @Override
    public final void onOpenPermissionSettings() {
        permissionRequested = true;
    }

    /**
     * A text of 0 keeps the current label; the view must exist, because the progress views are
     * looked up on each call.
     */
    final void setProgressVisible(boolean visible, int text) {
        if (text != 0) {
            ((TextView) getView().findViewById(R.id.progress_text)).setText(text);
        }
        getView().findViewById(R.id.progress_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * EXPANDED with a pending focus opens the keyboard once. COLLAPSED hides the keyboard and
     * drops the pending focus. HIDDEN cancels the picker.
     */
    private final class SheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        boolean pendingFocus;

        @Override
        public final void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public final void onStateChanged(View bottomSheet, int newState) {
            // A pending focus from a tap on the search field opens the keyboard once the sheet is
            // fully expanded.
            if (pendingFocus && newState == BottomSheetBehavior.STATE_EXPANDED) {
                showKeyboard();
                pendingFocus = false;
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                if (getContext() != null) {
                    InputMethodManager manager = (InputMethodManager) getContext().getSystemService("input_method");
                    if (manager != null) {
                        manager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                }
                pendingFocus = false;
            } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                cancelPicker();
            }
        }

        /**
         * Focus is requested first, so the input method has a focused view to attach to.
         */
        final void showKeyboard() {
            searchView.requestFocusFromTouch();
            if (getContext() != null) {
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService("input_method");
                if (manager != null) {
                    manager.showSoftInput(searchView, 0);
                }
            }
        }
    }
}
