/*
 * Carries a native point by its pointer only. getCPtr gives 0 for null, and the class has no
 * delete, so it frees nothing.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * A native point, an element of WBEPointList.
 */
public class WBEPoint {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public WBEPoint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(WBEPoint obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
