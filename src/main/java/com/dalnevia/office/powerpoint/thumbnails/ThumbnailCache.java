package com.dalnevia.office.powerpoint.thumbnails;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.powerpoint.DefaultSlideRenderer;
import com.dalnevia.office.powerpoint.PowerPointContext;
import com.dalnevia.office.powerpoint.loader.PageRenderTask;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Small pictures of the slides at a scale, drawn when first asked for and again when a slide
 * changed; the listener hears when one is ready (on the main thread).
 */
public final class ThumbnailCache
{
    /** Hears that a slide's picture is ready. */
    public interface Listener
    {
        void onThumbnailReady(int slideIndex);
    }

    /** Pixels to the point of the pictures. */
    public final float thumbnailScale;
    private final SlideShow document;
    private final DefaultSlideRenderer renderer;
    private final SparseArray<Bitmap> thumbnails = new SparseArray<Bitmap>();
    private final SparseArray<PageRenderTask> pending = new SparseArray<PageRenderTask>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public ThumbnailCache(SlideShow document, float thumbnailScale)
    {
        this.document = document;
        this.thumbnailScale = thumbnailScale;
        this.renderer = new DefaultSlideRenderer(document);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /** The slide's picture, or null while it is drawn (it is asked for then). */
    public synchronized Bitmap getThumbnail(int index)
    {
        Bitmap bitmap = thumbnails.get(index);
        if (bitmap == null)
            request(index);
        return bitmap;
    }

    /** The slide changed: its picture is drawn again. */
    public synchronized void invalidate(int index)
    {
        PageRenderTask task = pending.get(index);
        if (task != null)
        {
            task.cancelled = true;
            pending.remove(index);
        }
        request(index);
    }

    /** All slides changed (slides added, removed or moved). */
    public synchronized void invalidateAll()
    {
        for (int i = 0; i < pending.size(); i++)
            pending.valueAt(i).cancelled = true;
        pending.clear();
        thumbnails.clear();
    }

    private void request(final int index)
    {
        if (pending.get(index) != null || index < 0 || index >= document._slides.size())
            return;
        final PageRenderTask[] task = new PageRenderTask[1];
        task[0] = new PageRenderTask(PowerPointContext.get(), document, renderer, index, thumbnailScale, new LoadCallback()
        {
            @Override
            public void NotifyProgress(int progress)
            {
            }

            @Override
            public void Finished()
            {
                synchronized (ThumbnailCache.this)
                {
                    if (pending.get(index) != task[0])
                        return;
                    pending.remove(index);
                    thumbnails.put(index, task[0].bitmap);
                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onThumbnailReady(index);
                    }
                });
            }

            @Override
            public void Error(Throwable e)
            {
                synchronized (ThumbnailCache.this)
                {
                    pending.remove(index);
                }
            }

            @Override
            public void Canceled()
            {
            }
        }, null, 0);
        pending.put(index, task[0]);
        task[0].start();
    }
}
