/*
 * Maps each static JNI entry point onto a plain Java object found by its long handle in
 * NativeHeap, so every ptr argument is a heap handle and no self argument is ever read. Document
 * calls all go to one WordEngine, while tile accessors read WordEngine.TileInfo fields. Rects are
 * float arrays read as x, y, w, h, and sizes are two-element float arrays read as width then
 * height. Every property type shares OptionalValue, and every vector type shares the same
 * NativeHeap list helpers, so changing one of those helpers changes every wrapper built on it.
 */
package com.fenlerel.office.wordV2.nativecode;

import android.graphics.RectF;

import com.fenlerel.office.common.nativecode.NativeHeap;

import java.util.List;

/**
 * Stand-in for the word processor's native engine (the C++ engine and its JNI library are not in
 * this build). It has the functions that the SWIG wrappers call and does the work in Java, on
 * objects kept in NativeHeap: a WBEDocument is a WordEngine, which reads the text of a txt, docx
 * or odt file (TextDocument), lays its paragraphs out on pages, hands the pages out as web tiles
 * with bitmaps, selects and inserts text and writes the file back. A file it can't read answers
 * WBEDocumentError.other. The format properties are OptionalValues, vectors are ArrayLists.
 */
public final class wordbe_androidJNI
{
    private wordbe_androidJNI()
    {
    }

    private static WordEngine engine(long ptr)
    {
        return NativeHeap.<WordEngine>get(ptr);
    }

    private static WordEngine.TileInfo tile(long ptr)
    {
        return NativeHeap.<WordEngine.TileInfo>get(ptr);
    }

    private static long vector(List<Object> elements)
    {
        return NativeHeap.handle(new java.util.ArrayList<Object>(elements));
    }

    // ---- the document -----------------------------------------------------------------------

    public static long new_WBEDocument() { return NativeHeap.handle(new WordEngine()); }
    public static int WBEDocument_open(long ptr, WBEDocument self, String path) { return engine(ptr).open(path); }
    public static int WBEDocument_save(long ptr, WBEDocument self, String path) { return engine(ptr).save(path); }
    public static void WBEDocument_setViewSize(long ptr, WBEDocument self, float width, float height) { engine(ptr).setViewSize(width, height); }
    public static void WBEDocument_setZoom(long ptr, WBEDocument self, int zoomType, float zoom) { engine(ptr).setZoom(zoomType, zoom); }
    public static float WBEDocument_getZoom(long ptr, WBEDocument self) { return engine(ptr).getZoom(); }
    public static long WBEDocument_getDocumentSize(long ptr, WBEDocument self) { return NativeHeap.handle(new float[] { engine(ptr).documentWidth(), engine(ptr).documentHeight() }); }
    public static int WBEDocument_getPageCount(long ptr, WBEDocument self) { return engine(ptr).pageCount(); }
    public static long WBEDocument_getPageTile(long ptr, WBEDocument self, int page) { return NativeHeap.handle(engine(ptr).pageTile(page)); }
    public static long WBEDocument_getPageClipRects(long ptr, WBEDocument self, int page) { return vector(java.util.Collections.<Object>singletonList(engine(ptr).pageRect(page))); }
    public static long WBEDocument_updateVisibleTiles(long ptr, WBEDocument self, float left, float top, float right, float bottom) { return vector(engine(ptr).visibleTiles(new RectF(left, top, right, bottom))); }
    public static int WBEDocument_hitTest(long ptr, WBEDocument self, float x, float y) { return engine(ptr).hitTest(x, y); }
    public static void WBEDocument_setSelection(long ptr, WBEDocument self, int start, int end) { engine(ptr).setSelection(start, end); }
    public static int WBEDocument_getSelectionStart(long ptr, WBEDocument self) { return engine(ptr).selectionStart(); }
    public static int WBEDocument_getSelectionEnd(long ptr, WBEDocument self) { return engine(ptr).selectionEnd(); }
    public static void WBEDocument_selectWord(long ptr, WBEDocument self, int position) { engine(ptr).selectWord(position); }
    public static String WBEDocument_getSelectedText(long ptr, WBEDocument self) { return engine(ptr).selectedText(); }
    public static long WBEDocument_getSelectionRects(long ptr, WBEDocument self) { return vector(engine(ptr).selectionRects()); }
    public static void WBEDocument_insertText(long ptr, WBEDocument self, String text) { engine(ptr).insertText(text); }

    // ---- tiles ------------------------------------------------------------------------------

