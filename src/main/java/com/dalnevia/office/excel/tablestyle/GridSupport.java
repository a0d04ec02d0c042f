/*
 * Draws small sample tables for the built-in table styles, one style per index from 0 to
 * getStyleCount() - 1. drawStyle finds the style's kind and its number within that kind from the
 * index, and picks an accent from that number. It then derives the body, stripe, header and line
 * colours, fills a 5-by-4 grid of cells and strokes the separators and the border. The stroke
 * width comes from a static density shared by every call, so setDensity should be called before
 * drawing.
 */
package com.dalnevia.office.excel.tablestyle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the samples of the built-in table styles (TableFormatGridView's cells): the styles are
 * Light 1-21, Medium 1-28 and Dark 1-11 in that order, each a plain look in one of seven colours
 * (black and the six accents, in turn): a sample table of five rows and four columns with the
 * header row, the total row and the row/column stripes as asked.
 */
public final class GridSupport {

    private static final int LIGHT = 21;
    private static final int MEDIUM = 28;
    private static final int DARK = 11;
    private static final int[] ACCENTS = { 0xFF404040, 0xFF4F81BD, 0xFFC0504D, 0xFF9BBB59, 0xFF8064A2, 0xFF4BACC6,
            0xFFF79646 };
    private static final int ROWS = 5;
    private static final int COLS = 4;

    /**
     * Pixels per dp, shared by all samples; line widths and the gap of the total row's double line
     * scale with it.
     */
    private static float density = 1;

    private GridSupport() {
    }

    public static int getStyleCount() {
        return LIGHT + MEDIUM + DARK;
    }

    public static void setDensity(float value) {
        density = value;
    }

    /** The colour mixed with white: amount 0 white .. 1 the colour. */
    private static int tint(int color, float amount) {
        // Each channel moves from 255 toward the colour's own value by amount, e.g. red 0x4F (79)
        // at 0.2 gives 255 - 176 * 0.2 = 219.8, truncated to 219.
        int r = (int) (255 - (255 - ((color >> 16) & 0xFF)) * amount);
        int g = (int) (255 - (255 - ((color >> 8) & 0xFF)) * amount);
        int b = (int) (255 - (255 - (color & 0xFF)) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static void drawStyle(Canvas canvas, Paint paint, Rect rect, int index, boolean headers, boolean totals,
            boolean stripeRows, boolean stripeCols) {
        // Index 30, for example, is kind 1 (21 <= 30 < 49) and number 9, so its accent is
        // ACCENTS[9 % 7] = ACCENTS[2].
        int kind = index < LIGHT ? 0 : index < LIGHT + MEDIUM ? 1 : 2;
        int number = kind == 0 ? index : kind == 1 ? index - LIGHT : index - LIGHT - MEDIUM;
        int accent = ACCENTS[number % ACCENTS.length];
        int body = kind == 0 ? 0xFFFFFFFF : kind == 1 ? tint(accent, 0.2f) : tint(accent, 0.6f);
        int stripe = kind == 0 ? tint(accent, 0.2f) : kind == 1 ? tint(accent, 0.4f) : tint(accent, 0.8f);
        int header = kind == 0 ? 0xFFFFFFFF : kind == 1 ? accent : 0xFF000000;
        int lines = kind == 2 ? 0xFFFFFFFF : accent;
        float cellWidth = rect.width() / (float) COLS;
        float cellHeight = rect.height() / (float) ROWS;
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < ROWS; row++) {
            boolean isHeader = headers && row == 0;
            boolean isTotal = totals && row == ROWS - 1;
            // With a header row, row 1 becomes body row 0, so the first stripe falls just under
            // the header.
            int bodyRow = headers ? row - 1 : row;
            for (int col = 0; col < COLS; col++) {
                int color = body;
                if (isHeader) {
                    color = header;
                } else if (isTotal) {
                    // Only kind 2 gives the total row the header colour; the other kinds leave it
                    // as plain body.
                    color = kind == 2 ? header : body;
                } else if (stripeRows && bodyRow % 2 == 0 || stripeCols && col % 2 == 0) {
                    color = stripe;
                }
                paint.setColor(color);
                canvas.drawRect(rect.left + col * cellWidth, rect.top + row * cellHeight,
                        rect.left + (col + 1) * cellWidth, rect.top + (row + 1) * cellHeight, paint);
            }
        }
        // Never thinner than one pixel, even when the density is below 1.
        paint.setStrokeWidth(Math.max(1, density));
        paint.setColor(lines);
        if (headers) {
            canvas.drawLine(rect.left, rect.top + cellHeight, rect.right, rect.top + cellHeight, paint);
        }
        if (totals) {
            float y = rect.top + (ROWS - 1) * cellHeight;
            canvas.drawLine(rect.left, y, rect.right, y, paint);
            canvas.drawLine(rect.left, y + 2 * density, rect.right, y + 2 * density, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, paint);
        // The shared paint is put back in fill style, as each call expects.
        paint.setStyle(Paint.Style.FILL);
    }
}
