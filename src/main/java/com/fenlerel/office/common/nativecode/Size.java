/*
 * Holds the address of a native width-and-height object. If it owns that object, delete() or
 * finalization frees it once and clears the address.
 */
package com.fenlerel.office.common.nativecode;

/**
 * A native width and height, an element of SizeVector.
 */
public class Size {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Size(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Size obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * delete can run from both the finalizer and user code; synchronized keeps the free from running
   * twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_Size(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