    public static boolean WBEWebTileInfo_isSubTile(long ptr, WBEWebTileInfo self) { return tile(ptr).subTile; }
    public static int WBEWebTileInfo_getTileId(long ptr, WBEWebTileInfo self) { return tile(ptr).tileId; }
    public static int WBEWebTileInfo_getParentId(long ptr, WBEWebTileInfo self) { return tile(ptr).parentId; }
    public static long WBEWebTileInfo_getSubTiles(long ptr, WBEWebTileInfo self) { return NativeHeap.handle(tile(ptr).subTiles); }
    public static long WBEWebTileInfo_getRect(long ptr, WBEWebTileInfo self) { return NativeHeap.handle(tile(ptr).rect.clone()); }
    public static long WBEWebTileInfo_getBitmap(long ptr, WBEWebTileInfo self) { return NativeHeap.handle(tile(ptr).bitmap); }
    public static float WBERect_x(long ptr, WBERect self) { return NativeHeap.<float[]>get(ptr)[0]; }
    public static float WBERect_y(long ptr, WBERect self) { return NativeHeap.<float[]>get(ptr)[1]; }
    public static float WBERect_w(long ptr, WBERect self) { return NativeHeap.<float[]>get(ptr)[2]; }
    public static float WBERect_h(long ptr, WBERect self) { return NativeHeap.<float[]>get(ptr)[3]; }
    public static Object JavaBitmap_getJavaBitmap(long ptr, JavaBitmap self) { return NativeHeap.<WordEngine.StripBitmap>get(ptr).javaBitmap(); }
    public static void JavaBitmap_sync(long ptr, JavaBitmap self) { NativeHeap.<WordEngine.StripBitmap>get(ptr).sync(); }

    // ---- sizes (float pairs) ----------------------------------------------------------------

    public static long new_WBESize__SWIG_0(float width, float height) { return NativeHeap.handle(new float[] { width, height }); }
    public static long new_WBESize__SWIG_1() { return NativeHeap.handle(new float[2]); }
    public static long new_WBESize__SWIG_2(long other, WBESize otherSize) { return NativeHeap.handle(NativeHeap.<float[]>get(other).clone()); }
    public static float WBESize_w(long ptr, WBESize self) { return NativeHeap.<float[]>get(ptr)[0]; }
    public static float WBESize_h(long ptr, WBESize self) { return NativeHeap.<float[]>get(ptr)[1]; }
    public static void delete_WBESize(long ptr) { NativeHeap.free(ptr); }
    public static long new_MswFloatSize__SWIG_0(float width, float height) { return NativeHeap.handle(new float[] { width, height }); }
    public static long new_MswFloatSize__SWIG_1() { return NativeHeap.handle(new float[2]); }
    public static long new_MswFloatSize__SWIG_2(long other, MswFloatSize otherSize) { return NativeHeap.handle(NativeHeap.<float[]>get(other).clone()); }
    public static float MswFloatSize_width_get(long ptr, MswFloatSize self) { return NativeHeap.<float[]>get(ptr)[0]; }
    public static void MswFloatSize_width_set(long ptr, MswFloatSize self, float value) { NativeHeap.<float[]>get(ptr)[0] = value; }
    public static float MswFloatSize_height_get(long ptr, MswFloatSize self) { return NativeHeap.<float[]>get(ptr)[1]; }
    public static void MswFloatSize_height_set(long ptr, MswFloatSize self, float value) { NativeHeap.<float[]>get(ptr)[1] = value; }
    public static void delete_MswFloatSize(long ptr) { NativeHeap.free(ptr); }

    public static void MswFloatSize_swap(long ptr, MswFloatSize self, long other, MswFloatSize otherSize)
    {
        float[] a = NativeHeap.get(ptr);
        float[] b = NativeHeap.get(other);
        float[] t = a.clone();
        System.arraycopy(b, 0, a, 0, 2);
        System.arraycopy(t, 0, b, 0, 2);
    }

    // ---- vectors and format properties ------------------------------------------------------

