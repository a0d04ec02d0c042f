package com.dalnevia.office.powerpoint;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Follows the hyperlinks of shapes and their text: a slide action moves the slide show, an address
 * opens in the program that shows it.
 */
public final class HyperlinkHandler
{
    /** Moves between slides for a hyperlink. As the slide show names them, goPrevious moves on and goNext back. */
    public interface NavigationCallback
    {
        void goNext();

        void goToSlide(int slideNumber);

        void goPrevious();

        void goToLastSlide();

        void goToFirstSlide();
    }

    /** A hyperlink under a press: its address and the mark drawn over it (slide points). */
    public static final class Hit
    {
        public final String address;
        public final Drawable highlight;

        Hit(String address, Drawable highlight)
        {
            this.address = address;
            this.highlight = highlight;
        }
    }

    private HyperlinkHandler()
    {
    }

    /**
     * The hyperlink at a point of a shape (pixels from the shape's top left, at the scale): the
     * shape's own link, or the link of its text there; null when none.
     */
    public static Hit findHyperlink(float x, float y, Shape shape, float scale)
    {
        Hyperlink link = shape._hyperlink;
        if (link == null && shape instanceof TextShape)
        {
            TextShape text = (TextShape) shape;
            Hyperlink[] links = text.getTextRun()._hyperlinks;
            if (links.length > 0)
            {
                android.graphics.RectF bounds = shape.getAnchor();
                int at = ShapeHitFinder.getSelectionAt(text, bounds.left + x / scale, bounds.top + y / scale).first;
                for (Hyperlink candidate : links)
                    if (at >= candidate._startIndex && at < candidate._endIndex)
                        link = candidate;
            }
        }
        if (link == null)
            return null;
        ColorDrawable mark = new ColorDrawable(Color.argb(0x40, 0x21, 0x96, 0xF3));
        android.graphics.RectF bounds = shape.getAnchor();
        mark.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        return new Hit(link._address, mark);
    }

    /** Follows a hyperlink of the shape (by its address). */
    public static void handleHyperlink(String address, NavigationCallback navigation, Context context, SlideShow presentation,
            Shape shape, int flags)
    {
        Hyperlink link = find(shape, address);
        int type = link != null ? link._type : 8;
        switch (type)
        {
            case 0:
                navigation.goPrevious();
                return;
            case 1:
                navigation.goNext();
                return;
            case 2:
                navigation.goToFirstSlide();
                return;
            case 3:
                navigation.goToLastSlide();
                return;
            case 7:
            case 50:
                if (link.a() > 0)
                    navigation.goToSlide(link.a());
                return;
            default:
                open(context, address);
        }
    }

    private static Hyperlink find(Shape shape, String address)
    {
        if (shape == null)
            return null;
        if (shape._hyperlink != null && same(shape._hyperlink._address, address))
            return shape._hyperlink;
        if (shape instanceof TextShape)
            for (Hyperlink link : ((TextShape) shape).getTextRun()._hyperlinks)
                if (same(link._address, address))
                    return link;
        return shape._hyperlink;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    private static void open(Context context, String address)
    {
        if (address == null || address.isEmpty())
            return;
        Uri uri = Uri.parse(address.contains(":") ? address : "http://" + address);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            android.widget.Toast.makeText(context, address, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
