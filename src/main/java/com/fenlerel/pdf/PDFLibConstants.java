/*
 * Declares interfaces for enums that map to integers and display strings. getValueSet turns an
 * integer bit set into enum constants.
 */
package com.fenlerel.pdf;

import android.content.Context;

import java.util.EnumSet;

public class PDFLibConstants
{
	public static interface PDFPersConst
	{
		public int toPersistent();
		public String getDisplayString(Context context);
	}
	
	
	public static interface PDFLibConst
	{
		public int toLib();
		public String getDisplayString(Context context);
	}
	

	public static interface PDFLibPersConst extends PDFLibConst
	{
		public int toPersistent();		
	}
	
	
	public static <T extends Enum<T> & PDFLibConstants.PDFLibConst> EnumSet<T> getValueSet(int iVal, Class<T> elementClass)
	{
		final EnumSet<T> valueSet = EnumSet.allOf(elementClass);
		for (final T v : valueSet)
		{
			// A constant stays if any of its bits is set in iVal, so a constant with value 0 is
			// always dropped.
			if ( (v.toLib() & iVal) == 0 )
			{
				valueSet.remove(v);
			}
		}
		return valueSet;
	}
	

}
