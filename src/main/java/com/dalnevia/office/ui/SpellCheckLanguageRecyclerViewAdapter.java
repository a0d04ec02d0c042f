package com.dalnevia.office.ui;

import android.util.Pair;
import android.view.ViewGroup;

import com.dalnevia.office.spellcheck.SpellCheckLanguage;

/**
 * The spell-check languages to choose from: each item a language with the name shown for it; the
 * selected one is the language of the checked text.
 */
public class SpellCheckLanguageRecyclerViewAdapter extends TextItemsAdapter
{
    /** The width the list is given in its popup. */
    public int preferredWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** The selected language and its shown name, null when none is selected. */
    @SuppressWarnings("unchecked")
    public Pair<SpellCheckLanguage, CharSequence> getSelectedLanguage()
    {
        return (Pair<SpellCheckLanguage, CharSequence>) getItem(selectedPosition);
    }

    @Override
    protected CharSequence getText(Object item)
    {
        return String.valueOf(((Pair<?, ?>) item).second);
    }
}
