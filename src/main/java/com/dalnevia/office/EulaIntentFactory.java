package com.dalnevia.office;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.android.AppContext;

import java.util.Map;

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

    /** A copy of the intent the caller came with (its extras go along), or an empty intent. */
    public static Intent create(Intent previous)
    {
        return previous != null ? new Intent(previous) : new Intent();
    }

    /**
     * The store intent with the referrer of the offer in its uri (utm_source, utm_medium and
     * utm_content), in a new task.
     */
    public static Intent createIntent(Intent storeIntent, String source, String medium, String content)
    {
        Intent intent = new Intent(storeIntent);
        Uri uri = storeIntent.getData();
        if (uri != null && uri.isHierarchical())
            intent.setData(uri.buildUpon().appendQueryParameter("utm_source", source)
                    .appendQueryParameter("utm_medium", medium).appendQueryParameter("utm_content", content).build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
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

    /**
     * A VIEW intent that opens the file at uri (extension ext, no dot) in this app's module for
     * that type. When no module opens the type, a plain VIEW intent for other apps if
     * allowOtherApps, else null.
     */
    public static Intent createViewIntent(Uri uri, String ext, boolean allowOtherApps)
    {
        Component component = Component.getByExt(ext);
        if ((component == null || component.launcher == null) && !allowOtherApps)
            return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mime = ext != null ? android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(java.util.Locale.ENGLISH)) : null;
        if (mime != null)
            intent.setDataAndType(uri, mime);
        else
            intent.setData(uri);
        if (component != null && component.launcher != null)
            intent.setComponent(component.launcher);
        return intent;
    }

    /** Starts the installed app's launcher activity, in a new task; null when it has none. */
    public static Intent createLaunchIntent(String packageName)
    {
        Intent intent = AppContext.get().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The intent a message's payload describes: "action" (VIEW when only a "uri" is given),
     * "uri", and "package" with "class" for an explicit activity. A payload naming none of these
     * opens this app.
     */
    public static Intent createIntent(Map<String, String> payload)
    {
        String action = payload.get("action");
        String uri = payload.get("uri");
        String packageName = payload.get("package");
        String className = payload.get("class");
        if (TextUtils.isEmpty(action) && TextUtils.isEmpty(uri) && TextUtils.isEmpty(className))
            return createLaunchIntent(AppContext.get().getPackageName());

        Intent intent = new Intent(!TextUtils.isEmpty(action) ? action : Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(uri))
            intent.setData(Uri.parse(uri));
        if (!TextUtils.isEmpty(className))
            intent.setClassName(!TextUtils.isEmpty(packageName) ? packageName : AppContext.get().getPackageName(), className);
        else if (!TextUtils.isEmpty(packageName))
            intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens an iWork file (Pages, Numbers, Keynote), which no module of this suite reads, in
     * another app that views it: a VIEW intent for the uri carrying the file's name.
     */
    public static Intent createIWorkIntent(Uri uri, String name, boolean readOnly)
    {
        Intent intent = createIntent(uri, name);
        intent.putExtra("com.fenlerel.files.remote_readonly", readOnly);
        return intent;
    }
}
