/*
 * Carries a native table border by pointer. delete releases it at most once and only when this
 * object owns it, then sets the pointer to 0. The finalizer calls delete, so an unreleased owned
 * border is freed on collection.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * A native table border, the value of TableBorderOptionalProperty.
 */
public class TableBorder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TableBorder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TableBorder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_TableBorder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
