/*
 * Manages one page of a PDF view. It opens the page on a background task, loads its text, renders
 * it into bitmaps, and draws those bitmaps with form-field marks and search highlights. Each kind
 * of background work is an inner task class with its own field (openRequest, textRequest,
 * loadRequest, saveRequest). When a task finishes, it publishes results only if it is still the
 * one held in that field, so replacing or clearing the field makes older results be dropped.
 * requestLoad needs the page to be opened first. A whole-page render that took over 300 ms is then
 * written to the document's bitmap cache by a separate save task.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.ui.cache.BitmapStore;
import com.fenlerel.pdf.ui.cache.RuntimeBitmapCache;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the state of one page shown by a PDFView: the PDFPage, its size and text, the rendered
 * bitmaps and the pending background requests that fill them.
 */
public final class VisiblePage
{
    /**
     * Counter shared by every page; each OpenPageRequest takes the next value as its id, used only
     * in trace messages.
     */
    static int openRequestIds = 0;

    /**
     * Opens the page off the UI path and reads its content size and crop box. The results are
     * copied into the page fields only when the request is still current on finish.
     */
    protected final class OpenPageRequest extends BackgroundTasks.DocumentTask
    {
        PDFPage page;
        int pageNumber;
        PDFSize size;
        PDFText text;
        int requestId;

        OpenPageRequest(PDFPage pdfPage, int pageNumber)
        {
            // The task is bound to the document of the page being opened.
            super(pdfPage.getDocument());

            page = pdfPage;
            this.pageNumber = pageNumber;
            requestId = openRequestIds++;
            PDFTrace.speed("Create OpenPageRequest request ID " + requestId + "; page " + pageNumber);
        }

        @Override
        public void doInBackground() throws PDFError
        {
            // Checked before page.open so a request cancelled while queued does no work.
            if (isCancelled())
            {
                return;
            }
            page.open(pageNumber);
            size = page.getContentSize();
            PDFPoint cropBox1 = new PDFPoint();
            PDFPoint cropBox2 = new PDFPoint();
            page.getCropBox(cropBox1, cropBox2);
            // The crop box is written straight into the page field here, while size and text are
            // held on the request until onRequestFinished accepts them.
            cropBox = new PDFRect(cropBox1, cropBox2);
            // An empty text object, so pageText is non-null once the page opens; the real text is
            // filled in later by LoadTextRequest.
            text = new PDFText();
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            // open() and cancelRequests() replace or clear openRequest, so a superseded request
            // returns here and changes nothing.
            if (openRequest != this)
            {
                return;  // request replaced or killed
            }
            openRequest = null;
            if (isCancelled())
            {
                return;
            }
            if (error == null)
            {
                opened = true;
                pageWidth = size.width;
                pageHeight = size.height;
                pageText = text;
                userUnit = page.getUserUnit();
                if (!opened)
                {
                    throw new RuntimeException("OPS!");
                }
                if (view.document != null)
                {
                    // Opening starts the text load, cancelling any earlier text request so only
                    // the newest one can publish.
                    BackgroundTasks.cancel(textRequest);
                    textRequest = new LoadTextRequest(pdfPage);
                    BackgroundTasks.execute(textRequest);
                }
            }
            if (isCancelled())
            {
                return;
            }
            // The view is told on failure too; error is passed through, and then opened stays
            // false.
            view.onPageOpened(VisiblePage.this, error);
        }
    }

    /**
     * Shared id counter for LoadTextRequest, used only in trace messages.
     */
    static int textRequestIds = 0;

    /**
     * Extracts the page's text in the background; it depends on cropBox having been set by a
     * finished OpenPageRequest.
     */
    protected final class LoadTextRequest extends BackgroundTasks.DocumentTask
    {
        int requestId;
        PDFPage page;
        PDFText text;
        LoadTextRequest(PDFPage page)
        {
            super(page.getDocument());
            this.page = page;
            requestId = textRequestIds++;
        }

        @Override
        public void doInBackground() throws PDFError
        {
            text = new PDFText();
            // Content is loaded with an identity matrix, so the text's coordinates stay in page
            // content space.
            page.loadContent(new PDFMatrix(), null, 0, text,
                    81);
            // Uses the crop box recorded when the page was opened.
            text.cullSequences(cropBox);
            text.reorderSequencesGeographically(new PDFMatrix());
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            // Only the request still held in textRequest may replace pageText.
            if (textRequest != this)
            {
                return;  // request replaced or killed
            }
            textRequest = null;
            if (isCancelled())
            {
                return;
            }
            if (error == null)
            {
                // On error the previous pageText, at first the empty one from opening, is kept,
                // and the view is still notified.
                pageText = text;
            }
            view.onTextLoaded(VisiblePage.this);
        }
    }

    /**
     * Shared id counter for LoadBitmapRequest, used only in trace messages.
     */
    static int loadRequestIds = 0;

