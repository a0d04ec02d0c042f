package com.dalnevia.office.excel.spellcheck;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnevia.android.ui.TextDrawable;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.async.AsyncLoader;
import com.dalnevia.office.excel.tableView.SearchRequest;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.spellcheck.SpellCheckLanguage;
import com.dalnevia.office.spellcheck.SpellCheckPreferences;
import com.dalnevia.office.ui.SpellCheckLanguageRecyclerViewAdapter;
import com.dalnevia.office.ui.SpellCheckSuggestionAdapter;
import com.dalnevia.office.ui.TextItemsAdapter;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.spellchecker.DictionaryManager;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.registration2.FeatureNotSupportedDialog;
import com.fenlerel.registration2.FeaturesCheck;

import org.apache.poi.hssf.usermodel.HSSFCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The spreadsheet's spell check: the misspelled word of the edited text that the cell popup bar
 * offers (the candidate), its suggestions, the languages, the user's own words and the ignored
 * ones, and the run over the sheet's text cells (Review > Check spelling, next or previous).
 * The result it loads is the list of misspelled words of the checked text.
 * <p>
 * The program has no checking engine (its downloaded dictionaries serve the dictionary lookup),
 * so every word counts as spelled right and no word is marked.
 */
public abstract class SpellChecker extends AsyncLoader<List<String>>
{
    /** The most suggestions the bar lists. */
    private static final int MAX_SUGGESTIONS = 5;
    /** Cells looked at in one step of a run, between which the UI thread is free. */
    private static final int CELLS_PER_STEP = 500;

    /** The misspelled word the bar offers: where it stands in its editor, or in its cell. */
    public static final class Candidate
    {
        public final EditText view;
        public final int start;
        public final int end;
        public final String word;
        public final int row;
        public final int column;

        public Candidate(EditText view, int start, int end, String word, int row, int column)
        {
            this.view = view;
            this.start = start;
            this.end = end;
            this.word = word;
            this.row = row;
            this.column = column;
        }
    }

    /** The words the candidate can be changed to ("change all" needs one). */
    public static final class Replacements
    {
        private final List<String> words = new ArrayList<String>();

        public int getCount()
        {
            return words.size();
        }

        public String getItem(int position)
        {
            return words.get(position);
        }
    }

    /** Suggestions already worked out, by word; dropped with the checker. */
    public static final class SuggestionCache
    {
        private final HashMap<String, List<String>> byWord = new HashMap<String, List<String>>();

        public List<String> get(String word)
        {
            return byWord.get(word);
        }

        public void put(String word, List<String> suggestions)
        {
            byWord.put(word, suggestions);
        }

        public void release()
        {
            byWord.clear();
        }
    }

    /**
     * A run over the sheet's text cells from the cell it stands at, forward (Next: interactive) or
     * backward (Previous). It stops at the first misspelled word, which becomes the candidate with
     * its cell selected; the next start goes on from the following cell.
     */
    public final class Session
    {
        /** Forward (Next) when true, backward (Previous) when false. */
        public boolean interactive = true;
        private int row;
        private int column;
        /** The cell it stands at is still to be looked at (a new run). */
        private boolean fresh;

        Session(int row, int column)
        {
            this.row = row;
            this.column = column;
            fresh = true;
        }

        /** Starts the run where the given session stands (itself to go on). */
        public void start(Session from)
        {
            row = from.row;
            column = from.column;
            fresh = from.fresh;
            interactive = from.interactive;
            ExcelViewer viewer = getViewer();
            TableView tableView = viewer != null ? viewer.getTableView() : null;
            sheet = tableView != null ? tableView.getTableSheet() : null;
            if (sheet == null)
                return;
            checking = true;
            runHandler.post(step);
        }

        private final Runnable step = new Runnable()
        {
            @Override
            public void run()
            {
                if (!checking || sheet == null)
                    return;
                int lastRow = sheet.getLastRow();
                int lastColumn = sheet.getLastColumn();
                for (int i = 0; i < CELLS_PER_STEP; i++)
                {
                    if (!fresh && !advance(lastRow, lastColumn))
                    {
                        finish(true);
                        return;
                    }
                    fresh = false;
                    if (row <= lastRow && checkCell(row, column))
                    {
                        finish(false);
                        return;
                    }
                }
                runHandler.post(this);
            }
        };

