package com.dalnevia.office.spellcheck.ude;

/**
 * A row of the dictionaries list: a dictionary by its name (such as "de_DE"), or a header whose
 * name is its label.
 */
public final class DictionaryListItem {
    public final String name;

    public DictionaryListItem(String name) {
        this.name = name;
    }

    public static DictionaryListItem createHeader(String label) {
        return new DictionaryListItem(label);
    }

    @Override
    public String toString() {
        return name;
    }
}
