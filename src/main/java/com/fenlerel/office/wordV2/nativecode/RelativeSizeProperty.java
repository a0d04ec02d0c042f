/*
 * Wraps a native relative-size property object behind a raw pointer, and sends each read and
 * update through wordbe_androidJNI along with this wrapper. Values cross as int, and the property
 * reports both a current and an initial value plus changed and checked flags. Ownership rests on
 * swigCMemOwn, which delete checks before freeing; finalize falls back to delete.
 */
package com.fenlerel.office.wordV2.nativecode;

public class RelativeSizeProperty {
    /**
     * Set from the constructor argument, and cleared just before the native delete so the object
     * is freed at most once.
     */
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public RelativeSizeProperty(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Returns 0 for a null wrapper instead of throwing.
     */
    public static long getCPtr(RelativeSizeProperty obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Synchronized against a concurrent finalize. A nonowning wrapper only zeroes its pointer, and
     * after this runs every forwarder passes 0.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_RelativeSizeProperty(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public boolean hasInitialValue() {
        return wordbe_androidJNI.RelativeSizeProperty_hasInitialValue(this.swigCPtr, this);
    }

    public int initialValue() {
        return wordbe_androidJNI.RelativeSizeProperty_initialValue(this.swigCPtr, this);
    }

    public boolean isChanged() {
        return wordbe_androidJNI.RelativeSizeProperty_isChanged(this.swigCPtr, this);
    }

    public boolean isChecked() {
        return wordbe_androidJNI.RelativeSizeProperty_isChecked(this.swigCPtr, this);
    }

    public boolean hasValue() {
        return wordbe_androidJNI.RelativeSizeProperty_hasValue(this.swigCPtr, this);
    }

    public int value() {
        return wordbe_androidJNI.RelativeSizeProperty_value(this.swigCPtr, this);
    }

    public void setValue(int value) {
        wordbe_androidJNI.RelativeSizeProperty_setValue(this.swigCPtr, this, value);
    }

    public void toggleValue(boolean toggledOn) {
        wordbe_androidJNI.RelativeSizeProperty_toggleValue(this.swigCPtr, this, toggledOn);
    }

    /**
     * Sends all three arguments to native code in one call.
     */
    public void setValueForChecked(int value, int checkedValue, boolean isChecked) {
        wordbe_androidJNI.RelativeSizeProperty_setValueForChecked(this.swigCPtr, this, value, checkedValue, isChecked);
    }

    public void unsetValue() {
        wordbe_androidJNI.RelativeSizeProperty_unsetValue(this.swigCPtr, this);
    }

    public void reset() {
        wordbe_androidJNI.RelativeSizeProperty_reset(this.swigCPtr, this);
    }

    public void mergeInitialValue(int value) {
        wordbe_androidJNI.RelativeSizeProperty_mergeInitialValue(this.swigCPtr, this, value);
    }

    /**
     * Creates a new native property owned by this wrapper.
     */
    public RelativeSizeProperty() {
        this(wordbe_androidJNI.new_RelativeSizeProperty(), true);
    }
}
