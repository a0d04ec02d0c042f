/*
 * Java handle on a native list of TabElement objects, reached through static calls on
 * wordbe_androidJNI with swigCPtr as the native address. Every operation forwards that address and
 * the wrapper itself, and swigCMemOwn decides whether delete() frees the native list; the public
 * constructors that take no pointer create a list this wrapper owns.
 */
package com.fenlerel.office.wordV2.nativecode;

public class TabElementVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TabElementVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TabElementVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized; it clears the ownership flag before the native free and then zeroes the pointer,
   * so a repeat call, including the one from finalize(), does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_TabElementVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TabElementVector() {
    this(wordbe_androidJNI.new_TabElementVector__SWIG_0(), true);
  }

  public TabElementVector(long n) {
    this(wordbe_androidJNI.new_TabElementVector__SWIG_1(n), true);
  }

  public long size() {
    return wordbe_androidJNI.TabElementVector_size(swigCPtr, this);
  }

  public long capacity() {
    return wordbe_androidJNI.TabElementVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    wordbe_androidJNI.TabElementVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return wordbe_androidJNI.TabElementVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    wordbe_androidJNI.TabElementVector_clear(swigCPtr, this);
  }

  public void add(TabElement value) {
    wordbe_androidJNI.TabElementVector_add(swigCPtr, this, TabElement.getCPtr(value), value);
  }

  /**
   * The index is an int although size() returns a long.
   */
  public TabElement get(int index) {
    long cPtr = wordbe_androidJNI.TabElementVector_get(swigCPtr, this, index);
    // Unlike the other vectors here, this returns null for a zero pointer. Otherwise it returns a
    // wrapper that does not own the element, so the element stays owned and released by the
    // vector.
    return (cPtr == 0) ? null : new TabElement(cPtr, false);
  }

  public void set(int index, TabElement val) {
    wordbe_androidJNI.TabElementVector_set(swigCPtr, this, index, TabElement.getCPtr(val), val);
  }

}
