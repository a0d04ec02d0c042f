/*
 * Hosts a toolbar and a content container in an AppCompat dialog whose window follows the screen:
 * under 720dp of width it is a full-height panel at the start edge as wide as the activity
 * content, otherwise a centered 600dp-wide box. The constructor inflates the layout, wires toolbar
 * navigation to cancel, sizes the window and registers a listener on the activity's content view
 * that posts a LayoutUpdateRunnable whenever that view's width changes; dismiss removes it.
 * setContentView fills the container, while titles, menus and the confirm action act on the
 * toolbar. Back presses go first to an optional BackKeyInterceptor, which setMode and resetDialog
 * swap along with menu and navigation.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.fenlerel.android.AppContext;
import com.fenlerel.office.common.R;
import com.dalnevia.android.ui.ToolbarHost;
import com.dalnevia.office.util.DialogUtils;
import com.officeviewer.web.BackKeyInterceptor;

public class FullscreenDialog extends android.support.v7.app.AppCompatDialog {
    public String text;
    /**
     * Asked first by onBackPressed; null leaves back presses to the default dialog handling.
     */
    protected BackKeyInterceptor backHandler;
    protected ConfirmListener confirmCallback;
    /**
     * Set only when the inflated root is a ConfigurationHandlingLinearLayout; null otherwise.
     */
    public ToolbarHost.ConfigurationChangedListener configurationHandler;
    private View.OnClickListener cancelClickListener;
    protected ViewGroup container;
    /**
     * The theme's dim level, read in the constructor before layoutWindow can zero it in narrow
     * mode, so the wide branch can put it back.
     */
    protected float dimAmount;
    protected boolean fullscreen;
    /**
     * Registered on rootContent in the constructor and removed in dismiss; keeping it in a field
     * is what lets dismiss remove the same instance.
     */
    private final View.OnLayoutChangeListener layoutChangeListener;
    /**
     * The last navigation icon set through setNavigationIcon or setNavigationIconTinted, starting
     * with the back arrow; resetToolbar restores it.
     */
    private int navigationIconRes = R.drawable.abc_ic_ab_back_material;
    public Mode mode;
    /**
     * The activity's android.R.id.content view; its width and insets drive narrow-mode sizing and
     * its width changes trigger re-layout.
     */
    private final View rootContent;
    /**
     * Toolbar title captured by setMode and restored by resetDialog; null until setMode has run.
     */
    private String savedTitle;
    protected Toolbar toolbar;
    /**
     * When true, the wide layout keeps full height in portrait too instead of a square box.
     */
    public boolean useFixedWidth = false;

    // Falls back to the theme's fullscreen dialog style when no theme is given.
    private static int resolveTheme(Context context, int theme) {
        if (theme == 0) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.msFullscreenDialogTheme, typedValue, true);
            // The program's own fullscreen dialog style when the theme does not define the attribute.
            theme = typedValue.resourceId != 0 ? typedValue.resourceId : R.style.FullscreenDialogTheme;
        }
        return theme;
    }

    public FullscreenDialog(Context context, boolean fullscreen) {
        // The byte argument only selects the private overload; its value is not read.
        this(context, fullscreen, (byte) 0);
    }

    public FullscreenDialog(Context context) {
        this(context, (byte) 0);
    }

    public FullscreenDialog(Context context, int theme, int layoutResId) {
        this(context, 0, layoutResId, false);
    }

    private FullscreenDialog(Context context, boolean fullscreen, byte b) {
        this(context, 0, R.layout.msoffice_fullscreen_dialog, fullscreen);
    }

    private FullscreenDialog(Context context, byte b) {
        this(context, 0, R.layout.msoffice_fullscreen_dialog);
    }

    /**
     * Resolves the theme, then builds what the other methods rely on: toolbar, container, dim
     * level and window size. The inflated layout must contain R.id.container, since setContentView
     * writes into it.
     */
    public FullscreenDialog(Context context, int theme, int layoutResId, boolean fullscreen) {
        super(context, resolveTheme(context, theme));
        // The cast requires an Activity context; an application or service context throws
        // ClassCastException here.
        this.rootContent = ((Activity) context).findViewById(android.R.id.content);
        this.fullscreen = fullscreen;
        // A touch outside the window never cancels; closing goes through navigation, back or
        // confirm.
        setCanceledOnTouchOutside(false);
        ViewGroup content = (ViewGroup) getLayoutInflater().inflate(layoutResId, null);
        if (content instanceof ConfigurationHandlingLinearLayout) {
            // Configuration changes reported by the root run a LayoutUpdateRunnable for this
            // dialog and root.
            this.configurationHandler = new ConfigurationHandlingLinearLayout.ConfigurationChangeWatcher(getContext(), new LayoutUpdateRunnable(this, content));
            ((ConfigurationHandlingLinearLayout) content).setOnConfigurationChangedListener(this.configurationHandler);
        }
        this.layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only width changes count: a root going from 1080x1920 to 1920x1080 posts an
                // update, while one going from 1080x1920 to 1080x1200 does not. Posting defers the
                // work past the layout pass that fired this callback.
                if (right - left != oldRight - oldLeft) {
                    content.post(new LayoutUpdateRunnable(FullscreenDialog.this, content));
                }
            }
        };
        this.rootContent.addOnLayoutChangeListener(this.layoutChangeListener);
        this.cancelClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FullscreenDialog.this.cancel();
            }
        };
        // Calls the superclass directly because this class's own setContentView overloads write
        // into container, which is still null at this point.
        super.setContentView(content);
        this.toolbar = (Toolbar) content.findViewById(R.id.toolbar);
        // The toolbar is looked up optionally here; the toolbar methods below require a layout
        // with R.id.toolbar.
        if (this.toolbar != null) {
            this.toolbar.setNavigationOnClickListener(this.cancelClickListener);
        }
        this.container = (ViewGroup) content.findViewById(R.id.container);
        // Read before layoutWindow, whose narrow branch sets the dim to 0.
        this.dimAmount = getWindow().getAttributes().dimAmount;
        this.mode = Mode.DEFAULT;
        layoutWindow(content);
    }

    /**
     * Sizes the window for the current configuration and, when the pane is a
     * ConfigurationHandlingLinearLayout, gives it the same width and height. Narrow mode uses the
     * activity content width with no dim; wide mode uses a centered 600dp box with the saved dim
     * restored.
     */
    public void layoutWindow(ViewGroup pane) {
        int width;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        Configuration config = getContext().getResources().getConfiguration();
        float density = getContext().getResources().getDisplayMetrics().density;
        if (isNarrow(config)) {
            // In narrow mode the window is anchored to the leading edge.
            getWindow().setGravity(Gravity.START);
            width = 0;
            // When the immersive flag is set on API 23 or later, the left and right system insets are
            // taken off the width.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (this.rootContent.getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) == View.SYSTEM_UI_FLAG_IMMERSIVE) {
                WindowInsets windowInsets = this.rootContent.getRootWindowInsets();
                if (windowInsets != null) {
                    width = 0 + (windowInsets.getSystemWindowInsetRight() + windowInsets.getSystemWindowInsetLeft());
                }
            }
            // Takes the insets off the content width, then caps it at the display width. Example:
            // content 1080px, insets 0 and 48, display 1080px gives 1080 - 48 = 1032. Before the
            // content has been laid out its width is 0; with no insets that leaves 0, and the
            // display width is used instead.
            width = this.rootContent.getWidth() - width;
            float f = (float) pane.getContext().getResources().getDisplayMetrics().widthPixels;
            if (width != 0 && f != 0.0f) {
                width = Math.min(width, (int) f);
            } else if (width == 0) {
                width = (int) f;
            }
            getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
            DialogUtils.applyWindowSettings(getWindow());
            // The narrow panel does not dim what lies behind it.
            getWindow().setDimAmount(0.0f);
        } else {
            getWindow().setGravity(Gravity.CENTER);
            // Both branches use 600dp, e.g. 1200px at density 2.0. Landscape or useFixedWidth
            // keeps full height (MATCH_PARENT); portrait makes the box square.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE || this.useFixedWidth) {
                width = Math.round(600.0f * density);
            } else {
                width = Math.round(600.0f * density);
                height = width;
            }
            getWindow().setLayout(width, height);
            // Restores the dim level saved in the constructor, undoing an earlier narrow layout.
            getWindow().setDimAmount(this.dimAmount);
            DialogUtils.applyWindowSettings(getWindow());
        }
        if (pane instanceof ConfigurationHandlingLinearLayout) {
            ViewGroup.LayoutParams layoutParams;
            // A pane not yet attached has no layout parameters, so fresh FrameLayout ones are
            // made; 17 is Gravity.CENTER, centering the pane in a FrameLayout parent. Existing
            // parameters are resized in place, and the gravity is set only when they are
            // FrameLayout ones.
            ViewGroup.LayoutParams layoutParams2 = pane.getLayoutParams();
            if (layoutParams2 == null) {
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);
                frameParams.gravity = 17;
                layoutParams = frameParams;
            } else {
                layoutParams2.width = width;
                layoutParams2.height = height;
                if (layoutParams2 instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams2).gravity = 17;
                }
                layoutParams = layoutParams2;
            }
            pane.setLayoutParams(layoutParams);
        }
    }

    /**
     * Width-only test: a 411dp-wide phone is narrow, while a tablet at 800dp wide is not, and
     * rotating can switch the result.
     */
    public static boolean isNarrow(Configuration config) {
        return config.screenWidthDp < 720;
    }

    /**
     * Uses the longer side, so rotation does not change the answer: 411x731dp is not small because
     * 731 is at least 720, while 360x640dp is.
     */
    public static boolean isSmallScreen(Configuration config) {
        return Math.max(config.screenWidthDp, config.screenHeightDp) < 720;
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
        // Updates both the window title and the toolbar, which is what the dialog shows.
        this.toolbar.setTitle(resId);
    }

    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
        this.toolbar.setTitle(text);
    }

    public final void setSubtitle(CharSequence subtitle) {
        this.toolbar.setSubtitle(subtitle);
    }

    /**
     * Toolbar.inflateMenu adds to the items already present, so calling this twice without
     * clearMenu or resetToolbar doubles the entries.
     */
    public final void setMenu(int menuId, Toolbar.OnMenuItemClickListener listener) {
        this.toolbar.inflateMenu(menuId);
        this.toolbar.setOnMenuItemClickListener(listener);
    }

    public final void setNavigationListener(View.OnClickListener listener) {
        this.toolbar.setNavigationOnClickListener(listener);
    }

    public final void clearMenu() {
        this.toolbar.getMenu().clear();
    }

    public final void setMenuItemVisible(int itemId, boolean visible) {
        MenuItem item = this.toolbar.getMenu().findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public final void tintMenuIcon(int itemId) {
        MenuItem item = this.toolbar.getMenu().findItem(itemId);
        if (item != null) {
            // mutate gives this item its own drawable state so the filter does not reach other
            // users of the same icon; -1 is 0xFFFFFFFF, opaque white, applied with SRC_IN so the
            // icon's shape is filled white. An item with no icon throws NullPointerException here.
            item.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        }
    }

    public final void setNavigationIcon(int navigationIcon) {
        this.navigationIconRes = navigationIcon;
        this.toolbar.setNavigationIcon(this.navigationIconRes);
    }

    public final void setNavigationIconTinted(int navIcon, int navTint) {
        this.navigationIconRes = navIcon;
        this.toolbar.setNavigationIcon(this.navigationIconRes);
        // MULTIPLY scales each channel of the icon by the tint, so a white icon takes the tint
        // color exactly and a darker one ends darker.
        this.toolbar.getNavigationIcon().setColorFilter(navTint, PorterDuff.Mode.MULTIPLY);
    }

    public final Toolbar getToolbar() {
        return this.toolbar;
    }

    public final void hideToolbar() {
        this.toolbar.setVisibility(View.GONE);
    }

    @Override
    public void setContentView(View view) {
        // Replaces whatever the container held; a null view just empties it.
        this.container.removeAllViews();
        if (view != null) {
            this.container.addView(view);
        }
    }

    @Override
    public void setContentView(int resId) {
        this.container.removeAllViews();
        // Inflating with the container as parent attaches the result to it and applies the
        // layout's layout_ attributes.
        getLayoutInflater().inflate(resId, this.container);
    }

    public final void showConfirm(int title, ConfirmListener listener) {
        showConfirm(getContext().getResources().getString(title), listener);
    }

    /**
     * Adds the confirm menu, titles its confirm item, routes that item to confirm, keeps the
     * listener for confirm to call and swaps the navigation icon to the clear icon while the
     * navigation listener stays as it was. Other menu items get false from the click listener, so
     * they are not handled here.
     */
    public final void showConfirm(CharSequence title, ConfirmListener listener) {
        this.toolbar.inflateMenu(R.menu.msoffice_fullscreen_dialog);
        this.toolbar.getMenu().findItem(R.id.confirm).setTitle(title);
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() != R.id.confirm) {
                    return false;
                }
                FullscreenDialog.this.confirm();
                return true;
            }
        });
        this.confirmCallback = listener;
        this.toolbar.setNavigationIcon(R.drawable.abc_ic_clear_material);
    }

    /**
     * Runs the listener first, then dismisses whether or not a listener was set.
     */
    public void confirm() {
        if (this.confirmCallback != null) {
            this.confirmCallback.onConfirm();
        }
        dismiss();
    }

    public final void setConfirmEnabled(boolean enabled) {
        MenuItem item = this.toolbar.getMenu().findItem(R.id.confirm);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    @Override
    public void onBackPressed() {
        // A handler returning true has taken the back press, so the dialog stays open; no handler,
        // or false, falls through to the default handling.
        if (this.backHandler == null || !this.backHandler.showExitConfirm()) {
            super.onBackPressed();
        }
    }

    public final void setBackHandler(BackKeyInterceptor handler) {
        this.backHandler = handler;
    }

    public final BackKeyInterceptor getBackHandler() {
        return this.backHandler;
    }

    /**
     * Installs a back handler that asks before leaving, replacing any earlier one. In the handler,
     * title becomes the alert message, body the positive button that cancels this dialog, and ok
     * the negative button that only closes the alert.
     */
    public final void setConfirmHandler(String title, String body, String ok) {
        this.backHandler = new ConfirmDialogHandler(title, body, ok);
    }

    protected final class ConfirmDialogHandler implements BackKeyInterceptor {
        String body;
        String ok;
        String title;

        ConfirmDialogHandler(String title, String body, String ok) {
            this.title = title;
            this.body = body;
            this.ok = ok;
        }

        @Override
        public final boolean showExitConfirm() {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(FullscreenDialog.this.getContext());
            builder.setMessage(this.title);
            builder.setPositiveButton(this.body, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    FullscreenDialog.this.cancel();
                }
            });
            builder.setNegativeButton(this.ok, null);
            builder.show();
            // Always true, so with this handler set a back press only shows the alert and never
            // closes the dialog by itself.
            return true;
        }
    }

    public final void configureToolbar(boolean hackToDoItLater) {
        // Toolbar height comes from the file-browser list item height dimension and is set both as
        // minimum and in the layout params.
        int height = this.toolbar.getContext().getResources().getDimensionPixelSize(R.dimen.file_browser_list_item_height);
        int styleResId = R.style.FullscreenDialogToolbarActionBarTitleTextStyle;
        // When the flag is set on API 21 or later, the view R.id.toolbar_layout loses its
        // elevation, so the layout must contain that view.
        if (hackToDoItLater && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.toolbar_layout).setElevation(0.0f);
        }
        this.toolbar.setMinimumHeight(height);
        this.toolbar.getLayoutParams().height = height;
        this.toolbar.setTitleTextAppearance(this.toolbar.getContext(), styleResId);
    }

    public final void setTitleColor(int color) {
        this.toolbar.setTitleTextColor(color);
    }

    public final void setToolbarBackground(int color) {
        this.toolbar.setBackgroundColor(color);
    }

    /**
     * Reads the application-wide configuration through AppContext rather than this dialog's own.
     * Narrow screens get no window background; wider ones get the rounded-corner drawable plus the
     * shared window settings.
     */
    public final void setWindowBackground() {
        Configuration config = AppContext.get().getResources().getConfiguration();
        if (isNarrow(config)) {
            getWindow().setBackgroundDrawable(null);
            return;
        }
        getWindow().setBackgroundDrawable(DialogUtils.prepareBackground(DialogUtils.getDrawable(R.drawable.round_corners_bg)));
        DialogUtils.applyWindowSettings(getWindow());
    }

    @Override
    public void dismiss() {
        // Removing the listener stops later width changes of the activity content from posting
        // updates for this dialog; Dialog.cancel also ends in dismiss, so cancel takes this path
        // too.
        this.rootContent.removeOnLayoutChangeListener(this.layoutChangeListener);
        super.dismiss();
    }

    /**
     * Clears menu entries and restores the last icon set through setNavigationIcon, leaving the
     * navigation listener as it is.
     */
    public final void resetToolbar() {
        this.toolbar.getMenu().clear();
        this.toolbar.setNavigationIcon(this.navigationIconRes);
    }

    /**
     * Undoes setMode: back arrow, cancel on navigation, no back handler, the title saved by
     * setMode, DEFAULT mode and an empty menu. Before any setMode the saved title is null.
     */
    public final void resetDialog() {
        this.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        this.toolbar.setNavigationOnClickListener(this.cancelClickListener);
        this.backHandler = null;
        setTitle(this.savedTitle);
        this.mode = Mode.DEFAULT;
        if (this.toolbar.getMenu() != null) {
            this.toolbar.getMenu().clear();
        }
    }

    /**
     * The current title is saved first so resetDialog can restore it; the other steps then
     * overwrite icon, navigation, menu and back handler in turn, with the menu inflated on top of
     * existing entries.
     */
    public final void setMode(Mode mode, int navIcon, int menuResId, Toolbar.OnMenuItemClickListener listener, View.OnClickListener navigationClick, BackKeyInterceptor backHandler) {
        this.savedTitle = this.toolbar.getTitle().toString();
        setNavigationIcon(navIcon);
        setNavigationListener(navigationClick);
        setMenu(menuResId, listener);
        setBackHandler(backHandler);
        this.mode = mode;
    }

    /**
     * Recorded by setMode and set to DEFAULT by the constructor and resetDialog.
     */
    public enum Mode {
        DEFAULT,
        EDIT,
        DELETE
    }

    /**
     * Called by confirm just before the dialog dismisses.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
