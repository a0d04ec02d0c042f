package com.dalnevia.office.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dalnevia.office.OfficePreferences;
import com.dalnevia.office.msdict.DictionaryChooserDialog;
import com.dalnevia.office.msdict.DictionaryConfiguration;
import com.dalnevia.office.officeCommon.R;
import com.fenlerel.config.app.AppConfig;

import java.util.ArrayList;

/**
 * Hands an editor's selected text to a dictionary app (one of those that answer
 * DictionaryConfiguration's enumeration).
 */
public final class ExternalLinkLauncher
{
    /** The dictionary app's search; the query is SearchManager.QUERY. */
    public static final String ACTION_LOOKUP = "com.fenlerel.msdict.intent.action.LOOKUP";
    /** The id of the dictionary, within its app, to look in. */
    public static final String EXTRA_DICT_ID = "com.fenlerel.msdict.intent.extra.DICT_ID";

    private ExternalLinkLauncher()
    {
    }

    /**
     * Looks the text up in the default dictionary (Settings), in the only one, or in the one the
     * user picks in DictionaryChooserDialog. Without any, the English dictionary is offered, or
     * the user is told that there is none.
     */
    public static void lookupInDictionary(Fragment fragment, final String text)
    {
        final Activity activity = fragment.getActivity();
        if (activity == null)
            return;
        DictionaryConfiguration.enumerateDictionaries(new DictionaryConfiguration.DictionaryListener()
        {
            @Override
            public void onDictionariesFound(final ArrayList<DictionaryConfiguration.DictionaryDescriptor> dictionaries)
            {
                if (activity.isFinishing())
                    return;
                if (dictionaries == null) {
                    if (AppConfig.getEnglishDictionaryUrl() != null)
                        OfficePreferences.showDictionaryAd(activity, "dictionary_lookup");
                    else
                        Toast.makeText(activity, R.string.word_no_dictionary, Toast.LENGTH_LONG).show();
                    return;
                }
                int index = OfficePreferences.getDefaultDictionaryIndex(dictionaries);
                if (index >= 0 || dictionaries.size() == 1) {
                    lookup(activity, dictionaries.get(Math.max(index, 0)), text);
                    return;
                }
                new DictionaryChooserDialog(activity, dictionaries, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        lookup(activity, dictionaries.get(which), text);
                    }
                }).show();
            }
        });
    }

    private static void lookup(Activity activity, DictionaryConfiguration.DictionaryDescriptor dictionary, String text)
    {
        Intent intent = new Intent(ACTION_LOOKUP).setPackage(dictionary._package)
                .putExtra(SearchManager.QUERY, text).putExtra(EXTRA_DICT_ID, dictionary._id);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.word_no_dictionary, Toast.LENGTH_LONG).show();
        }
    }

    /** Hands the text to a web search. */
    public static void searchWeb(Fragment fragment, String text)
    {
        try {
            fragment.startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }
}
