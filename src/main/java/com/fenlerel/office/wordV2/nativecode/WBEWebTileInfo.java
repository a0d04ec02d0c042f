package com.fenlerel.office.wordV2.nativecode;

/**
 * A web tile of the document view: a page (a top-level tile with its sub-tiles) or a sub-tile of a page, with its place and, when it was drawn, its bitmap.
 */
public class WBEWebTileInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public WBEWebTileInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(WBEWebTileInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_WBEWebTileInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean isSubTile() {
    return wordbe_androidJNI.WBEWebTileInfo_isSubTile(swigCPtr, this);
  }

  public int getTileId() {
    return wordbe_androidJNI.WBEWebTileInfo_getTileId(swigCPtr, this);
  }

  /** The id of the top-level tile of a sub-tile. */
  public int getParentId() {
    return wordbe_androidJNI.WBEWebTileInfo_getParentId(swigCPtr, this);
  }

  /** The sub-tiles of a top-level tile in id order; the tile keeps them. */
  public WebTilesVector getSubTiles() {
    return new WebTilesVector(wordbe_androidJNI.WBEWebTileInfo_getSubTiles(swigCPtr, this), false);
  }

  public WBERect getRect() {
    long cPtr = wordbe_androidJNI.WBEWebTileInfo_getRect(swigCPtr, this);
    return (cPtr == 0) ? null : new WBERect(cPtr, true);
  }

  /** Null when the tile comes without a new bitmap. */
  public JavaBitmap getBitmap() {
    long cPtr = wordbe_androidJNI.WBEWebTileInfo_getBitmap(swigCPtr, this);
    return (cPtr == 0) ? null : new JavaBitmap(cPtr, true);
  }
}
