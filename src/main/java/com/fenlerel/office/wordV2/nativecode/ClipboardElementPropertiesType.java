/*
 * Int codes for clipboard property kinds, with none last as 2.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ClipboardElementPropertiesType {
	public final static int spanProperties = 0;
	public final static int paragraphProperties = 1;
	public final static int none = 2;
}
