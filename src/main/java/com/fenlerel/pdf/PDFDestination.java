/*
 * Holds a link target: a destination type, a page, optional left, top, right and bottom values and
 * an optional zoom, with a bit mask that records which of them are present. One constructor
 * derives the mask from NaN values. The other takes an integer type and a mask and stores NaN for
 * each absent value, so both forms agree.
 */
package com.fenlerel.pdf;

import android.content.Context;
import android.util.SparseArray;

public class PDFDestination
{
	public enum Type implements PDFLibConstants.PDFLibConst
	{
		UNDEFINED(0),
		NAMED(1),
		XYZ(2),
		FIT(3),
		FITH(4),
		FITV(5),
		FITR(6),
		FITB(7),
		FITBH(8),
		FITBV(9),
		XYZRH(-1);
		
		private final int mLibVal;

		Type(int libVal)
		{
			mLibVal = libVal;
		}
		
		@Override
		public final int toLib()
		{
			return mLibVal;
		}

		@Override
		public final String getDisplayString(Context context)
		{
			return toString();
		}

		/**
		 * Built once from values() and keyed by lib value; fromLib returns null for a value with
		 * no entry, such as 10.
		 */
		private static SparseArray<Type> mLibValueMap;
		
		static
		{
			mLibValueMap = new SparseArray<PDFDestination.Type>();
			for (int i=0;i<values().length;i++)
			{
				final Type type = values()[i];
				mLibValueMap.put(type.toLib(), type);
			}
		}
		
		public static Type fromLib(int libVal)
		{
			return mLibValueMap.get(libVal);
		}
	}
	
	/**
	 * Flags in mMask; a set flag means the value is present, so a mask of 0x0011 has only top and
	 * zoom.
	 */
	protected static final int FLG_TOP		= 0x0001;
	protected static final int FLG_BOTTOM	= 0x0002;
	protected static final int FLG_LEFT		= 0x0004;
	protected static final int FLG_RIGHT	= 0x0008;
	protected static final int FLG_ZOOM		= 0x0010;

	
	public PDFDestination(PDFDestination.Type type, int page, float left, float top,
			float right, float bottom, float zoom)
	{
		mType = type;
		mPage = page;
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		mZoom = zoom;
		
		int mask = 0;
		// NaN marks an absent value; a NaN top with the rest set gives mask 0x001E.
		mask |= Float.isNaN(left) ?  0 : FLG_LEFT;
		mask |= Float.isNaN(top) ?  0 : FLG_TOP;
		mask |= Float.isNaN(right) ?  0 : FLG_RIGHT;
		mask |= Float.isNaN(bottom) ?  0 : FLG_BOTTOM;
		mask |= Float.isNaN(zoom) ?  0 : FLG_ZOOM;
		
		mMask = mask;
	}
	
	public PDFDestination(int type, int page, float left, float top,
			float right, float bottom, float zoom, int mask)
	{
		// mType is null when the integer has no Type.
		mType = Type.fromLib(type);
		mPage = page;
		// A value whose flag is clear becomes NaN, whatever was passed in.
		mLeft = (mask & FLG_LEFT) == 0 ? Float.NaN : left;
		mTop = (mask & FLG_TOP) == 0 ? Float.NaN : top;
		mRight = (mask & FLG_RIGHT) == 0 ? Float.NaN : right;
		mBottom = (mask & FLG_BOTTOM) == 0 ? Float.NaN : bottom;
		mZoom = (mask & FLG_ZOOM) == 0 ? Float.NaN: zoom;
		mMask = mask;
	}
	
	public boolean hasLeft()
	{
		return (mMask & FLG_LEFT) != 0;
	}
	
	public boolean hasTop()
	{
		return (mMask & FLG_TOP) != 0;
	}

	public boolean hasRight()
	{
		return (mMask & FLG_RIGHT) != 0;
	}
	
	public boolean hasBottom()
	{
		return (mMask & FLG_BOTTOM) != 0;
	}
	
	public boolean hasZoom()
	{
		return (mMask & FLG_ZOOM) != 0;
	}
	
	public Type getType()
	{
		 return mType;
	}
	
	public int getPage()
	{
		return mPage;
	}
	
	public float getLeft()
	{
		return mLeft;
	}
	
	public float getTop()
	{
		return mTop;
	}
	
	public float getRight()
	{
		return mRight;
	}
	
	public float getBottom()
	{
		return mBottom;
	}
	
	public float getZoom()
	{
		return mZoom;
	}
	
	protected final Type mType;
	protected final int mPage;
	protected final float mLeft; 
	protected final float mTop;
	protected final float mRight;
	protected final float mBottom;
	protected final float mZoom;
	protected final int mMask;
	
}
