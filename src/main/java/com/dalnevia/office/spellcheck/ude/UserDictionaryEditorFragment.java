/*
 * Keeps the user's words as a string set under "words" in the "user_dictionary" preferences and
 * lists them sorted without regard to case. Adding and removing work the same way: read a fresh
 * copy of the set, change it, write it back, then rebuild the list from the stored set, so the
 * list holds no edits of its own.
 */
package com.dalnevia.office.spellcheck.ude;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnevia.office.officeCommon.R;
import com.fenlerel.prefs.PreferenceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's own words, which the spell checker takes as correct: a word is added from the edit
 * field and removed with a tap.
 */
public class UserDictionaryEditorFragment extends Fragment {
    private ArrayAdapter<String> adapter;

    private static Set<String> getWords() {
        // The stored set is copied so that callers can add and remove words without touching the
        // set the preferences hand out; a missing key gives an empty set.
        return new HashSet<>(PreferenceFactory.get("user_dictionary").getStringSet("words", Collections.<String>emptySet()));
    }

    private static void saveWords(Set<String> words) {
        PreferenceFactory.get("user_dictionary").edit().putStringSet("words", words).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_dictionary_editor, container, false);
        final EditText newWord = (EditText) root.findViewById(R.id.ude_new_word);
        ListView list = (ListView) root.findViewById(R.id.ude_words);
        // The adapter gets its own growable ArrayList because showWords calls clear and addAll,
        // which a fixed-size list would reject.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        showWords();
        root.findViewById(R.id.ude_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped and blank input is ignored; a word already in the
                // set leaves it unchanged, though the set is still saved and the field cleared.
                String word = newWord.getText().toString().trim();
                if (!word.isEmpty()) {
                    Set<String> words = getWords();
                    words.add(word);
                    saveWords(words);
                    newWord.setText("");
                    showWords();
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The word is captured when the dialog opens, and removal goes by value, so a word
                // that is already gone just leaves the set as it was.
                final String word = adapter.getItem(position);
                new AlertDialog.Builder(getActivity()).setMessage(word)
                        .setPositiveButton(R.string.remove, (dialog, which) -> {
                            Set<String> words = getWords();
                            words.remove(word);
                            saveWords(words);
                            showWords();
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
        return root;
    }

    private void showWords() {
        ArrayList<String> words = new ArrayList<>(getWords());
        // Case-insensitive order puts "apple", "Banana", "cherry" in that order, where the natural
        // order would put "Banana" first.
        Collections.sort(words, String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        adapter.addAll(words);
    }
}
