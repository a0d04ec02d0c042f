/*
 * Holds a native property object's address and routes every getter and setter through
 * wordbe_androidJNI, passing the address together with the wrapper. The Java object keeps only
 * that address and an ownership flag, so all property state lives on the native side. The
 * no-argument constructor allocates and owns; the address constructor borrows or adopts as told.
 */
package com.fenlerel.office.wordV2.nativecode;

public class GraphicVerticalAlignmentProperty {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	public GraphicVerticalAlignmentProperty(long cPtr,
			boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(GraphicVerticalAlignmentProperty obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * Synchronized because finalize runs on another thread and must not race an explicit delete.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				wordbe_androidJNI
						.delete_GraphicVerticalAlignmentProperty(swigCPtr);
			}
			// Cleared whether or not the object was owned, so a borrowed wrapper detaches without
			// freeing.
			swigCPtr = 0;
		}
	}

	public boolean hasInitialValue() {
		// Like every accessor, this passes this so the wrapper stays reachable until the native
		// call returns.
		return wordbe_androidJNI
				.GraphicVerticalAlignmentProperty_hasInitialValue(swigCPtr,
						this);
	}

	public int initialValue() {
		return wordbe_androidJNI.GraphicVerticalAlignmentProperty_initialValue(
				swigCPtr, this);
	}

	public boolean isChanged() {
		return wordbe_androidJNI.GraphicVerticalAlignmentProperty_isChanged(
				swigCPtr, this);
	}

	public boolean isChecked() {
		return wordbe_androidJNI.GraphicVerticalAlignmentProperty_isChecked(
				swigCPtr, this);
	}

	public boolean hasValue() {
		return wordbe_androidJNI.GraphicVerticalAlignmentProperty_hasValue(
				swigCPtr, this);
	}

	public int value() {
		return wordbe_androidJNI.GraphicVerticalAlignmentProperty_value(
				swigCPtr, this);
	}

	public void setValue(int nNewVal) {
		wordbe_androidJNI.GraphicVerticalAlignmentProperty_setValue(swigCPtr,
				this, nNewVal);
	}

	public void toggleValue(boolean bValue) {
		wordbe_androidJNI.GraphicVerticalAlignmentProperty_toggleValue(
				swigCPtr, this, bValue);
	}

	public void setValueForChecked(int nInitVal, int nValue, boolean bInitVal) {
		wordbe_androidJNI.GraphicVerticalAlignmentProperty_setValueForChecked(
				swigCPtr, this, nInitVal, nValue, bInitVal);
	}

	public void unsetValue() {
		wordbe_androidJNI.GraphicVerticalAlignmentProperty_unsetValue(
				swigCPtr, this);
	}

	public void reset() {
		wordbe_androidJNI.GraphicVerticalAlignmentProperty_reset(swigCPtr,
				this);
	}

	public void mergeInitialValue(int nVal) {
		wordbe_androidJNI.GraphicVerticalAlignmentProperty_mergeInitialValue(
				swigCPtr, this, nVal);
	}

	public GraphicVerticalAlignmentProperty() {
		// Allocates a fresh native object and takes ownership of it.
		this(wordbe_androidJNI.new_GraphicVerticalAlignmentProperty(), true);
	}

}
