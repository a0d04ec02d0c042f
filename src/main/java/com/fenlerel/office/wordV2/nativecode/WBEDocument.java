package com.fenlerel.office.wordV2.nativecode;

import com.fenlerel.office.common.nativecode.RectFVector;

/**
 * A document of the native engine: opened from a file, laid out on pages for a view of a size at
 * a zoom, handed out as web tiles (one top-level tile a page, with sub-tiles that carry the
 * bitmaps), edited at its selection and saved. Positions on the screen are pixels of the whole
 * laid-out document; text positions count characters, one between two paragraphs.
 */
public class WBEDocument {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public WBEDocument(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(WBEDocument obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_WBEDocument(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public WBEDocument() {
    this(wordbe_androidJNI.new_WBEDocument(), true);
  }

  /** Reads the file (null: a new, empty document); a WBEDocumentError code, noError when it opened. */
  public int open(String path) {
    return wordbe_androidJNI.WBEDocument_open(swigCPtr, this, path);
  }

  /** Writes the document to the file in its format; a WBEDocumentError code. */
  public int save(String path) {
    return wordbe_androidJNI.WBEDocument_save(swigCPtr, this, path);
  }

  public void setViewSize(float width, float height) {
    wordbe_androidJNI.WBEDocument_setViewSize(swigCPtr, this, width, height);
  }

  /** A ZoomType; with ZoomType.free the zoom is pixels per point. */
  public void setZoom(int zoomType, float zoom) {
    wordbe_androidJNI.WBEDocument_setZoom(swigCPtr, this, zoomType, zoom);
  }

  /** The zoom in pixels per point. */
  public float getZoom() {
    return wordbe_androidJNI.WBEDocument_getZoom(swigCPtr, this);
  }

  public WBESize getDocumentSize() {
    return new WBESize(wordbe_androidJNI.WBEDocument_getDocumentSize(swigCPtr, this), true);
  }

  public int getPageCount() {
    return wordbe_androidJNI.WBEDocument_getPageCount(swigCPtr, this);
  }

  /** The top-level tile of the page with its sub-tiles (without bitmaps). */
  public WBEWebTileInfo getPageTile(int page) {
    return new WBEWebTileInfo(wordbe_androidJNI.WBEDocument_getPageTile(swigCPtr, this, page), true);
  }

  /** The parts of the page's tile that show. */
  public RectFVector getPageClipRects(int page) {
    return new RectFVector(wordbe_androidJNI.WBEDocument_getPageClipRects(swigCPtr, this, page), true);
  }

  /** The sub-tiles in the rectangle that show an older state, with their new bitmaps. */
  public WebTilesVector updateVisibleTiles(float left, float top, float right, float bottom) {
    return new WebTilesVector(wordbe_androidJNI.WBEDocument_updateVisibleTiles(swigCPtr, this, left, top, right, bottom), true);
  }

  /** The text position nearest to the point. */
  public int hitTest(float x, float y) {
    return wordbe_androidJNI.WBEDocument_hitTest(swigCPtr, this, x, y);
  }

  public void setSelection(int start, int end) {
    wordbe_androidJNI.WBEDocument_setSelection(swigCPtr, this, start, end);
  }

  public int getSelectionStart() {
    return wordbe_androidJNI.WBEDocument_getSelectionStart(swigCPtr, this);
  }

  public int getSelectionEnd() {
    return wordbe_androidJNI.WBEDocument_getSelectionEnd(swigCPtr, this);
  }

  /** Selects the word at the text position (an empty selection where there is none). */
  public void selectWord(int position) {
    wordbe_androidJNI.WBEDocument_selectWord(swigCPtr, this, position);
  }

  public String getSelectedText() {
    return wordbe_androidJNI.WBEDocument_getSelectedText(swigCPtr, this);
  }

  /** The selection's rectangles; the caret's when the selection is empty. */
  public RectFVector getSelectionRects() {
    return new RectFVector(wordbe_androidJNI.WBEDocument_getSelectionRects(swigCPtr, this), true);
  }

  /** Puts the text in place of the selection; the caret goes after it. */
  public void insertText(String text) {
    wordbe_androidJNI.WBEDocument_insertText(swigCPtr, this, text);
  }
}
