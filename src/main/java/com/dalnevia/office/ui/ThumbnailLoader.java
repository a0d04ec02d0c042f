/*
 * Keeps one Item per page in a TreeMap keyed by page number, but only for a window of cacheSize
 * pages from firstPage. get makes items on demand and starts their render. A page outside the
 * window recentres the window on it, and trimCache cancels and drops the items left outside. Each
 * render runs as a background document task. When it finishes, it stores the bitmap and pushes it
 * to the item's target, the adapter's row holder.
 */
package com.dalnevia.office.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalnevia.office.pdf.PdfDocumentController;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.ui.BackgroundTasks;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Renders the pages' thumbnails in the background and keeps them for a window of pages around the
 * current one (cacheSize pages from firstPage); the controller sizes the window by the memory.
 */
public final class ThumbnailLoader
{
    /** Shows a thumbnail once it is rendered. */
    public interface Target
    {
        void update(Bitmap bitmap);
    }

    /** A page's thumbnail (null until rendered) and where it shows. */
    public final class Item
    {
        public final int page;
        public Bitmap bitmap;
        public Target target;
        private BackgroundTasks.BackgroundTask task;

        public Item(int page)
        {
            this.page = page;
        }

        void load()
        {
            // An item with a bitmap or a render under way starts no second task; without a
            // document nothing renders.
            if (bitmap != null || task != null || controller.document == null)
                return;
            final PDFDocument document = controller.document;
            task = new BackgroundTasks.DocumentTask(document)
            {
                Bitmap result;

                @Override
                public void doInBackground() throws Exception
                {
                    PDFPage pdfPage = new PDFPage(document);
                    pdfPage.open(page);
                    PDFSize size = pdfPage.getContentSize();
                    int w = width;
                    // Height keeps the page's proportions: width 200 and a 612×792 page give
                    // 200*792/612 = 258. The max guards avoid dividing by zero and a zero height.
                    int h = Math.max(1, (int) (w * size.height / Math.max(1, size.width)));
                    result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // Painted white first, so the page's transparent areas show white.
                    result.eraseColor(Color.WHITE);
                    // throwError turns a failing result into an exception, which arrives as the
                    // error in onRequestFinished, so the bitmap stays null.
                    PDFError.throwError(pdfPage.loadContentInBitmap(pdfPage.makeTransformMappingContentToRect(0, 0, w, h), result, w, h,
                            null, PDFPage.DRAW_CONTENT | PDFPage.DRAW_ANNOTATIONS | PDFPage.DRAW_BACKGROUND, false));
                }

                @Override
                public void onRequestFinished(Throwable error)
                {
                    // Cleared first, so a cancelled or failed render can start again on a later
                    // load.
                    task = null;
                    if (isCancelled() || error != null)
                        return;
                    bitmap = result;
                    if (target != null)
                        target.update(bitmap);
                }
            };
            BackgroundTasks.execute(task);
        }

        void cancel()
        {
            // A cancelled task's completion returns early and stores nothing.
            BackgroundTasks.cancel(task);
            task = null;
        }
    }

    public final PdfDocumentController controller;
    public final ThumbnailAdapter adapter;
    public final TreeMap<Integer, Item> items = new TreeMap<Integer, Item>();
    public final int minCacheSize = 10;
    public int cacheSize = minCacheSize;
    public int firstPage;
    /** Every page's thumbnail is kept. */
    public boolean allCached;
    private final int width;

    ThumbnailLoader(PdfDocumentController controller, ThumbnailAdapter adapter, int width)
    {
        this.controller = controller;
        this.adapter = adapter;
        this.width = width;
    }

    public int getPageCount()
    {
        return controller.document != null ? controller.document.pageCount() : 0;
    }

    /** The page's item, made (and its thumbnail rendered) when the page lies in the window. */
    Item get(int page)
    {
        Item item = items.get(page);
        if (item == null)
        {
            // With cacheSize 10 and firstPage 0, get(25) moves firstPage to 20 (window 20–29) and
            // trims page 3's item; get(1) gives max(0, -4) = 0.
            if (page < firstPage || page >= firstPage + cacheSize)
            {
                firstPage = Math.max(0, page - cacheSize / 2);
                trimCache();
            }
            item = new Item(page);
            items.put(page, item);
        }
        // Called on every get, so an item whose render failed or was cancelled tries again.
        item.load();
        return item;
    }

    /** Drops the thumbnails outside the window. */
    public void trimCache()
    {
        for (Iterator<Map.Entry<Integer, Item>> it = items.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Integer, Item> e = it.next();
            if (e.getKey() < firstPage || e.getKey() >= firstPage + cacheSize)
            {
                e.getValue().cancel();
                it.remove();
            }
        }
    }
}
