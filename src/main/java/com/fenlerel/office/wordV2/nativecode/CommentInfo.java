/*
 * Carries a native comment description as a raw pointer. delete frees the memory only when this
 * object owns it, then zeroes the pointer, and the finalizer calls delete so an owned copy is
 * freed on collection.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * Native description of a comment, an element of CommentInfoVector.
 */
public class CommentInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CommentInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CommentInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_CommentInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
