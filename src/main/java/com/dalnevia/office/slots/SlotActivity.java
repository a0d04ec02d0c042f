/*
 * Base activity for the numbered slots: onCreate reads a Component from the launching intent,
 * loads the native library, queues background setup for Word, records and prepares the intent,
 * then applies the component's theme and system bar colors before tracking the file open. On
 * Android N and later, onPause writes a per-task flag into the "ACTIVE_PROCESS" preferences and
 * onStop removes it. The component field is set only in onCreate and is read later by
 * getFragmentClass, setTheme and onSaveInstanceState. The current file Uri is held for
 * FileUriHolder callers.
 */
package com.dalnevia.office.slots;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.mb.mon.MonetizationUtils;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.tasks.BackgroundTask;
import com.office.word.ActivityXenKe;
import com.dalnevia.libfilemng.ContextUtils;
import com.dalnevia.office.AppInstallInfo;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.Component;
import com.dalnevia.office.EditorLauncher;
import com.dalnevia.office.FileUriHolder;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.nativeLib.NativeLibLoader;
import com.dalnevia.office.nativeLib.OfficeNativeLibSetupHelper;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.util.DialogUtils;

public abstract class SlotActivity extends CallbacksActivity implements FileUriHolder {

    /**
     * Starts null; read and written only through getFileUri and setFileUri.
     */
    private Uri fileUri;
    /**
     * Passed to handleOpenedFileResult and replaced with the current time whenever that call
     * returns true.
     */
    private long lastHomeBrowserTime = -9000L;

    /**
     * Stays null until onCreate gets past the kitKat check and reads it from the intent.
     */
    public Component component;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityXenKe.startMe(this);
        // A true result ends onCreate here, so nothing below runs and component stays null.
        if(kitKatTaskHackOnCreate())
            return;
        MonetizationUtils.initialize();
        // Read before prepareIntent runs on the same intent.
        component = AppInstallInfo.getComponent(getIntent());

        if (!NativeLibLoader.isLoaded())
            NativeLibLoader.load();

        // Only Word gets this setup, run on DialogUtils.executor so onCreate does not wait for it.
        if (component == Component.Word)
            new BackgroundTask() {
                @Override
                protected final void doInBackground() {
                    OfficeNativeLibSetupHelper.init();
                }
            }.executeOnExecutor(DialogUtils.executor);

        AppInstallInfo.recordLaunch(getIntent());
        AppInstallInfo.prepareIntent(getIntent());

        // Runs after recordLaunch and prepareIntent, so the superclass sees the prepared intent.
        super.onCreate(savedInstanceState);

        // Needs component set; a null component throws NullPointerException here.
        setTheme(component.getThemeResId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (getWindow() != null) {
                // Android applies setStatusBarColor only while this flag is set.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.fc_status_bar_translucent));
            }
            // A result of zero or below leaves the navigation bar color untouched.
            int themeNavBarColorId = ContextUtils.resolveAttribute(getTheme(), android.R.attr.navigationBarColor);
            if (themeNavBarColorId > 0)
                getWindow().setNavigationBarColor( ContextCompat.getColor(this, themeNavBarColorId ));
        }

        EditorLauncher.trackFileOpen(component, getIntent());
    }

    @Override
    public void onDestroy() {
        // When the hack reports true, super.onDestroy is skipped.
        if(kitKatTaskHackOnDestroy())
            return;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int taskId = getTaskId();
            boolean on = DebugFlags.ANDROID_N_ACTIVE_WINDOW_LOGS.on;
            // Mark this task as having an active window
            SharedPreferences.Editor editor = PreferenceFactory.get("ACTIVE_PROCESS").edit();
            // For task 17 the key is "processID17"; apply writes in the background.
            editor.putBoolean("processID" + taskId, true);
            editor.apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int taskId = getTaskId();
            boolean on = DebugFlags.ANDROID_N_ACTIVE_WINDOW_LOGS.on;
            SharedPreferences.Editor editor = PreferenceFactory.get("ACTIVE_PROCESS").edit();
            // Clears the key onPause wrote, so it exists only between pause and stop.
            editor.remove("processID" + taskId);
            editor.apply();
        }
    }

    @Override
    public final Class<?> getFragmentClass() {
        // Throws NullPointerException if onCreate never set component.
        return component.getFragment();
    }

    @Override
    protected Class getClassForFinishAndRemoveTask() {
        // Maps the superclass's answer to SlotActivity plus its last character's numeric value:
        // "…WordSlotActivity3" gives '3', so SlotActivity3. A name ending in 'y' gives 34,
        // SlotActivity34 is not found, the exception is caught, and the original class is
        // returned.
        Class cls = super.getClassForFinishAndRemoveTask();
        try {
            String clsn = cls.getName();
            if (clsn != null && clsn.length() > 0) {
                char last = clsn.charAt(clsn.length() - 1);
                cls = Class.forName("com.dalnevia.office.slots.SlotActivity" + Character.getNumericValue(last));
            }
        } catch (Throwable ignored) {
        }
        return cls;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The action is rebuilt from the intent and component before the superclass saves state.
        getIntent().setAction( AppInstallInfo.buildAction(getIntent(), component));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window w = getWindow();
        // Clears the window background once the window is attached.
        w.setBackgroundDrawable(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes take the same path; super still receives every result.
        if(requestCode == 4329 || requestCode == 4929) {
            if(HomeBrowserActivity.handleOpenedFileResult(resultCode, data, this, false, lastHomeBrowserTime))
                lastHomeBrowserTime = System.currentTimeMillis();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final Uri getFileUri() {
        return fileUri;
    }

    @Override
    public final void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }
}
