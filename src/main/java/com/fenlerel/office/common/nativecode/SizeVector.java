/*
 * Wraps a native vector of Size elements through the address in swigCPtr, and every method
 * forwards that address and this wrapper to officeCommonJNI. Instances made by the public
 * no-argument or size constructors own the vector, and delete, also run by finalize, releases it
 * only while swigCMemOwn is true.
 */
package com.fenlerel.office.common.nativecode;

public class SizeVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  /**
   * A wrapper built here with cMemoryOwn false only borrows the address, and delete then just
   * zeroes swigCPtr.
   */
  public SizeVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  public static long getCPtr(SizeVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_SizeVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  public SizeVector() {
    this(officeCommonJNI.new_SizeVector__SWIG_0(), true);
  }
  public SizeVector(long size) {
    this(officeCommonJNI.new_SizeVector__SWIG_1(size), true);
  }
  public long size() {
    // Passing this keeps the wrapper reachable until the native call returns, so finalize cannot
    // free the vector partway through.
    return officeCommonJNI.SizeVector_size(swigCPtr, this);
  }
  public long capacity() {
    return officeCommonJNI.SizeVector_capacity(swigCPtr, this);
  }
  public void reserve(long number) {
    officeCommonJNI.SizeVector_reserve(swigCPtr, this, number);
  }
  public boolean isEmpty() {
    return officeCommonJNI.SizeVector_isEmpty(swigCPtr, this);
  }
  public void clear() {
    officeCommonJNI.SizeVector_clear(swigCPtr, this);
  }
  public void add(Size x) {
    officeCommonJNI.SizeVector_add(swigCPtr, this, Size.getCPtr(x), x);
  }
  /**
   * The Size is built with cMemoryOwn false: the element stays owned and freed by the vector.
   */
  public Size get(int i) {
    return new Size(officeCommonJNI.SizeVector_get(swigCPtr, this, i), false);
  }
  public void set(int i, Size val) {
    officeCommonJNI.SizeVector_set(swigCPtr, this, i, Size.getCPtr(val), val);
  }
}
