/*
 * Carries a native wrap setting by pointer. delete releases it once, only if owned, then sets the
 * pointer to 0. Because the finalizer also calls delete, a wrapper dropped without delete still
 * frees its memory.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * The native text wrapping of a graphic, the value of WrapTypeProperty.
 */
public class GraphicWrapType {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public GraphicWrapType(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(GraphicWrapType obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_GraphicWrapType(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
