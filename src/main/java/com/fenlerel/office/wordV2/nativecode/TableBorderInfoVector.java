/*
 * Java handle on a native list of TableBorderInfo values; each method forwards swigCPtr and this
 * to the matching wordbe_androidJNI call. A wrapper built with cMemoryOwn true frees the list in
 * delete() or, without an explicit call, in finalize(), while one built with false only drops its
 * pointer.
 */
package com.fenlerel.office.wordV2.nativecode;

public class TableBorderInfoVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TableBorderInfoVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so a missing vector is passed to native calls as a zero address.
   */
  public static long getCPtr(TableBorderInfoVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_TableBorderInfoVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TableBorderInfoVector() {
    this(wordbe_androidJNI.new_TableBorderInfoVector__SWIG_0(), true);
  }

  public TableBorderInfoVector(long n) {
    this(wordbe_androidJNI.new_TableBorderInfoVector__SWIG_1(n), true);
  }

  public long size() {
    return wordbe_androidJNI.TableBorderInfoVector_size(swigCPtr, this);
  }

  public long capacity() {
    return wordbe_androidJNI.TableBorderInfoVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    wordbe_androidJNI.TableBorderInfoVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return wordbe_androidJNI.TableBorderInfoVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    wordbe_androidJNI.TableBorderInfoVector_clear(swigCPtr, this);
  }

  public void add(TableBorderInfo value) {
    wordbe_androidJNI.TableBorderInfoVector_add(swigCPtr, this, TableBorderInfo.getCPtr(value), value);
  }

  /**
   * Wraps whatever address the native get returns, with no null check and ownership false, so
   * deleting the returned object never frees the list's element.
   */
  public TableBorderInfo get(int index) {
    return new TableBorderInfo(wordbe_androidJNI.TableBorderInfoVector_get(swigCPtr, this, index), false);
  }

  public void set(int index, TableBorderInfo val) {
    wordbe_androidJNI.TableBorderInfoVector_set(swigCPtr, this, index, TableBorderInfo.getCPtr(val), val);
  }

}
