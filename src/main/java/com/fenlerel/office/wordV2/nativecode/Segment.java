/*
 * Carries a native segment by pointer. delete frees it at most once, and only when owned, then
 * zeroes the pointer. The finalizer calls delete, so a forgotten owned segment is freed on
 * collection.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * A native segment, an element of SegmentVector.
 */
public class Segment {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Segment(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Segment obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_Segment(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