    /**
     * Renders a region of the page at a given pixel size into one of three layers (content,
     * annotations or both). On finish, it stores the result in fullBitmap, contentBitmap or
     * annotationBitmap.
     */
    protected final class LoadBitmapRequest extends BackgroundTasks.DocumentTask
    {
        int requestId;
        PDFPage page;
        /**
         * width and height are the size of the bitmap produced. pageWidth and pageHeight are the
         * size of the whole page at this zoom. offsetX and offsetY place the region inside it.
         */
        int width;
        int height;
        int pageWidth;
        int pageHeight;
        int offsetX;
        int offsetY;
        PageLayer layer;
        Bitmap result;
        BitmapCache cache;
        boolean wholePage;
        /**
         * Disk-cache entry to read from, found only for whole-page renders of both layers.
         */
        BitmapCache.Entry cacheEntry = null;
        long elapsed = 0;
        boolean loadedFromCache = false;
        /**
         * Bitmap lent by the view for Both renders; it must be handed back through
         * releaseReservation on finish.
         */
        com.fenlerel.pdf.ui.cache.ReservedBitmap<Integer> reservation;
        boolean reusedBitmap;
        /**
         * Set when an annotation layer is rendered with no content layer under it, so the result
         * lacks page content.
         */
        boolean skippedAnnotations = false;
        Bitmap annotationsBitmap;
        Bitmap contentTarget;

        public LoadBitmapRequest(PDFPage page, int left, int top, int width, int height, int pageWidth, int pageHeight, PageLayer layer)
        {
            // Uses the view's current document, unlike OpenPageRequest, which uses the page's own
            // document.
            super(view.document);
            // Any non-positive size fails at once, before a bitmap is reserved or a cache entry
            // looked up.
            if (page == null || width <= 0 || height <= 0 || pageWidth <= 0 || pageHeight <= 0)
            {
                throw new IllegalArgumentException("page=" + page + " w=" + width + " h=" + height + " pw=" + pageWidth + " ph=" + pageHeight);
            }
            this.page = page;
            this.width = width;
            this.height = height;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            offsetX = left;
            offsetY = top;
            this.layer = layer;

            requestId = loadRequestIds++;
            cache = document.getBitmapCache();
            // Example: left 0, top 0, width 800, height 1000 on an 800 by 1000 page makes
            // wholePage true; any offset or a smaller region makes it false.
            wholePage = left == 0 && top == 0 && width == pageWidth && height == pageHeight;
            if (cache != null && wholePage && this.layer == PageLayer.Both)
            {
                // pageNumber here is the enclosing page's field, since this class has none of its
                // own.
                cacheEntry = cache.findEntry(pageNumber, pageWidth, pageHeight);
            }
            // An annotation render starts from the last content layer, so annotations are painted
            // over the page content.
            if (layer == PageLayer.Annotations)
            {
                if (contentBitmap != null)
                {
                    annotationsBitmap = contentBitmap.contentLayer;
                }
            }
            // An existing content layer is reused only at the exact same size. For example, a
            // previous 512 by 512 layer serves a new 512 by 512 request, while any other size gets
            // a new bitmap during the render.
            if (layer == PageLayer.Content && contentBitmap != null && contentBitmap.contentLayer != null)
            {
                if (contentBitmap.contentLayer.getWidth() == width && contentBitmap.contentLayer.getHeight() == height)
                {
                    contentTarget = contentBitmap.contentLayer;
                }
            }
            if (layer == PageLayer.Both)
            {
                // Only combined renders borrow a bitmap from the view.
                reservation = view.reserveBitmap(this.width, this.height);
            }
            PDFTrace.speed("Create LoadBitmapRequest request ID " + requestId + "; page " + VisiblePage.this.pageNumber + (wholePage ? "; whole page" : ""));
        }