        /** Moves to the next cell in the run's direction; false past the sheet's end. */
        private boolean advance(int lastRow, int lastColumn)
        {
            if (interactive)
            {
                if (++column > lastColumn)
                {
                    column = 0;
                    row++;
                }
                return row <= lastRow;
            }
            if (--column < 0)
            {
                column = lastColumn;
                row--;
            }
            return row >= 0;
        }

        private boolean checkCell(int cellRow, int cellColumn)
        {
            HSSFCell cell = sheet.getCell(cellRow, cellColumn);
            if (cell == null || cell.c != HSSFCell.STRING)
                return false;
            String text = cell.r();
            int[] word = findMisspelled(text);
            if (word == null)
                return false;
            candidate = new Candidate(null, word[0], word[1], text.substring(word[0], word[1]), cellRow, cellColumn);
            updateSuggestions();
            ExcelViewer viewer = getViewer();
            if (viewer != null && viewer.getTableView() != null)
                viewer.getTableView().moveToCell(cellRow, cellColumn);
            return true;
        }

        private void finish(boolean done)
        {
            checking = false;
            if (done)
                session = null;
            ExcelViewer viewer = getViewer();
            if (done && viewer != null && viewer.activity != null)
                Toast.makeText(viewer.activity, R.string.excel_spell_check_done, Toast.LENGTH_SHORT).show();
        }
    }

    /** The word the bar offers now, or null. */
    public Candidate candidate;
    /** The sheet a run goes over, and the selection it started from. */
    public TableSheet sheet;
    public Selection selection;
    /** The spell-check languages: each a language and the name shown for it. */
    public ArrayList<Pair<SpellCheckLanguage, CharSequence>> items;
    /** Reads the installed dictionaries into the languages. */
    public AsyncTask<Void, Void, ArrayList<Pair<SpellCheckLanguage, CharSequence>>> loadTask;
    public SuggestionCache cache = new SuggestionCache();
    /** The language button's picture: the selected language's short name. */
    public Drawable icon;

    private final Handler runHandler = new Handler();
    private final Replacements replacements = new Replacements();
    private final Set<String> ignored = new HashSet<String>();
    private SpellCheckSuggestionAdapter suggestionAdapter;
    private SpellCheckLanguageRecyclerViewAdapter languageAdapter;
    private String language = Locale.getDefault().getLanguage();
    private Session session;
    private boolean checking;

    public abstract ExcelViewer getViewer();

    /** The text a load checks; read on the UI thread when the load starts. */
    protected abstract CharSequence getCheckedText();

    private CharSequence checkedText;

    @Override
    public void load()
    {
        checkedText = getCheckedText();
        super.load();
    }

    @Override
    protected List<String> loadInBackground()
    {
        ArrayList<String> misspelled = new ArrayList<String>();
        String text = checkedText != null ? checkedText.toString() : "";
        int from = 0;
        int[] word;
        while ((word = findMisspelled(text.substring(from))) != null)
        {
            misspelled.add(text.substring(from + word[0], from + word[1]));
            from += word[1];
        }
        return misspelled;
    }

    /**
     * Whether the word, taken from the text of the view, is misspelled; if so it becomes the
     * candidate the bar offers, with its suggestions.
     */
    public boolean isMisspelled(EditText view, String word)
    {
        if (word == null || !isMisspelledWord(word.trim()))
            return false;
        word = word.trim();
        int start = view != null ? Math.min(view.getSelectionStart(), view.getSelectionEnd()) : 0;
        int end = view != null ? Math.max(view.getSelectionStart(), view.getSelectionEnd()) : word.length();
        if (view != null && end - start != word.length())
        {
            int at = view.getText().toString().indexOf(word);
            start = Math.max(at, 0);
            end = start + word.length();
        }
        candidate = new Candidate(view, start, end, word, -1, -1);
        updateSuggestions();
        return true;
    }

