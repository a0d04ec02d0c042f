package com.fenlerel.office.wordV2.nativecode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the word processor's native engine (see wordbe_androidJNI): the
 * document behind a WBEDocument. It lays the paragraphs out as lines of one plain font on A4
 * pages, one below the other, and hands each page out as a web tile whose sub-tiles are strips
 * of the page; a strip's bitmap is drawn when the view shows it and again after each change.
 * Positions on the screen are pixels of the whole document at the current zoom.
 */
final class WordEngine
{
    /** Page, margin and font sizes in points. */
    static final float PAGE_WIDTH = 595;
    static final float PAGE_HEIGHT = 842;
    static final float MARGIN = 72;
    static final float FONT_SIZE = 12;
    static final float LINE_HEIGHT = 14.4f;
    static final float PARAGRAPH_SPACING = 6;
    /** Space around the pages and height of a strip, in pixels. */
    static final int GAP = 16;
    static final int STRIP = 256;
    /** Bitmaps kept for strips; the one used longest ago goes to the next strip drawn. */
    static final int MAX_BITMAPS = 48;

    /** A line of a paragraph: offsets in the paragraph, place on its page in points. */
    static final class Line
    {
        int paragraph;
        int start;
        int end;
        int page;
        float top;
        /** Text position of the line's start. */
        int position;
    }

    /** The web tile of a page or of one of its strips (the native WBEWebTileInfo). */
    static final class TileInfo
    {
        int tileId;
        int parentId;
        boolean subTile;
        float[] rect;
        final List<Object> subTiles = new ArrayList<Object>();
        StripBitmap bitmap;
    }

    /** The bitmap of a strip (the native JavaBitmap): made when asked for, drawn on sync. */
    final class StripBitmap
    {
        final int page;
        final int strip;
        Bitmap bitmap;

        StripBitmap(int page, int strip)
        {
            this.page = page;
            this.strip = strip;
        }

        Bitmap javaBitmap()
        {
            if (bitmap == null)
                bitmap = bitmapFor(((long) page << 32) | strip, pageWidthPx(), stripHeight(strip));
            return bitmap;
        }

        void sync()
        {
            drawStrip(new Canvas(javaBitmap()), page, strip);
        }
    }

    private TextDocument document;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Line> lines = new ArrayList<Line>();
    private int pageCount = 1;
    private float viewWidth = 1;
    private float viewHeight = 1;
    private int zoomType = ZoomType.fitWidth;
    private float zoom = 1;
    private float scale = 1;
    private int selectionStart;
    private int selectionEnd;
    /** Raised with each change; a strip drawn at an older one is drawn again. */
    private int version = 1;
    private final Map<Long, Integer> drawn = new HashMap<Long, Integer>();
    private final LinkedHashMap<Long, Bitmap> bitmaps = new LinkedHashMap<Long, Bitmap>(16, 0.75f, true);

    WordEngine()
    {
        paint.setColor(Color.BLACK);
        paint.setTextSize(FONT_SIZE);
    }

    /** Reads the file; a null path starts a new, empty document. */
    int open(String path)
    {
        try {
            document = path != null ? TextDocument.load(new File(path)) : TextDocument.create();
        } catch (FileNotFoundException e) {
            return WBEDocumentError.accessDenied;
        } catch (OutOfMemoryError e) {
            return WBEDocumentError.outOfMemory;
        } catch (Exception e) {
            return WBEDocumentError.other;
        }
        selectionStart = selectionEnd = 0;
        layout();
        return WBEDocumentError.noError;
    }

    int save(String path)
    {
        try {
            document.save(new File(path));
            return WBEDocumentError.noError;
        } catch (FileNotFoundException e) {
            return WBEDocumentError.accessDenied;
        } catch (Exception e) {
            return WBEDocumentError.other;
        }
    }

    // ---- layout -----------------------------------------------------------------------------

    private float measure(CharSequence text, int start, int end)
    {
        return end > start ? paint.measureText(shown(text, start, end)) : 0;
    }

    /** The text as drawn: a tab shows as a space, so offsets stay. */
    private static String shown(CharSequence text, int start, int end)
    {
        return text.subSequence(start, end).toString().replace('\t', ' ');
    }

