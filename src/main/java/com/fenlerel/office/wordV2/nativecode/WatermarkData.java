package com.fenlerel.office.wordV2.nativecode;

/**
 * Native description of a watermark, an element of WatermarkDataVector.
 */
public class WatermarkData {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public WatermarkData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(WatermarkData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
