/*
 * Hands selected text to other apps, either as a web search or through the share chooser. Both
 * build an intent and pass it to one start step, which drops it quietly when the fragment is
 * detached or no app accepts it.
 */
package com.dalnevia.office.util;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;

/** Selected text handed to other programs: a web search, or sharing it. */
public final class TextActionUtils
{
    private TextActionUtils()
    {
    }

    public static void search(Fragment fragment, String text)
    {
        start(fragment, new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text));
    }

    public static void share(Fragment fragment, String text)
    {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        start(fragment, Intent.createChooser(send, null));
    }

    private static void start(Fragment fragment, Intent intent)
    {
        // A fragment that is not attached to an activity cannot start one, so the request is
        // dropped.
        if (fragment.getActivity() == null)
            return;
        try
        {
            fragment.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // no program takes it
        }
    }
}
