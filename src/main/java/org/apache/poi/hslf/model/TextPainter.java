package org.apache.poi.hslf.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.awt.Graphics;
import com.dalnevia.office.powerpoint.DocumentSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTSchemeColor;
import org.apache.poi.hslf.model.ecma376.PresetGeometry;
import org.apache.poi.hslf.model.ecma376.ShapeTypes;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Lays out and draws the text of a shape in points: paragraphs with their alignment, indents,
 * bullets and spacing, runs with their font, size, colour and style, wrapped in the shape's text
 * rectangle and anchored at its top, middle or bottom.
 */
public final class TextPainter {
    private static final float DEFAULT_SIZE = 18f;
    private final TextShape shape;
    private final List<Line> lines = new ArrayList<Line>();
    private float height;

    /** One laid-out paragraph: its layout and where it starts. */
    private static final class Line {
        StaticLayout layout;
        float x;
        float top;
    }

    public TextPainter(TextShape shape) {
        this.shape = shape;
    }

    /** Draws the text of a shape. */
    static void a(TextShape shape, Graphics graphics) {
        Canvas canvas = graphics.getCanvas();
        if (canvas == null || shape.f().isEmpty()) return;
        RectF rect = textRect(shape);
        TextPainter layout = new TextPainter(shape);
        layout.a(rect.width(), graphics, graphics.getSlideNumber());
        float dy = 0;
        int anchor = shape.ak();
        if (anchor == 1 || anchor == 4) dy = (rect.height() - layout.height) / 2;
        else if (anchor == 2 || anchor == 5 || anchor == 7 || anchor == 9) dy = rect.height() - layout.height;
        int save = canvas.save();
        try {
            RectF bounds = shape.getAnchor();
            ShapePainter.b(shape, canvas, bounds);
            if (shape.getFlipHorizontal() || shape.getFlipVertical()) {
                canvas.scale(shape.getFlipHorizontal() ? -1 : 1, shape.getFlipVertical() ? -1 : 1, bounds.centerX(), bounds.centerY());
            }
            for (Line line : layout.lines) {
                canvas.save();
                canvas.translate(rect.left + line.x, rect.top + dy + line.top);
                line.layout.draw(canvas);
                canvas.restore();
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /** The height (master units) the text of a cell needs at the cell's width, margins included. */
    public static float a(TableCell cell, DocumentSource source) {
        RectF rect = textRect(cell);
        TextPainter layout = new TextPainter(cell);
        layout.a(rect.width(), null, 1);
        return (layout.height + cell.p(1) + cell.p(3)) * Shape.UNITS_PER_POINT;
    }

    /** The rectangle the text is laid out in (points): the geometry's text box less the margins. */
    static RectF textRect(TextShape shape) {
        RectF bounds = shape.n != null ? new RectF(shape.n) : shape.getAnchor();
        PresetGeometry preset = shape instanceof TableCell ? null
                : PresetGeometry.get(ShapeTypes.getPresetName(shape.getShapeType()));
        if (preset != null && shape.getShapeType() != 202 && shape.getShapeType() != 1) {
            preset.build(bounds, null);
            bounds = preset.textRect(bounds);
        }
        RectF r = new RectF(bounds.left + shape.p(0), bounds.top + shape.p(1), bounds.right - shape.p(2),
                bounds.bottom - shape.p(3));
        if (shape.wrap() == 2) r.right = Math.max(r.right, r.left + 10000);
        if (r.width() < 1) r.right = r.left + 1;
        return r;
    }

    private void a(float width, Graphics graphics, int slideNumber) {
        lines.clear();
        float y = 0;
        TextRun run = shape.getTextRun();
        String text = fields(run, slideNumber);
        for (List<RichTextRun> paragraph : run.g()) {
            if (paragraph.isEmpty()) continue;
            RichTextRun first = paragraph.get(0);
            float size = size(first);
            float margin = number(first.paragraphValue(12), 0) / Shape.UNITS_PER_POINT;
            float indent = number(first.paragraphValue(13), 0) / Shape.UNITS_PER_POINT;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (Boolean.TRUE.equals(first.paragraphValue(0)) && !first.getText().trim().isEmpty()) {
                Object ch = first.paragraphValue(4);
                char bullet = ch instanceof Character ? (Character) ch : ch instanceof Number
                        ? (char) ((Number) ch).intValue() : '\u2022';
                sb.append(bullet == 0 ? '\u2022' : bullet).append(' ');
                style(sb, 0, sb.length(), first, graphics);
            }
            for (RichTextRun r : paragraph) {
                int start = sb.length();
                String part = text.substring(Math.min(text.length(), r._start),
                        Math.min(text.length(), r._start + r._length)).replace("\r", "").replace('\u000b', '\n');
                sb.append(part);
                style(sb, start, sb.length(), r, graphics);
            }
            if (sb.length() == 0) {
                sb.append(' ');
                style(sb, 0, 1, first, graphics);
            }
            y += spacing(first.paragraphValue(10), size);
            float x = Math.max(0, margin + Math.min(0, indent));
            int lineWidth = (int) Math.max(1, width - x);
            int[] indents = indent >= 0 ? new int[] {Math.round(indent), 0} : new int[] {0, Math.round(-indent)};
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(size);
            Object spacing = first.paragraphValue(9);
            float mult = spacing instanceof Number && ((Number) spacing).intValue() > 0
                    ? ((Number) spacing).intValue() / 100f : 1f;
            StaticLayout layout = StaticLayout.Builder.obtain(sb, 0, sb.length(), paint, lineWidth)
                    .setAlignment(alignment(first.paragraphValue(8))).setLineSpacing(0, mult).setIncludePad(false)
                    .setIndents(indents, null).build();
            Line line = new Line();
            line.layout = layout;
            line.x = x;
            line.top = y;
            lines.add(line);
            y += layout.getHeight() + spacing(first.paragraphValue(11), size);
        }
        height = y;
    }

    /** The text with its fields (slide numbers, dates) filled in, of the same length. */
    private static String fields(TextRun run, int slideNumber) {
        StringBuilder sb = new StringBuilder(run.f());
        for (MetaChar field : run._metaChars) {
            if (field instanceof MetaChar.SlideNumberMetaChar && field._position >= 0
                    && field._position < sb.length()) {
                String n = field.a(slideNumber);
                if (n.length() == 1) sb.setCharAt(field._position, n.charAt(0));
            }
        }
        return sb.toString();
    }

    private static float spacing(Object value, float size) {
        if (!(value instanceof Number)) return 0;
        int v = ((Number) value).intValue();
        return v >= 0 ? size * v / 100f : -v / Shape.UNITS_PER_POINT;
    }

    private static Layout.Alignment alignment(Object value) {
        int a = value instanceof Number ? ((Number) value).intValue() : 0;
        return a == 1 ? Layout.Alignment.ALIGN_CENTER : a == 2 ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;
    }

    private static float number(Object value, float def) {
        return value instanceof Number ? ((Number) value).floatValue() : def;
    }

    private static float size(RichTextRun r) {
        float size = number(r.d(9), DEFAULT_SIZE);
        return size > 0 ? size : DEFAULT_SIZE;
    }

    private void style(SpannableStringBuilder sb, int start, int end, RichTextRun r, Graphics graphics) {
        if (start >= end) return;
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        float size = size(r);
        Object sup = r.d(11);
        if (sup instanceof Number && ((Number) sup).intValue() != 0) size *= 0.7f;
        sb.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(size))), start, end, flags);
        Object colorValue = r.d(10);
        PPColor color = colorValue instanceof PPColor ? (PPColor) colorValue : new PPTSchemeColor(1);
        sb.setSpan(new ForegroundColorSpan(ShapePainter.color(color, shape.getSheet(), 1f)), start, end, flags);
        int style = (Boolean.TRUE.equals(r.d(0)) ? Typeface.BOLD : 0) | (Boolean.TRUE.equals(r.d(1)) ? Typeface.ITALIC : 0);
        String family = font(r);
        Typeface typeface = graphics != null ? graphics.getTypeface(family, style) : Typeface.create(family, style);
        sb.setSpan(new TypefaceSpan(typeface), start, end, flags);
        if (Boolean.TRUE.equals(r.d(2))) sb.setSpan(new UnderlineSpan(), start, end, flags);
        if (Boolean.TRUE.equals(r.d(6))) sb.setSpan(new StrikethroughSpan(), start, end, flags);
    }

