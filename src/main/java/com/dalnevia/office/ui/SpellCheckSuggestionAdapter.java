package com.dalnevia.office.ui;

import java.util.List;

/** The spelling suggestions for a word, at most the number given (the first ones). */
public class SpellCheckSuggestionAdapter extends TextItemsAdapter
{
    private final int maxSuggestions;

    public SpellCheckSuggestionAdapter(int maxSuggestions)
    {
        this.maxSuggestions = maxSuggestions;
    }

    @Override
    public void setItems(List<?> items)
    {
        super.setItems(items.subList(0, Math.min(maxSuggestions, items.size())));
    }
}
