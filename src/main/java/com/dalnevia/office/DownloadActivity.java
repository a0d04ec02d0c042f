/*
 * Base activity that works out which component handles an incoming document link, shows the EULA
 * first if needed, sends http and https links to a foreground download service, and closes when
 * the matching download completes. onCreate picks the component from the intent's MIME type or
 * file extension. It then either starts the EULA screen for a result or registers the progress
 * receiver at once. From onCreate, handleIntent is reached only through registerUpdateReceiver,
 * and on API 23 and up it asks for storage permission before startDownload. Subclasses supply the
 * layout, the views, and how progress and notifications are shown.
 */
package com.dalnevia.office;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.fenlerel.PermissionResultCallback;
import com.fenlerel.RequestPermissionActivity;
import com.fenlerel.android.AppContext;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.services.DownloadUpdater;
import com.dalnevia.services.FileDownloadService;

public abstract class DownloadActivity extends RequestPermissionActivity implements DownloadUpdater.DownloadListener
{
	/**
	 * Component that drives this screen. It falls back to Component.Download when detection finds
	 * nothing, Recognizer or OfficeFileBrowser.
	 */
	protected Component component = null;
	/**
	 * Component as detected from the intent. It is passed to the download service even when
	 * component has been replaced by Download.
	 */
	protected Component detectedComponent = null;
    /**
     * Intent saved while the EULA screen runs, so that registerUpdateReceiver can handle it after
     * acceptance.
     */
    private Intent originalIntent;
    private DownloadUpdater updateReceiver;
    /**
     * URL of the download this activity waits for; onDownloadComplete compares completion messages
     * against it.
     */
    protected String uri;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// If kitKatTaskHackOnCreate returns true, onCreate returns before super.onCreate and none
		// of the setup below runs.
		if (kitKatTaskHackOnCreate())
		    return;
		
		super.onCreate(savedInstanceState);

        // parse the intent
        Intent intent = getIntent();

        if (null != intent && null != intent.getData())
        {
            // try mime type if available, otherwise extension
            String mimeType = intent.resolveType(AppContext.get());
            // A MIME type that maps to Recognizer counts as unusable, so the file extension is
            // tried instead.
            Component c = null != mimeType ? Component.getByMime(mimeType) : null;
            if (null != c && Component.Recognizer != c)
                component = c;
            else
            {
                // no usable mime type, now try extension
                String path = intent.getData().getPath();
                if (null != path)
                {
                    // The extension is taken from the file name with any query removed, and
                    // without its dot.
                    final String fileName = FileUtils.getFileNameWithoutQuery(path);
                    if (null != fileName)
                    {
                        String ext = FileUtils.getExtensionNoDot(fileName);
                        if (null != ext)
                            component = Component.getByExt(ext);
                    }
                }
            }
        }

        // Snapshot taken before the fallback: detectedComponent keeps Recognizer or
        // OfficeFileBrowser, while component becomes Download for these and for null.
        detectedComponent = component;
        if (null == component || Component.Recognizer == component ||
                Component.OfficeFileBrowser == component)
            component = Component.Download;
        if (null == detectedComponent)
            detectedComponent = Component.Download;
        // Until the EULA is accepted, the receiver is registered only from onActivityResult. The
        // layout is still inflated below in both branches.
        if (!PdfExportListener.EulaSettings.isEulaAccepted())
        {
            originalIntent = getIntent();
            final Intent eulaIntent = new Intent();
            eulaIntent.setClassName(this, "com.dalnevia.window.EulaActivity");
            // This local uri only labels the EULA screen; the uri field stays unset here. It stays
            // empty when the intent has no data string.
            String uri = "";
            try
            {
                if (null!=intent && intent.getDataString()!=null)
                {
                    uri = intent.getDataString();
                }
            }
            catch (Throwable t){}
            eulaIntent.putExtra("com.dalnevia.window.EulaActivity.module", component);
            eulaIntent.putExtra("com.dalnevia.window.EulaActivity.fileName", uri);
            startActivityForResult(eulaIntent, EULA_RESULT_CODE);
        }
        else
        {
            registerUpdateReceiver();
        }

