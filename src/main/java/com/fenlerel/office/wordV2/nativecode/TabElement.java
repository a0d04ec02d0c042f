/*
 * Carries a native tab stop by pointer. delete frees owned memory only once, since swigCMemOwn is
 * cleared first, and then the pointer becomes 0. The finalizer calls delete for stops never
 * released.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * A native tab stop, an element of TabElementVector.
 */
public class TabElement {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TabElement(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TabElement obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_TabElement(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
