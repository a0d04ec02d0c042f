/*
 * Wraps a native vector of CommentInfo elements by its address and sends each container operation
 * to wordbe_androidJNI with that address and this wrapper. The no-argument and count constructors
 * allocate an owned vector; the address constructor adopts one with the given ownership. delete
 * frees an owned vector once, and finalize calls it as a fallback.
 */
package com.fenlerel.office.wordV2.nativecode;

public class CommentInfoVector {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	public CommentInfoVector(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(CommentInfoVector obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				wordbe_androidJNI.delete_CommentInfoVector(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public CommentInfoVector() {
		this(wordbe_androidJNI.new_CommentInfoVector__SWIG_0(), true);
	}

	public CommentInfoVector(long n) {
		// n goes to the native sized constructor, and the resulting vector is owned.
		this(wordbe_androidJNI.new_CommentInfoVector__SWIG_1(n), true);
	}

	public long size() {
		return wordbe_androidJNI.CommentInfoVector_size(swigCPtr, this);
	}

	public long capacity() {
		return wordbe_androidJNI.CommentInfoVector_capacity(swigCPtr, this);
	}

	public void reserve(long n) {
		wordbe_androidJNI.CommentInfoVector_reserve(swigCPtr, this, n);
	}

	public boolean isEmpty() {
		return wordbe_androidJNI.CommentInfoVector_isEmpty(swigCPtr, this);
	}

	public void clear() {
		wordbe_androidJNI.CommentInfoVector_clear(swigCPtr, this);
	}

	public void add(CommentInfo x) {
		// A null x reaches native code as address 0, since getCPtr maps null to 0.
		wordbe_androidJNI.CommentInfoVector_add(swigCPtr, this, CommentInfo.getCPtr(x), x);
	}

	/**
	 * A zero pointer yields null. Otherwise the wrapper does not own the returned object, which
	 * the vector keeps and frees, like the non-owning get in AutoCorrectRuleUpdateInfoVector.
	 */
	public CommentInfo get(int i) {
		long cPtr = wordbe_androidJNI.CommentInfoVector_get(swigCPtr, this, i);
		return (cPtr == 0) ? null : new CommentInfo(cPtr, false);
	}

	public void set(int i, CommentInfo val) {
		// As with add, val is sent both as its address and as the Java object.
		wordbe_androidJNI.CommentInfoVector_set(swigCPtr, this, i, CommentInfo.getCPtr(val), val);
	}

}
