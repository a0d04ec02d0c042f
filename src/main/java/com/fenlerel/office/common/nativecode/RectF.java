/*
 * Holds the address of a native rectangle and reads its edges through JNI. When it owns the native
 * object, delete() or finalization frees it exactly once.
 */
package com.fenlerel.office.common.nativecode;

/**
 * A native rectangle by its edges, an element of RectFVector.
 */
public class RectF {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public RectF(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * null maps to address 0 for the native calls.
   */
  public static long getCPtr(RectF obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // Only an owned object is freed, and both paths clear the address, so a second delete does
      // nothing.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_RectF(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public float getLeft() {
    return officeCommonJNI.RectF_getLeft(swigCPtr, this);
  }

  public float getTop() {
    return officeCommonJNI.RectF_getTop(swigCPtr, this);
  }

  public float getRight() {
    return officeCommonJNI.RectF_getRight(swigCPtr, this);
  }

  public float getBottom() {
    return officeCommonJNI.RectF_getBottom(swigCPtr, this);
  }
}
