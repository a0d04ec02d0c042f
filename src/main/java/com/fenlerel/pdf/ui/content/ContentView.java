/*
 * Shows a copy of a content profile through an offscreen bitmap sized to the view, and in
 * FREE_DRAW mode turns touches into strokes of a ContentPath held as the page's content.
 * setContent copies the profile and builds a page; layoutPage maps the page onto the view's bounds
 * once the view has a size, and redraw repaints the bitmap that onDraw puts between the background
 * and the border. Each finished stroke or property change marks the content unsaved and tells the
 * listener. getUpdatedProfile writes the page back into the kept copy.
 */
package com.fenlerel.pdf.ui.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.content.ContentObject;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.content.ContentPath;
import com.fenlerel.pdf.content.ContentProperties;
import com.fenlerel.pdf.content.ContentTypeProperties;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.ui.Utils;

import java.io.IOException;

/**
 * Shows a content profile (a hand drawn signature or stamp) and, in FREE_DRAW mode, lets the
 * user draw strokes on it with the finger; the listener hears each finished stroke.
 */
public class ContentView extends View
{
    public enum ContentEditingMode
    {
        NONE, FREE_DRAW
    }

    /** Told of the content's changes. */
    public interface ContentListener
    {
        ContentPage getPage(long profileId, long pageIndex);

        Bitmap getThumbnail(long profileId, long pageIndex, int width, int height);

        void onThumbnailReady(long profileId, long pageIndex, Bitmap thumbnail);

        void onPageChanged(long profileId, ContentPage page, long pageIndex);

        /** A stroke was added or a property changed. */
        void onContentUpdated();

        /** A stroke was begun. */
        void onEditStarted();
    }

    /**
     * In NONE, onTouchEvent returns false and touches pass on to other views.
     */
    private ContentEditingMode mode = ContentEditingMode.NONE;
    private ContentProperties.ContentPropertiesProvider propertiesProvider;
    private ContentListener listener;
    private ContentProfile profile;
    private ContentPage page;
    private Bitmap bitmap;
    private Drawable contentBackground;
    private boolean hasBorder;
    /**
     * Turns false in contentChanged; only setContent and getUpdatedProfile turn it true again.
     */
    private boolean saved = true;
    private final Paint borderPaint = new Paint();

