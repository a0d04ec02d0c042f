package com.dalnevia.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small view helpers: visibility, padding, walking a view tree, and shifting views with an
 * animation back into place.
 */
public final class ViewUtils
    {
    /** Called for each view of a tree; a non-null result stops the walk and is returned. */
    public interface ViewVisitor
        {
        Object visit(View view);
        }

    private ViewUtils()
        {
        }

    /** Makes the view visible; true when its visibility changed. */
    public static boolean show(View view)
        {
        return setVisibility(view, View.VISIBLE);
        }

    /** Takes the view out of the layout (GONE); true when its visibility changed. */
    public static boolean hide(View view)
        {
        return setVisibility(view, View.GONE);
        }

    /** Takes the view out of the layout (gone). */
    public static boolean collapse(View view)
        {
        return hide(view);
        }

    public static boolean setInvisible(View view)
        {
        return setVisibility(view, View.INVISIBLE);
        }

    private static boolean setVisibility(View view, int visibility)
        {
        if (view == null || view.getVisibility() == visibility)
            return false;
        view.setVisibility(visibility);
        return true;
        }

    public static void setAlpha(View view, float alpha)
        {
        if (view != null)
            view.setAlpha(alpha);
        }

    /** Whether the view is the ancestor or lies inside it. */
    public static boolean isDescendant(View view, View ancestor)
        {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v == ancestor)
                return true;
        return false;
        }

    /** Whether the view is shown and enabled, so that it takes clicks. */
    public static boolean isInteractive(View view)
        {
        return view != null && view.isShown() && view.isEnabled();
        }

    public static boolean isClickAllowed(View view)
        {
        return isInteractive(view);
        }

    /** Whether the view can take the focus now. */
    public static boolean isFocusable(View view)
        {
        return isInteractive(view) && view.isFocusable();
        }

    public static boolean canTakeFocus(View view)
        {
        return isFocusable(view);
        }

    /** Clicks the view when it takes clicks. */
    public static boolean performClick(View view)
        {
        return isInteractive(view) && view.performClick();
        }

    /** The configuration the views were last laid out in. */
    private static android.content.res.Configuration configuration;

    public static void applyConfiguration(android.content.res.Configuration config)
        {
        configuration = config;
        }

    /** A compact screen: less than 600 dp on its smallest side. */
    public static boolean isCompact(android.content.res.Configuration config)
        {
        return config.smallestScreenWidthDp != android.content.res.Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED
                && config.smallestScreenWidthDp < 600;
        }

    public static void setLeftPadding(View view, int left)
        {
        if (view != null)
            view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }

    /** Keeps the view's content below a top inset (the status bar) of that many pixels. */
    public static void setInset(View view, int top)
        {
        if (view != null)
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        }

    public static void setBottomPadding(View view, int bottom)
        {
        if (view != null)
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        }

    /** Visits the view and its descendants depth first; returns the first non-null result. */
    public static Object forEachView(View view, ViewVisitor visitor)
        {
        if (view == null)
            return null;
        Object result = visitor.visit(view);
        if (result != null)
            return result;
        if (view instanceof ViewGroup)
            {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                {
                result = forEachView(group.getChildAt(i), visitor);
                if (result != null)
                    return result;
                }
            }
        return null;
        }

    /** The context with the app's theme: an activity's own, else the application's theme. */
    public static Context getThemedContext(Context context)
        {
        if (context instanceof android.view.ContextThemeWrapper)
            return context;
        return new android.view.ContextThemeWrapper(context, context.getApplicationInfo().theme);
        }

    /** Whether the view and all its parents are visible and it is on screen. */
    public static boolean isViewShown(View view)
        {
        return view.isShown() && view.isAttachedToWindow();
        }

    /** The scrolling list or page the view is shown in (the nearest scrolling parent), else its root. */
    public static View findContainerView(View view)
        {
        android.view.ViewParent parent = view.getParent();
        while (parent instanceof View)
            {
            View v = (View) parent;
            if (v.canScrollVertically(1) || v.canScrollVertically(-1) || v.getParent() == null || !(v.getParent() instanceof View))
                return v;
            parent = v.getParent();
            }
        return null;
        }

    /** Whether any part of the view lies within the container's visible area. */
    public static boolean isViewWithinBounds(View view, View container)
        {
        android.graphics.Rect bounds = new android.graphics.Rect();
        container.getGlobalVisibleRect(bounds);
        android.graphics.Rect own = new android.graphics.Rect();
        return view.getGlobalVisibleRect(own) && android.graphics.Rect.intersects(bounds, own);
        }

    /** The activity a context belongs to, or null. */
    public static Activity getActivity(Context context)
        {
        while (context instanceof ContextWrapper)
            {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
            }
        return null;
        }

    /** Shifts the views vertically by dy pixels at once (see {@link #animateViews}). */
    public static void translateViews(float dy, View[] views)
        {
        for (View v : views)
            if (v != null)
                v.setTranslationY(v.getTranslationY() + dy);
        }

    /** Animates the views from their current shift back to their laid-out place. */
    public static void animateViews(View[] views)
        {
        for (View v : views)
            if (v != null)
                v.animate().translationY(0f).start();
        }
    }
