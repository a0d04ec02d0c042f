package com.dalnevia.office.spellcheck;

import android.content.DialogInterface;

import com.dalnevia.office.spellcheck.ude.DictionaryListItem;
import com.dalnevia.spellchecker.DictionaryStorage;

import java.io.File;

/**
 * Remove button of the removal prompt: it deletes the dictionary file and rebuilds the list so the
 * entry moves under available.
 */
final class SpellCheckDictionariesFragment$3 implements DialogInterface.OnClickListener
{
    final SpellCheckDictionariesFragment fragment;

    final DictionaryStorage storage;
    final DictionaryListItem item;

    SpellCheckDictionariesFragment$3(SpellCheckDictionariesFragment fragment, DictionaryStorage storage, DictionaryListItem item)
    {
        this.fragment = fragment;
        this.storage = storage;
        this.item = item;
    }

    @Override public final void onClick(DialogInterface dialog, int which)
    {
        DictionaryStorage dictStorage = storage;
        String dictName = item.name;
        // The file is "main_" + name + ".jet" in the dictionary folder, so "en" maps to
        // main_en.jet. A missing file is skipped, and the list is rebuilt either way.
        File file = new File(dictStorage.getDictionaryFolder() + File.separator + "main_" + dictName + ".jet");
        if (file.exists()) {
            file.delete();
        }
        fragment.adapter.clear();
        fragment.adapter.addAll(fragment.buildDictionaryList());
    }
}