    /** The start and end of the first misspelled word of the text, or null. */
    final int[] findMisspelled(String text)
    {
        int length = text.length();
        int i = 0;
        while (i < length)
        {
            while (i < length && !Character.isLetter(text.charAt(i)))
                i++;
            int start = i;
            while (i < length && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '\''))
                i++;
            if (i > start && isMisspelledWord(text.substring(start, i)))
                return new int[]{start, i};
        }
        return null;
    }

    private boolean isMisspelledWord(String word)
    {
        if (word.length() == 0 || ignored.contains(word) || getUserWords().contains(word))
            return false;
        return !isKnownWord(word, language);
    }

    /** The checking engine's answer; there is none, so every word counts as known. */
    private static boolean isKnownWord(String word, String language)
    {
        return true;
    }

    /** The checking engine's suggestions for the word; there is none, so there are none. */
    private static List<String> suggest(String word, String language)
    {
        return Collections.emptyList();
    }

    private void updateSuggestions()
    {
        replacements.words.clear();
        if (candidate != null)
        {
            List<String> found = cache.get(candidate.word);
            if (found == null)
            {
                found = suggest(candidate.word, language);
                cache.put(candidate.word, found);
            }
            replacements.words.addAll(found);
        }
        SpellCheckSuggestionAdapter adapter = getSuggestionAdapter();
        adapter.setItems(replacements.words);
        if (replacements.getCount() > 0)
            adapter.setSelectedItem(replacements.getItem(0));
    }

    public final String getMisspelledWord()
    {
        return candidate != null ? candidate.word : null;
    }

    public final Replacements getReplacements()
    {
        return replacements;
    }

    /** The suggestions for the candidate; a tap on one puts it in place of the word. */
    public final SpellCheckSuggestionAdapter getSuggestionAdapter()
    {
        if (suggestionAdapter == null)
        {
            suggestionAdapter = new SpellCheckSuggestionAdapter(MAX_SUGGESTIONS);
            suggestionAdapter.itemsContainer = new TextItemsAdapter.ItemsContainer()
            {
                @Override
                public void onItemSelected(Object item)
                {
                    ExcelViewer viewer = getViewer();
                    if (viewer != null && candidate != null && candidate.view != null && item != null)
                        viewer.replaceWord(candidate.view, item.toString());
                }
            };
        }
        return suggestionAdapter;
    }

    public final CharSequence getSelectedSuggestion()
    {
        return suggestionAdapter != null
                ? (CharSequence) suggestionAdapter.getItem(suggestionAdapter.selectedPosition) : null;
    }

    /** Puts the word in place of the candidate in the view (the text around it stays). */
    public final void replace(EditText view, String word)
    {
        Candidate c = candidate;
        if (view == null || word == null)
            return;
        Editable text = view.getText();
        int start;
        int end;
        if (c != null && c.view == view && c.end <= text.length()
                && text.subSequence(c.start, c.end).toString().equals(c.word))
        {
            start = c.start;
            end = c.end;
        }
        else
        {
            start = Math.min(view.getSelectionStart(), view.getSelectionEnd());
            end = Math.max(view.getSelectionStart(), view.getSelectionEnd());
            if (start < 0)
                return;
        }
        text.replace(start, end, word);
        view.setSelection(start + word.length());
        candidate = null;
    }

    /** The candidate is taken as correct from now on, in every text (the user's dictionary). */
    public final void addToDictionary()
    {
        if (candidate == null)
            return;
        Set<String> words = new TreeSet<String>(getUserWords());
        words.add(candidate.word);
        PreferenceFactory.get("user_dictionary").edit().putStringSet("words", words).apply();
        candidate = null;
    }

    /** The candidate is taken as correct for as long as this workbook is open. */
    public final void ignoreAll()
    {
        if (candidate == null)
            return;
        ignored.add(candidate.word);
        candidate = null;
    }

    /**
     * The candidate changes to the selected suggestion in its editor and in every text cell of
     * the sheet (the viewer's replace all, which can be undone).
     */
    public final void changeAll()
    {
        Candidate c = candidate;
        CharSequence suggestion = getSelectedSuggestion();
        ExcelViewer viewer = getViewer();
        if (c == null || suggestion == null || viewer == null)
            return;
        if (c.view != null)
            replace(c.view, suggestion.toString());
        viewer.replaceAll(new SearchRequest(c.word, suggestion.toString(), true, false, true));
        candidate = null;
    }

    private static Set<String> getUserWords()
    {
        return PreferenceFactory.get("user_dictionary").getStringSet("words", Collections.<String>emptySet());
    }

    /** Spell check is a premium feature: locked while the licence does not let it run. */
    public final boolean isLocked()
    {
        return !FeaturesCheck.canRun(FeaturesCheck.QUICK_SPELL);
    }

    /** Shows what unlocks the feature (the upgrade prompt); the licence check decides. */
    public final void unlock()
    {
        ExcelViewer viewer = getViewer();
        if (viewer != null && viewer.activity != null && isLocked())
            DialogUtils.show(new FeatureNotSupportedDialog(viewer.activity, false, FeaturesCheck.QUICK_SPELL));
    }

    /** The languages to pick from (the user's and the installed dictionaries'), the checked one selected. */
    public final SpellCheckLanguageRecyclerViewAdapter getLanguageAdapter()
    {
        if (items == null)
            return null;
        if (languageAdapter == null)
        {
            languageAdapter = new SpellCheckLanguageRecyclerViewAdapter();
            languageAdapter.itemsContainer = new TextItemsAdapter.ItemsContainer()
            {
                @Override
                public void onItemSelected(Object item)
                {
                    setLanguage(((SpellCheckLanguage) ((Pair<?, ?>) item).first).shortName);
                }
            };
        }
        languageAdapter.setItems(items);
        for (Pair<SpellCheckLanguage, CharSequence> item : items)
            if (item.first.shortName.equals(language))
                languageAdapter.setSelectedItem(item);
        return languageAdapter;
    }

    public final String getLanguage()
    {
        return language;
    }

    /** Checks in the language from now on: the marks and suggestions are worked out again. */
    public void setLanguage(String code)
    {
        if (code == null || code.equals(language))
            return;
        language = code;
        icon = null;
        cache.release();
        updateSuggestions();
        load();
    }

    /** The language button's picture: the checked language's short name. */
    public final Drawable getLanguageIcon()
    {
        if (icon == null)
        {
            ExcelViewer viewer = getViewer();
            if (viewer == null || viewer.activity == null)
                return null;
            Context context = viewer.activity;
            float density = context.getResources().getDisplayMetrics().density;
            TextDrawable drawable = new TextDrawable(language, 12 * density);
            drawable.setTextColor(0xff000000);
            drawable.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            drawable.centerText();
            int size = Math.round(24 * density);
            drawable.setBounds(0, 0, size, size);
            drawable.updateTextLayout();
            icon = drawable;
        }
        return icon;
    }

    /** Reads the languages: the user's spell-check languages and those of the installed dictionaries. */
    public final void loadLanguages(final Context context)
    {
        if (loadTask != null || items != null)
            return;
        loadTask = new AsyncTask<Void, Void, ArrayList<Pair<SpellCheckLanguage, CharSequence>>>()
        {
            @Override
            protected ArrayList<Pair<SpellCheckLanguage, CharSequence>> doInBackground(Void... params)
            {
                TreeSet<String> codes = new TreeSet<String>(SpellCheckPreferences.getLanguages());
                codes.add(language);
                for (String dictionary : new DictionaryManager(context).getInstalledDictionaries())
                    codes.add(dictionary.split("[_-]")[0]);
                ArrayList<Pair<SpellCheckLanguage, CharSequence>> list = new ArrayList<Pair<SpellCheckLanguage, CharSequence>>();
                for (String code : codes)
                    list.add(new Pair<SpellCheckLanguage, CharSequence>(new SpellCheckLanguage(code),
                            new Locale(code).getDisplayLanguage()));
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Pair<SpellCheckLanguage, CharSequence>> list)
            {
                if (loadTask != this)
                    return;
                loadTask = null;
                items = list;
                onLanguagesLoaded();
            }
        };
        loadTask.execute();
    }

    /** Told on the UI thread when the languages are read. */
    protected void onLanguagesLoaded()
    {
    }

    public final boolean isChecking()
    {
        return checking;
    }

    /** Stops the run over the sheet where it stands. */
    public final void stop()
    {
        checking = false;
        runHandler.removeCallbacksAndMessages(null);
    }

    /** The run over the sheet: the one that stopped, to go on, or a new one from the selected cell. */
    public final Session getSession()
    {
        ExcelViewer viewer = getViewer();
        TableView tableView = viewer != null ? viewer.getTableView() : null;
        Selection current = tableView != null ? tableView.getSelection() : null;
        if (current == null)
            return null;
        // A run goes on from the cell it stopped at while that cell is still selected; else a new
        // run starts at the selected cell, which it looks at first.
        if (session == null || session.row != current.top || session.column != current.left)
        {
            session = new Session(current.top, current.left);
            selection = current;
        }
        return session;
    }
}
