package com.dalnevia.office;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens another document from a shown one (a link or an attachment): the file goes to the suite's
 * launcher, which picks its module as for a file opened from another app.
 */
public final class DocumentLauncher
{
    private DocumentLauncher()
    {
    }

    /**
     * @param name the name to show for the document; null takes the one in the uri
     * @param fromSuite true when the suite opens it itself (no initial screen, the module's own
     *        slots)
     */
    public static void launch(Activity activity, Uri uri, String mimeType, String name, boolean fromSuite)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.setComponent(new ComponentName(activity, Component.Recognizer.launcher.getClassName()));
        if (name != null)
            intent.putExtra("name", name);
        intent.putExtra(AppInstallInfo.EXTRA_CALLED_FROM_OFFICE_SUITE, fromSuite);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
