package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * The mark over a pressed shape and the menu of what to do with it: follow its hyperlink, move
 * between slides.
 */
final class ShapePopup
{
    /** Moves between the slides of the view. */
    interface SlideNavigator
    {
        void showNext();

        void showSlide(int number);

        void showPrevious();

        void showLast();

        void showFirst();
    }

    /** The mark over a pressed shape (slide points) and the view a menu shows at. */
    static final class Highlight
    {
        final GradientDrawable marker;
        /** Where in the shape it was pressed (pixels). */
        final float pressX;
        final float pressY;
        View anchor;

        Highlight(GradientDrawable marker, float pressX, float pressY)
        {
            this.marker = marker;
            this.pressX = pressX;
            this.pressY = pressY;
        }
    }

    private ShapePopup()
    {
    }

    /** The mark over the shape, pressed at (x, y) pixels from its top left at the zoom. */
    static Highlight createHighlight(float x, float y, Shape shape, float zoom)
    {
        RectF bounds = shape.getAnchor();
        GradientDrawable marker = new GradientDrawable();
        marker.setColor(Color.argb(0x30, 0x21, 0x96, 0xF3));
        marker.setStroke(Math.max(1, Math.round(2 / Math.max(zoom, 0.01f))), Color.argb(0xC0, 0x21, 0x96, 0xF3));
        marker.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        return new Highlight(marker, x, y);
    }

    /** Shows the menu (a menu resource) of the pressed shape at the view. */
    static void show(View anchor, final SlideNavigator navigator, final Context context, final SlideShow presentation,
            final Shape shape, int menuResource)
    {
        if (anchor == null)
            return;
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.inflate(menuResource);
        final Hyperlink link = shape != null ? shape._hyperlink : null;
        MenuItem open = menu.getMenu().findItem(R.id.popup_open_link);
        if (open != null)
            open.setVisible(link != null);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();
                if (id == R.id.popup_open_link && link != null)
                {
                    HyperlinkHandler.handleHyperlink(link._address, new HyperlinkHandler.NavigationCallback()
                    {
                        @Override public void goNext() { navigator.showPrevious(); }
                        @Override public void goToSlide(int number) { navigator.showSlide(number); }
                        @Override public void goPrevious() { navigator.showNext(); }
                        @Override public void goToLastSlide() { navigator.showLast(); }
                        @Override public void goToFirstSlide() { navigator.showFirst(); }
                    }, context, presentation, shape, 0);
                    return true;
                }
                return false;
            }
        });
        menu.show();
    }
}