    private void layout()
    {
        lines.clear();
        float width = PAGE_WIDTH - 2 * MARGIN;
        float top = MARGIN;
        int page = 0;
        int position = 0;
        for (int p = 0; p < document.paragraphs.size(); p++) {
            StringBuilder text = document.paragraphs.get(p);
            int start = 0;
            do {
                int end = start;
                // whole words while they fit; a word wider than the line is cut where it fits
                while (end < text.length()) {
                    int next = end;
                    while (next < text.length() && text.charAt(next) == ' ')
                        next++;
                    while (next < text.length() && text.charAt(next) != ' ')
                        next++;
                    if (measure(text, start, next) <= width) {
                        end = next;
                        continue;
                    }
                    if (end == start)
                        while (end < next && (end == start || measure(text, start, end + 1) <= width))
                            end++;
                    break;
                }
                while (end < text.length() && text.charAt(end) == ' ')
                    end++;
                if (top + LINE_HEIGHT > PAGE_HEIGHT - MARGIN && top > MARGIN) {
                    page++;
                    top = MARGIN;
                }
                Line line = new Line();
                line.paragraph = p;
                line.start = start;
                line.end = end;
                line.page = page;
                line.top = top;
                line.position = position + start;
                lines.add(line);
                top += LINE_HEIGHT;
                start = end;
            } while (start < text.length());
            top += PARAGRAPH_SPACING;
            position += text.length() + 1;
        }
        pageCount = page + 1;
        updateScale();
    }

    private void updateScale()
    {
        if (zoomType == ZoomType.fitWidth)
            scale = Math.max(0.05f, (viewWidth - 2 * GAP) / PAGE_WIDTH);
        else if (zoomType == ZoomType.fitPage)
            scale = Math.max(0.05f, Math.min((viewWidth - 2 * GAP) / PAGE_WIDTH, (viewHeight - 2 * GAP) / PAGE_HEIGHT));
        else if (zoomType == ZoomType.fitTwoPages)
            scale = Math.max(0.05f, Math.min((viewWidth - 2 * GAP) / PAGE_WIDTH, (viewHeight - 3 * GAP) / (2 * PAGE_HEIGHT)));
        else
            scale = zoom;
        version++;
    }

    void setViewSize(float width, float height)
    {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        updateScale();
    }

    void setZoom(int type, float value)
    {
        zoomType = type;
        zoom = value;
        updateScale();
    }

    float getZoom()
    {
        return scale;
    }

    int pageCount()
    {
        return pageCount;
    }

    int pageWidthPx()
    {
        return Math.max(1, Math.round(PAGE_WIDTH * scale));
    }

    int pageHeightPx()
    {
        return Math.max(1, Math.round(PAGE_HEIGHT * scale));
    }

    float documentWidth()
    {
        return Math.max(viewWidth, pageWidthPx() + 2 * GAP);
    }

    float documentHeight()
    {
        return GAP + pageCount * (pageHeightPx() + GAP);
    }

    float pageLeft()
    {
        return (documentWidth() - pageWidthPx()) / 2;
    }

    float pageTop(int page)
    {
        return GAP + page * (pageHeightPx() + GAP);
    }

    private int stripCount()
    {
        return (pageHeightPx() + STRIP - 1) / STRIP;
    }

    private int stripHeight(int strip)
    {
        return Math.min(STRIP, pageHeightPx() - strip * STRIP);
    }

    // ---- tiles ------------------------------------------------------------------------------

    TileInfo pageTile(int page)
    {
        TileInfo tile = new TileInfo();
        tile.tileId = page + 1;
        tile.rect = new float[] { pageLeft(), pageTop(page), pageWidthPx(), pageHeightPx() };
        for (int strip = 0; strip < stripCount(); strip++)
            tile.subTiles.add(stripTile(page, strip));
        return tile;
    }

    private TileInfo stripTile(int page, int strip)
    {
        TileInfo tile = new TileInfo();
        tile.tileId = strip + 1;
        tile.parentId = page + 1;
        tile.subTile = true;
        tile.rect = new float[] { pageLeft(), pageTop(page) + strip * STRIP, pageWidthPx(), stripHeight(strip) };
        return tile;
    }

    RectF pageRect(int page)
    {
        return new RectF(pageLeft(), pageTop(page), pageLeft() + pageWidthPx(), pageTop(page) + pageHeightPx());
    }

    /** The strips in the rectangle that show an older state, now with their bitmaps. */
    List<Object> visibleTiles(RectF visible)
    {
        List<Object> tiles = new ArrayList<Object>();
        for (int page = 0; page < pageCount; page++) {
            for (int strip = 0; strip < stripCount(); strip++) {
                TileInfo tile = stripTile(page, strip);
                float[] r = tile.rect;
                if (!RectF.intersects(visible, new RectF(r[0], r[1], r[0] + r[2], r[1] + r[3])))
                    continue;
                Long key = ((long) page << 32) | strip;
                Integer at = drawn.get(key);
                if (at != null && at == version)
                    continue;
                drawn.put(key, version);
                tile.bitmap = new StripBitmap(page, strip);
                tiles.add(tile);
            }
        }
        return tiles;
    }

