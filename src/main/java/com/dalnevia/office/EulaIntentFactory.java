package com.dalnevia.office;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intents that open a link or document from outside the editors, e.g. the link saved
 * by the install referrer that EulaActivity opens once the terms are accepted.
 */
public final class EulaIntentFactory
{
    /** The extra naming the file behind the link. */
    public static final String EXTRA_FILE_NAME = "com.dalnevia.office.OfficeIntent.FILE_NAME";

    private EulaIntentFactory()
    {
    }

    /** A VIEW intent for the uri, in a new task. */
    public static Intent createIntent(Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** A VIEW intent for the uri that also carries the file's name. */
    public static Intent createIntent(Uri uri, String name)
    {
        Intent intent = createIntent(uri);
        intent.putExtra(EXTRA_FILE_NAME, name);
        return intent;
    }
}