        @Override
        public void doInBackground() throws PDFError
        {
            if (isCancelled())
            {
                return;
            }
            if (cacheEntry != null)
            {
                PDFTrace.speed("Start LoadBitmapRequest reading from cache request ID " + requestId + "; page " + VisiblePage.this.pageNumber);
                long time1 = new Date().getTime();
                // A missing file or a failed decode leaves result null, and the code falls through
                // to a normal render.
                result = cacheEntry.file == null ? null : BitmapFactory.decodeFile(cacheEntry.file.getAbsolutePath());
                long time2 = new Date().getTime();
                PDFTrace.speed("End LoadBitmapRequest reading from cache request ID " + requestId + "; page " + VisiblePage.this.pageNumber + "; width " + this.width + "; height " + this.height + "; time " + (time2 - time1) + (result == null ? "; not found" : "; found"));

                if (result != null)
                {
                    loadedFromCache = true;
                    if (reservation != null)
                    {
                        // The decoded bitmap is recorded on the reservation so the view can keep
                        // it on release.
                        reservation.bitmap = result;
                        reusedBitmap = true;
                    }
                    // A cache hit skips rendering, so elapsed stays 0 and the result is never
                    // saved back to the cache.
                    return;
                }
            }
            PDFTrace.speed("Start LoadBitmapRequest request ID " + requestId + "; page " + VisiblePage.this.pageNumber + (wholePage ? "; whole page" : ""));
            long time1 = new Date().getTime();

            // The matrix maps the whole page onto a pageWidth by pageHeight rectangle shifted by
            // minus the offset, so the region starts at the bitmap origin. For example, with
            // offsetX 200, page pixel 200 lands at x 0.
            PDFMatrix matrix = page.makeTransformMappingContentToRect(-offsetX, -offsetY, pageWidth, pageHeight);
            int error = 0;
            // Cleared so the warning read after rendering belongs to this render only.
            page.resetWarning();
            if (isCancelled())
            {
                return;
            }
            switch (layer)
            {
            case Both:
            {
                Bitmap bitmap = null;
                if (reservation != null)
                {
                    // The reservation may hold no bitmap, in which case one is allocated below.
                    bitmap = reservation.bitmap;
                    reusedBitmap = true;
                }
                if (bitmap == null)
                {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                error = page.loadContentInBitmap(matrix, bitmap, width, height, null,
                        7,
                        false);
                result = bitmap;
                break;
            }

            case Content:
            {
                // Renders into a fresh bitmap, then copies it into contentTarget. The fresh bitmap
                // becomes the result, and contentTarget becomes the content layer kept for later
                // annotation renders.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                error = page.loadContentInBitmap(matrix, bitmap, width, height, null,
                        5,
                        false);
                if (contentTarget == null)
                {
                    contentTarget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(contentTarget);
                // The reused layer is cleared first, so pixels from the previous render don't show
                // through transparent areas.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                Rect rect = new Rect(0, 0, width, height);
                canvas.drawBitmap(bitmap, rect, rect, paint);
                result = bitmap;
                break;
            }

            case Annotations:
            {
                // Draws the saved content layer first, then renders annotations on top of it in
                // the same bitmap.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Rect rect = new Rect(0, 0, width, height);
                if (annotationsBitmap != null)
                {
                    canvas.drawBitmap(annotationsBitmap, rect, rect, paint);
                }
                else
                {
                    skippedAnnotations = true;
                }
                error = page.loadContentInBitmap(matrix, bitmap, width, height, null,
                        2,
                        true);
                result = bitmap;
                break;
            }
            }
            // A nonzero render error takes precedence; otherwise the page's warning is passed to
            // PDFError.throwError.
            PDFError.throwError(error == 0 ? page.getWarning() : error);
            long time2 = new Date().getTime();
            elapsed = time2 - time1;
            PDFTrace.speed("Finish LoadBitmapRequest request ID " + requestId + "; page " + VisiblePage.this.pageNumber + "; width " + this.width + "; height " + this.height + "; time " + elapsed
                    + (wholePage ? "; whole page; " : "; ") + layer);
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            PDFTrace.speed("LoadBitmapRequest::onRequestFinished() request ID " + requestId + "; page " + VisiblePage.this.pageNumber);

            // The cache entry and reservation are released before the current-request check, so
            // even a replaced or cancelled request frees them.
            if (cacheEntry != null)
            {
                cacheEntry.reading = false;
                // The entry may have been marked for discard while it was being read; it is
                // dropped only now that reading is over.
                if (cacheEntry.discardOnRelease)
                {
                    cacheEntry.discard();
                }
                cacheEntry = null;
            }
            if (reservation != null)
            {
                // The second argument tells the view whether the bitmap was actually delivered.
                view.releaseReservation(pageNumber, !isCancelled(), reservation, reusedBitmap);
            }
            if (loadRequest != this)
            {
                return;
            }	// replaced or killed
            loadRequest = null;
            if (isCancelled())
            {
                return;
            }

            // The result is stored in the slot for its layer. Existing PageBitmap objects are
            // reused and overwritten rather than replaced.
            if (result != null)
            {
                if (layer == PageLayer.Annotations)
                {
                    if (annotationBitmap == null)
                    {
                        annotationBitmap = new PageBitmap(pageWidth, pageHeight, offsetX, offsetY, result);
                    }
                    annotationBitmap.width = pageWidth;
                    annotationBitmap.height = pageHeight;
                    annotationBitmap.x = offsetX;
                    annotationBitmap.y = offsetY;
                    annotationBitmap.bitmap = result;
                    annotationBitmap.stale = false;
                    annotationBitmap.skipsContent = skippedAnnotations;
                    annotationBitmap.ready = true;
                } else
                {
                    if (layer == PageLayer.Both)
                    {
                        fullBitmap = result;
                        recycled = false;
                        // A bitmap taken from the reservation already belongs to the view's store,
                        // so only a newly allocated one is added.
                        if (!reusedBitmap)
                        {
                            view.bitmapStore.put(pageNumber, result, true);
                        }
                    } else
                    {
                        if (contentBitmap == null)
                        {
                            contentBitmap = new ContentBitmap(pageWidth, pageHeight, offsetX, offsetY, result);
                        }
                        contentBitmap.width = pageWidth;
                        contentBitmap.height = pageHeight;
                        contentBitmap.x = offsetX;
                        contentBitmap.y = offsetY;
                        contentBitmap.bitmap = result;
                        contentBitmap.contentLayer = contentTarget;
                    }
                    // A page with annotations gets a placeholder annotation slot that is stale and
                    // not ready. draw then stops showing the plain content snapshot until the
                    // annotation layer arrives.
                    if (annotationBitmap == null && pdfPage.getAnnotationsCount() > 0)
                    {
                        annotationBitmap = new PageBitmap(pageWidth, pageHeight, offsetX, offsetY, result);
                        annotationBitmap.ready = false;
                        annotationBitmap.stale = true;
                    }
                    // An annotation layer rendered without content under it is marked stale once
                    // content exists, so it can be redrawn over that content.
                    if (annotationBitmap != null && annotationBitmap.skipsContent)
                    {
                        annotationBitmap.stale = true;
                    }
                }
            }
            if (isCancelled())
            {
                return;
            }

            // Only slow whole-page combined renders are saved. For example, a 450 ms render is
            // written to the cache, while one of 200 ms, or one read from the cache, is not.
            if (cache != null && wholePage && layer == PageLayer.Both && elapsed > 300 && !loadedFromCache)
            {
                if (!opened)
                {
                    throw new RuntimeException("OPS!");
                }
                if (view.document != null)
                {
                    // A newer save replaces any save still pending for this page.
                    BackgroundTasks.cancel(saveRequest);
                    saveRequest = new SaveBitmapRequest(result);
                    BackgroundTasks.execute(saveRequest);
                }
            }
            if (isCancelled())
            {
                return;
            }
            view.onPageLoaded(VisiblePage.this, error);
        }
    }

