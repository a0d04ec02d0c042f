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

    public static void show(View view)
        {
        if (view != null)
            view.setVisibility(View.VISIBLE);
        }

    public static void hide(View view)
        {
        if (view != null)
            view.setVisibility(View.GONE);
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