        setContentView(getLayoutResId());
        setupViews();

	}

    /**
     * Registers for local progress broadcasts before handling the intent, so that updates from the
     * started service reach this listener. After the EULA flow it handles the saved original
     * intent.
     */
    private void registerUpdateReceiver()
    {
        updateReceiver = new DownloadUpdater(this, this);
        final IntentFilter intentFilter = new IntentFilter("com.fenlerel.services.DownloadUpdater.update");
        AppContext.registerLocalReceiver(updateReceiver, intentFilter);
        if (originalIntent==null)
        {
            handleIntent(getIntent());
        }
        else
        {
            handleIntent(originalIntent);
        }
    }

    private final static int EULA_RESULT_CODE = 5954;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The EULA result is judged by the stored acceptance flag, not by resultCode. If the EULA
        // was declined, the activity finishes without downloading.
        if (requestCode == EULA_RESULT_CODE) {
            if (PdfExportListener.EulaSettings.isEulaAccepted()){
                registerUpdateReceiver();
            } else {
                finish();
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    abstract int getLayoutResId();

    abstract void setupViews();

    @Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

    /**
     * Back is consumed with no action. The activity closes through finish, called from
     * onDownloadComplete, a refused permission or a declined EULA.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
	protected void onDestroy()
	{
		if (kitKatTaskHackOnDestroy())
		    return;
		
		super.onDestroy();
		// updateReceiver stays null if the EULA was never accepted while this activity lived.
		// Clearing listener drops the receiver's reference to this activity.
		if (null != updateReceiver)
		{
            AppContext.unregisterLocalReceiver(updateReceiver);
            updateReceiver.listener = null;
		}
	}

	private void handleIntent(final Intent intent)
	{
		// On API 23 and up without storage permission, the download waits for the permission
		// result: granted leads to startDownload, refused finishes the activity.
		if (!AppContext.hasStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				!AppContext.hasStoragePermission())
		{
			addOnRequestPermissionResultRunnable(WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                    new PermissionResultCallback()
                    {
                        @Override
                        public final void onResult(boolean granted)
                        {
                            if (granted)
                            {
                                startDownload(intent);
                            }
                            else
                                finish();
                        }
                    });
            VersionCompatibilityUtils.getInstance().requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
			return;
		}
		startDownload(intent);
	}

	private void startDownload(final Intent intent)
	{
		final Uri data = intent.getData();
		// Only http and https data URIs start the service; any other scheme goes straight to the
		// extras below.
		if (null != data && (data.getScheme().equalsIgnoreCase("http") ||
				data.getScheme().equalsIgnoreCase("https")))
		{
			// start download service
			final Intent dntService = new Intent(this, FileDownloadService.class);
            uri = intent.getDataString();
			dntService.putExtra("actionMode", 1);
			dntService.putExtra("fileUrl", uri);
			dntService.putExtra("fileComponent", detectedComponent);
			dntService.putExtra("fileMimeType", intent.resolveType(AppContext.get()));

			ContextCompat.startForegroundService(this, dntService);
		}
		// A uri extra overrides the data string as the awaited download. A title extra shows the
		// notification with that extra, which may be null.
		final String uriExtra = intent.getStringExtra("uri");
		if (null != uriExtra)
            uri = uriExtra;
		final String title = intent.getStringExtra("title");
		if (null != title)
            showDownloadNotification(title, uriExtra);
	}

	@Override
	public final void onDownloadStatus(final int done, final int total, final String msg)
	{
		updateDownloadStatus(done, total, msg);
	}

	@Override
	public final void onDownloadComplete(final String message)
	{
		// Completion for another URL is ignored: with uri a.pdf and message b.pdf, it returns
		// without finishing. A null message, or no awaited uri, finishes regardless.
		if (message != null && null != uri)
		{
			if (!message.equals(uri))
                return;
		}
        uri = null;
		finish();
	}

	abstract void updateDownloadStatus(int done, int total, String msg);

    @Override
    public abstract void showDownloadNotification(String title, String uri);
	
	@Override
	public void finish()
	{
		// Any non-zero flag on the launching intent, such as FLAG_ACTIVITY_NEW_TASK, makes finish
		// end the whole task instead of only this activity.
		final boolean shouldFinishAndRemoveTask =
            getIntent() != null && getIntent().getFlags() != 0;
		
		if (shouldFinishAndRemoveTask)
		{
			finishAndRemoveTask();
		}
		else
		{
            super.finish();
		}
	}

    public static boolean isDownloadEnabled()
    {
        // Defaults to false when the preference was never written.
        return PreferenceFactory.getPreferences("download_preferences").
                getBoolean("is_download_component_enabled", false);
    }

    public static void setDownloadEnabled(final boolean value)
    {
        final SharedPreferences.Editor editor =
                PreferenceFactory.getPreferences("download_preferences").edit();
        editor.putBoolean("is_download_component_enabled", value);
        // apply writes to disk in the background, but the in-memory value is updated at once, so a
        // following isDownloadEnabled already sees it.
        editor.apply();
    }
}
