/*
 * Wraps a native vector of strings whose address is held in swigCPtr. Java String values are
 * exchanged directly with officeCommonJNI, so get returns a String rather than a wrapper around
 * native memory. Ownership follows swigCMemOwn, and delete, also run by finalize, releases the
 * vector.
 */
package com.fenlerel.office.common.nativecode;

public class U16StringVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  public U16StringVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  public static long getCPtr(U16StringVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  /**
   * Clearing swigCMemOwn before the native call and zeroing swigCPtr afterwards makes repeated
   * calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_U16StringVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  /**
   * Both public constructors mark the new native vector as owned, so delete or finalize releases
   * it.
   */
  public U16StringVector() {
    this(officeCommonJNI.new_U16StringVector__SWIG_0(), true);
  }
  public U16StringVector(long size) {
    this(officeCommonJNI.new_U16StringVector__SWIG_1(size), true);
  }
  public long size() {
    return officeCommonJNI.U16StringVector_size(swigCPtr, this);
  }
  public long capacity() {
    return officeCommonJNI.U16StringVector_capacity(swigCPtr, this);
  }
  public void reserve(long number) {
    officeCommonJNI.U16StringVector_reserve(swigCPtr, this, number);
  }
  public boolean isEmpty() {
    return officeCommonJNI.U16StringVector_isEmpty(swigCPtr, this);
  }
  public void clear() {
    officeCommonJNI.U16StringVector_clear(swigCPtr, this);
  }
  public void add(String x) {
    officeCommonJNI.U16StringVector_add(swigCPtr, this, x);
  }
  public String get(int i) {
    return officeCommonJNI.U16StringVector_get(swigCPtr, this, i);
  }
  public void set(int i, String val) {
    officeCommonJNI.U16StringVector_set(swigCPtr, this, i, val);
  }
}
