/*
 * Lists installed and downloadable spell-check dictionaries and lets the user download, cancel or
 * remove them. buildDictionaryList makes one flat list: an "installed" header, the installed
 * names, an "available" header, then catalog names that are not installed; DictionaryAdapter
 * renders it. A local broadcast receiver, live from onStart to onStop, takes status updates from
 * the download service, records each dictionary's progress, refreshes the matching visible row and
 * rebuilds the list when a download finishes. Row clicks first check the QUICK_SPELL feature, then
 * start a download, offer to cancel the one in progress, or offer removal through the dialog
 * listener classes.
 */
package com.dalnevia.office.spellcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mb.mon.MonetizationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.FeatureNotSupportedDialog;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.spellchecker.core.DictionaryNames;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.spellcheck.ude.DictionaryListItem;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.spellchecker.DictionaryCatalog;
import com.dalnevia.spellchecker.DictionaryStorage;
import com.dalnevia.spellchecker.SCDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SpellCheckDictionariesFragment extends Fragment
{
    /**
     * Holds the name from the latest status broadcast and is cleared on finished, cancelled or
     * error. The click handler compares against it to decide between a cancel prompt and a new
     * download.
     */
    private String downloadingDictionary;
    /**
     * Only the cancel-download prompt is stored here, so a finished download can dismiss it if it
     * is still open.
     */
    private AlertDialog progressDialog;
    /**
     * Keeps the last reported status for each dictionary name. It outlives list rebuilds and row
     * recycling, so getView can redraw progress for rows that scroll back into view; entries are
     * never removed.
     */
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();
    private ListView listView;

    DictionaryDownloadReceiver receiver;
    /**
     * Package-private because RemoveDictionaryListener rebuilds the list through it.
     */
    DictionaryAdapter adapter;

    public SpellCheckDictionariesFragment() {}

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.dalnevia.spellchecker.DICTIONARY_DOWNLOAD_STATUS");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new DictionaryDownloadReceiver();
        // Registration is paired with onStop, so broadcasts sent while the fragment is stopped are
        // not seen and downloadStates keeps the last status received before that.
        AppContext.registerLocalReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            AppContext.unregisterLocalReceiver(receiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage is set up from the saved dictionary setting before onCreateView builds the list
        // with new DictionaryStorage instances.
        DictionaryStorage.initialize(SpellCheckPreferences.getDictionarySetting(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.spellcheck_dictionaries, container, false);
        listView = (ListView) root.findViewById(R.id.spellcheck_dicts);

        ArrayList<DictionaryListItem> dictionaries = buildDictionaryList();
        adapter = new DictionaryAdapter(getContext(), dictionaries);
        listView.setAdapter(adapter);

        return root;
    }

    /**
     * Example: installed [en, de] and catalog [en, fr, de] give [installed header, en, de,
     * available header, fr]. getView tells the headers apart from entries only by comparing text
     * with the two header strings.
     */
    final ArrayList<DictionaryListItem> buildDictionaryList()
    {
        ArrayList<DictionaryListItem> dictionaries = new ArrayList<>();
        DictionaryStorage dictionaryStorage = new DictionaryStorage(getContext());
        ArrayList<String> installedDictionaries = new ArrayList<>(Arrays.asList(dictionaryStorage.getInstalledDictionaries()));
        dictionaries.add(DictionaryListItem.createHeader(getString(R.string.pref_dicts_intalled)));
        for (String name : installedDictionaries) {
            dictionaries.add(new DictionaryListItem(name));
        }
        ArrayList<String> available = new ArrayList<>(Arrays.asList(DictionaryCatalog.getAvailableDictionaries(getContext())));
        for (String i : installedDictionaries) {
            // remove(Object) drops only the first equal entry, so a name listed twice in the
            // catalog would stay in the available section once.
            available.remove(i);
        }
        dictionaries.add(DictionaryListItem.createHeader(getString(R.string.pref_dicts_available)));
        for (String name : available) {
            dictionaries.add(new DictionaryListItem(name));
        }
        return dictionaries;
    }

    /**
     * Searches only rows on screen, since only those exist as ListView children, and matches by
     * the dictName kept in each row's ViewHolder. It returns null when the row is scrolled off,
     * and that row then picks up its progress from downloadStates when getView binds it.
     */
    public final View findDictionaryView(String dictName) {
        View view = null;
        if (this.listView != null) {
            int first = this.listView.getFirstVisiblePosition();
            int last = this.listView.getLastVisiblePosition();
            for (int p = first; p <= last; p++) {
                // Children are indexed from the first visible row. For example, with first = 5,
                // position 7 is child 2.
                view = this.listView.getChildAt(p - first);
                if (view != null && view.getTag() != null && ((DictionaryAdapter.ViewHolder) view.getTag()).dictName.equals(dictName)) {
                    return view;
                }
            }
        }
        return null;
    }

    public final class DictionaryDownloadReceiver extends BroadcastReceiver
    {
        @Override public final void onReceive(Context context, Intent intent)
        {
            new StringBuilder("got update: ").append(intent);
            if (intent != null && intent.getAction().equals("com.dalnevia.spellchecker.DICTIONARY_DOWNLOAD_STATUS")) {
                String dictName = intent.getStringExtra("dictionary");
                // Every status broadcast marks its dictionary as the one downloading. The
                // finished, cancelled and error branches below clear it again, so it stays set
                // only while updates are still in progress.
                downloadingDictionary = dictName;
                String download_state = intent.getStringExtra("state");
                int percentage = intent.getIntExtra("percentage", 0);
                new StringBuilder("dict : ").append(dictName).append(", state: ").append(download_state).append(", percentage: ").append(percentage);
                downloadStates.put(dictName, new DownloadStatus(download_state, percentage));

                View view = findDictionaryView(dictName);
                if (view != null) {
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.dict_progressbar);
                    if (progressBar != null) {
                        // The bar hides at 0 or below and at 100 or above and shows only for
                        // values strictly between. For example, 45 shows a bar at 45 and 100 hides
                        // it; getView uses the same rule.
                        if (percentage <= 0 || percentage >= 100) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(percentage);
                        }
                    }
                }

                if (SCDownloadService.DOWNLOAD_STATES.FINISHED.toString().equals(download_state)) {
                    downloadingDictionary = null;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Rebuilding after a finished download moves that dictionary from the
                    // available section to the installed section.
                    adapter.clear();
                    adapter.addAll(buildDictionaryList());
                } else if (SCDownloadService.DOWNLOAD_STATES.CANCELLED.toString().equals(download_state)) {
                    downloadingDictionary = null;
                } else if (SCDownloadService.DOWNLOAD_STATES.ERROR.toString().equals(download_state)) {
                    downloadingDictionary = null;
                }
            }
        }
    }

    private final class DownloadStatus
    {
        public int percentage;
        public String state;

        public DownloadStatus(String state, int percentage)
        {
            this.percentage = percentage;
            this.state = state;
        }
    }

    public final class DictionaryAdapter extends ArrayAdapter<DictionaryListItem>
    {
        /**
         * The badge is made once per adapter and only when QUICK_SPELL cannot run. Otherwise it is
         * null, and entries get no foreground.
         */
        private final BitmapDrawable adBadge = FeaturesCheck.canRun(FeaturesCheck.QUICK_SPELL) ? null : MonetizationUtils.createPremiumBadge(24, 0, 16);

        public DictionaryAdapter(Context context, ArrayList<DictionaryListItem> dictionaries)
        {
            super(context, R.layout.spellcheck_dictionary, dictionaries);
            if (adBadge != null) {
                adBadge.setGravity(0x800015);
            }
        }

        /**
         * Caches a row's subviews. dictName is reset on every bind because rows are recycled, and
         * findDictionaryView relies on it being current.
         */
        private final class ViewHolder
        {
            TextView nameView;
            TextView headerView;
            View separatorView;
            ProgressBar dictProgressBar;
            String dictName;
        }

        @Override public final View getView(final int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            final DictionaryListItem item = getItem(position);
            // Fallback progress for names with no recorded status. Since 0 hides the bar, such
            // rows show no progress.
            int percentage = 0;

            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.spellcheck_dictionary, parent, false);
                holder.nameView = (TextView) view.findViewById(R.id.dictName);
                holder.headerView = (TextView) view.findViewById(R.id.dictHeader);
                holder.separatorView = view.findViewById(R.id.dictSeparator);
                holder.dictProgressBar = (ProgressBar) view.findViewById(R.id.dict_progressbar);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String availableStr = getString(R.string.pref_dicts_available);
            String installedStr = getString(R.string.pref_dicts_intalled);
            holder.dictName = item.name;

            // Only the "available" header shows the separator, which sets it apart from the
            // installed section above. Every other row hides it, which matters for recycled views.
            if (item.toString().equals(availableStr)) {
                holder.separatorView.setVisibility(View.VISIBLE);
            } else {
                holder.separatorView.setVisibility(View.GONE);
            }
            // update view based on dictionary name
            if (item.toString().equals(availableStr) || item.toString().equals(installedStr)) {
                // these are headers
                holder.headerView.setText(item.toString());
                // Header rows drop the foreground badge and the click listener, because a recycled
                // view may still carry them from an entry.
                holder.headerView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.GONE);
                holder.dictProgressBar.setVisibility(View.GONE);
                VersionCompatibilityUtils.get().setForeground(view, (Drawable) null);
                view.setOnClickListener(null);
            } else {
                // these are entries
                holder.nameView.setText(item.toString());
                holder.headerView.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                // Entries get the badge (null when QUICK_SPELL can run) and a click handler that
                // decides what to do at click time.
                VersionCompatibilityUtils.get().setForeground(view, adBadge);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override public final void onClick(View v)
                    {
                        final DictionaryListItem clicked_item = getItem(position);
                        new StringBuilder("clicked on ").append(clicked_item);

                        final DictionaryStorage dictStorage = new DictionaryStorage(SpellCheckDictionariesFragment.this.getContext());
                        // The installed set is read again at click time, so the choice reflects
                        // downloads or removals made after the row was bound.
                        ArrayList<String> installedDictionaries = new ArrayList<>(Arrays.asList(dictStorage.getInstalledDictionaries()));
                        // Without QUICK_SPELL every entry click shows the not-supported dialog,
                        // whether or not the dictionary is installed.
                        if (!FeaturesCheck.canRun(FeaturesCheck.QUICK_SPELL)) {
                            DialogUtils.show(new FeatureNotSupportedDialog(getActivity(), false, FeaturesCheck.QUICK_SPELL));
                        } else if(!installedDictionaries.contains(clicked_item.name)) {
                            // Only the dictionary last reported as downloading gets the cancel
                            // prompt. Clicking any other uninstalled name starts a download
                            // directly.
                            if (downloadingDictionary != null && downloadingDictionary.equals(clicked_item.name)) {
                                progressDialog = new AlertDialog.Builder(getActivity(), R.style.UserDictionaryFragmentAlertDialog)
                                        .setMessage(R.string.spell_check_download_dictionary_cancel)
                                        .setNegativeButton(R.string.cancel, new KeepDownloadListener(SpellCheckDictionariesFragment.this))
                                        .setPositiveButton(R.string.save_dialog_discard_button, new CancelDownloadListener(SpellCheckDictionariesFragment.this, dictStorage, clicked_item))
                                        .create();
                                DialogUtils.show(progressDialog);
                            } else {
                                dictStorage.downloadDictionary(clicked_item.name);
                            }
                        } else {
                            // An installed dictionary gets a confirmation dialog before removal.
                            DialogUtils.show(new AlertDialog.Builder(getActivity(), R.style.UserDictionaryFragmentAlertDialog)
                                            .setMessage(R.string.spell_check_remove_dictionary)
                                            .setNegativeButton(R.string.cancel, new KeepDictionaryListener(SpellCheckDictionariesFragment.this))
                                            .setPositiveButton(R.string.remove, new RemoveDictionaryListener(SpellCheckDictionariesFragment.this, dictStorage, clicked_item))
                                            .create()
                            );
                        }
                    }
                });
            }

            // Progress comes from the recorded status rather than from the recycled view, so each
            // row shows its own dictionary's state.
            DownloadStatus dictStatus = downloadStates.get(item.name);
            int progress = (dictStatus != null) ? dictStatus.percentage : percentage;
            View bitmapScrim = view != null ? view.findViewById(R.id.dict_progressbar) : null;
            if (bitmapScrim != null) {
                if (progress <= 0 || progress >= 100) {
                    ((ProgressBar) bitmapScrim).setVisibility(View.GONE);
                } else {
                    ((ProgressBar) bitmapScrim).setVisibility(View.VISIBLE);
                    ((ProgressBar) bitmapScrim).setProgress(progress);
                }
            }
            return view;
        }
    }

    /**
     * Handles the discard button of the cancel prompt. It checks the name against the catalog and
     * stops if the name is not valid; otherwise it sends a CANCEL command to SCDownloadService.
     */
    static final class CancelDownloadListener implements DialogInterface.OnClickListener
    {
        final SpellCheckDictionariesFragment fragment;

        final DictionaryStorage storage;
        final DictionaryListItem item;

        CancelDownloadListener(SpellCheckDictionariesFragment fragment, DictionaryStorage storage, DictionaryListItem item)
        {
            this.fragment = fragment;
            this.storage = storage;
            this.item = item;
        }

        @Override public final void onClick(DialogInterface dialog, int which)
        {
            DictionaryStorage dictStorage = storage;
            String dictName = item.name;
            if (!DictionaryCatalog.isValidDictionary(DictionaryNames.parse(dictName), dictStorage.context)) {
                new StringBuilder().append(dictName).append(" is not a valid dictionary.");
                return;
            }
            // cancel the current download
            Intent intent = new Intent(dictStorage.context, SCDownloadService.class);
            // With no name, the intent carries the autoDownload flag instead of a dictionary name.
            if (dictName == null) {
                intent.putExtra("autoDownload", "true");
            } else {
                // Hyphens become underscores in the name sent to the service; for example, "en-US"
                // is sent as "en_US".
                intent.putExtra("downloadDictName", dictName.replace("-", "_"));
            }
            intent.putExtra("download_command", SCDownloadService.COMMANDS.CANCEL.toString());
            dictStorage.context.startService(intent);
        }
    }

    /**
     * Does nothing on its own, so the download keeps running; pressing the button simply closes
     * the prompt.
     */
    static final class KeepDownloadListener implements DialogInterface.OnClickListener
    {
        final SpellCheckDictionariesFragment fragment;

        KeepDownloadListener(SpellCheckDictionariesFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override public final void onClick(DialogInterface dialog, int which)
        {
        }
    }

    /**
     * Deletes the dictionary file from the storage folder, named "main_" + name + ".jet" (for
     * example "de" gives main_de.jet), then rebuilds the adapter's list from storage.
     */
    static final class RemoveDictionaryListener implements DialogInterface.OnClickListener
    {
        final SpellCheckDictionariesFragment fragment;

        final DictionaryStorage storage;
        final DictionaryListItem item;

        RemoveDictionaryListener(SpellCheckDictionariesFragment fragment, DictionaryStorage storage, DictionaryListItem item)
        {
            this.fragment = fragment;
            this.storage = storage;
            this.item = item;
        }

        @Override public final void onClick(DialogInterface dialog, int which)
        {
            DictionaryStorage dictStorage = storage;
            String dictName = item.name;
            File file = new File(dictStorage.getDictionaryFolder() + File.separator + "main_" + dictName + ".jet");
            if (file.exists()) {
                file.delete();
            }
            fragment.adapter.clear();
            fragment.adapter.addAll(fragment.buildDictionaryList());
        }
    }

    /**
     * Does nothing on its own, so the dictionary stays installed and pressing the button only
     * closes the dialog.
     */
    static final class KeepDictionaryListener implements DialogInterface.OnClickListener
    {
        final SpellCheckDictionariesFragment fragment;

        KeepDictionaryListener(SpellCheckDictionariesFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override public final void onClick(DialogInterface dialog, int which)
        {
        }
    }
}
