package com.dalnevia.android.ui.tworowsmenu;

import java.util.Collection;
import java.util.Collections;

/**
 * Sets of item ids that the toolbar's rows treat alike.
 */
final class ItemIdSets
{
    /** The ids passed on to the nested menus of dropdown items: none are special there. */
    static final Collection<Integer> FALLBACK_IDS = Collections.emptySet();

    private ItemIdSets()
    {
    }
}
