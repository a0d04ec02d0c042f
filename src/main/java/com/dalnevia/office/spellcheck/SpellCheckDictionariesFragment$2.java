package com.dalnevia.office.spellcheck;

import android.content.DialogInterface;

/**
 * Cancel button of the cancel-download prompt. It sends no command, so the download carries on.
 */
final class SpellCheckDictionariesFragment$2 implements DialogInterface.OnClickListener
{
    final SpellCheckDictionariesFragment fragment;

    SpellCheckDictionariesFragment$2(SpellCheckDictionariesFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override public final void onClick(DialogInterface dialog, int which)
    {
    }
}
