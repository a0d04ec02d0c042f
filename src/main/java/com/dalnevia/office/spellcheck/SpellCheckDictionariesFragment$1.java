package com.dalnevia.office.spellcheck;

import android.content.DialogInterface;
import android.content.Intent;

import com.fenlerel.spellchecker.core.DictionaryNames;
import com.dalnevia.office.spellcheck.ude.DictionaryListItem;
import com.dalnevia.spellchecker.DictionaryCatalog;
import com.dalnevia.spellchecker.DictionaryStorage;
import com.dalnevia.spellchecker.SCDownloadService;

/**
 * Discard button of the cancel-download prompt: it sends a CANCEL command to SCDownloadService for
 * the item's dictionary.
 */
final class SpellCheckDictionariesFragment$1 implements DialogInterface.OnClickListener
{
    final SpellCheckDictionariesFragment fragment;

    final DictionaryStorage storage;
    final DictionaryListItem item;

    SpellCheckDictionariesFragment$1(SpellCheckDictionariesFragment fragment, DictionaryStorage storage, DictionaryListItem item)
    {
        this.fragment = fragment;
        this.storage = storage;
        this.item = item;
    }

    @Override public final void onClick(DialogInterface dialog, int which)
    {
        DictionaryStorage dictStorage = storage;
        String dictName = item.name;
        // Names the catalog does not accept are logged and nothing is sent.
        if (!DictionaryCatalog.isValidDictionary(DictionaryNames.parse(dictName), dictStorage.context)) {
            new StringBuilder().append(dictName).append(" is not a valid dictionary.");
            return;
        }
        // cancel the current download
        Intent intent = new Intent(dictStorage.context, SCDownloadService.class);
        if (dictName == null) {
            intent.putExtra("autoDownload", "true");
        } else {
            // Hyphens become underscores in the name sent, so "en-US" goes out as "en_US".
            intent.putExtra("downloadDictName", dictName.replace("-", "_"));
        }
        intent.putExtra("download_command", SCDownloadService.COMMANDS.CANCEL.toString());
        dictStorage.context.startService(intent);
    }
}
