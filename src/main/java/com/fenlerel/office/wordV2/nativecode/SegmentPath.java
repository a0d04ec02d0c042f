/*
 * Carries a native segment path by pointer. delete releases owned memory once and then zeroes the
 * pointer, so a second call does nothing. The finalizer runs delete for paths no caller released.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * A native path of segments, an element of SegmentPathVector.
 */
public class SegmentPath {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public SegmentPath(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(SegmentPath obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_SegmentPath(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
