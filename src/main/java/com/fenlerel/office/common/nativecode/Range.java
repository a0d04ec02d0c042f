package com.fenlerel.office.common.nativecode;

/**
 * A native range of text positions, an element of RangesVector.
 */
public class Range {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Range(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Range obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
