/*
 * Java handle on a native optional table-border property that tracks an initial value, a current
 * value and changed and checked flags, all held natively and reached through wordbe_androidJNI.
 * Reads and writes go straight to native code with swigCPtr; this object stores no property state.
 * The no-argument constructor at the end creates a native instance owned by this wrapper, which
 * delete() or finalize() frees once.
 */
package com.fenlerel.office.wordV2.nativecode;

public class TableBorderOptionalProperty {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TableBorderOptionalProperty(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TableBorderOptionalProperty obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_TableBorderOptionalProperty(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean hasInitialValue() {
    return wordbe_androidJNI.TableBorderOptionalProperty_hasInitialValue(swigCPtr, this);
  }

  /**
   * Returns a wrapper that owns its TableBorder, so each call gives a separate native object that
   * its own delete() or finalizer releases, unlike the non-owning elements the vector classes
   * return.
   */
  public TableBorder initialValue() {
    return new TableBorder(wordbe_androidJNI.TableBorderOptionalProperty_initialValue(swigCPtr, this), true);
  }

  public boolean isChanged() {
    return wordbe_androidJNI.TableBorderOptionalProperty_isChanged(swigCPtr, this);
  }

  public boolean isChecked() {
    return wordbe_androidJNI.TableBorderOptionalProperty_isChecked(swigCPtr, this);
  }

  public boolean hasValue() {
    return wordbe_androidJNI.TableBorderOptionalProperty_hasValue(swigCPtr, this);
  }

  /**
   * Also wrapped with ownership true, so the caller's object frees its native border when deleted
   * or finalized.
   */
  public TableBorder value() {
    return new TableBorder(wordbe_androidJNI.TableBorderOptionalProperty_value(swigCPtr, this), true);
  }

  public void setValue(TableBorder value) {
    wordbe_androidJNI.TableBorderOptionalProperty_setValue(swigCPtr, this, TableBorder.getCPtr(value), value);
  }

  public void toggleValue(boolean on_off) {
    wordbe_androidJNI.TableBorderOptionalProperty_toggleValue(swigCPtr, this, on_off);
  }

  public void setValueForChecked(TableBorder newValue, TableBorder rcValue, boolean checkAll) {
    wordbe_androidJNI.TableBorderOptionalProperty_setValueForChecked(swigCPtr, this, TableBorder.getCPtr(newValue), newValue, TableBorder.getCPtr(rcValue), rcValue, checkAll);
  }

  public void unsetValue() {
    wordbe_androidJNI.TableBorderOptionalProperty_unsetValue(swigCPtr, this);
  }

  public void reset() {
    wordbe_androidJNI.TableBorderOptionalProperty_reset(swigCPtr, this);
  }

  public void mergeInitialValue(TableBorder value) {
    wordbe_androidJNI.TableBorderOptionalProperty_mergeInitialValue(swigCPtr, this, TableBorder.getCPtr(value), value);
  }

  public TableBorderOptionalProperty() {
    this(wordbe_androidJNI.new_TableBorderOptionalProperty(), true);
  }

}
