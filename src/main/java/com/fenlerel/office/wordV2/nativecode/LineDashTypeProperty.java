/*
 * Wraps a native line-dash-type property object held as a raw pointer, and forwards every query
 * and update to wordbe_androidJNI with that pointer and this wrapper. The swigCMemOwn flag decides
 * whether delete frees the native object, and finalize calls delete as a fallback. The property
 * exposes an int value, an initial value, and changed and checked flags.
 */
package com.fenlerel.office.wordV2.nativecode;

public class LineDashTypeProperty {
    /**
     * True when this wrapper must free the native object. It is cleared before the native delete,
     * so a repeated delete cannot free the same object twice.
     */
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public LineDashTypeProperty(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * A null wrapper maps to pointer 0, so callers can hand an absent object to native code
     * without a separate check.
     */
    public static long getCPtr(LineDashTypeProperty obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so an explicit call and finalize cannot both see a nonzero pointer. A borrowed
     * pointer (cMemoryOwn false) is only dropped, not freed. Once this has run, swigCPtr is 0 and
     * later forwarders pass 0 to native.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_LineDashTypeProperty(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public boolean hasInitialValue() {
        // Passing this alongside the pointer keeps the wrapper reachable for the length of the
        // native call, so finalize cannot free the object mid-call.
        return wordbe_androidJNI.LineDashTypeProperty_hasInitialValue(this.swigCPtr, this);
    }

    public int initialValue() {
        return wordbe_androidJNI.LineDashTypeProperty_initialValue(this.swigCPtr, this);
    }

    public boolean isChanged() {
        return wordbe_androidJNI.LineDashTypeProperty_isChanged(this.swigCPtr, this);
    }

    public boolean isChecked() {
        return wordbe_androidJNI.LineDashTypeProperty_isChecked(this.swigCPtr, this);
    }

    public boolean hasValue() {
        return wordbe_androidJNI.LineDashTypeProperty_hasValue(this.swigCPtr, this);
    }

    public int value() {
        return wordbe_androidJNI.LineDashTypeProperty_value(this.swigCPtr, this);
    }

    public void setValue(int value) {
        wordbe_androidJNI.LineDashTypeProperty_setValue(this.swigCPtr, this, value);
    }

    public void toggleValue(boolean toggledOn) {
        wordbe_androidJNI.LineDashTypeProperty_toggleValue(this.swigCPtr, this, toggledOn);
    }

    public void setValueForChecked(int value, int checkedValue, boolean isChecked) {
        wordbe_androidJNI.LineDashTypeProperty_setValueForChecked(this.swigCPtr, this, value, checkedValue, isChecked);
    }

    public void unsetValue() {
        wordbe_androidJNI.LineDashTypeProperty_unsetValue(this.swigCPtr, this);
    }

    public void reset() {
        wordbe_androidJNI.LineDashTypeProperty_reset(this.swigCPtr, this);
    }

    public void mergeInitialValue(int value) {
        wordbe_androidJNI.LineDashTypeProperty_mergeInitialValue(this.swigCPtr, this, value);
    }

    /**
     * Allocates a fresh native property and takes ownership, so delete or finalize frees it.
     */
    public LineDashTypeProperty() {
        this(wordbe_androidJNI.new_LineDashTypeProperty(), true);
    }
}
