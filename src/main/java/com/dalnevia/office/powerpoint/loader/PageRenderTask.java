package com.dalnevia.office.powerpoint.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.RenderContext;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Draws a slide into a picture at a scale on the presentation's drawing thread and tells the
 * callback when the picture is ready (or the drawing failed or was canceled). A picture of the
 * same size may be drawn into again.
 */
public final class PageRenderTask implements Runnable
{
    public final int pageIndex;
    public final float scale;
    /** The picture, once drawn. */
    public volatile Bitmap bitmap;
    /** Set to drop the drawing: the callback hears it was canceled. */
    public volatile boolean cancelled;
    private final SlideShow document;
    private final RenderContext renderer;
    private final LoadCallback callback;
    private final Bitmap reuse;

    /** mode: 1 the slide view's picture, 0 the slide show's; both are drawn alike. */
    public PageRenderTask(DocumentSource source, SlideShow document, RenderContext renderer, int pageIndex, float scale,
            LoadCallback callback, Bitmap reuse, int mode)
    {
        this.document = document;
        this.renderer = renderer;
        this.pageIndex = pageIndex;
        this.scale = scale;
        this.callback = callback;
        this.reuse = reuse;
    }

    /** Queues the drawing. */
    public void start()
    {
        document.s.post(this);
    }

    @Override
    public void run()
    {
        if (cancelled)
        {
            if (callback != null)
                callback.Canceled();
            return;
        }
        try
        {
            Point size = SlideShow.a(document.pageSize);
            int width = Math.max(1, Math.round(size.x * scale));
            int height = Math.max(1, Math.round(size.y * scale));
            Bitmap picture = reuse != null && !reuse.isRecycled() && reuse.getWidth() == width && reuse.getHeight() == height
                    && reuse.isMutable() ? reuse : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            synchronized (document)
            {
                renderer.draw(document, pageIndex, new Canvas(picture), scale);
            }
            bitmap = picture;
            if (callback != null)
            {
                if (cancelled)
                    callback.Canceled();
                else
                    callback.Finished();
            }
        }
        catch (Throwable e)
        {
            if (callback != null)
                callback.Error(e);
        }
    }
}
