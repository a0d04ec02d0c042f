package com.fenlerel.office.wordV2.nativecode;

/**
 * Native description of a text position, an element of TextPositionsInfos.
 */
public class TextPositionInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TextPositionInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TextPositionInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