    private String font(RichTextRun r) {
        Object f = r.d(8);
        if (f instanceof String) return (String) f;
        Sheet sheet = shape.getSheet();
        SlideShow p = sheet == null ? null : sheet.g();
        return f instanceof Number && p != null ? p.getFontName(((Number) f).intValue()) : null;
    }

    /** A span that sets a typeface object on the text. */
    private static final class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTypeface(typeface);
        }
    }

    // --- the text as the editor measures and selects it

    /** The width (master units) the shape's text needs on one line per paragraph, margins included. */
    public static float b(TextShape shape, DocumentSource source) {
        android.text.Spannable text = com.dalnevia.office.powerpoint.TextRunFactory.create(shape, source, 0, 0);
        float width = 0;
        String plain = text.toString();
        int start = 0;
        while (start <= plain.length()) {
            int end = plain.indexOf('\n', start);
            if (end < 0) end = plain.length();
            width = Math.max(width, android.text.Layout.getDesiredWidth(text, start, end, new TextPaint(Paint.ANTI_ALIAS_FLAG)));
            start = end + 1;
        }
        return (width + shape.p(0) + shape.p(2)) * Shape.UNITS_PER_POINT;
    }

    /** The height (master units) the shape's text needs at the shape's width, margins included. */
    public static float a(TextShape shape, DocumentSource source) {
        RectF rect = textRect(shape);
        TextPainter layout = new TextPainter(shape);
        layout.a(rect.width(), null, 1);
        return (layout.height + shape.p(1) + shape.p(3)) * Shape.UNITS_PER_POINT;
    }

    /**
     * The shape's text laid out as one text in points, from the shape's left edge (its left margin
     * a leading margin), wrapped at the right of its text box: where the editor finds characters
     * and draws selections.
     */
    public com.fenlerel.edittext.Layout a(DocumentSource source, Object unused) {
        RectF rect = textRect(shape);
        RectF bounds = shape.getAnchor();
        android.text.SpannableStringBuilder text = com.dalnevia.office.powerpoint.TextRunFactory.create(shape, source, 0, 0);
        int left = Math.round(rect.left - bounds.left);
        if (left > 0) text.setSpan(new android.text.style.LeadingMarginSpan.Standard(left), 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(DEFAULT_SIZE);
        return com.fenlerel.edittext.Layout.create(text, paint, Math.round(rect.right - bounds.left));
    }

    /** Where (points) the first line of the laid-out text is put in the shape of the given bounds. */
    public static float a(RectF bounds, android.text.Layout layout, TextShape shape) {
        RectF rect = textRect(shape);
        float dy = 0;
        int anchor = shape.ak();
        float height = layout.getHeight();
        if (anchor == 1 || anchor == 4) dy = (rect.height() - height) / 2;
        else if (anchor == 2 || anchor == 5 || anchor == 7 || anchor == 9) dy = rect.height() - height;
        return bounds.top + (rect.top - shape.getAnchor().top) + dy;
    }
}