    public static boolean ArrowTypeProperty_hasInitialValue(long ptr, ArrowTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean ArrowTypeProperty_hasValue(long ptr, ArrowTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static int ArrowTypeProperty_initialValue(long ptr, ArrowTypeProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean ArrowTypeProperty_isChanged(long ptr, ArrowTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean ArrowTypeProperty_isChecked(long ptr, ArrowTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void ArrowTypeProperty_mergeInitialValue(long ptr, ArrowTypeProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(arg2); }
    public static void ArrowTypeProperty_reset(long ptr, ArrowTypeProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void ArrowTypeProperty_setValue(long ptr, ArrowTypeProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).setValue(arg2); }
    public static void ArrowTypeProperty_setValueForChecked(long ptr, ArrowTypeProperty self, int arg2, int arg3, boolean arg4) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(arg2, arg3, arg4); }
    public static void ArrowTypeProperty_toggleValue(long ptr, ArrowTypeProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void ArrowTypeProperty_unsetValue(long ptr, ArrowTypeProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static int ArrowTypeProperty_value(long ptr, ArrowTypeProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).value); }
    public static boolean ArrowWidthProperty_hasInitialValue(long ptr, ArrowWidthProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean ArrowWidthProperty_hasValue(long ptr, ArrowWidthProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static int ArrowWidthProperty_initialValue(long ptr, ArrowWidthProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean ArrowWidthProperty_isChanged(long ptr, ArrowWidthProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean ArrowWidthProperty_isChecked(long ptr, ArrowWidthProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void ArrowWidthProperty_mergeInitialValue(long ptr, ArrowWidthProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(arg2); }
    public static void ArrowWidthProperty_reset(long ptr, ArrowWidthProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void ArrowWidthProperty_setValue(long ptr, ArrowWidthProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).setValue(arg2); }
    public static void ArrowWidthProperty_setValueForChecked(long ptr, ArrowWidthProperty self, int arg2, int arg3, boolean arg4) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(arg2, arg3, arg4); }
    public static void ArrowWidthProperty_toggleValue(long ptr, ArrowWidthProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void ArrowWidthProperty_unsetValue(long ptr, ArrowWidthProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static int ArrowWidthProperty_value(long ptr, ArrowWidthProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).value); }
    public static void AutoCorrectRuleUpdateInfoVector_add(long ptr, AutoCorrectRuleUpdateInfoVector self, long arg2, AutoCorrectRuleUpdateInfo arg3) { NativeHeap.addElement(ptr, arg2); }
    /**
     * Capacity here returns the same count as size, even after reserve, unlike std::vector, whose
     * capacity can exceed its size and is at least the reserved amount once reserve has run. The
     * same holds for every other vector's capacity function below.
     */
    public static long AutoCorrectRuleUpdateInfoVector_capacity(long ptr, AutoCorrectRuleUpdateInfoVector self) { return NativeHeap.size(ptr); }
    public static void AutoCorrectRuleUpdateInfoVector_clear(long ptr, AutoCorrectRuleUpdateInfoVector self) { NativeHeap.vector(ptr).clear(); }
    public static long AutoCorrectRuleUpdateInfoVector_get(long ptr, AutoCorrectRuleUpdateInfoVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean AutoCorrectRuleUpdateInfoVector_isEmpty(long ptr, AutoCorrectRuleUpdateInfoVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void AutoCorrectRuleUpdateInfoVector_reserve(long ptr, AutoCorrectRuleUpdateInfoVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void AutoCorrectRuleUpdateInfoVector_set(long ptr, AutoCorrectRuleUpdateInfoVector self, int arg2, long arg3, AutoCorrectRuleUpdateInfo arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long AutoCorrectRuleUpdateInfoVector_size(long ptr, AutoCorrectRuleUpdateInfoVector self) { return NativeHeap.size(ptr); }
    public static void CommentInfoVector_add(long ptr, CommentInfoVector self, long arg2, CommentInfo arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long CommentInfoVector_capacity(long ptr, CommentInfoVector self) { return NativeHeap.size(ptr); }
    public static void CommentInfoVector_clear(long ptr, CommentInfoVector self) { NativeHeap.vector(ptr).clear(); }
    public static long CommentInfoVector_get(long ptr, CommentInfoVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean CommentInfoVector_isEmpty(long ptr, CommentInfoVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void CommentInfoVector_reserve(long ptr, CommentInfoVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void CommentInfoVector_set(long ptr, CommentInfoVector self, int arg2, long arg3, CommentInfo arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long CommentInfoVector_size(long ptr, CommentInfoVector self) { return NativeHeap.size(ptr); }
    public static boolean GraphicHorizontalAlignmentProperty_hasInitialValue(long ptr, GraphicHorizontalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean GraphicHorizontalAlignmentProperty_hasValue(long ptr, GraphicHorizontalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static int GraphicHorizontalAlignmentProperty_initialValue(long ptr, GraphicHorizontalAlignmentProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean GraphicHorizontalAlignmentProperty_isChanged(long ptr, GraphicHorizontalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean GraphicHorizontalAlignmentProperty_isChecked(long ptr, GraphicHorizontalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void GraphicHorizontalAlignmentProperty_mergeInitialValue(long ptr, GraphicHorizontalAlignmentProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(arg2); }
    public static void GraphicHorizontalAlignmentProperty_reset(long ptr, GraphicHorizontalAlignmentProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void GraphicHorizontalAlignmentProperty_setValue(long ptr, GraphicHorizontalAlignmentProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).setValue(arg2); }
    public static void GraphicHorizontalAlignmentProperty_setValueForChecked(long ptr, GraphicHorizontalAlignmentProperty self, int arg2, int arg3, boolean arg4) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(arg2, arg3, arg4); }
    public static void GraphicHorizontalAlignmentProperty_toggleValue(long ptr, GraphicHorizontalAlignmentProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void GraphicHorizontalAlignmentProperty_unsetValue(long ptr, GraphicHorizontalAlignmentProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static int GraphicHorizontalAlignmentProperty_value(long ptr, GraphicHorizontalAlignmentProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).value); }
    public static boolean GraphicVerticalAlignmentProperty_hasInitialValue(long ptr, GraphicVerticalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean GraphicVerticalAlignmentProperty_hasValue(long ptr, GraphicVerticalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static int GraphicVerticalAlignmentProperty_initialValue(long ptr, GraphicVerticalAlignmentProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean GraphicVerticalAlignmentProperty_isChanged(long ptr, GraphicVerticalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean GraphicVerticalAlignmentProperty_isChecked(long ptr, GraphicVerticalAlignmentProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void GraphicVerticalAlignmentProperty_mergeInitialValue(long ptr, GraphicVerticalAlignmentProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(arg2); }
    public static void GraphicVerticalAlignmentProperty_reset(long ptr, GraphicVerticalAlignmentProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void GraphicVerticalAlignmentProperty_setValue(long ptr, GraphicVerticalAlignmentProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).setValue(arg2); }
    public static void GraphicVerticalAlignmentProperty_setValueForChecked(long ptr, GraphicVerticalAlignmentProperty self, int arg2, int arg3, boolean arg4) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(arg2, arg3, arg4); }
    public static void GraphicVerticalAlignmentProperty_toggleValue(long ptr, GraphicVerticalAlignmentProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void GraphicVerticalAlignmentProperty_unsetValue(long ptr, GraphicVerticalAlignmentProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static int GraphicVerticalAlignmentProperty_value(long ptr, GraphicVerticalAlignmentProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).value); }
    public static boolean IntOptionalPropertyBase_hasInitialValue(long ptr, IntOptionalPropertyBase self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean IntOptionalPropertyBase_hasValue(long ptr, IntOptionalPropertyBase self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static int IntOptionalPropertyBase_initialValue(long ptr, IntOptionalPropertyBase self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean IntOptionalPropertyBase_isChanged(long ptr, IntOptionalPropertyBase self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean IntOptionalPropertyBase_isChecked(long ptr, IntOptionalPropertyBase self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void IntOptionalPropertyBase_mergeInitialValue(long ptr, IntOptionalPropertyBase self, int arg2) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(arg2); }
    public static void IntOptionalPropertyBase_reset(long ptr, IntOptionalPropertyBase self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void IntOptionalPropertyBase_setValue(long ptr, IntOptionalPropertyBase self, int arg2) { NativeHeap.<OptionalValue>get(ptr).setValue(arg2); }
    public static void IntOptionalPropertyBase_setValueForChecked(long ptr, IntOptionalPropertyBase self, int arg2, int arg3, boolean arg4) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(arg2, arg3, arg4); }
    public static void IntOptionalPropertyBase_toggleValue(long ptr, IntOptionalPropertyBase self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void IntOptionalPropertyBase_unsetValue(long ptr, IntOptionalPropertyBase self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static int IntOptionalPropertyBase_value(long ptr, IntOptionalPropertyBase self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).value); }
    public static boolean LineDashTypeProperty_hasInitialValue(long ptr, LineDashTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean LineDashTypeProperty_hasValue(long ptr, LineDashTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static int LineDashTypeProperty_initialValue(long ptr, LineDashTypeProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean LineDashTypeProperty_isChanged(long ptr, LineDashTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean LineDashTypeProperty_isChecked(long ptr, LineDashTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void LineDashTypeProperty_mergeInitialValue(long ptr, LineDashTypeProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(arg2); }
    public static void LineDashTypeProperty_reset(long ptr, LineDashTypeProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void LineDashTypeProperty_setValue(long ptr, LineDashTypeProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).setValue(arg2); }
    public static void LineDashTypeProperty_setValueForChecked(long ptr, LineDashTypeProperty self, int arg2, int arg3, boolean arg4) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(arg2, arg3, arg4); }
    public static void LineDashTypeProperty_toggleValue(long ptr, LineDashTypeProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void LineDashTypeProperty_unsetValue(long ptr, LineDashTypeProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static int LineDashTypeProperty_value(long ptr, LineDashTypeProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).value); }
    public static boolean RelativeSizeProperty_hasInitialValue(long ptr, RelativeSizeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean RelativeSizeProperty_hasValue(long ptr, RelativeSizeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static int RelativeSizeProperty_initialValue(long ptr, RelativeSizeProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean RelativeSizeProperty_isChanged(long ptr, RelativeSizeProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean RelativeSizeProperty_isChecked(long ptr, RelativeSizeProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void RelativeSizeProperty_mergeInitialValue(long ptr, RelativeSizeProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(arg2); }
    public static void RelativeSizeProperty_reset(long ptr, RelativeSizeProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void RelativeSizeProperty_setValue(long ptr, RelativeSizeProperty self, int arg2) { NativeHeap.<OptionalValue>get(ptr).setValue(arg2); }
    public static void RelativeSizeProperty_setValueForChecked(long ptr, RelativeSizeProperty self, int arg2, int arg3, boolean arg4) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(arg2, arg3, arg4); }
    public static void RelativeSizeProperty_toggleValue(long ptr, RelativeSizeProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void RelativeSizeProperty_unsetValue(long ptr, RelativeSizeProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static int RelativeSizeProperty_value(long ptr, RelativeSizeProperty self) { return OptionalValue.asInt(NativeHeap.<OptionalValue>get(ptr).value); }
    public static void SectionPropertiesEditor_ColumnVector_add(long ptr, SectionPropertiesEditor_ColumnVector self, long arg2, SectionPropertiesEditor.Column arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long SectionPropertiesEditor_ColumnVector_capacity(long ptr, SectionPropertiesEditor_ColumnVector self) { return NativeHeap.size(ptr); }
    public static void SectionPropertiesEditor_ColumnVector_clear(long ptr, SectionPropertiesEditor_ColumnVector self) { NativeHeap.vector(ptr).clear(); }
    public static long SectionPropertiesEditor_ColumnVector_get(long ptr, SectionPropertiesEditor_ColumnVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean SectionPropertiesEditor_ColumnVector_isEmpty(long ptr, SectionPropertiesEditor_ColumnVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void SectionPropertiesEditor_ColumnVector_reserve(long ptr, SectionPropertiesEditor_ColumnVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void SectionPropertiesEditor_ColumnVector_set(long ptr, SectionPropertiesEditor_ColumnVector self, int arg2, long arg3, SectionPropertiesEditor.Column arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long SectionPropertiesEditor_ColumnVector_size(long ptr, SectionPropertiesEditor_ColumnVector self) { return NativeHeap.size(ptr); }
    public static void SegmentPathVector_add(long ptr, SegmentPathVector self, long arg2, SegmentPath arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long SegmentPathVector_capacity(long ptr, SegmentPathVector self) { return NativeHeap.size(ptr); }
    public static void SegmentPathVector_clear(long ptr, SegmentPathVector self) { NativeHeap.vector(ptr).clear(); }
    public static long SegmentPathVector_get(long ptr, SegmentPathVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean SegmentPathVector_isEmpty(long ptr, SegmentPathVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void SegmentPathVector_reserve(long ptr, SegmentPathVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void SegmentPathVector_set(long ptr, SegmentPathVector self, int arg2, long arg3, SegmentPath arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long SegmentPathVector_size(long ptr, SegmentPathVector self) { return NativeHeap.size(ptr); }
    public static void SegmentVector_add(long ptr, SegmentVector self, long arg2, Segment arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long SegmentVector_capacity(long ptr, SegmentVector self) { return NativeHeap.size(ptr); }
    public static void SegmentVector_clear(long ptr, SegmentVector self) { NativeHeap.vector(ptr).clear(); }
    public static long SegmentVector_get(long ptr, SegmentVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean SegmentVector_isEmpty(long ptr, SegmentVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void SegmentVector_reserve(long ptr, SegmentVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void SegmentVector_set(long ptr, SegmentVector self, int arg2, long arg3, Segment arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long SegmentVector_size(long ptr, SegmentVector self) { return NativeHeap.size(ptr); }
    public static void TabElementVector_add(long ptr, TabElementVector self, long arg2, TabElement arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long TabElementVector_capacity(long ptr, TabElementVector self) { return NativeHeap.size(ptr); }
    public static void TabElementVector_clear(long ptr, TabElementVector self) { NativeHeap.vector(ptr).clear(); }
    public static long TabElementVector_get(long ptr, TabElementVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean TabElementVector_isEmpty(long ptr, TabElementVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void TabElementVector_reserve(long ptr, TabElementVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void TabElementVector_set(long ptr, TabElementVector self, int arg2, long arg3, TabElement arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long TabElementVector_size(long ptr, TabElementVector self) { return NativeHeap.size(ptr); }
    public static void TableBorderInfoVector_add(long ptr, TableBorderInfoVector self, long arg2, TableBorderInfo arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long TableBorderInfoVector_capacity(long ptr, TableBorderInfoVector self) { return NativeHeap.size(ptr); }
    public static void TableBorderInfoVector_clear(long ptr, TableBorderInfoVector self) { NativeHeap.vector(ptr).clear(); }
    public static long TableBorderInfoVector_get(long ptr, TableBorderInfoVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean TableBorderInfoVector_isEmpty(long ptr, TableBorderInfoVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void TableBorderInfoVector_reserve(long ptr, TableBorderInfoVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void TableBorderInfoVector_set(long ptr, TableBorderInfoVector self, int arg2, long arg3, TableBorderInfo arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long TableBorderInfoVector_size(long ptr, TableBorderInfoVector self) { return NativeHeap.size(ptr); }
    public static boolean TableBorderOptionalProperty_hasInitialValue(long ptr, TableBorderOptionalProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean TableBorderOptionalProperty_hasValue(long ptr, TableBorderOptionalProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static long TableBorderOptionalProperty_initialValue(long ptr, TableBorderOptionalProperty self) { return NativeHeap.handle(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean TableBorderOptionalProperty_isChanged(long ptr, TableBorderOptionalProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean TableBorderOptionalProperty_isChecked(long ptr, TableBorderOptionalProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void TableBorderOptionalProperty_mergeInitialValue(long ptr, TableBorderOptionalProperty self, long arg2, TableBorder arg3) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(NativeHeap.get(arg2)); }
    public static void TableBorderOptionalProperty_reset(long ptr, TableBorderOptionalProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void TableBorderOptionalProperty_setValue(long ptr, TableBorderOptionalProperty self, long arg2, TableBorder arg3) { NativeHeap.<OptionalValue>get(ptr).setValue(NativeHeap.get(arg2)); }
    public static void TableBorderOptionalProperty_setValueForChecked(long ptr, TableBorderOptionalProperty self, long arg2, TableBorder arg3, long arg4, TableBorder arg5, boolean arg6) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(NativeHeap.get(arg2), NativeHeap.get(arg4), arg6); }
    public static void TableBorderOptionalProperty_toggleValue(long ptr, TableBorderOptionalProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void TableBorderOptionalProperty_unsetValue(long ptr, TableBorderOptionalProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static long TableBorderOptionalProperty_value(long ptr, TableBorderOptionalProperty self) { return NativeHeap.handle(NativeHeap.<OptionalValue>get(ptr).value); }
    public static void TextPositionsInfos_add(long ptr, TextPositionsInfos self, long arg2, TextPositionInfo arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long TextPositionsInfos_capacity(long ptr, TextPositionsInfos self) { return NativeHeap.size(ptr); }
    public static void TextPositionsInfos_clear(long ptr, TextPositionsInfos self) { NativeHeap.vector(ptr).clear(); }
    public static long TextPositionsInfos_get(long ptr, TextPositionsInfos self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean TextPositionsInfos_isEmpty(long ptr, TextPositionsInfos self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void TextPositionsInfos_reserve(long ptr, TextPositionsInfos self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void TextPositionsInfos_set(long ptr, TextPositionsInfos self, int arg2, long arg3, TextPositionInfo arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long TextPositionsInfos_size(long ptr, TextPositionsInfos self) { return NativeHeap.size(ptr); }
    public static void TilesVector_add(long ptr, TilesVector self, long arg2, WBETileInfo arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long TilesVector_capacity(long ptr, TilesVector self) { return NativeHeap.size(ptr); }
    public static void TilesVector_clear(long ptr, TilesVector self) { NativeHeap.vector(ptr).clear(); }
    public static long TilesVector_get(long ptr, TilesVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean TilesVector_isEmpty(long ptr, TilesVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void TilesVector_reserve(long ptr, TilesVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void TilesVector_set(long ptr, TilesVector self, int arg2, long arg3, WBETileInfo arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long TilesVector_size(long ptr, TilesVector self) { return NativeHeap.size(ptr); }
    public static void WBEDoublePointList_add(long ptr, WBEDoublePointList self, long arg2, WBEPointList arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long WBEDoublePointList_capacity(long ptr, WBEDoublePointList self) { return NativeHeap.size(ptr); }
    public static void WBEDoublePointList_clear(long ptr, WBEDoublePointList self) { NativeHeap.vector(ptr).clear(); }
    public static long WBEDoublePointList_get(long ptr, WBEDoublePointList self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean WBEDoublePointList_isEmpty(long ptr, WBEDoublePointList self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void WBEDoublePointList_reserve(long ptr, WBEDoublePointList self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void WBEDoublePointList_set(long ptr, WBEDoublePointList self, int arg2, long arg3, WBEPointList arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long WBEDoublePointList_size(long ptr, WBEDoublePointList self) { return NativeHeap.size(ptr); }
    public static void WBEPointList_add(long ptr, WBEPointList self, long arg2, WBEPoint arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long WBEPointList_capacity(long ptr, WBEPointList self) { return NativeHeap.size(ptr); }
    public static void WBEPointList_clear(long ptr, WBEPointList self) { NativeHeap.vector(ptr).clear(); }
    public static long WBEPointList_get(long ptr, WBEPointList self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean WBEPointList_isEmpty(long ptr, WBEPointList self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void WBEPointList_reserve(long ptr, WBEPointList self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void WBEPointList_set(long ptr, WBEPointList self, int arg2, long arg3, WBEPoint arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long WBEPointList_size(long ptr, WBEPointList self) { return NativeHeap.size(ptr); }
    public static void WatermarkDataVector_add(long ptr, WatermarkDataVector self, long arg2, WatermarkData arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long WatermarkDataVector_capacity(long ptr, WatermarkDataVector self) { return NativeHeap.size(ptr); }
    public static void WatermarkDataVector_clear(long ptr, WatermarkDataVector self) { NativeHeap.vector(ptr).clear(); }
    public static long WatermarkDataVector_get(long ptr, WatermarkDataVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean WatermarkDataVector_isEmpty(long ptr, WatermarkDataVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void WatermarkDataVector_reserve(long ptr, WatermarkDataVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void WatermarkDataVector_set(long ptr, WatermarkDataVector self, int arg2, long arg3, WatermarkData arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long WatermarkDataVector_size(long ptr, WatermarkDataVector self) { return NativeHeap.size(ptr); }
    public static void WebTilesVector_add(long ptr, WebTilesVector self, long arg2, WBEWebTileInfo arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long WebTilesVector_capacity(long ptr, WebTilesVector self) { return NativeHeap.size(ptr); }
    public static void WebTilesVector_clear(long ptr, WebTilesVector self) { NativeHeap.vector(ptr).clear(); }
    public static long WebTilesVector_get(long ptr, WebTilesVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean WebTilesVector_isEmpty(long ptr, WebTilesVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void WebTilesVector_reserve(long ptr, WebTilesVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void WebTilesVector_set(long ptr, WebTilesVector self, int arg2, long arg3, WBEWebTileInfo arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long WebTilesVector_size(long ptr, WebTilesVector self) { return NativeHeap.size(ptr); }
    public static boolean WrapTypeProperty_hasInitialValue(long ptr, WrapTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasInitial; }
    public static boolean WrapTypeProperty_hasValue(long ptr, WrapTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).hasValue; }
    public static long WrapTypeProperty_initialValue(long ptr, WrapTypeProperty self) { return NativeHeap.handle(NativeHeap.<OptionalValue>get(ptr).initial); }
    public static boolean WrapTypeProperty_isChanged(long ptr, WrapTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).changed; }
    public static boolean WrapTypeProperty_isChecked(long ptr, WrapTypeProperty self) { return NativeHeap.<OptionalValue>get(ptr).checked; }
    public static void WrapTypeProperty_mergeInitialValue(long ptr, WrapTypeProperty self, long arg2, GraphicWrapType arg3) { NativeHeap.<OptionalValue>get(ptr).mergeInitialValue(NativeHeap.get(arg2)); }
    public static void WrapTypeProperty_reset(long ptr, WrapTypeProperty self) { NativeHeap.<OptionalValue>get(ptr).reset(); }
    public static void WrapTypeProperty_setValue(long ptr, WrapTypeProperty self, long arg2, GraphicWrapType arg3) { NativeHeap.<OptionalValue>get(ptr).setValue(NativeHeap.get(arg2)); }
    public static void WrapTypeProperty_setValueForChecked(long ptr, WrapTypeProperty self, long arg2, GraphicWrapType arg3, long arg4, GraphicWrapType arg5, boolean arg6) { NativeHeap.<OptionalValue>get(ptr).setValueForChecked(NativeHeap.get(arg2), NativeHeap.get(arg4), arg6); }
    public static void WrapTypeProperty_toggleValue(long ptr, WrapTypeProperty self, boolean arg2) { NativeHeap.<OptionalValue>get(ptr).toggleValue(arg2); }
    public static void WrapTypeProperty_unsetValue(long ptr, WrapTypeProperty self) { NativeHeap.<OptionalValue>get(ptr).unsetValue(); }
    public static long WrapTypeProperty_value(long ptr, WrapTypeProperty self) { return NativeHeap.handle(NativeHeap.<OptionalValue>get(ptr).value); }
    public static void delete_ArrowTypeProperty(long ptr) { NativeHeap.free(ptr); }
    public static void delete_ArrowWidthProperty(long ptr) { NativeHeap.free(ptr); }
    public static void delete_AutoCorrectRuleUpdateInfoVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_CommentInfoVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_GraphicHorizontalAlignmentProperty(long ptr) { NativeHeap.free(ptr); }
    public static void delete_GraphicVerticalAlignmentProperty(long ptr) { NativeHeap.free(ptr); }
    public static void delete_GraphicWrapType(long ptr) { NativeHeap.free(ptr); }
    public static void delete_IntOptionalPropertyBase(long ptr) { NativeHeap.free(ptr); }
    public static void delete_JavaBitmap(long ptr) { NativeHeap.free(ptr); }
    public static void delete_LineDashTypeProperty(long ptr) { NativeHeap.free(ptr); }
    public static void delete_RelativeSizeProperty(long ptr) { NativeHeap.free(ptr); }
    public static void delete_SectionPropertiesEditor_ColumnVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_SegmentPathVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_SegmentVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_TabElementVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_TableBorder(long ptr) { NativeHeap.free(ptr); }
    public static void delete_CommentInfo(long ptr) { NativeHeap.free(ptr); }
    public static void delete_SegmentPath(long ptr) { NativeHeap.free(ptr); }
    public static void delete_Segment(long ptr) { NativeHeap.free(ptr); }
    public static void delete_TabElement(long ptr) { NativeHeap.free(ptr); }
    public static void delete_TableBorderInfoVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_TableBorderOptionalProperty(long ptr) { NativeHeap.free(ptr); }
    public static void delete_TextPositionsInfos(long ptr) { NativeHeap.free(ptr); }
    public static void delete_TilesVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WBEDocument(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WBEDoublePointList(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WBEPointList(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WBERect(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WBEWebTileInfo(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WatermarkDataVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WebTilesVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_WrapTypeProperty(long ptr) { NativeHeap.free(ptr); }
    public static long new_ArrowTypeProperty() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_ArrowWidthProperty() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_AutoCorrectRuleUpdateInfoVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_AutoCorrectRuleUpdateInfoVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_CommentInfoVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_CommentInfoVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_GraphicHorizontalAlignmentProperty() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_GraphicVerticalAlignmentProperty() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_IntOptionalPropertyBase() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_LineDashTypeProperty() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_RelativeSizeProperty() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_SectionPropertiesEditor_ColumnVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_SectionPropertiesEditor_ColumnVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_SegmentPathVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_SegmentPathVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_SegmentVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_SegmentVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_TabElementVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_TabElementVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_TableBorderInfoVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_TableBorderInfoVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_TableBorderOptionalProperty() { return NativeHeap.handle(new OptionalValue()); }
    public static long new_TextPositionsInfos__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_TextPositionsInfos__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_TilesVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_TilesVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_WBEDoublePointList__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_WBEDoublePointList__SWIG_1(long size) { return NativeHeap.newVector(size, new NativeHeap.Factory() { public Object create() { return new java.util.ArrayList<Object>(); } }); }
    public static long new_WBEPointList__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_WBEPointList__SWIG_1(long size) { return NativeHeap.newVector(size, new NativeHeap.Factory() { public Object create() { return new android.graphics.PointF(); } }); }
    public static long new_WatermarkDataVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_WatermarkDataVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_WebTilesVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_WebTilesVector__SWIG_1(long size) { return NativeHeap.newVector(size, new NativeHeap.Factory() { public Object create() { return new WordEngine.TileInfo(); } }); }
    public static long new_WrapTypeProperty() { return NativeHeap.handle(new OptionalValue()); }
}
