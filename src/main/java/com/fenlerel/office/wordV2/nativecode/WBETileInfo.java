package com.fenlerel.office.wordV2.nativecode;

/**
 * Native description of a document tile, an element of TilesVector.
 */
public class WBETileInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public WBETileInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(WBETileInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
