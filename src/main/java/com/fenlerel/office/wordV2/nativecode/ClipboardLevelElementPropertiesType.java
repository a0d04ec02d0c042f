/*
 * Int codes for table, row and cell clipboard properties, with none last as 3.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ClipboardLevelElementPropertiesType {
	public final static int tableProperties = 0;
	public final static int tableRowProperties = 1;
	public final static int cellProperties = 2;
	public final static int none = 3;
}
