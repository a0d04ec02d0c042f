package com.dalnevia.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.fenlerel.android.AppContext;

/**
 * What differs between devices and builds: the statics answer for this build (a plain build for no
 * carrier, store or OEM in particular); the instance ({@link #get()} / {@link #getInstance()}) wraps
 * calls that differ between API levels.
 */
public class VersionCompatibilityUtils
    {
    private static final VersionCompatibilityUtils INSTANCE = new VersionCompatibilityUtils();

    protected VersionCompatibilityUtils()
        {
        }

    public static VersionCompatibilityUtils get()
        {
        return INSTANCE;
        }

    public static VersionCompatibilityUtils getInstance()
        {
        return INSTANCE;
        }

    // Build flavours: this is the plain build.

    public static boolean isKddi()
        {
        return false;
        }

    public static boolean isKddiBuild()
        {
        return false;
        }

    public static boolean isMobiroo()
        {
        return false;
        }

    public static boolean isBrandedBuild()
        {
        return false;
        }

    public static boolean isOemBuild()
        {
        return false;
        }

    /** Activity tracking is a requirement of some store builds only. */
    public static boolean isTrackingRequired()
        {
        return false;
        }

    public static boolean requiresThemeSetup()
        {
        return false;
        }

    public static boolean skipsFileFilters()
        {
        return false;
        }

    public static boolean shouldInitPromoTimer()
        {
        return false;
        }

    /** Devices with a mounted remote-shares folder (none on a plain build). */
    public static boolean hasRemoteShares()
        {
        return false;
        }

    // Devices.

    public static boolean isSharp()
        {
        return "SHARP".equalsIgnoreCase(Build.MANUFACTURER);
        }

    /** The plain build shows the fallback image when a banner fails. */
    public static boolean isFallbackBannerDisabled()
        {
        return false;
        }

    public static boolean isHuawei()
        {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
        }

    /** The start button keeps its width in multi-window mode on no known device. */
    public static boolean hasFixedStartButtonWidth()
        {
        return false;
        }

    // API-level wrappers.

    /** A view that draws dashed lines itself: drawn in software, where dash effects always show. */
    public void configureView(android.view.View view)
        {
        view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

    /** Pixels per dp of the screen. */
    public double getScaleFactor()
        {
        return AppContext.get().getResources().getDisplayMetrics().density;
        }

    public int getLayoutDirection(Configuration configuration)
        {
        return configuration.getLayoutDirection();
        }

    /** A desktop (a big screen with a keyboard and mouse, as a Chromebook). */
    public static boolean isDesktopMode()
        {
        return isChromebook();
        }

    /** Tab moves the focus between a view's parts (a keyboard is there). */
    public static boolean isTabNavigationSupported()
        {
        return AppContext.get().getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        }

    public void setBackground(android.view.View view, android.graphics.drawable.Drawable background)
        {
        view.setBackground(background);
        }

    /**
     * Opens a search bar (an action mode with a text field) over the activity; the callback hears
     * the text, next and previous, and the closing. The result names the bar for closeSearch.
     */
    public Object openSearch(android.support.v7.app.AppCompatActivity activity, final com.dalnevia.office.ui.SearchCallback callback)
        {
        return activity.startSupportActionMode(new SearchBar(activity, callback));
        }

    public void closeSearch(Object token)
        {
        if (token instanceof android.support.v7.view.ActionMode)
            ((android.support.v7.view.ActionMode) token).finish();
        }

    /** The search bar: the text field, previous and next; Enter finds the next. */
    static final class SearchBar implements android.support.v7.view.ActionMode.Callback
        {
        private static final int PREVIOUS = 1;
        private static final int NEXT = 2;
        private final android.widget.EditText field;
        private final com.dalnevia.office.ui.SearchCallback callback;

        SearchBar(Activity activity, final com.dalnevia.office.ui.SearchCallback callback)
            {
            this.callback = callback;
            field = new android.widget.EditText(activity);
            field.setId(com.dalnevia.office.officeCommon.R.id.search_text);
            field.setSingleLine(true);
            field.setHint(android.R.string.search_go);
            field.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            field.addTextChangedListener(new android.text.TextWatcher()
                {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                @Override
                public void afterTextChanged(android.text.Editable s)
                    {
                    callback.onQueryChanged(s.toString());
                    }
                });
            field.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener()
                {
                @Override
                public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event)
                    {
                    if (event != null && event.getAction() != android.view.KeyEvent.ACTION_DOWN)
                        return true;
                    callback.findNext(v.getText().toString());
                    return true;
                    }
                });
            }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, android.view.Menu menu)
            {
            mode.setCustomView(field);
            menu.add(0, PREVIOUS, 0, com.dalnevia.office.officeCommon.R.string.search_previous);
            menu.add(0, NEXT, 0, com.dalnevia.office.officeCommon.R.string.search_next);
            field.requestFocus();
            return true;
            }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, android.view.Menu menu)
            {
            return false;
            }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, android.view.MenuItem item)
            {
            if (item.getItemId() == PREVIOUS)
                callback.findPrevious(field.getText().toString());
            else
                callback.findNext(field.getText().toString());
            return true;
            }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
            {
            callback.onSearchClosed();
            }
        }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode)
        {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

    public String getRemoteSharesPath()
        {
        return "";
        }

    public int getColor(int colorResId)
        {
        return ContextCompat.getColor(AppContext.get(), colorResId);
        }

    public void setImageAlpha(ImageView view, int alpha)
        {
        view.setImageAlpha(alpha);
        }

    /** Device-specific setup of an editor's activity: this plain build has none to do. */
    public void initActivity(Activity activity)
        {
        }

    /** An Android app running on a Chromebook. */
    public static boolean isChromebook()
        {
        return AppContext.get().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        }

    /** Whether the activity's window covers the status bar. */
    public boolean isFullscreen(Activity activity)
        {
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        }

    /** The bar that offers missing fonts shows in this build. */
    public static boolean supportsMissingFontsAgitation()
        {
        return true;
        }

    /** Whether the app holds the runtime permission. */
    public boolean hasPermission(String permission)
        {
        return ContextCompat.checkSelfPermission(AppContext.get(), permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }

    public boolean isInMultiWindowMode(Activity activity)
        {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && activity.isInMultiWindowMode();
        }

    /** Brings this app's task with that id to the front. */
    public void moveTaskToFront(int taskId)
        {
        android.app.ActivityManager am = (android.app.ActivityManager) AppContext.get().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        if (am != null)
            am.moveTaskToFront(taskId, 0);
        }
    
    public android.graphics.Typeface createTypefaceFromFile(java.io.File file)
        {
        return android.graphics.Typeface.createFromFile(file);
        }

    /** Devices the fonts promotion is forced on: none. */
    public static boolean isFontsPromoDevice()
        {
        return false;
        }

    /** Hides the soft keyboard shown for the view's window. */
    public void hideSoftInput(android.view.View view)
        {
        if (view == null)
            return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    /** Draws the drawable over the view (a badge in its corner); null removes it. */
    public void setForeground(android.view.View view, android.graphics.drawable.Drawable drawable)
        {
        view.setForeground(drawable);
        }

    /** Whether the About screen leaves out the privacy policy: this build shows it. */
    public static boolean hidesPrivacyPolicy()
        {
        return false;
        }

    /** Whether the screen is large or extra large. */
    public static boolean isLargeScreen()
        {
        int size = AppContext.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

    /** A view that zooms and scrolls its content itself: it takes keys and shows no scroll bars of its own. */
    public void setupView(android.view.View view)
        {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        }

    // --- the spreadsheet editor's calls (this build runs on one API level: no differences left)

    /** Views that draw themselves: nothing to set up on this API level. */
    public void prepareView(android.view.View view)
        {
        }

    public static boolean hasNewApi()
        {
        return true;
        }

    /** Whether an editor may keep drawn pictures in memory (charts' previews). */
    public static boolean canCacheBitmaps()
        {
        return true;
        }

    /** Whether editors open in edit mode rather than view mode. */
    public static boolean isEditModeDefault()
        {
        return false;
        }

    /** Devices whose keys give navigation codes that must be mapped: none here. */
    public static boolean mapsNavigateKeys()
        {
        return false;
        }

    public static boolean hasNavigateKeys()
        {
        return false;
        }

    public static boolean usesNavigateKeys()
        {
        return false;
        }

    public static boolean useAppCompat()
        {
        return false;
        }

    public boolean isPrimaryPointerUp(android.view.MotionEvent event)
        {
        return event.getActionMasked() == android.view.MotionEvent.ACTION_UP;
        }

    public boolean isCtrlPressed(android.view.KeyEvent event)
        {
        return event.isCtrlPressed();
        }

    public boolean supportsActionMode()
        {
        return true;
        }

    public android.view.ActionMode startActionMode(Activity activity, android.view.ActionMode.Callback callback)
        {
        return activity.startActionMode(callback);
        }

    public android.support.v7.view.ActionMode startSupportActionMode(android.support.v7.app.AppCompatActivity activity,
            android.support.v7.view.ActionMode.Callback callback)
        {
        return activity.startSupportActionMode(callback);
        }

    /** The action mode (platform or support) shows its items again. */
    public void updateActionMode(Object mode)
        {
        if (mode instanceof android.view.ActionMode)
            ((android.view.ActionMode) mode).invalidate();
        else if (mode instanceof android.support.v7.view.ActionMode)
            ((android.support.v7.view.ActionMode) mode).invalidate();
        }

    /** Shows the soft keyboard for the view that has the focus. */
    public void showKeyboard()
        {
        android.view.inputmethod.InputMethodManager input = (android.view.inputmethod.InputMethodManager)
                com.fenlerel.android.AppContext.get().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        input.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0);
        }

    /** The soft keyboard went: nothing is kept for it on this API level. */
    public void onKeyboardHidden()
        {
        }

    /** Whether the toolbar shows in this configuration (not on a low landscape screen). */
    public boolean checkConfiguration(Configuration configuration)
        {
        return configuration.orientation != Configuration.ORIENTATION_LANDSCAPE || configuration.screenHeightDp >= 480;
        }

    /** Whether the number keys take their compact layout (a narrow screen). */
    public boolean useCompactLayout(Configuration configuration)
        {
        return configuration.screenWidthDp < 360;
        }

    /** The editor's window resizes for the soft keyboard. */
    public void configureWindow(android.view.Window window)
        {
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

    /** Full screen hides the status bar. */
    public void applyWindowSettings(Activity activity, boolean fullScreen)
        {
        if (fullScreen)
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
}