    /**
     * Shared id counter for SaveBitmapRequest, used only in trace messages.
     */
    static int saveRequestIds = 0;

    /**
     * Writes a rendered bitmap to the disk cache in the background. The entry is stored only if
     * the request is still current and not cancelled; every other path discards it.
     */
    protected final class SaveBitmapRequest extends BackgroundTasks.DocumentTask
    {
        int requestId;
        BitmapCache cache;
        BitmapCache.Entry entry = null;
        Bitmap bitmap;

        public SaveBitmapRequest(Bitmap bitmap)
        {
            super(VisiblePage.this.view.document);
            this.bitmap = bitmap;
            requestId = saveRequestIds++;
            cache = document.getBitmapCache();
            PDFTrace.speed("Create SaveBitmapRequest request ID " + requestId + "; page " + VisiblePage.this.pageNumber);
        }

        @Override
        public void doInBackground()
        {
            if (isCancelled())
            {
                return;
            }
            PDFTrace.speed("Start SaveBitmapRequest request ID " + requestId + "; page " + VisiblePage.this.pageNumber);
            long time1 = new Date().getTime();

            if (cache != null)
            {
                // Entry is an inner class of BitmapCache, so it is created through the cache
                // instance.
                entry = cache.new Entry(pageNumber, bitmap.getWidth(), bitmap.getHeight());
                if (!entry.write(bitmap))
                {
                    // A failed write removes the partial entry, and nothing is stored on finish.
                    entry.discard();
                    entry = null;
                }
            }
            long time2 = new Date().getTime();
            PDFTrace.speed("Finish SaveBitmapRequest writing to cache, request ID " + requestId + "; page " + VisiblePage.this.pageNumber + "; width " + bitmap.getWidth() + "; height " + bitmap.getHeight() + "; time " + (time2 - time1));
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            PDFTrace.speed("SaveBitmapRequest::onRequestFinished() request ID " + requestId + "; page " + VisiblePage.this.pageNumber);
            if (saveRequest == this)
            {
                saveRequest = null;
                if (entry != null && !isCancelled() && cache != null)
                {
                    cache.store(entry);
                    // Clearing entry after storing keeps the discard below from removing the
                    // stored file.
                    entry = null;
                }
            }
            if (entry != null)
            {
                entry.discard();
            }
        }
    }

    public PDFView view;
    public PDFRect cropBox;
    public PDFPage pdfPage;
    public int pageNumber;
    /**
     * Set by recycle and cleared when a combined render arrives.
     */
    boolean recycled = false;
    /**
     * Partial content render with its separate content layer.
     */
    ContentBitmap contentBitmap;
    /**
     * Annotation layer drawn over content. It may also be a not-ready placeholder.
     */
    PageBitmap annotationBitmap;
    /**
     * Combined render of the whole page, stretched over the page rectangle when drawn.
     */
    Bitmap fullBitmap;
    // Inverts the luminance of the page for the grayscale mode
    public static final float[] GRAYSCALE_MATRIX = {
            -0.3f, -0.59f, -0.11f, 0, 255.0f,
            -0.3f, -0.59f, -0.11f, 0, 255.0f,
            -0.3f, -0.59f, -0.11f, 0, 255.0f,
            0, 0, 0, 1.0f, 0};
    /**
     * Example: each color channel becomes 255 minus (0.3 R + 0.59 G + 0.11 B), with alpha kept.
     * White 255,255,255 becomes 0, and black becomes 255.
     */
    public static final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(GRAYSCALE_MATRIX);

    /**
     * Does nothing without a document. Otherwise it cancels any earlier open so only the newest
     * request can set the page state.
     */
    public void open()
    {
        if (view.document == null)
        {
            return;
        }
        BackgroundTasks.cancel(openRequest);
        openRequest = new OpenPageRequest(pdfPage, pageNumber);
        BackgroundTasks.execute(openRequest);
    }

