package com.fenlerel.office.common.nativecode;

/**
 * Stand-in for the native library of the office modules' shared types (the engine is not in this
 * build; see wordbe_androidJNI): the functions the SWIG wrappers of this package call, on objects
 * kept in NativeHeap. Vectors are ArrayLists; a RectF is an android.graphics.RectF.
 */
public final class officeCommonJNI
{
    private officeCommonJNI()
    {
    }

    public static float RectF_getLeft(long ptr, RectF self) { return NativeHeap.<android.graphics.RectF>get(ptr).left; }
    public static float RectF_getTop(long ptr, RectF self) { return NativeHeap.<android.graphics.RectF>get(ptr).top; }
    public static float RectF_getRight(long ptr, RectF self) { return NativeHeap.<android.graphics.RectF>get(ptr).right; }
    public static float RectF_getBottom(long ptr, RectF self) { return NativeHeap.<android.graphics.RectF>get(ptr).bottom; }
    public static void delete_RectF(long ptr) { NativeHeap.free(ptr); }
    public static void delete_Size(long ptr) { NativeHeap.free(ptr); }

    public static void LongVector_add(long ptr, LongVector self, int arg2) { NativeHeap.vector(ptr).add(arg2); }
    public static long LongVector_capacity(long ptr, LongVector self) { return NativeHeap.size(ptr); }
    public static void LongVector_clear(long ptr, LongVector self) { NativeHeap.vector(ptr).clear(); }
    public static int LongVector_get(long ptr, LongVector self, int arg2) { return (Integer) NativeHeap.vector(ptr).get(arg2); }
    public static boolean LongVector_isEmpty(long ptr, LongVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void LongVector_reserve(long ptr, LongVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void LongVector_set(long ptr, LongVector self, int arg2, int arg3) { NativeHeap.vector(ptr).set(arg2, arg3); }
    public static long LongVector_size(long ptr, LongVector self) { return NativeHeap.size(ptr); }
    public static void RangesVector_add(long ptr, RangesVector self, long arg2, Range arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long RangesVector_capacity(long ptr, RangesVector self) { return NativeHeap.size(ptr); }
    public static void RangesVector_clear(long ptr, RangesVector self) { NativeHeap.vector(ptr).clear(); }
    public static long RangesVector_get(long ptr, RangesVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean RangesVector_isEmpty(long ptr, RangesVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void RangesVector_reserve(long ptr, RangesVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void RangesVector_set(long ptr, RangesVector self, int arg2, long arg3, Range arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long RangesVector_size(long ptr, RangesVector self) { return NativeHeap.size(ptr); }
    public static void RectFVector_add(long ptr, RectFVector self, long arg2, RectF arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long RectFVector_capacity(long ptr, RectFVector self) { return NativeHeap.size(ptr); }
    public static void RectFVector_clear(long ptr, RectFVector self) { NativeHeap.vector(ptr).clear(); }
    public static long RectFVector_get(long ptr, RectFVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean RectFVector_isEmpty(long ptr, RectFVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void RectFVector_reserve(long ptr, RectFVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void RectFVector_set(long ptr, RectFVector self, int arg2, long arg3, RectF arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long RectFVector_size(long ptr, RectFVector self) { return NativeHeap.size(ptr); }
    public static void SizeVector_add(long ptr, SizeVector self, long arg2, Size arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long SizeVector_capacity(long ptr, SizeVector self) { return NativeHeap.size(ptr); }
    public static void SizeVector_clear(long ptr, SizeVector self) { NativeHeap.vector(ptr).clear(); }
    public static long SizeVector_get(long ptr, SizeVector self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean SizeVector_isEmpty(long ptr, SizeVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void SizeVector_reserve(long ptr, SizeVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void SizeVector_set(long ptr, SizeVector self, int arg2, long arg3, Size arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long SizeVector_size(long ptr, SizeVector self) { return NativeHeap.size(ptr); }
    public static void U16StringVector_add(long ptr, U16StringVector self, String arg2) { NativeHeap.vector(ptr).add(arg2); }
    public static long U16StringVector_capacity(long ptr, U16StringVector self) { return NativeHeap.size(ptr); }
    public static void U16StringVector_clear(long ptr, U16StringVector self) { NativeHeap.vector(ptr).clear(); }
    public static String U16StringVector_get(long ptr, U16StringVector self, int arg2) { return (String) NativeHeap.vector(ptr).get(arg2); }
    public static boolean U16StringVector_isEmpty(long ptr, U16StringVector self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void U16StringVector_reserve(long ptr, U16StringVector self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void U16StringVector_set(long ptr, U16StringVector self, int arg2, String arg3) { NativeHeap.vector(ptr).set(arg2, arg3); }
    public static long U16StringVector_size(long ptr, U16StringVector self) { return NativeHeap.size(ptr); }
    public static void VectorVectorString_add(long ptr, VectorVectorString self, long arg2, StringVector arg3) { NativeHeap.addElement(ptr, arg2); }
    public static long VectorVectorString_capacity(long ptr, VectorVectorString self) { return NativeHeap.size(ptr); }
    public static void VectorVectorString_clear(long ptr, VectorVectorString self) { NativeHeap.vector(ptr).clear(); }
    public static long VectorVectorString_get(long ptr, VectorVectorString self, int arg2) { return NativeHeap.getElement(ptr, arg2); }
    public static boolean VectorVectorString_isEmpty(long ptr, VectorVectorString self) { return NativeHeap.vector(ptr).isEmpty(); }
    public static void VectorVectorString_reserve(long ptr, VectorVectorString self, long arg2) { NativeHeap.reserve(ptr, arg2); }
    public static void VectorVectorString_set(long ptr, VectorVectorString self, int arg2, long arg3, StringVector arg4) { NativeHeap.setElement(ptr, arg2, arg3); }
    public static long VectorVectorString_size(long ptr, VectorVectorString self) { return NativeHeap.size(ptr); }
    public static void delete_LongVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_RangesVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_RectFVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_SizeVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_U16StringVector(long ptr) { NativeHeap.free(ptr); }
    public static void delete_VectorVectorString(long ptr) { NativeHeap.free(ptr); }
    public static long new_LongVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_LongVector__SWIG_1(long size) { return NativeHeap.newVector(size, new NativeHeap.Factory() { public Object create() { return Integer.valueOf(0); } }); }
    public static long new_RangesVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_RangesVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_RectFVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_RectFVector__SWIG_1(long size) { return NativeHeap.newVector(size, new NativeHeap.Factory() { public Object create() { return new android.graphics.RectF(); } }); }
    public static long new_SizeVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_SizeVector__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
    public static long new_U16StringVector__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_U16StringVector__SWIG_1(long size) { return NativeHeap.newVector(size, new NativeHeap.Factory() { public Object create() { return ""; } }); }
    public static long new_VectorVectorString__SWIG_0() { return NativeHeap.handle(new java.util.ArrayList<Object>()); }
    public static long new_VectorVectorString__SWIG_1(long size) { return NativeHeap.newVector(size, NativeHeap.OPAQUE); }
}
