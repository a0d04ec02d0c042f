/*
 * Wraps a native property that holds a GraphicWrapType value alongside an initial value and
 * changed and checked flags, all queried or modified through wordbe_androidJNI calls that pass
 * swigCPtr and this. The no-argument constructor allocates an owned native property, and the
 * (cPtr, cMemOwn) constructor wraps an existing one. Value getters return new GraphicWrapType
 * wrappers. Setters pass GraphicWrapType pointers in.
 */
package com.fenlerel.office.wordV2.nativecode;

public class WrapTypeProperty {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public WrapTypeProperty(long cPtr, boolean cMemOwn)
    {
        this.swigCMemOwn = cMemOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(WrapTypeProperty property)
    {
        if (property == null)
            return 0L;
        // Null maps to 0L, the same value a deleted wrapper holds.
        return property.swigCPtr;
    }

    protected void finalize()
    {
        delete();
    }

    public synchronized void delete()
    {
        if (this.swigCPtr != 0L)
        {
            if (this.swigCMemOwn)
            {
                // The flag is cleared before the native free, so a second delete or the finalizer
                // skips it.
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_WrapTypeProperty(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public boolean hasInitialValue()
    {
        return wordbe_androidJNI.WrapTypeProperty_hasInitialValue(this.swigCPtr, this);
    }

    public GraphicWrapType initialValue()
    {
        // Each call wraps the returned pointer with cMemOwn true, so every result is a separate
        // wrapper that frees its native object on delete or finalize.
        return new GraphicWrapType(wordbe_androidJNI.WrapTypeProperty_initialValue(this.swigCPtr, this), true);
    }

    public boolean isChanged()
    {
        return wordbe_androidJNI.WrapTypeProperty_isChanged(this.swigCPtr, this);
    }

    public boolean isChecked()
    {
        return wordbe_androidJNI.WrapTypeProperty_isChecked(this.swigCPtr, this);
    }

    public boolean hasValue()
    {
        return wordbe_androidJNI.WrapTypeProperty_hasValue(this.swigCPtr, this);
    }

    public GraphicWrapType value()
    {
        // Like initialValue, each call yields a new owned GraphicWrapType wrapper.
        return new GraphicWrapType(wordbe_androidJNI.WrapTypeProperty_value(this.swigCPtr, this), true);
    }

    public void setValue(GraphicWrapType wrapType)
    {
        // A null wrapType is sent as the 0L pointer from GraphicWrapType.getCPtr.
        wordbe_androidJNI.WrapTypeProperty_setValue(this.swigCPtr, this, GraphicWrapType.getCPtr(wrapType), wrapType);
    }

    public void toggleValue(boolean checked)
    {
        wordbe_androidJNI.WrapTypeProperty_toggleValue(this.swigCPtr, this, checked);
    }

    public void setValueForChecked(GraphicWrapType checkedValue, GraphicWrapType uncheckedValue, boolean checked)
    {
        // Both candidate values and the flag go to the native side in one call, each value as a
        // pointer plus its Java reference.
        wordbe_androidJNI.WrapTypeProperty_setValueForChecked(this.swigCPtr, this, GraphicWrapType.getCPtr(checkedValue), checkedValue, GraphicWrapType.getCPtr(uncheckedValue), uncheckedValue, checked);
    }

    public void unsetValue()
    {
        wordbe_androidJNI.WrapTypeProperty_unsetValue(this.swigCPtr, this);
    }

    public void reset()
    {
        wordbe_androidJNI.WrapTypeProperty_reset(this.swigCPtr, this);
    }

    public void mergeInitialValue(GraphicWrapType wrapType)
    {
        // The argument is passed as its pointer and its Java reference, with 0L for null.
        wordbe_androidJNI.WrapTypeProperty_mergeInitialValue(this.swigCPtr, this, GraphicWrapType.getCPtr(wrapType), wrapType);
    }

    public WrapTypeProperty()
    {
        this(wordbe_androidJNI.new_WrapTypeProperty(), true);
    }
}
