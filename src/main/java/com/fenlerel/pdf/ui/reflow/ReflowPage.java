package com.fenlerel.pdf.ui.reflow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextReflowPrint;
import com.fenlerel.pdf.ui.BackgroundTasks;

import java.util.ArrayList;

/**
 * A page of the reflowed text: its text is read in the background, then flowed to the view's
 * width (reflowPrint) and drawn in tiles of tileHeight pixels, those near the view shown.
 */
public final class ReflowPage
{
    /** A band of the page that draws while it is near the view. */
    static final class Tile
    {
        boolean visible;

        void show()
        {
            visible = true;
        }

        void hide()
        {
            visible = false;
        }
    }

    final PDFReflowView reflowView;
    final int pageIndex;
    /** The page's own text, as read. */
    String cachedText;
    /** The flowed text with each character's place, for selecting and finding. */
    public PDFText pdfText;
    PDFTextReflowPrint reflowPrint;
    float height;
    Tile[] tiles;
    final int tileHeight = 256;
    final ArrayList<Integer> highlights = new ArrayList<Integer>();
    int highlightLength;
    BackgroundTasks.BackgroundTask loadTask;
    private float lastScale = -1;
    private int lastWidth = -1;

    ReflowPage(PDFReflowView reflowView, int pageIndex)
    {
        this.reflowView = reflowView;
        this.pageIndex = pageIndex;
        height = reflowView.getMinPageHeight();
    }

    int getHeight()
    {
        return (int) (height + 0.5f);
    }

    boolean isLoaded()
    {
        return cachedText != null;
    }

    /** Reads the page's text in the background when it is not read (or being read). */
    void load()
    {
        if (cachedText != null || loadTask != null || reflowView.getDocument() == null)
            return;
        loadTask = new BackgroundTasks.DocumentTask(reflowView.getDocument())
        {
            String text;

            @Override
            public void doInBackground() throws Exception
            {
                PDFPage page = new PDFPage(document);
                page.open(pageIndex);
                PDFText pageText = new PDFText();
                PDFError.throwError(page.loadContent(new PDFMatrix(), null, 0, pageText, 81));
                PDFPoint min = new PDFPoint(), max = new PDFPoint();
                page.getCropBox(min, max);
                pageText.cullSequences(new PDFRect(min, max));
                pageText.reorderSequencesGeographically(new PDFMatrix());
                text = pageText.extractText(0, pageText.length(), null);
            }

            @Override
            public void onRequestFinished(Throwable error)
            {
                if (loadTask != this)
                    return;
                loadTask = null;
                if (isCancelled())
                    return;
                if (error == null)
                {
                    cachedText = text;
                    lastScale = -1;
                }
                reflowView.onPageTextLoaded(ReflowPage.this, error);
            }
        };
        BackgroundTasks.execute(loadTask);
    }

    /** Flows the read text with scale pixels per point into the width. */
    void layout(float scale, int width) throws PDFError
    {
        if (cachedText == null || width <= 0 || (scale == lastScale && width == lastWidth))
            return;
        lastScale = scale;
        lastWidth = width;
        int padding = reflowView.bitmapPadding;
        reflowPrint = new PDFTextReflowPrint(cachedText, 12 * scale, width - 2 * padding);
        height = Math.max(reflowPrint.getHeight() + 2 * padding, reflowView.getMinPageHeight() / 4f);
        pdfText = reflowPrint.toText(0, padding);
        tiles = new Tile[(int) Math.ceil(height / tileHeight)];
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = new Tile();
        highlight(reflowView.getHighlightedText());
    }

    /** Finds the text's matches (none for null). */
    void highlight(String text)
    {
        highlights.clear();
        highlightLength = text != null ? text.length() : 0;
        if (text == null || text.length() == 0 || pdfText == null)
            return;
        for (int at = pdfText.indexOf(text, 0); at >= 0; at = pdfText.indexOf(text, at + text.length()))
            highlights.add(at);
    }

    /**
     * Draws the part of the page from firstY (pixels into the page) at pageTop of the canvas, down
     * to drawBottom; returns the page's height.
     */
    int draw(Canvas canvas, int firstY, int pageTop, int drawBottom)
    {
        Drawable background = reflowView.getPageBackground();
        int top = pageTop - firstY;
        background.setBounds(0, top, reflowView.getWidth(), top + getHeight());
        background.draw(canvas);
        if (reflowPrint != null && tiles != null)
        {
            int padding = reflowView.bitmapPadding;
            int color = reflowView.isNightMode() ? Color.LTGRAY : Color.BLACK;
            for (int i = 0; i < tiles.length; i++)
            {
                if (!tiles[i].visible || top + i * tileHeight > drawBottom)
                    continue;
                int first = reflowPrint.getLineIndexByOffset(i * tileHeight - padding);
                int last = reflowPrint.getLineIndexByOffset((i + 1) * tileHeight - padding) + 1;
                canvas.save();
                canvas.clipRect(0, top + i * tileHeight, reflowView.getWidth(), top + (i + 1) * tileHeight);
                reflowPrint.draw(canvas, first, last, padding, top + padding, color);
                canvas.restore();
            }
        }
        return getHeight();
    }
}
