/*
 * Mirrors one native tile in Java: its id, its rectangle, its bitmap and a draw scale. update
 * takes the id, the rectangle and the bitmap from the native info object and resets the scale to
 * 1. updateRect refreshes only the rectangle, so the current bitmap and scale stay.
 */
package com.fenlerel.office.wordV2.webview;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.fenlerel.office.wordV2.DocumentView;
import com.fenlerel.office.wordV2.nativecode.JavaBitmap;
import com.fenlerel.office.wordV2.nativecode.WBERect;
import com.fenlerel.office.wordV2.nativecode.WBEWebTileInfo;
import com.dalnevia.android.ui.UiUtils;

final class WebTile
{
	int tileId;
	Bitmap bitmap = null;
	RectF rect = new RectF();
	float scale = 1.0f;
	
	public final void updateRect(WBEWebTileInfo element)
	{
		WBERect libRect = element.getRect();
		if(null != libRect)
		{
			float x = libRect.x();
			float y = libRect.y();
			// The native rect is an origin plus a size and becomes left, top, right, bottom; x=10,
			// w=5 gives left 10 and right 15.
			rect.set(x, y, x + libRect.w(), y + libRect.h());
			libRect.delete();
			return;
		}
		UiUtils.assertTrue(false);
	}
	
	public final void update(WBEWebTileInfo element)
	{
		scale = 1.0f;
		tileId = element.getTileId();
		
		WBERect jtileRect = element.getRect();
		if(null != jtileRect)
		{
			float x = jtileRect.x();
			float y = jtileRect.y();
			rect.set(x, y, x + jtileRect.w(), y + jtileRect.h());
			jtileRect.delete();
		}
		else
		{
			UiUtils.assertTrue(false);
		}
		
		JavaBitmap libBitmap = element.getBitmap(); 
		if(null != libBitmap)
		{
			try
			{
				Bitmap javaBitmap = (Bitmap)libBitmap.getJavaBitmap();
				if(null != javaBitmap)
				{
					libBitmap.sync();
					bitmap = javaBitmap;
				}
				else
				{
					if(DocumentView.DEBUG)
						Log.e(DocumentView.TAG, "Null java bitmap for tile: " + tileId);
				}
			}
			catch (Throwable e) 
			{
			}
			// The native bitmap wrapper is deleted even when reading it threw, because the
			// Throwable is caught above.
			libBitmap.delete();
		}
		else
		{
			if(DocumentView.DEBUG)
				Log.e(DocumentView.TAG, "Null lib bitmap for tile: " + tileId);
		}
	}
}
