package com.dalnevia.office.spellcheck;

import android.content.DialogInterface;

/**
 * Cancel button of the removal prompt. It does nothing, so the dictionary stays installed.
 */
final class SpellCheckDictionariesFragment$4 implements DialogInterface.OnClickListener
{
    final SpellCheckDictionariesFragment fragment;

    SpellCheckDictionariesFragment$4(SpellCheckDictionariesFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override public final void onClick(DialogInterface dialog, int which)
    {
    }
}