    public float userUnit;
    /**
     * Set only when an OpenPageRequest finishes without error; requestLoad requires it.
     */
    public boolean opened = false;
    OpenPageRequest openRequest = null;
    LoadTextRequest textRequest = null;

    /**
     * Reflects only bitmap loads, not opening, text or cache saving.
     */
    public boolean isLoading()
    {
        return loadRequest != null;
    }

    private LoadBitmapRequest loadRequest = null;
    SaveBitmapRequest saveRequest = null;
    public PDFText pageText;
    /**
     * Start offsets in pageText of the current query's matches. Each match ends queryLength
     * characters later.
     */
    ArrayList<Integer> matchOffsets = new ArrayList<Integer>();
    private int queryLength;
    /**
     * Content size reported by the opened page, in page content units rather than screen pixels.
     */
    public float pageWidth;
    public float pageHeight;

    /**
     * Clearing each field after cancelling makes any late onRequestFinished fail its
     * current-request check. A pending save is therefore discarded.
     */
    final void cancelRequests()
    {
        BackgroundTasks.cancel(openRequest);
        openRequest = null;
        BackgroundTasks.cancel(textRequest);
        textRequest = null;
        BackgroundTasks.cancel(loadRequest);
        loadRequest = null;
        BackgroundTasks.cancel(saveRequest);
        saveRequest = null;
    }

    public static void initStatics()
    {
    }

    public static void releaseStatics()
    {
    }

    /**
     * Creates the page unopened. If the runtime cache holds a bitmap for this page number that is
     * not locked, it is shown at once and marked busy.
     */
    VisiblePage(final PDFView view, int pn)
    {
        this.view = view;
        pageNumber = pn;
        pdfPage = new PDFPage(this.view.document);
        Bitmap b = null;
        RuntimeBitmapCache.Entry e = this.view.bitmapStore.runtimeCache.get(pageNumber);
        if (e != null && e.state != RuntimeBitmapCache.BitmapState.LOCKED)
        {
            b = e.bitmap;
            e.state = RuntimeBitmapCache.BitmapState.BUSY;
        }
        fullBitmap = b;
    }

    public BasePDFView.PageInfo getPageInfo()
    {
        return view.getPageInfo(pageNumber);
    }

    public int getWidthPx()
    {
        // Rounded to the nearest pixel. For example, 595 units at scale 1.3 gives 773.5 plus 0.5,
        // truncated to 774.
        return (int) (view.getPageInfo(pageNumber).getWidth() * view.getScale() + 0.5);
    }

    public int getHeightPx()
    {
        return (int) (view.getPageInfo(pageNumber).getHeight() * view.getScale() + 0.5);
    }

    public float getZoom()
    {
        BasePDFView.PageInfo pi = view.getPageInfo(pageNumber);
        // Falls back to 1 when the view has no info for this page.
        return pi == null ? 1 : pi.getBaseZoom() * view.getScale();
    }

    /**
     * Maps a view point into page content coordinates. Returns false, with pt unchanged, when no
     * matrix can be built or it cannot be inverted.
     */
    public boolean convertToContent(PDFPoint pt)
    {
        PDFMatrix m = getPageMatrix();
        if (m == null || !m.invert())
        {
            return false;
        }
        pt.convert(m);
        return true;
    }

    /**
     * Maps a content point into view coordinates; it returns false only when no matrix can be
     * built.
     */
    public boolean convertToPage(PDFPoint pt)
    {
        PDFMatrix m = getPageMatrix();
        if (m == null)
        {
            return false;
        }
        pt.convert(m);
        return true;
    }

    public PDFMatrix getPageMatrix()
    {
        // The offset is the scroll position minus the page's position in layout pixels. For
        // example, a page top at 1000 with scrollY 1200 gives 200, so the page top lands at y
        // -200.
        return makeMatrix(view.getScrollX() - getOffsetX(), view.getScrollY() - getOffsetY());
    }

