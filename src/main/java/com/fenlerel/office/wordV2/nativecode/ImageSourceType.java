/*
 * Int codes for image source kinds; Invalid is -1 and Last is 1000, well past the contiguous codes
 * 0 to 4.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ImageSourceType {
	public final static int Invalid = -1;
	public final static int FileImageSourceType = 0;
	public final static int TempFileImageSourceType = 1;
	public final static int DIBImageSourceWrapperType = 2;
	public final static int ChartImageSourceType = 3;
	public final static int ResourceImageSourceType = 4;
	public final static int Last = 1000;
}
