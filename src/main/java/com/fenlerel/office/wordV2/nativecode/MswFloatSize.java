/*
 * Wraps a native pair of float width and height, read and written through wordbe_androidJNI
 * getters and setters on the held pointer. The three public constructors each allocate a new
 * native object that this wrapper owns. The (cPtr, cMemoryOwn) constructor can also wrap a
 * borrowed pointer that delete will not free.
 */
package com.fenlerel.office.wordV2.nativecode;

public class MswFloatSize {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public MswFloatSize(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(MswFloatSize obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_MswFloatSize(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public MswFloatSize(float width, float height) {
        this(wordbe_androidJNI.new_MswFloatSize__SWIG_0(width, height), true);
    }

    public MswFloatSize() {
        this(wordbe_androidJNI.new_MswFloatSize__SWIG_1(), true);
    }

    /**
     * Copy constructor: hands the source pointer to native code to build a separate owned object.
     * A null source sends pointer 0 through getCPtr.
     */
    public MswFloatSize(MswFloatSize o) {
        this(wordbe_androidJNI.new_MswFloatSize__SWIG_2(getCPtr(o), o), true);
    }

    /**
     * Exchanges contents with o in native code. Both Java wrappers keep their own pointers and
     * ownership flags unchanged.
     */
    public void swap(MswFloatSize o) {
        wordbe_androidJNI.MswFloatSize_swap(this.swigCPtr, this, getCPtr(o), o);
    }

    public void setWidth(float value) {
        wordbe_androidJNI.MswFloatSize_width_set(this.swigCPtr, this, value);
    }

    public float getWidth() {
        return wordbe_androidJNI.MswFloatSize_width_get(this.swigCPtr, this);
    }

    public void setHeight(float value) {
        wordbe_androidJNI.MswFloatSize_height_set(this.swigCPtr, this, value);
    }

    public float getHeight() {
        return wordbe_androidJNI.MswFloatSize_height_get(this.swigCPtr, this);
    }
}