    /**
     * Returns null when the page can't make the transform; convertToContent and convertToPage
     * check for it.
     */
    public PDFMatrix makeMatrix(float offsetX, float offsetY)
    {
        try
        {
            return pdfPage.makeTransformMappingContentToRect(
                    -offsetX,
                    -offsetY,
                    (float) getWidthPx(),
                    (float) getHeightPx());
        } catch (PDFError e)
        {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Drops this page's cached renders. The annotation slot is removed if the page has no
     * annotations, and otherwise marked stale. The pending load is cancelled, and the disk and
     * runtime cache entries are evicted.
     */
    public void recycle()
    {
        if (annotationBitmap != null)
        {
            if (pdfPage.getAnnotationsCount() == 0)
            {
                annotationBitmap = null;
            } else
            {
                annotationBitmap.stale = true;
            }
        }
        // fullBitmap itself is kept; recycled marks it as no longer current until a new combined
        // render clears the flag.
        recycled = true;
        BackgroundTasks.cancel(loadRequest);
        loadRequest = null;
        view.invalidate();
        if (view.listener != null)
        {
            view.listener.onPageRecycled(view, pageNumber);
        }
        BitmapCache c = view.document.getBitmapCache();
        if (c != null)
        {
            c.evict(pageNumber);
        }
        final BitmapStore b = view.bitmapStore;
        final Integer key = pageNumber;
        final RuntimeBitmapCache.Entry e = b.runtimeCache.remove(key);
        if (e != null && b.accountedKeys.remove(key))
            b.usedUnits -= (long) (e.bitmap.getWidth() * e.bitmap.getHeight() / 256);
    }

    public int getOffsetY()
    {
        // Page position in layout units times layoutScale, rounded to the nearest pixel.
        return (int) (view.getPageTop(VisiblePage.this) * view.layoutScale + 0.5f);
    }

    public int getOffsetX()
    {
        return (int) (view.getPageLeft(VisiblePage.this) * view.layoutScale + 0.5f);
    }

    /**
     * Replaces any pending load of any layer with a new one. It throws if the page has not
     * finished opening, and it skips annotation loads on pages with no annotations.
     */
    public void requestLoad(
            int left,
            int top,
            int width,
            int height,
            int pageWidth,
            int pageHeight,
            PageLayer layer)
    {
        if (!opened)
        {
            throw new RuntimeException("OPS!");
        }

        if (view.document == null)
        {
            return;
        }
        if (layer == PageLayer.Annotations && pdfPage.getAnnotationsCount() == 0)
        {
            return;
        }

        BackgroundTasks.cancel(loadRequest);
        loadRequest = new LoadBitmapRequest(pdfPage, left, top, width, height, pageWidth, pageHeight, layer);
        BackgroundTasks.execute(loadRequest);
    }

    /**
     * Shared paint. draw sets the grayscale filter on it and clears it again before drawing
     * highlights.
     */
    Paint paint = new Paint();

    /**
     * Draws, in order: the background, the full bitmap, the snapshots, form-field marks and search
     * highlights. The full bitmap is skipped when a matching snapshot will cover it.
     */
    protected final void draw(Canvas canvas, int index, RectF viewport, boolean drawSnapshot)
    {
        view.drawPageBackground(VisiblePage.this, canvas, view.grayscale);
        pageRect.set(0, 0, (float) getWidthPx(), (float) getHeightPx());

        // A zero-width page rectangle would draw nothing, so drawing stops after the background.
        if (pageRect.width() == 0) return;

        if (view.grayscale)
        {
            paint.setColorFilter(grayscaleFilter);
        }
        boolean drewCached = false;
        if (drawSnapshot)
        {
            // A snapshot counts only if it was rendered at the viewport's rounded origin. For
            // example, viewport.left 120.4 matches a snapshot at x 120.
            drewCached |= annotationBitmap == null && contentBitmap != null && contentBitmap.x == (int) (viewport.left + 0.5) && contentBitmap.y == (int) (viewport.top + 0.5);
            drewCached |= annotationBitmap != null && annotationBitmap.ready && annotationBitmap.x == (int) (viewport.left + 0.5) && annotationBitmap.y == (int) (viewport.top + 0.5);
        }
        if (fullBitmap != null && !drewCached)
        {
            srcRect.set(0, 0, fullBitmap.getWidth(), fullBitmap.getHeight());
            canvas.drawBitmap(fullBitmap, srcRect, pageRect, paint);
        }

        if (drawSnapshot)
        {
            if (annotationBitmap == null && contentBitmap != null)
            {
                drawCachedBitmap(contentBitmap, canvas, Boolean.valueOf(view.grayscale));
            }
            if (annotationBitmap != null && annotationBitmap.ready)
            {
                drawCachedBitmap(annotationBitmap, canvas, Boolean.valueOf(view.grayscale));
            }
        }
        // The label lets a matrix failure skip only the form-field marks and still reach the
        // highlights.
        formFields:
        if (annotationBitmap != null)
        {
            if (view.grayscale)
            {
                // Form-field marks are drawn without the grayscale filter.
                paint.setColorFilter(null);
            }
            if (pdfPage.getAnnotationsCount() != 0)
            {
                PDFMatrix m = null;
                try
                {
                    m = pdfPage.makeTransformMappingContentToRect(0, 0, getWidthPx(), getHeightPx());
                } catch (PDFError e)
                {
                    ThrowableExtension.printStackTrace(e);
                    break formFields;
                }
                Paint formsHightlightPaint = new Paint();
                formsHightlightPaint.setStyle(Paint.Style.FILL);
                formsHightlightPaint.setColor(view.getResources().getColor(R.color.pdf_form_fields_highlight_color));

                Rect r = new Rect();
                Rect ir = new Rect();
                for (int i = 0; i < pdfPage.getAnnotationsCount(); ++i)
                {
                    Annotation annotation = pdfPage.getAnnotation(i);
                    if (annotation instanceof WidgetAnnotation)
                    {
                        WidgetAnnotation wa = (WidgetAnnotation) annotation;
                        PDFFormField ff = wa.getField();
                        // Signed signature fields get neither a highlight nor an icon.
                        if (ff instanceof PDFSignatureFormField)
                        {
                            if (((PDFSignatureFormField) ff).isSigned())
                            {
                                continue;
                            }
                        }
                        PDFRect rect = pdfPage.getAnnotationRect(wa);
                        // The quad runs through the field rectangle's corners: left-bottom,
                        // left-top, right-top, right-bottom.
                        PDFQuadrilateral quad = new PDFQuadrilateral();
                        quad.x1 = rect.left();
                        quad.y1 = rect.bottom();
                        quad.x2 = rect.left();
                        quad.y2 = rect.top();
                        quad.x3 = rect.right();
                        quad.y3 = rect.top();
                        quad.x4 = rect.right();
                        quad.y4 = rect.bottom();
                        Path quads = new Path();
                        Utils.addQuadrilateralToPath(quads, quad, m, viewport);
                        // Push buttons and locked fields get no highlight fill.
                        if (!wa.isPushButton() && !wa.isLocked())
                        {
                            canvas.drawPath(quads, formsHightlightPaint);
                        }

                        if (wa.isComboBox() || ff instanceof PDFSignatureFormField)
                        {
                            // The rectangle is taken into view pixels and its edges sorted, since
                            // the transform can flip axes. w and h hold the right and bottom
                            // edges, because Rect.set takes edges.
                            rect.convert(m);
                            int x, w, y, h;
                            if (rect.left() < rect.right())
                            {
                                x = (int) rect.left();
                                w = (int) rect.right();
                            } else
                            {
                                x = (int) rect.right();
                                w = (int) rect.left();
                            }
                            if (rect.top() < rect.bottom())
                            {
                                y = (int) rect.top();
                                h = (int) rect.bottom();
                            } else
                            {
                                y = (int) rect.bottom();
                                h = (int) rect.top();
                            }
                            r.set(x, y, w, h);

                            // Locked combo boxes get no icon.
                            if (wa.isLocked() && wa.isComboBox())
                            {
                                continue;
                            }

                            Drawable icon;
                            if (wa.isComboBox())
                            {
                                icon = Utils.createComboBoxIcon(
                                        view.getContext(),
                                        wa,
                                        pdfPage.getRotation(),
                                        r,
                                        ir);
                            } else
                            {
                                Context ctx = view.getContext();
                                int rotation = pdfPage.getRotation();
                                Drawable drawable = ctx.getResources().getDrawable(R.drawable.sig_field_designator);
                                int drawableWidth = (int) ctx.getResources().getDimension(R.dimen.sig_field_icon_width);
                                int drawableHeight = (int) ctx.getResources().getDimension(R.dimen.sig_field_icon_height);
                                // Page rotation relative to the widget, kept in 0 to 359. For
                                // example, page 90 and widget 270 give (90 - 270 + 360) % 360 =
                                // 180.
                                rotation = (rotation - wa.getRotation() + 360) % 360;
                                // The icon is anchored to a different corner for each rotation.
                                // Width and height swap at 90 and 270, and any other value uses
                                // the top-left corner unrotated.
                                switch (rotation)
                                {
                                case 90:
                                    ir.right = Math.max(r.left, r.right);
                                    ir.left = ir.right - drawableHeight;
                                    ir.top = Math.min(r.top, r.bottom);
                                    ir.bottom = ir.top + drawableWidth;
                                    break;
                                case 180:
                                    ir.right = Math.max(r.left, r.right);
                                    ir.left = ir.right - drawableWidth;
                                    ir.bottom = Math.max(r.top, r.bottom);
                                    ir.top = ir.bottom - drawableHeight;
                                    break;
                                case 270:
                                    ir.left = Math.min(r.left, r.right);
                                    ir.right = ir.left + drawableHeight;
                                    ir.bottom = Math.max(r.top, r.bottom);
                                    ir.top = ir.bottom - drawableWidth;
                                    break;
                                default:
                                    ir.left = Math.min(r.left, r.right);
                                    ir.right = ir.left + drawableWidth;
                                    ir.top = Math.min(r.top, r.bottom);
                                    ir.bottom = ir.top + drawableHeight;
                                }
                                icon = new Utils.RotatedDrawable(drawable, rotation);
                            }
                            // For combo boxes, the bounds are whatever createComboBoxIcon left in
                            // ir.
                            icon.setBounds(ir);
                            icon.draw(canvas);
                        }
                    }
                }
            }
        }
        paint.setColorFilter(null);

        // Highlights are drawn only when a full-page bitmap exists.
        if (fullBitmap != null)
        {
            drawHighlights(canvas, index, viewport);
        }
    }

    /**
     * Reused on every draw; drawCachedBitmap overwrites pageRect with the snapshot's own
     * rectangle.
     */
    Rect srcRect = new Rect();
    RectF pageRect = new RectF();

    /**
     * Scales a snapshot from the page width it was rendered for to the current one. For example,
     * rendered at 1000 px and now 1500 gives scale 1.5. A snapshot at x 200, 400 px wide, then
     * lands at 300 to 900 and is clipped to 301 to 900. The background is redrawn inside the clip
     * so the full bitmap beneath does not show through.
     */
    private void drawCachedBitmap(PageBitmap cb, Canvas canvas, Boolean grayscale)
    {
        srcRect.set(0, 0, cb.getBitmap().getWidth(), cb.getBitmap().getHeight());
        float scale = getWidthPx() / (float) cb.getPageWidth();
        pageRect.left = scale * cb.getX();
        pageRect.top = scale * cb.getY();
        pageRect.right = pageRect.left + scale * cb.getBitmap().getWidth();
        pageRect.bottom = pageRect.top + scale * cb.getBitmap().getHeight();
        int left = (int) Math.floor(pageRect.left + 1);
        int right = (int) Math.floor(pageRect.right);
        int top = (int) Math.floor(pageRect.top + 1);
        int bottom = (int) Math.floor(pageRect.bottom);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // A null flag skips the background; the calls in draw always pass one.
        if (grayscale != null)
        {
            view.drawPageBackground(VisiblePage.this, canvas, grayscale.booleanValue());
        }
        canvas.drawBitmap(cb.getBitmap(), srcRect, pageRect, paint);
        canvas.restore();
    }

    /**
     * Selects each match through setCursor to get its quads, then restores the user's selection.
     * The index counts matches within this page, and only that one uses the primary color; for
     * example, index 1 marks the second match.
     */
    private void drawHighlights(Canvas canvas, int index, RectF viewport)
    {
        if (matchOffsets.isEmpty())
        {
            return;
        }
        int selStart = pageText.getSelectionStart();
        int selLimit = pageText.getSelectionEnd();
        PDFMatrix m = null;
        try
        {
            m = pdfPage.makeTransformMappingContentToRect(0, 0, getWidthPx(), getHeightPx());
        } catch (PDFError e)
        {
            ThrowableExtension.printStackTrace(e);
            return;
        }
        int i = 0;
        Paint hp = new Paint();
        for (int c : matchOffsets)
        {
            if (i == index)
            {
                hp.setColor(view.getPrimaryHighlightColor());
            } else
            {
                hp.setColor(view.getSecondaryHighlightColor());
            }
            pageText.setCursor(c, false);
            pageText.setCursor(c + queryLength, true);
            Path quads = new Path();
            for (int j = 0; j < pageText.quadrilaterals(); ++j)
            {
                Utils.addQuadrilateralToPath(quads, pageText.getQuadrilateral(j), m, viewport);
            }
            canvas.drawPath(quads, hp);
            ++i;
        }
        pageText.setCursor(selStart, false);
        pageText.setCursor(selLimit, true);
    }

    /**
     * Matches do not overlap, because after a hit the search resumes past it. For example, "aa" in
     * "aaaa" gives offsets 0 and 2. A null or empty query or an unopened page leaves the list empty.
     */
    protected final void findMatches(String query)
    {
        matchOffsets.clear();
        if (query == null || query.length() == 0 || !opened)
        {
            return;
        }
        // Kept for drawHighlights, which needs each match's end.
        queryLength = query.length();
        int offset = 0;
        while (true)
        {
            offset = pageText.indexOf(query, offset);
            if (offset < 0) break;
            matchOffsets.add(offset);
            offset += queryLength;
        }
    }

    /**
     * Content is the page alone, Annotations is annotations drawn over a copy of the content
     * layer, and Both is one combined render kept as fullBitmap.
     */
    enum PageLayer
    {Content, Annotations, Both}

    /**
     * A rendered region of the page. width and height are the page size it was rendered for, not
     * the bitmap size, and x and y are its offset. stale asks for a re-render, and ready says it
     * may be drawn.
     */
    static class PageBitmap
    {
        protected boolean stale = false;
        protected boolean skipsContent = false;
        protected boolean ready;
        protected int width, height;
        protected int x, y;
        protected Bitmap bitmap;

        public PageBitmap(int width, int height, int x, int y, Bitmap bitmap)
        {
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
            this.bitmap = bitmap;
        }

        public final int getX()
        {
            return x;
        }

        public final int getY()
        {
            return y;
        }

        public final int getPageWidth()
        {
            return width;
        }

        public final Bitmap getBitmap()
        {
            return bitmap;
        }

        /**
         * All six values must match. For example, a 512 by 512 bitmap at 0,512 on a 1024 by 2048
         * page matches only those exact numbers.
         */
        public final boolean matches(int pageWidth, int pageHeight, int offsetX, int offsetY, int width, int height)
        {
            if (pageWidth != this.width)
            {
                return false;
            }
            if (pageHeight != this.height)
            {
                return false;
            }
            if (offsetX != this.x)
            {
                return false;
            }
            if (offsetY != this.y)
            {
                return false;
            }
            if (width != bitmap.getWidth())
            {
                return false;
            }
            return height == bitmap.getHeight();
        }

        public final boolean isStale()
        {
            return stale;
        }
    }

    /**
     * Adds the content layer, a separate copy of the content render that the next annotation
     * render starts from.
     */
    static final class ContentBitmap extends PageBitmap
    {
        Bitmap contentLayer;

        public ContentBitmap(int width, int height, int x, int y, Bitmap bitmap)
        {
            super(width, height, x, y, bitmap);
        }
    }
}
