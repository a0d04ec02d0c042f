/*
 * Wraps a native vector of RectF elements whose address sits in swigCPtr, and every member passes
 * that address to officeCommonJNI. The swigCMemOwn flag, set true by the public no-argument and
 * size constructors, decides whether delete releases the vector. Reads hand back RectF wrappers
 * that do not own their element.
 */
package com.fenlerel.office.common.nativecode;

public class RectFVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  public RectFVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  public static long getCPtr(RectFVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  /**
   * Being synchronized means a direct delete and the finalizer's delete cannot both reach the
   * native free for one vector.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_RectFVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  public RectFVector() {
    this(officeCommonJNI.new_RectFVector__SWIG_0(), true);
  }
  public RectFVector(long size) {
    this(officeCommonJNI.new_RectFVector__SWIG_1(size), true);
  }
  public long size() {
    return officeCommonJNI.RectFVector_size(swigCPtr, this);
  }
  public long capacity() {
    return officeCommonJNI.RectFVector_capacity(swigCPtr, this);
  }
  public void reserve(long number) {
    officeCommonJNI.RectFVector_reserve(swigCPtr, this, number);
  }
  public boolean isEmpty() {
    return officeCommonJNI.RectFVector_isEmpty(swigCPtr, this);
  }
  public void clear() {
    officeCommonJNI.RectFVector_clear(swigCPtr, this);
  }
  public void add(RectF x) {
    // Both the element's native address and the element object are passed, so the RectF stays
    // reachable until the native call returns.
    officeCommonJNI.RectFVector_add(swigCPtr, this, RectF.getCPtr(x), x);
  }
  public RectF get(int i) {
    return new RectF(officeCommonJNI.RectFVector_get(swigCPtr, this, i), false);
  }
  public void set(int i, RectF val) {
    officeCommonJNI.RectFVector_set(swigCPtr, this, i, RectF.getCPtr(val), val);
  }
}