    /**
     * The bitmap of a strip: its own, else the one of the strip drawn longest ago (which is then
     * drawn again when it shows), else a new one.
     */
    private Bitmap bitmapFor(long key, int width, int height)
    {
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)
            return bitmap;
        bitmap = null;
        if (bitmaps.size() >= MAX_BITMAPS) {
            Iterator<Map.Entry<Long, Bitmap>> oldest = bitmaps.entrySet().iterator();
            Map.Entry<Long, Bitmap> entry = oldest.next();
            oldest.remove();
            drawn.remove(entry.getKey());
            if (entry.getValue().getWidth() == width && entry.getValue().getHeight() == height)
                bitmap = entry.getValue();
        }
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmaps.put(key, bitmap);
        return bitmap;
    }

    private void drawStrip(Canvas canvas, int page, int strip)
    {
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, -strip * STRIP);
        canvas.scale(scale, scale);
        float baseline = -paint.ascent();
        for (Line line : lines) {
            if (line.page != page || line.end == line.start)
                continue;
            float y = line.top * scale - strip * STRIP;
            if (y > STRIP || y + LINE_HEIGHT * scale < 0)
                continue;
            canvas.drawText(shown(document.paragraphs.get(line.paragraph), line.start, line.end), MARGIN,
                    line.top + baseline, paint);
        }
    }

    // ---- text and selection -----------------------------------------------------------------

    /** The text position at the point (document pixels). */
    int hitTest(float x, float y)
    {
        int page = (int) Math.max(0, Math.min(pageCount - 1, (y - GAP) / (pageHeightPx() + GAP)));
        float localX = (x - pageLeft()) / scale - MARGIN;
        float localY = (y - pageTop(page)) / scale;
        Line hit = null;
        for (Line line : lines) {
            if (line.page != page)
                continue;
            if (hit == null || line.top <= localY)
                hit = line;
        }
        if (hit == null)
            return 0;
        StringBuilder text = document.paragraphs.get(hit.paragraph);
        int offset = hit.start;
        while (offset < hit.end && measure(text, hit.start, offset) + measure(text, offset, offset + 1) / 2 < localX)
            offset++;
        if (offset == hit.end && hit.end > hit.start && hit.end < text.length())
            offset--;
        return hit.position + offset - hit.start;
    }

    void setSelection(int start, int end)
    {
        int length = document.length();
        selectionStart = Math.max(0, Math.min(Math.min(start, end), length));
        selectionEnd = Math.max(0, Math.min(Math.max(start, end), length));
    }

    int selectionStart()
    {
        return selectionStart;
    }

    int selectionEnd()
    {
        return selectionEnd;
    }

    void selectWord(int position)
    {
        int[] word = document.wordAt(position);
        setSelection(word[0], word[1]);
    }

    String selectedText()
    {
        return document.text(selectionStart, selectionEnd);
    }

    /** Rectangles of the selection in document pixels; a caret (2 pixels wide) when it is empty. */
    List<Object> selectionRects()
    {
        List<Object> rects = new ArrayList<Object>();
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            int lineEnd = line.position + line.end - line.start;
            boolean last = i + 1 == lines.size() || lines.get(i + 1).paragraph != line.paragraph;
            int from = Math.max(selectionStart, line.position);
            int to = Math.min(selectionEnd, lineEnd);
            if (selectionStart == selectionEnd ? from != to || from > lineEnd || (from == lineEnd && !last) : from >= to)
                continue;
            StringBuilder text = document.paragraphs.get(line.paragraph);
            float left = pageLeft() + (MARGIN + measure(text, line.start, line.start + from - line.position)) * scale;
            float right = pageLeft() + (MARGIN + measure(text, line.start, line.start + to - line.position)) * scale;
            float top = pageTop(line.page) + line.top * scale;
            rects.add(new RectF(left, top, Math.max(right, left + 2), top + LINE_HEIGHT * scale));
            if (selectionStart == selectionEnd)
                break;
        }
        return rects;
    }

    /** Puts the text in place of the selection; the caret goes after it. */
    void insertText(String text)
    {
        document.replace(selectionStart, selectionEnd, text);
        selectionStart = selectionEnd = selectionStart + text.length();
        layout();
    }
}