    public ContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
    }

    public final void setMode(ContentEditingMode mode)
    {
        this.mode = mode;
    }

    public final void setContentPropertiesProvider(ContentProperties.ContentPropertiesProvider provider)
    {
        propertiesProvider = provider;
    }

    public final void setListener(ContentListener listener)
    {
        this.listener = listener;
    }

    public final void setContentBackground(Drawable background)
    {
        contentBackground = background;
        invalidate();
    }

    public final void setHasBorder(boolean hasBorder)
    {
        this.hasBorder = hasBorder;
        invalidate();
    }

    /** Shows the profile's content (a copy is edited). */
    public final void setContent(ContentProfile profile) throws PDFError
    {
        this.profile = new ContentProfile(profile);
        page = null;
        // If createPage throws, page stays null, so touches and the property setters do nothing
        // until a later setContent succeeds.
        page = ContentPage.createPage(this.profile);
        saved = true;
        // layoutPage does nothing while the view has no size; onSizeChanged lays the page out
        // later.
        layoutPage();
        redraw();
    }

    /** The properties of drawn strokes (colour, width, opacity) from the provider. */
    public final ContentTypeProperties getContentTypeProperties()
    {
        ContentProperties properties = propertiesProvider != null ? propertiesProvider.getContentProperties() : null;
        // With no provider, or a provider that gives no properties, default ContentTypeProperties
        // are used.
        return properties != null ? properties.getTypeProperties("content-path") : new ContentTypeProperties();
    }

    /**
     * Returns the page's content when it is a ContentPath; otherwise a new path with the
     * provider's properties replaces that content, so the first stroke on any other content starts
     * a fresh path.
     */
    private ContentPath path() throws PDFError
    {
        ContentObject content = page.getContent();
        if (content instanceof ContentPath)
            return (ContentPath) content;
        ContentPath path = new ContentPath();
        path.applyProperties(getContentTypeProperties());
        page.setContent(path);
        return path;
    }

    public final void setOpacity(int opacity)
    {
        // Without content there is nothing to change: saved stays as it is and the listener hears
        // nothing.
        if (page == null || page.getContent() == null)
            return;
        try
        {
            page.getContent().setOpacity(opacity);
            contentChanged();
        }
        catch (PDFError e)
        {
            // The error is shown and contentChanged is skipped, so the content is not marked
            // unsaved.
            Utils.showError(getContext(), e);
        }
    }

    public final void setLineWidth(float width)
    {
        if (page == null || page.getContent() == null)
            return;
        try
        {
            page.getContent().setLineWidth(width);
            contentChanged();
        }
        catch (PDFError e)
        {
            Utils.showError(getContext(), e);
        }
    }

    public final void setStrokeColor(int color)
    {
        if (page == null || page.getContent() == null)
            return;
        try
        {
            page.getContent().setStrokeColor(color);
            contentChanged();
        }
        catch (PDFError e)
        {
            Utils.showError(getContext(), e);
        }
    }

    /** Ends the strokes being drawn. */
    public final void applyEdits() throws PDFError
    {
        // Only a path has strokes to finish; any other content is left as it is.
        if (page != null && page.getContent() instanceof ContentPath)
            ((ContentPath) page.getContent()).finishPaths();
    }

    public final void stopEditing() throws PDFError
    {
        if (page != null && page.getContent() != null && page.getContent().isEditing())
        {
            page.getContent().stopEditing();
        }
    }

    public final boolean isContentSaved()
    {
        return saved;
    }

    /** The profile with the content as drawn now. */
    public final ContentProfile getUpdatedProfile() throws PDFError, IOException
    {
        if (page == null)
            return profile;
        // Strokes are finished before saveTo so a stroke still being drawn goes into the profile.
        applyEdits();
        page.saveTo(profile);
        saved = true;
        return new ContentProfile(profile);
    }

    private void contentChanged()
    {
        saved = false;
        redraw();
        if (listener != null)
            listener.onContentUpdated();
    }

    private void layoutPage()
    {
        // The page's content space is mapped onto the view's whole area, but only once both sides
        // are positive.
        if (page != null && getWidth() > 0 && getHeight() > 0)
            page.setBounds(new RectF(0, 0, getWidth(), getHeight()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPage();
        redraw();
    }

    private void redraw()
    {
        if (getWidth() <= 0 || getHeight() <= 0)
            return;
        // A new bitmap is made only when the size changed, for example 300x100 to 300x120;
        // otherwise the old one is erased and reused.
        if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight())
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        try
        {
            // Only path content is drawn into the bitmap; any other content leaves it transparent.
            if (page != null && page.getContent() instanceof ContentPath)
                ((ContentPath) page.getContent()).drawPoints(bitmap);
        }
        catch (PDFError e)
        {
            // Drawing errors are only logged; the view still invalidates and shows what was drawn.
            PDFTrace.e("Error drawing the content", e);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Layers go background first, then the strokes' bitmap, then the border on top.
        if (contentBackground != null)
        {
            contentBackground.setBounds(0, 0, getWidth(), getHeight());
            contentBackground.draw(canvas);
        }
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
        if (hasBorder)
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false here lets the touch go to the view's parent.
        if (mode != ContentEditingMode.FREE_DRAW || page == null)
            return false;
        try
        {
            PDFPoint p = new PDFPoint(event.getX(), event.getY());
            // Touches come in view pixels; the path takes points in the page's content space.
            page.toContentSpace(p);
            switch (event.getActionMasked())
            {
                // A press starts editing if needed and begins a new stroke with moveTo, then the
                // listener hears onEditStarted.
                case MotionEvent.ACTION_DOWN:
                {
                    ContentPath path = path();
                    if (!path.isEditing())
                        path.startEditing();
                    path.moveTo(p.x, p.y, ContentPath.ContentPointType.Line);
                    redraw();
                    if (listener != null)
                        listener.onEditStarted();
                    return true;
                }
                // A move only adds a point and redraws; saved is not changed and onContentUpdated
                // is not called.
                case MotionEvent.ACTION_MOVE:
                    path().addPoint(p.x, p.y, ContentPath.ContentPointType.Line);
                    redraw();
                    return true;
                // Lifting adds the last point, and contentChanged marks the content unsaved and
                // calls onContentUpdated once for the stroke.
                case MotionEvent.ACTION_UP:
                    path().addPoint(p.x, p.y, ContentPath.ContentPointType.Line);
                    contentChanged();
                    return true;
                // Other actions, such as a second finger, are taken without changing the path.
                default:
                    return true;
            }
        }
        catch (PDFError e)
        {
            // Returning false on a press means the rest of that gesture is not sent to this view.
            Utils.showError(getContext(), e);
            return false;
        }
    }
}
