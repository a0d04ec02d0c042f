/*
 * Wraps a native property object by its long address; every accessor and mutator passes that
 * address and this wrapper to the like-named static method of wordbe_androidJNI. The constructor
 * decides ownership: the no-argument form allocates and owns, and the two-argument form adopts an
 * address. The native object is released by delete or, failing that, by finalize.
 */
package com.fenlerel.office.wordV2.nativecode;

public class ArrowWidthProperty {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	public ArrowWidthProperty(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(ArrowWidthProperty obj) {
		// A null wrapper maps to address 0.
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * Synchronized so an explicit delete and the finalizer thread cannot both see a nonzero owned
	 * pointer and free it twice.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				wordbe_androidJNI.delete_ArrowWidthProperty(swigCPtr);
			}
			// Zeroed even when not owned, which detaches a borrowed wrapper without freeing memory
			// held elsewhere.
			swigCPtr = 0;
		}
	}

	public boolean hasInitialValue() {
		return wordbe_androidJNI.ArrowWidthProperty_hasInitialValue(swigCPtr,
				this);
	}

	public int initialValue() {
		return wordbe_androidJNI.ArrowWidthProperty_initialValue(swigCPtr, this);
	}

	public boolean isChanged() {
		return wordbe_androidJNI.ArrowWidthProperty_isChanged(swigCPtr, this);
	}

	public boolean isChecked() {
		return wordbe_androidJNI.ArrowWidthProperty_isChecked(swigCPtr, this);
	}

	public boolean hasValue() {
		return wordbe_androidJNI.ArrowWidthProperty_hasValue(swigCPtr, this);
	}

	public int value() {
		return wordbe_androidJNI.ArrowWidthProperty_value(swigCPtr, this);
	}

	public void setValue(int nNewVal) {
		wordbe_androidJNI.ArrowWidthProperty_setValue(swigCPtr, this, nNewVal);
	}

	public void toggleValue(boolean bValue) {
		wordbe_androidJNI.ArrowWidthProperty_toggleValue(swigCPtr, this, bValue);
	}

	public void setValueForChecked(int nInitVal, int nValue, boolean bInitVal) {
		wordbe_androidJNI.ArrowWidthProperty_setValueForChecked(swigCPtr, this,
				nInitVal, nValue, bInitVal);
	}

	public void unsetValue() {
		wordbe_androidJNI.ArrowWidthProperty_unsetValue(swigCPtr, this);
	}

	public void reset() {
		wordbe_androidJNI.ArrowWidthProperty_reset(swigCPtr, this);
	}

	public void mergeInitialValue(int nVal) {
		wordbe_androidJNI.ArrowWidthProperty_mergeInitialValue(swigCPtr, this,
				nVal);
	}

	public ArrowWidthProperty() {
		this(wordbe_androidJNI.new_ArrowWidthProperty(), true);
	}

}
