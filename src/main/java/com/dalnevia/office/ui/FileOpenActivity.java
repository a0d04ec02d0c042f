/*
 * Hosts one editor fragment, whose class a subclass supplies, and forwards activity events to it:
 * dialogs, key events, restarts, menu closing and license changes. onCreate loads dictionaries,
 * reads the temp path from the intent, and starts analytics and a license receiver. It then either
 * creates and adds the fragment on a first launch or looks it up in the container after
 * recreation, and finishes the activity if no EditorFragment results. finish releases the
 * fragment's content and, unless cleanup was disabled, clears and deletes the temp files under
 * tempPath. A nested tracker maps progress callbacks onto the window progress bar on the UI
 * thread, though the default one has display switched off.
 */
package com.dalnevia.office.ui;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.android.ActivityCallback;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.registration2.LicenseReceiver;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFiles;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.libfilemng.DialogListener;
import com.dalnevia.libfilemng.DialogCallback;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.AppInstallInfo;
import com.dalnevia.office.DocumentLauncher;
import com.dalnevia.office.DocumentRecoveryManager;
import com.dalnevia.office.FullScreenAdActivity;
import com.dalnevia.office.ProgressCallbacks;
import com.dalnevia.office.chat.cache.ChatCache;
import com.dalnevia.office.chat.contact.ContactSelector;
import com.dalnevia.office.files.ItemsListenerHolder;
import com.dalnevia.office.fonts.SystemFontScanner;
import com.dalnevia.office.fonts.UserFontScanner;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.spellcheck.SpellCheckPreferences;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.spellchecker.DictionaryStorage;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class FileOpenActivity
	extends FullScreenAdActivity
	implements
		ActivityCallback,
		DialogListener.DialogLifecycleListener,
		DialogCallback.Listener,
		ItemsListenerHolder, LicenseReceiver.Listener
{

    /**
     * Set only through setContentFragment; the dialog, key, restart and menu forwarders
     * dereference it without a null check, while finish and onLicenseChanged check it first.
     */
    private EditorFragment contentFragment;

    /**
     * Filled by addDialogListener and emptied by removeDialogListener; being a list, the same
     * listener added twice is notified twice.
     */
    private ArrayList<DialogListener> licenseListeners = new ArrayList<>();	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        DictionaryStorage.load(SpellCheckPreferences.getLanguages(), this);

        // Stays null if getFragmentClass throws, which on a fresh launch leads to finish() below.
        Class<?> contentFragmentClass = null;
        try
        {
            contentFragmentClass = getFragmentClass();
        }
        catch ( Throwable e )
        {
        	ThrowableExtension.printStackTrace(e);
        }

        // A null path here makes finish skip all temp file handling.
        tempPath = getIntent().getStringExtra("com.dalnevia.office.TEMP_PATH");
        DocumentRecoveryManager.setTaskId(tempPath, getTaskId());

		if (DebugFlags.EDITOR_LAUNCHER_DEBUG.on) {
			Log.e("EditorLauncher", "onCreate " + getClass().getName());
		}
	
		// start the analytics tracker
		AnalyticsTracker.setEnabled(true);
		AnalyticsTracker.start();

		RemoteConfig.setEnabled(true);

		// Cleared again in both finish and onDestroy.
		active = true;

		progressTracker = createProgressTracker();

		setContentView(R.layout.main_fragments);

		Fragment contentFragment = null;

		// A fresh launch builds the fragment by reflection; after recreation the fragment manager
		// has already restored it into the container, so it is only looked up.
		if (savedInstanceState == null) {
            if ( contentFragmentClass != null )
            {
                try {
                    contentFragment = (Fragment) contentFragmentClass.newInstance();
                }
                catch ( Throwable e ) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if ( contentFragment != null )
            {
                setContentFragment(contentFragment);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.main_fragment_container, contentFragment);
                fragmentTransaction.commit();
            }
            else {
            	// finish() does not return early, so the rest of onCreate still runs after it.
            	finish();
            }
		}
		else {
			setContentFragment(getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
		}


        try {
            // For content URIs the extension comes from the file name the intent reports; any
            // throwable from tracking is swallowed so it cannot stop the editor from opening.
            if ( (getIntent().getData() != null) && (getIntent().getData().getScheme().equals("content")) ) {
                StatManager.trackOpen(FileOpenActivity.this, FileUtils.getExtensionWithCompound(FileEntryFactory.getFileName(getIntent())));
            } else {
                StatManager.trackOpen(FileOpenActivity.this);
            }
        } catch (Throwable th) {
        }

		SystemFontScanner.ensureSystemFonts();
		// Unregistered through AppContext and nulled in onDestroy.
		registrationHelper = new LicenseReceiver( this );
		registrationHelper.start();

		com.dalnevia.office.StartupManager.initialize();

		PremiumManager.init();
		ContactSelector.prepare();
		ChatCache.getInstance().load();


	}

    /**
     * Any fragment that is not an EditorFragment, null included, finishes the activity and leaves
     * the field unchanged.
     */
    protected void setContentFragment(Fragment contentFragment) {
        if ( contentFragment instanceof EditorFragment) {
			this.contentFragment = (EditorFragment)contentFragment;
		}
		else {
			finish();
		}
    }

	public EditorFragment getContentFragment() {
		return contentFragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        if (DebugFlags.EDITOR_LAUNCHER_DEBUG.on) {
            Log.e("EditorLauncher", "onDestroy " + getClass().getName());
        }

		// Nulling the field makes a repeated onDestroy skip the unregister.
		if ( registrationHelper != null ) {
			AppContext.unregister(registrationHelper );
			registrationHelper = null;
		}

		active = false;
	}

	@Override
	protected void onPostCreate( final Bundle savedInstanceState ){
		super.onPostCreate(savedInstanceState);
		try {
			ActionBar actionBar = getSupportActionBar();
			if ( actionBar != null ) {
				actionBar.setIcon(R.drawable.icon);
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}



	protected String tempPath;

    /**
     * When false, finish keeps the temp files but still deletes the recovery temp dir; only
     * disableTempCleanup sets it false.
     */
    protected boolean cleanupTemp = true;

	@Override
	public void finish() {
        // The fragment releases its content before any temp files are cleared.
        if (contentFragment != null)
		    contentFragment.releaseContent();
		active = false;

		if (tempPath != null) {
			TempFileFactory tfact = TempFiles.get(tempPath);
            if (cleanupTemp)
			    tfact.clear();
			// Runs whatever cleanupTemp is; clear runs before delete so the factory is emptied
			// first.
			DocumentRecoveryManager.deleteTempDir(tempPath);
            if (cleanupTemp)
			    tfact.delete();
		}
		super.finish();
	}
	
	// finish() then skips the temp file cleanup
	public final void clearTempPath() {
		tempPath = null;
	}

	protected boolean active;
	public final boolean isActive() {
		return active;
	}
	
	@Override
	public final File getDataFile() {
        return contentFragment.getDataFile();
	}

	@Override
	public final String getDocumentName() {
        return contentFragment.getDocumentName();
	}

	@Override @Deprecated
	protected Dialog onCreateDialog( final int id	) {
		return contentFragment.createDialog(id); 
	}
	
	@Override @Deprecated 
	protected void onPrepareDialog(int id, Dialog dialog) {
        contentFragment.prepareDialog(id, dialog);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
        contentFragment.onHostRestart();
	}
	
	@Override
	public void closeOptionsMenu()
	{
		super.closeOptionsMenu();
        contentFragment.onHostMenuClosed();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// The fragment sees the key first and the default handling runs only when it returns
		// false; dispatchKeyEvent below follows the same order.
		boolean handled = contentFragment.onKeyDown( keyCode, event );

		if (handled == false) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {
		boolean handled = contentFragment.dispatchKeyEvent (event);
		
		if (handled == false ) {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}
	
	@Override
	public void onContextMenuClosed (Menu menu)	{
		super.onContextMenuClosed(menu);
	}

	/**
	 * Turns ProgressCallbacks into window progress bar updates, posting each change with
	 * runOnUiThread; every callback does nothing while showProgress is false.
	 */
	final class ProgressTracker
		extends
			ProgressCallbacks
	{
		protected final class ProgressUpdater
			implements
				Runnable
		{
			public int percent;

			@Override
			public final void run() {
				FileOpenActivity.this.setProgress( percent );
			}
		}

		boolean showProgress = false;

		/**
		 * One updater is reused, so quick successive onProgress calls overwrite its percent and
		 * the bar shows whichever value is current when the runnable runs.
		 */
		ProgressUpdater progressUpdater = new ProgressUpdater();

		@Override
		protected final void onProgress(int percent) {
			if (showProgress)
			{
				// scale the value from [min, max] to the window progress range 0..10000
				int range = max - min;
				// Rounds to nearest: with min 0, max 200 and percent 50, (50*10000 + 100)/200 =
				// 2500; the long keeps the multiplication from overflowing int.
				progressUpdater.percent = (int) (((percent - min) * 10000L + range / 2) / range);
				runOnUiThread( progressUpdater );
			}
		}

		@Override
		public final void onDeterminateStart() {
			if (showProgress)
			{
				runOnUiThread( new Runnable() {
					
					@Override
					public final void run() {
						// A failure to switch the bar mode is ignored and the bar is shown anyway.
						try {
							setSupportProgressBarIndeterminate(false);
						} catch ( Throwable t ) {
						}

						setProgressBarVisibility(true);
					}
				});
			}
		}
		
		@Override
		public final void onFinished() {
			if (showProgress)
			{
				runOnUiThread( new Runnable() {
					
					@Override
					public final void run() {
						setProgressBarVisibility(false);
					}
				});
			}
		}

		@Override
		public final void onIndeterminateStart() {
			if (showProgress)
			{
				runOnUiThread( new Runnable() {
					@Override
					public final void run() {
						try {
							setSupportProgressBarIndeterminate(true);
						} catch ( Throwable t ) {
						}
						setProgressBarVisibility(true);
					}
				});
			}
		}
		
		@Override
		public final void onIndeterminateEnd() {
			if (showProgress)
			{
				runOnUiThread( new Runnable() {
					
					@Override
					public final void run() {
						setProgressBarVisibility(false);
					}
				});
			}
		}
	}

	protected ProgressCallbacks progressTracker;
	
	public abstract Class<?> getFragmentClass();
	
	protected ProgressCallbacks createProgressTracker()	{
		ProgressTracker progressTracker = new ProgressTracker();
		// Progress display is off by default; overriding createProgressTracker is how a subclass
		// changes that.
		progressTracker.showProgress = false;
		return progressTracker;
	}
	  
	@Override
	protected final boolean allowsFullScreen() {
		return true;
	}
	  
	@Override  
	public void onResume() {
	  
		super.onResume();
	  
	  // User fonts are rescanned only when the feature is allowed and external storage can be
	  // read.
	  if ( FeaturesCheck.canRun(FeaturesCheck.USER_FONTS) &&
        VersionCompatibilityUtils.get().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        UserFontScanner.checkRefreshUserFontsAsync();
      }
      // refresh the license when the activity becomes active
      if ( VersionCompatibilityUtils.get().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          PremiumManager.getInstance().refreshLicense();
      }
      // Runs on every resume as well as once in onCreate.
      com.dalnevia.office.StartupManager.initialize();
	}  
	  
	Bitmap iconBitmap;
	int taskColor;

	public final void applyTaskDescription(int color) {
		try {
			final String appName = getString(R.string.app_name);
				// rasterize the icon
			iconBitmap = DialogUtils.loadBitmap(R.drawable.icon_office); 
			// Forces full alpha, so 0x336699 becomes 0xFF336699 and the task colour is always
			// opaque.
			taskColor = 0xFF000000 | color;

			// Icon and colour apply only from Lollipop on; the task name and title are set on
			// every version, and any throwable in this method is swallowed.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				ActivityUtils.setTaskDescription(this, appName, iconBitmap, taskColor);
			}

			AppInstallInfo.setTaskName(getTaskId(), appName);
			setTitle(appName);
			AppInstallInfo.applyTaskName(getTaskId());
		}
		catch (Throwable t) {

		}
	}

	@Override
	public final void addDialogListener(DialogListener l) {
		licenseListeners.add(l);
	}

	@Override
	public final void removeDialogListener(DialogListener l) {
		licenseListeners.remove(l);
	}

  @Override
  public void onLicenseChanged( final boolean hasPremium, int action ) {
      if ( contentFragment != null ) {
          contentFragment.onLicenseChanged( hasPremium, action );
      }
	  // Iterates a copy so a listener may add or remove listeners inside onLicenseUpdated without
	  // a ConcurrentModificationException.
	  for ( DialogListener l : new ArrayList<DialogListener>(licenseListeners) ) {
		l.onLicenseUpdated();
	  }
      // Dictionaries are loaded again after every license change, as in onCreate.
      DictionaryStorage.load(SpellCheckPreferences.getLanguages(), this);
	}


    private LicenseReceiver registrationHelper;

   
    @Override
    public final DialogCallback getDialogCallback() {
    	// Resolves the callback from the current fragment each time, so it follows any fragment
    	// set later through setContentFragment.
    	return DialogCallback.Locator.forFragment(getContentFragment());
    }
    
    @Override
    public final void launchDocument( final Uri uri, final String type, final boolean isLocked ) {
		DocumentLauncher.launch(this, uri, type, null, true);
    }

    /**
     * Affects only the clear and delete steps in finish, so it must be called before finish to
     * take effect.
     */
    public final void disableTempCleanup() {
        cleanupTemp = false;
    }

}
