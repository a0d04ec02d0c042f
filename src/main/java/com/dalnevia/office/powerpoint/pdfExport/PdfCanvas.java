/*
 * Turns Android Canvas calls into drawing commands written to a PdfWriter's content stream instead
 * of pixels. Transforms and clips are tracked in two SaveState records: baseState mirrors what has
 * already been written to the writer, and currentState collects changes made since then.
 * matrixChanged and clipChanged tell whether those pending changes replace the base or extend it.
 * Drawing methods that produce output first call applyMatrixAndClip, which writes pending clips
 * and the transform through writer push and pop calls and folds them into baseState; only then do
 * they write path, image or text operators. save and restore keep absolute snapshots on saveStack
 * and recycle released snapshots through restoreStack, while text is written glyph by glyph from
 * embedded fonts, with FontManager fallback fonts for missing code points.
 */
package com.dalnevia.office.powerpoint.pdfExport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fenlerel.android.wrappers.DashPathEffectWrapper;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.fonts.FontManager;
import com.dalnevia.office.pdfExport.BitmapInfo;
import com.dalnevia.office.pdfExport.EmbeddedFont;
import com.dalnevia.office.pdfExport.FontRegistry;
import com.dalnevia.office.pdfExport.FontWriter;
import com.dalnevia.office.pdfExport.PdfPath;
import com.dalnevia.office.pdfExport.PdfShaders;
import com.dalnevia.office.pdfExport.PdfWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class PdfCanvas extends Canvas {
    /**
     * Destination for every operator; it also supplies the page size, the mode used by
     * applyMatrixAndClip, the font and bitmap registry, and the font writer.
     */
    private PdfWriter writer;
    /**
     * Maps a Typeface to the font file path used by drawText; it is filled by callers through
     * getTypefaceMap.
     */
    private HashMap<Typeface, String> typefaceNames = new HashMap<Typeface, String>();
    /**
     * When true, currentState.matrix is absolute and replaces baseState.matrix. When false, it is
     * relative and applies before baseState.matrix, as getMatrix computes.
     */
    private boolean matrixChanged;
    /**
     * When true, currentState.clips is the complete clip list and replaces baseState.clips. When
     * false, those clips are extra ones intersected with the base clips.
     */
    private boolean clipChanged;
    /**
     * Scratch array for modifyCtm, reused so each draw needs no new array.
     */
    private float[] ctmValues = new float[9];
    /**
     * Each entry is an absolute snapshot holding the full matrix and the full clip list as they
     * stood when save was called.
     */
    protected ArrayList<PdfCanvas.SaveState> saveStack = new ArrayList<PdfCanvas.SaveState>();
    // Pool of released states, reused by saveState()
    protected ArrayList<PdfCanvas.SaveState> restoreStack = new ArrayList<PdfCanvas.SaveState>();
    /**
     * Matrix and clips already written to the writer. Clip paths are stored in transformed page
     * coordinates, so later matrix changes do not move them.
     */
    private PdfCanvas.SaveState baseState = new PdfCanvas.SaveState();
    /**
     * Changes not yet written. applyMatrixAndClip resets it to identity with no clips after
     * flushing.
     */
    private PdfCanvas.SaveState currentState = new PdfCanvas.SaveState();
    /**
     * Receives the full matrix from getMatrix during clipping, so no Matrix is allocated per clip
     * call.
     */
    private Matrix tmpMatrix = new Matrix();
    /**
     * Bounds of the last rectangle passed to clipRect, after transformation, as reported by
     * getClipBounds. clipPath does not update it.
     */
    private RectF clipBounds = new RectF();
    /**
     * densityDpi from these metrics rescales bitmaps. They are filled from the default display
     * when a Context is given and otherwise left as constructed.
     */
    protected DisplayMetrics metrics;

    /**
     * The Context is used only to read display metrics. A null Context leaves metrics at the
     * values of a fresh DisplayMetrics.
     */
    public PdfCanvas(Context context, PdfWriter writer) {
        super();
        this.writer = writer;
        if (context != null) {
            this.metrics = new DisplayMetrics();
            this.init(context);
        } else {
            this.metrics = new DisplayMetrics();
        }

    }

    /**
     * "window" is the system service name of the WindowManager. If no manager is returned, metrics
     * keep their constructed values.
     */
    private void init(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService("window");
        if(windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(this.metrics);
        }

    }

    public void setBitmap(Bitmap bitmap) {
        UiUtils.check(false);
    }

    public boolean isOpaque() {
        UiUtils.check(false);
        return false;
    }

    public int getWidth() {
        UiUtils.check(false);
        return 0;
    }

    public int getHeight() {
        UiUtils.check(false);
        return 0;
    }

    public int getDensity() {
        UiUtils.check(false);
        return 0;
    }

    public void setDensity(int density) {
        UiUtils.check(false);
    }

    public int getMaximumBitmapWidth() {
        UiUtils.check(false);
        return 0;
    }

    public int getMaximumBitmapHeight() {
        UiUtils.check(false);
        return 0;
    }

    /**
     * Saves with the flags value 31. Flags are stored in the SaveState, but this class never reads
     * them.
     */
    public int save() {
        return this.save(31);
    }

    /**
     * Takes a released state from restoreStack when one exists and clears its clip list. Its
     * matrix is left as is because save overwrites it. The state is pushed onto saveStack before
     * save fills it.
     */
    protected PdfCanvas.SaveState saveState(int flags) {
        PdfCanvas.SaveState saveState;
        if(!this.restoreStack.isEmpty()) {
            saveState  = this.restoreStack.remove(this.restoreStack.size() - 1);
            saveState.clips.clear();
        } else {
            saveState = new PdfCanvas.SaveState();
        }

        saveState.flags = flags;
        this.saveStack.add(saveState);
        return saveState;
    }

    /**
     * Records an absolute snapshot. The return value is the stack depth before the push, so
     * passing it to restoreToCount undoes this save and every later one; for example, the first
     * save returns 0 and leaves getSaveCount at 1.
     */
    public int save(int flags) {
        int count = this.saveStack.size();
        PdfCanvas.SaveState state = this.saveState(flags);
        // An absolute current matrix is copied as is. A relative one is combined as base times
        // current, the same product getMatrix returns.
        if(this.matrixChanged) {
            state.matrix.set(this.currentState.matrix);
        } else {
            state.matrix.setConcat(this.baseState.matrix, this.currentState.matrix);
        }

        int index;
        // When the pending clips only extend the base, the snapshot lists the base clips first and
        // then the pending ones, so it holds the whole clip stack.
        if(!this.clipChanged) {
            for(index = 0; index < this.baseState.clips.size(); ++index) {
                state.clips.add(this.baseState.clips.get(index));
            }
        }

        for(index = 0; index < this.currentState.clips.size(); ++index) {
            state.clips.add(this.currentState.clips.get(index));
        }

        // Reused pool states get their matrix set on every path above, so no stale matrix
        // survives.
        return count;
    }

    public int saveLayer(RectF bounds, Paint paint, int flags) {
        UiUtils.check(false);
        return 0;
    }

    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int flags) {
        UiUtils.check(false);
        return 0;
    }

    public int saveLayerAlpha(RectF bounds, int alpha, int flags) {
        UiUtils.check(false);
        return 0;
    }

    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int flags) {
        UiUtils.check(false);
        return 0;
    }

    /**
     * Pops the top snapshot and returns it to the reuse pool; the caller may still read it until
     * the next save reuses it. Popping an empty stack throws IndexOutOfBoundsException from
     * ArrayList.
     */
    protected PdfCanvas.SaveState restoreState() {
        PdfCanvas.SaveState state = this.saveStack.remove(this.saveStack.size() - 1);
        this.restoreStack.add(state);
        return state;
    }

    /**
     * Restores by expressing the snapshot relative to baseState. setMatrix marks the matrix
     * unchanged if it equals the written one, and the clips become a replacement list unless they
     * equal the base list exactly.
     */
    public void restore() {
        PdfCanvas.SaveState state = this.restoreState();
        this.setMatrix(state.matrix);
        this.currentState.clips.clear();
        // List equality compares entries pairwise with equals, in order, so the same clips in a
        // different order count as a change.
        if(this.baseState.clips.equals(state.clips)) {
            this.clipChanged = false;
        } else {
            for(int index = 0; index < state.clips.size(); ++index) {
                this.currentState.clips.add(state.clips.get(index));
            }

            this.clipChanged = true;
        }

    }

    public int getSaveCount() {
        return this.saveStack.size();
    }

    /**
     * Pops one snapshot at a time until the stack has saveCount entries. A saveCount at or above
     * the current depth pops nothing, and the final check gets false only when saveCount exceeds
     * the depth. A negative count pops until removing from the empty stack throws.
     */
    public void restoreToCount(int saveCount) {
        while(saveCount < this.saveStack.size()) {
            this.restore();
        }

        UiUtils.check(saveCount == this.saveStack.size());
    }

    /**
     * Pre-multiplication applies the translation in local coordinates before the existing
     * transform; scale, rotate, skew and concat below follow the same rule. None of them sets
     * matrixChanged, so they stay relative to the base unless setMatrix has made the current
     * matrix absolute.
     */
    public void translate(float dx, float dy) {
        this.currentState.matrix.preTranslate(dx, dy);
    }

    public void scale(float sx, float sy) {
        this.currentState.matrix.preScale(sx, sy);
    }

    public void rotate(float degrees) {
        this.currentState.matrix.preRotate(degrees);
    }

    public void skew(float sx, float sy) {
        this.currentState.matrix.preSkew(sx, sy);
    }

    public void concat(Matrix matrix) {
        this.currentState.matrix.preConcat(matrix);
    }

    public void setMatrix(Matrix matrix) {

        // A matrix equal to the written base, or null when the base is identity, needs no change
        // and clears the pending matrix. Otherwise the matrix is stored as absolute; Android's
        // Matrix.set treats a null source as identity.
        if(matrix == null ? this.baseState.matrix.isIdentity() :this.baseState.matrix.equals(matrix)) {
            this.currentState.matrix.reset();
            this.matrixChanged = false;
        } else {
            this.currentState.matrix.set(matrix);
            this.matrixChanged = true;
        }

    }

    /**
     * Writes the effective matrix into the argument: the current matrix alone if it is absolute,
     * otherwise base times current through postConcat.
     */
    public void getMatrix(Matrix matrix) {
        matrix.set(this.currentState.matrix);
        if(!this.matrixChanged) {
            matrix.postConcat(this.baseState.matrix);
        }

    }

    /**
     * Applies op to a path already in page coordinates. Clips accumulate as a list and are
     * intersected when written, so INTERSECT only appends.
     */
    private void clipTransformedPath(PdfPath path, Region.Op op) {
        switch (op) {
            case REPLACE:
                this.currentState.clips.clear();
                // Replacing the clip with the exact single clip already written changes nothing,
                // so the pending list stays empty and clipChanged stays false.
                if(this.baseState.clips.size() == 1 && this.baseState.clips.get(0).equals(path)) {
                    this.clipChanged = false;
                    break;
                } else {
                    this.clipChanged = true;
                    this.currentState.clips.add(path);
                    break;
                }
            case INTERSECT:
                this.currentState.clips.add(path);
                break;
            // DIFFERENCE is built as an even-odd path holding the clip shape plus the page
            // rectangle. The overlap cancels, leaving the page minus the shape; for a 600 by 800
            // page the added rectangle spans 0,0 to 600,800.
            case DIFFERENCE:
                path.setFillType(Path.FillType.EVEN_ODD);
                // The page size is read only while a page is open; a negative currentPage raises
                // IllegalStateException.
                if (this.writer.currentPage < 0) {
                    throw new IllegalStateException();
                }
                float width = this.writer.pageWidth;
                if (this.writer.currentPage < 0) {
                    throw new IllegalStateException();
                }
                float height = this.writer.pageHeight;
                path.addRect(new RectF(0.0F, 0.0F, width, height), Path.Direction.CW);
                this.currentState.clips.add(path);
                break;
            default:
                assert false;
        }

    }

    /**
     * The rectangle is transformed into page coordinates now, so a later translate or setMatrix
     * does not move this clip. clipBounds records the transformed bounds: rect 0,0,10,10 under
     * translate(5,5) gives 5,5,15,15.
     */
    public boolean clipRect(RectF rect, Region.Op op) {
        PdfPath path = new PdfPath();
        path.addRect(rect, Path.Direction.CW);
        this.getMatrix(this.tmpMatrix);
        if(!this.tmpMatrix.isIdentity()) {
            path.transform(this.tmpMatrix, null);
        }

        this.clipTransformedPath(path, op);
        path.computeBounds(this.clipBounds, true);
        return true;
    }

    public boolean clipRect(Rect rect, Region.Op op) {
        return this.clipRect(new RectF(rect), op);
    }

    public boolean clipRect(RectF rect) {
        return this.clipRect(rect, Region.Op.INTERSECT);
    }

    public boolean clipRect(Rect rect) {
        return this.clipRect(new RectF(rect), Region.Op.INTERSECT);
    }

    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return this.clipRect(new RectF(left, top, right, bottom), op);
    }

    public boolean clipRect(float left, float top, float right, float bottom) {
        return this.clipRect(new RectF(left, top, right, bottom), Region.Op.INTERSECT);
    }

    public boolean clipRect(int left, int top, int right, int bottom) {
        return this.clipRect(new RectF(left, top, right, bottom), Region.Op.INTERSECT);
    }

    public boolean clipPath(Path path, Region.Op op) {
        UiUtils.check(false);
        return true;
    }

    /**
     * Transforms into a new PdfPath so the caller's path is left as given. This matters because
     * DIFFERENCE adds a rectangle to the path it receives.
     */
    public boolean clipPath(PdfPath path, Region.Op op) {
        this.getMatrix(this.tmpMatrix);
        PdfPath transformed = new PdfPath();
        transformed.setFillType(path.getFillType());
        // The fill type is set first so an even-odd clip path keeps its rule in the copy.
        if(this.tmpMatrix.isIdentity()) {

            transformed.copyFrom(path);
        } else {
            path.transform(this.tmpMatrix, transformed);
        }

        this.clipTransformedPath(transformed, op);
        return true;
    }

    public boolean clipPath(Path path) {
       return this.clipPath(path, Region.Op.INTERSECT);
    }

    public DrawFilter getDrawFilter() {
        UiUtils.check(false);
        return null;
    }

    public void setDrawFilter(DrawFilter filter) {
        UiUtils.check(false);
    }

    public boolean quickReject(RectF rect, Canvas.EdgeType type) {
        UiUtils.check(false);
        return false;
    }

    public boolean quickReject(Path path, Canvas.EdgeType type) {
        UiUtils.check(false);
        return false;
    }

    public boolean quickReject(float left, float top, float right, float bottom, Canvas.EdgeType type) {
        UiUtils.check(false);
        return false;
    }

    /**
     * Copies the last clipRect bounds, truncating each edge toward zero; for example, 10.7 becomes
     * 10 and -0.5 becomes 0. Returns true in every case.
     */
    public boolean getClipBounds(Rect bounds) {


        bounds.set((int)this.clipBounds.left, (int)this.clipBounds.top,   (int)this.clipBounds.right, (int)this.clipBounds.bottom);

        return true;
    }

    public void drawRGB(int r, int g, int b) {
        UiUtils.check(false);
    }

    public void drawARGB(int a, int r, int g, int b) {
        UiUtils.check(false);
    }

    public void drawColor(int color) {
        UiUtils.check(false);
    }

    public void drawColor(int color, PorterDuff.Mode mode) {
        UiUtils.check(false);
    }

    public void drawPaint(Paint paint) {
        UiUtils.check(false);
    }

    public void drawPoints(float[] points, int offset, int count, Paint paint) {
        UiUtils.check(false);
    }

    public void drawPoints(float[] points, Paint paint) {
        UiUtils.check(false);
    }

    public void drawPoint(float x, float y, Paint paint) {
        UiUtils.check(false);
    }

    private void drawCurrentPath(Path.FillType fillType, Paint paint) {
        this.drawCurrentPath(fillType, paint, paint.getStyle());
    }

    /**
     * Sets the writer's stroke and fill state from paint, then writes the painting operator for
     * the path just written. STROKE and any unrecognized style stroke only.
     */
    private void drawCurrentPath(Path.FillType fillType, Paint paint, Paint.Style style) {
        boolean stroke;
        boolean fill;
        switch (style) {
            case FILL:
                fill = true;
                stroke = false;
                break;
            case FILL_AND_STROKE:
                fill = true;
                stroke = true;
                break;
            case STROKE:
            default:
                fill = false;
                stroke = true;
        }

        String operator = "";
        if(stroke) {
            Paint.Cap cap = paint.getStrokeCap();
            // Codes follow the PDF line caps: 0 butt, 1 round, 2 projecting square.
            switch (cap) {
                case BUTT:
                    this.writer.setLineCap(0);
                    break;
                case ROUND:
                    this.writer.setLineCap(1);
                    break;
                case SQUARE:
                    this.writer.setLineCap(2);
                    break;
            }

            Paint.Join join = paint.getStrokeJoin();
            // PDF join codes are 0 miter, 1 round and 2 bevel. The miter limit only affects miter
            // joins, so it is sent only for them.
            switch (join) {
                case BEVEL:
                    this.writer.setLineJoin(2);
                    break;
                case MITER:
                    this.writer.setLineJoin(0);
                    this.writer.setMiterLimit(paint.getStrokeMiter());
                    break;
                case ROUND:
                    this.writer.setLineJoin(1);
                    break;
            }

            this.writer.setLineWidth(paint.getStrokeWidth());
            Shader shader = paint.getShader();
            if(shader instanceof PdfShaders.PatternShader) {
                this.writer.setStrokePattern(((PdfShaders.PatternShader)shader).getPatternRef());
            } else {
                this.writer.setStrokeColor(paint.getColor());
            }

            // A paint without a dash wrapper still sets the dash to null, so a dash set by an
            // earlier stroke is replaced.
            PathEffect pathEffect = paint.getPathEffect();
            if(pathEffect instanceof DashPathEffectWrapper) {
                DashPathEffectWrapper dashEffect = (DashPathEffectWrapper)pathEffect;
                this.writer.setDashPattern(dashEffect.intervals, dashEffect.phase);
            } else {
                this.writer.setDashPattern(null, 0.0F);
            }
        }

        if(fill) {
            Shader shader = paint.getShader();
            if(shader instanceof PdfShaders.PatternShader) {
                this.writer.setFillPattern(((PdfShaders.PatternShader)shader).getPatternRef());
            } else {
                this.writer.setFillColor(paint.getColor());
            }

            // An asterisk marks the even-odd variant of the PDF painting operator. Winding or a
            // null fill type leaves the operator unchanged, and fill type is ignored when only
            // stroking.
            if(fillType != null) {
                assert fillType == Path.FillType.WINDING || fillType == Path.FillType.EVEN_ODD;

                if(fillType == Path.FillType.EVEN_ODD) {
                    operator = operator + "*";
                }
            }
        }

        this.writer.writeOperator(operator);

    }

    /**
     * Writes a clip path's segments followed by its clip operators. The path must use winding or
     * even-odd filling.
     */
    private void modifyClip(PdfPath path) {
        path.writeTo(this.writer);
        Path.FillType fillType = path.getFillType();
        assert fillType == Path.FillType.WINDING || fillType == Path.FillType.EVEN_ODD;
        String operator = fillType == Path.FillType.EVEN_ODD?"":"";
        this.writer.writeOperator(operator);
        this.writer.writeOperator("");
    }

    /**
     * Writes pending matrix and clip state to the writer before drawing. Output is built as clips,
     * then a push, then the transform, so a pure transform change pops one level and a clip
     * replacement pops both. getMode() is read again after each push or pop because the branches
     * below expect those calls to move the mode, ending at mode 2.
     */
    private void applyMatrixAndClip() {
        // In mode 2, the transform level is popped when anything set by setMatrix or a clip call
        // is pending. The clip level is popped too when the clips are replaced.
        if(this.writer.getMode() == 2) {
            if(this.matrixChanged || this.clipChanged || !this.currentState.clips.isEmpty()) {
                this.writer.pop();
            }

            if(this.clipChanged) {
                this.writer.pop();
            }
        } else {
            // Any other mode must be 0. Since nothing has been written yet, base clips and matrix
            // are folded into the pending state and the base is emptied, so the mode 1 branch
            // rebuilds it from scratch.
            assert this.writer.getMode() == 0;

            if(!this.clipChanged) {
                this.currentState.clips.addAll(0, this.baseState.clips);
            }

            if(!this.matrixChanged) {
                this.currentState.matrix.postConcat(this.baseState.matrix);
            }

            this.baseState.clips.clear();
            this.baseState.matrix.reset();
        }

        // Opens the level that will hold the clips.
        if(this.writer.getMode() == 0) {
            this.writer.push();
        }

        Matrix matrix = this.currentState.matrix;
        int index;
        // Base clips are rebuilt only on replacement; otherwise the pending clips are appended.
        // Either way, the clip operators written and baseState.clips stay in step.
        if(this.writer.getMode() == 1) {
            if(this.clipChanged) {
                this.baseState.clips.clear();
            }

            for(index = 0; index < this.currentState.clips.size(); ++index) {
                PdfPath clip = this.currentState.clips.get(index);
                this.modifyClip(clip);
                this.baseState.clips.add(clip);
            }

            // Opens the inner level for the transform, so a later pop can drop the transform while
            // the clips remain. An absolute matrix becomes the new base; a relative one is merged
            // into the base, and the merged base is what gets written.
            this.writer.push();
            if(this.matrixChanged) {
                this.baseState.matrix.set(matrix);
            } else {
                this.baseState.matrix.preConcat(matrix);
                matrix = this.baseState.matrix;
            }
        } else {
            // Reached when mode 2 needed no pop, so the only pending change is relative. It is
            // folded into the base and written below as a further concatenation onto the existing
            // transform; for example, translate(10,0) adds 1 0 0 1 10 0.
            this.baseState.matrix.preConcat(matrix);
        }

        assert this.writer.getMode() == 2;
        // An identity matrix writes no operator.
        if(!matrix.isIdentity()) {
            this.modifyCtm(matrix);
        }

        // After flushing, the pending state is empty and relative again, so the next draw writes
        // nothing here unless something changes.
        this.currentState.matrix.reset();
        this.currentState.clips.clear();
        this.clipChanged = false;
        this.matrixChanged = false;
    }

    /**
     * Writes the matrix as the six PDF operands a b c d e f, which for Android's row-major values
     * are indices 0, 3, 1, 4, 2, 5; perspective entries are dropped. For translate(10,20), the
     * values 1 0 10 0 1 20 come out as 1 0 0 1 10 20.
     */
    private void modifyCtm(Matrix matrix) {
        float[] values = this.ctmValues;
        matrix.getValues(values);
        this.writer.writeNumber(values[0]);
        this.writer.writeNumber(values[3]);
        this.writer.writeNumber(values[1]);
        this.writer.writeNumber(values[4]);
        this.writer.writeNumber(values[2]);
        this.writer.writeNumber(values[5]);
        this.writer.writeOperator("");
    }

    /**
     * Always stroked, whatever the paint style, since a single segment has no area to fill.
     */
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        applyMatrixAndClip();
        this.writer.moveTo(startX, startY);
        this.writer.lineTo(stopX, stopY);
        this.drawCurrentPath(Path.FillType.WINDING, paint, Paint.Style.STROKE);
    }

    public void drawLines(float[] points, int offset, int count, Paint paint) {
        UiUtils.check(false);
    }

    public void drawLines(float[] points, Paint paint) {
        UiUtils.check(false);
    }

    public void drawRect(RectF rect, Paint paint) {
        this.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    public void drawRect(Rect rect, Paint paint) {
        this.drawRect((float) rect.left, (float) rect.top, (float) rect.right, (float) rect.bottom, paint);
    }

    /**
     * The writer receives the origin and size rather than two corners; for example, left 10, top
     * 20, right 110, bottom 70 becomes 10 20 100 50. The paint's style decides fill, stroke or
     * both.
     */
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        applyMatrixAndClip();
        this.writer.appendRect(left, top, right - left, bottom - top);
        this.drawCurrentPath(Path.FillType.WINDING, paint);
    }

    public void drawOval(RectF oval, Paint paint) {
        UiUtils.check(false);
    }

    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        UiUtils.check(false);
    }

    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        UiUtils.check(false);
    }

    /**
     * Builds the outline from four straight edges and four quarter-ellipse arcs inside 2rx by 2ry
     * boxes at the corners. It then draws through drawPath so the current matrix and clips apply.
     */
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {

        PdfPath path = new PdfPath();
        path.moveTo(rect.left + rx, rect.top);
        path.lineTo(rect.right - rx, rect.top);
        float diameterX = rx * 2.0F;
        float diameterY = ry * 2.0F;

        // Arc angles run clockwise from the positive x axis in y-down space: the top-right corner
        // sweeps from 270, bottom-right from 0, bottom-left from 90 and top-left from 180. For
        // rect 0,0,100,50 with rx 10 and ry 5, this first box is 80,0,100,10.
        path.arcTo(new RectF(rect.right - diameterX, rect.top, rect.right, rect.top + diameterY), 270.0F, 90.0F);
        path.lineTo(rect.right, rect.bottom - ry);
        path.arcTo(new RectF(rect.right - diameterX, rect.bottom - diameterY, rect.right, rect.bottom), 0.0F, 90.0F);
        path.lineTo(rect.left + rx, rect.bottom);
        path.arcTo(new RectF(rect.left, rect.bottom - diameterY, rect.left + diameterX, rect.bottom), 90.0F, 90.0F);
        path.lineTo(rect.left, rect.top + ry);
        path.arcTo(new RectF(rect.left, rect.top, rect.left + diameterX, rect.top + diameterY), 180.0F, 90.0F);
        path.close();
        this.drawPath(path, paint);

    }

    /**
     * Matrix and clips are flushed before the segments are written, because transform and clip
     * changes cannot sit between a path and its painting operator.
     */
    public void drawPath(PdfPath path, Paint paint) {
        this.applyMatrixAndClip();
        path.writeTo(this.writer);
        Path.FillType fillType = path.getFillType();
        this.drawCurrentPath(fillType, paint);

    }

    public void drawPath(Path path, Paint paint) {
        UiUtils.check(false);
    }

    /**
     * Uses the bitmap itself as the registry key; paint is not used.
     */
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        drawBitmapInternal(bitmap, bitmap, left, top);
    }

    /**
     * Draws the bitmap registered under key with its top-left at left, top in the current space.
     * The size comes from the recorded pixel size and dpi, and the image is placed by its own
     * matrix inside a push/pop pair so that matrix does not reach later draws.
     */
    public void drawBitmapInternal(Object key, Bitmap bitmap, float left, float top) {
        this.applyMatrixAndClip();
        BitmapInfo info = this.writer.fonts.getBitmap(key, bitmap);
        float scale = 1.0F;
        // With a recorded dpi, the size is rescaled to the display density: a 320 dpi display and
        // a 160 dpi image of 100 by 50 pixels give 200 by 100. A dpi of 0 keeps one unit per
        // pixel.
        if(info.dpi != 0) {
            scale = (float) this.metrics.densityDpi / (float) info.dpi;
        }

        float width = scale * (float) info.width;
        float height = scale * (float) info.height;
        this.writer.push();
        // A PDF image fills the unit square. This matrix stretches it to width by height and flips
        // y so the image's top row lands at top; width 200 and height 100 at 10,20 writes 200 0 0
        // -100 10 120.
        this.writer.writeNumber(width);
        this.writer.writeInt(0);
        this.writer.writeInt(0);
        this.writer.writeNumber(-height);
        this.writer.writeNumber(left);
        this.writer.writeNumber(top + height);
        this.writer.writeOperator("");
        this.writer.getFontWriter().writeImage(this.writer, info);
        this.writer.writeOperator("");
        this.writer.pop();
    }

    /**
     * Scales by the ratio of dst to src size around dst's top-left corner, inside save and restore
     * so the caller's matrix is unchanged. For src 0,0,100,100 and dst 10,10,60,60, the scale is
     * 0.5.
     */
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        float scaleX = dst.width() / (float) src.width();
        float scaleY = dst.height() / (float) src.height();
        this.save();
        this.translate(dst.left, dst.top);
        this.scale(scaleX, scaleY);
        this.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        this.restore();
    }

    /**
     * Same as the RectF variant, with the integer sizes cast to float before dividing so ratios
     * are not truncated.
     */
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        float scaleX = (float) dst.width() / (float) src.width();
        float scaleY = (float) dst.height() / (float) src.height();
        this.save();
        this.translate((float) dst.left, (float) dst.top);
        this.scale(scaleX, scaleY);
        this.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        this.restore();
    }

    public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, Paint paint) {
        UiUtils.check(false);
    }

    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
        UiUtils.check(false);
    }

    /**
     * The matrix is concatenated onto the current one for this single draw only.
     */
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        this.save();
        this.concat(matrix);
        this.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        this.restore();
    }

    public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint) {
        UiUtils.check(false);
    }

    public void drawVertices(Canvas.VertexMode mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, Paint paint) {
        UiUtils.check(false);
    }

    /**
     * Writes one text object for text[start, end) at x, y. Nothing is written for an empty range
     * or a null font path, and in that case pending matrix and clips stay unflushed.
     */
    private void writeTextObj(CharSequence text, int start, int end, float x, float y, String fontPath, int style, Paint paint) {
        if(start < end) {
            if(fontPath != null) {
                this.applyMatrixAndClip();
                FontWriter fontWriter = this.writer.getFontWriter();
                FontRegistry fonts = this.writer.fonts;
                EmbeddedFont font = fonts.getFont(fontPath);
                float textSize = paint.getTextSize();
                float textSkewX = paint.getTextSkewX();
                EmbeddedFont previousFont = null;
                boolean fakeBold = paint.isFakeBoldText();
                int color = paint.getColor();
                this.writer.setFillColor(color);
                // Fake bold strokes the glyph outlines with a 1-unit round-capped line in the fill
                // color; PDF text render mode 2 fills and then strokes, while mode 0 only fills.
                if(fakeBold) {
                    this.writer.setStrokeColor(color);
                    this.writer.setLineCap(1);
                    this.writer.setLineJoin(1);
                    this.writer.setLineWidth(1.0F);
                    this.writer.setTextRenderMode(2);
                } else {
                    this.writer.setTextRenderMode(0);
                }

                this.writer.writeOperator("");
                // Text matrix is 1 0 -skewX -1 x y. A d of -1 turns glyphs upright in the y-down
                // page space, and c of -skewX keeps Android's sign convention, so a skew of -0.25
                // leans glyphs to the right.
                this.writer.writeInt(1);
                this.writer.writeInt(0);
                this.writer.writeNumber(-textSkewX);
                this.writer.writeInt(-1);
                this.writer.writeNumber(x);
                this.writer.writeNumber(y);
                this.writer.writeOperator("");
                int offset = start;

                EmbeddedFont currentFont;
                while(true) {
                    // codePointAt joins a surrogate pair into one code point, so characters
                    // outside the Basic Multilingual Plane are looked up whole.
                    int codePoint = Character.codePointAt(text, offset);
                    int glyph = font.glyphIndexFor(codePoint);
                    EmbeddedFont fallbackFont;
                    // A glyph index of zero or less means the font lacks the character, so a
                    // fallback font for the code point and style is tried. If none exists, the
                    // primary font is kept with that index; a fallback's own index is used even if
                    // it is also not positive.
                    if(glyph <= 0) {
                        FontManager fontManager = FontManager.getInstance();
                        String fallbackPath = fontManager.getFallbackFontPath(codePoint, style);
                        if(fallbackPath != null) {
                            fallbackFont = fonts.getFont(fallbackPath);
                            glyph = fallbackFont.glyphIndexFor(codePoint);
                            currentFont = fallbackFont;
                        } else {
                            currentFont = font;
                        }
                    } else {
                        currentFont = font;
                    }

                    // Switching fonts closes the current text string and selects the new font
                    if(previousFont != currentFont) {
                        // The first character has no open string to close; later font switches end
                        // the current string before selecting the next font at textSize. For "a😀b"
                        // with the emoji only in a fallback font, a font is selected three times.
                        if(offset > start) {
                            this.writer.endText();
                            this.writer.writeOperator("");
                        }

                        fontWriter.writeFont(this.writer, currentFont);
                        this.writer.writeNumber(textSize);
                        this.writer.writeOperator("");
                        this.writer.setTextParam(40);
                    }

                    // Glyph index is written as two bytes, high byte first
                    this.writer.writeGlyph(glyph >> 8);
                    this.writer.writeGlyph(glyph);
                    // Advances by one char, or by two for a surrogate pair, so offset stops
                    // exactly at end for text that does not split a pair.
                    offset += Character.charCount(codePoint);
                    if(offset >= end) {
                        break;
                    }

                    previousFont = currentFont;
                }

                // Ends the final string the same way a font switch does, then writes the closing
                // operators.
                this.writer.endText();
                this.writer.writeOperator("");
                this.writer.writeOperator("");

            }
        }
    }

    /**
     * The context range and direction are ignored; the run is drawn in logical order as plain
     * text.
     */
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, int dir, Paint paint) {
        this.drawText(text, index, count, x, y, paint);
    }

    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, int dir, Paint paint) {
        this.drawText(text, start, end, x, y, paint);
    }

    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        this.drawText(text, start, end, x, y, paint);
    }

    /**
     * The font path comes from typefaceNames for the paint's typeface. An unregistered or missing
     * typeface falls back to the system Arial at normal style, while the typeface's style still
     * drives fallback font lookup.
     */
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        int style = 0;
        Typeface typeface;
        String fontPath = null;
        if(paint.getTypeface() != null) {
            typeface = paint.getTypeface();
            style = typeface.getStyle();
            fontPath = this.typefaceNames.get(paint.getTypeface());
        }

        if(fontPath == null) {
            FontManager fontManager = FontManager.getInstance();
            String fontName = "Arial";
            fontPath = fontManager.getSystemFontPath(fontName, Typeface.NORMAL);
        }

        // The whole array becomes a String so that index and index + count work as start and end
        // offsets.
        String string = new String(text);
        int end = index + count;
        this.writeTextObj(string, index, end, x, y, fontPath, style, paint);
    }

    /**
     * Same font choice as the char[] overload, covering the entire string.
     */
    public void drawText(String text, float x, float y, Paint paint) {
        int style = 0;
        Typeface typeface;
        String fontPath = null;
        if(paint.getTypeface() != null) {
            typeface = paint.getTypeface();
            style = typeface.getStyle();
            fontPath = this.typefaceNames.get(paint.getTypeface());
        }

        if(fontPath == null) {
            FontManager fontManager = FontManager.getInstance();
            String fontName = "Arial";
            fontPath = fontManager.getSystemFontPath(fontName, Typeface.NORMAL);
        }

        int start = 0;
        int end = text.length();
        this.writeTextObj(text, start, end, x, y, fontPath, style, paint);
    }

    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        this.drawText((CharSequence)text, start, end, x, y, paint);
    }

    /**
     * Same font choice as the char[] overload, with start and end passed straight through as
     * offsets.
     */
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        int style = 0;
        Typeface typeface;
        String fontPath = null;
        if(paint.getTypeface() != null) {
            typeface = paint.getTypeface();
            style = typeface.getStyle();
            fontPath = this.typefaceNames.get(paint.getTypeface());
        }

        if(fontPath == null) {
            FontManager fontManager = FontManager.getInstance();
            String fontName = "Arial";
            fontPath = fontManager.getSystemFontPath(fontName, Typeface.NORMAL);
        }

        this.writeTextObj(text, start, end, x, y, fontPath, style, paint);
    }

    /**
     * Only the first position pair is used, so the whole run is drawn from pos[0], pos[1]; with
     * fewer than two values nothing is drawn.
     */
    @Deprecated
    public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
        if(pos.length < 2) {
            return;
        } else {
            float x = pos[0];
            float y = pos[1];
            this.drawText(text, index, count, x, y, paint);
        }
    }

    @Deprecated
    public void drawPosText(String text, float[] pos, Paint paint) {
        if(pos.length < 2) {
            return;
        } else {
            float x = pos[0];
            float y = pos[1];
            this.drawText(text, x, y, paint);
        }
    }

    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint) {
        UiUtils.check(false);
    }

    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        UiUtils.check(false);
    }

    public void drawPicture(Picture picture) {
        UiUtils.check(false);
    }

    public void drawPicture(Picture picture, RectF dst) {
        UiUtils.check(false);
    }

    public void drawPicture(Picture picture, Rect dst) {
        UiUtils.check(false);
    }

    /**
     * Returns the live map, not a copy, so entries added by callers are used by later drawText
     * calls to find font files.
     */
    public HashMap<Typeface, String> getTypefaceMap() {
        return this.typefaceNames;
    }

    /**
     * Like drawBitmap with a matrix, but the caller chooses the key passed to the registry instead
     * of the bitmap itself.
     */
    public void drawBitmap(Object key, Bitmap bitmap, Matrix matrix, Paint paint) {
        this.save();
        this.concat(matrix);
        this.drawBitmapInternal(key, bitmap, 0.0F, 0.0F);
        this.restore();
    }

    public boolean isHardwareAccelerated() {
        return false;
    }

    /**
     * Snapshot of a matrix and clip list. Instances are recycled through restoreStack, so a state
     * popped by restore may be refilled by the next save.
     */
    static final class SaveState {
        Matrix matrix;
        ArrayList<PdfPath> clips;
        public int flags;

        SaveState() {
            this.matrix = new Matrix();
            this.clips = new ArrayList<PdfPath>();
        }
    }
}
