/*
 * Holds one top-level tile: its sub-tiles, its bounds, its clip rectangles and a scale. loadRects
 * copies each native rectangle into an Android RectF and deletes the native copy once it is read.
 */
package com.fenlerel.office.wordV2.webview;

import android.graphics.RectF;

import com.fenlerel.office.common.nativecode.RectFVector;

import java.util.ArrayList;

final class TileGroup
{
	ArrayList<WebTile> subTiles;
	RectF bounds = new RectF();
	ArrayList<RectF> subRects = new ArrayList<RectF>();
	float scale = 1.0f;
	
	final void loadRects(RectFVector rects)
	{
		scale = 1.0f;
		int size = (int)rects.size();
		subRects.clear();
		for(int wIndx = 0; wIndx < size; wIndx++)
		{
			com.fenlerel.office.common.nativecode.RectF rectObj =  rects.get(wIndx);
			subRects.add(new RectF(rectObj.getLeft(), rectObj.getTop(), rectObj.getRight(), rectObj.getBottom()));
			rectObj.delete();
		}
	}
}
