/*
 * Carries a native rectangle by pointer, and each accessor reads its value through JNI on every
 * call. delete frees an owned rectangle once and zeroes the pointer, so accessors called after
 * delete pass 0 to native code.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * A native rectangle by its origin x, y and its size w, h.
 */
public class WBERect {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public WBERect(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(WBERect obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_WBERect(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Nothing is cached in Java; x, y, w and h are fetched anew on each call.
   */
  public float x() {
    return wordbe_androidJNI.WBERect_x(swigCPtr, this);
  }

  public float y() {
    return wordbe_androidJNI.WBERect_y(swigCPtr, this);
  }

  public float w() {
    return wordbe_androidJNI.WBERect_w(swigCPtr, this);
  }

  public float h() {
    return wordbe_androidJNI.WBERect_h(swigCPtr, this);
  }
}
