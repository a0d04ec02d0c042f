package com.dalnevia.office.util;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Hands selected text to another app: a dictionary app, or a web search.
 */
public final class ExternalLinkLauncher
{
    private ExternalLinkLauncher()
    {
    }

    public static void lookupInDictionary(Fragment fragment, String text)
    {
        start(fragment, new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true));
    }

    public static void searchWeb(Fragment fragment, String text)
    {
        start(fragment, new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text));
    }

    private static void start(Fragment fragment, Intent intent)
    {
        try
        {
            fragment.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(fragment.getActivity(), com.dalnevia.office.officeCommon.R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }
}
