/*
 * Keeps a map from top-level tile id to TileGroup and builds it from native tile info. updateTile
 * creates a group the first time a top-level tile appears, merges its sub-tile list by id, or
 * refreshes one sub-tile when the info names one. A sub-tile whose parent has no group yet is
 * dropped. updateRects reloads clip rects by position, setScale applies one scale to every group
 * and sub-tile, and draw paints the groups in id order.
 */
package com.fenlerel.office.wordV2.webview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;

import com.fenlerel.office.common.nativecode.RectFVector;
import com.fenlerel.office.wordV2.nativecode.WBERect;
import com.fenlerel.office.wordV2.nativecode.WBEWebTileInfo;
import com.fenlerel.office.wordV2.nativecode.WebTilesVector;
import com.dalnevia.android.ui.UiUtils;

import java.util.ArrayList;

public final class WebTileManager
{
	public static boolean enabled = true;
	public static String TAG = "WebViewTiles";
	SparseArray<TileGroup> tiles;
	
	public WebTileManager()
	{
		tiles = new SparseArray<TileGroup>();
	}
	
	public final void updateRects(ArrayList<RectFVector> rects)
	{
		// Rects are matched to groups by index, and SparseArray iterates in ascending key order,
		// so the list must follow ascending group id.
		UiUtils.assertTrue(rects.size() == tiles.size());
		for(int i = 0, len = tiles.size(); i < len; i++)
		{			
			TileGroup group = tiles.valueAt(i);
			group.loadRects(rects.get(i));
		}
	}
		
	public final void updateTile(WBEWebTileInfo element, RectFVector clipRects)
	{		
		// Sub-tiles are filed under their parent's group, and top-level tiles under their own id.
		int tileId = element.isSubTile() ? element.getParentId() : element.getTileId();
		TileGroup group = tiles.get(tileId);

		if(null == group)
		{
			if(element.isSubTile())
				return;
			group = new TileGroup(); 
			tiles.remove(tileId);
			tiles.put(tileId, group);
			// Clip rects are loaded only when the group is created; later calls keep them until
			// updateRects.
			group.loadRects(clipRects);
		}
		
		if(element.isSubTile())
		{
			group.scale = 1.0f;
			int subTileId = element.getTileId();
			// Only a sub-tile already in the group is refreshed, with its bitmap; an unknown id is
			// ignored.
			for(WebTile tile : group.subTiles)
			{
				if(tile.tileId == subTileId)
				{
					tile.update(element);
					break;
				}
			}
			return;
		}
		
		group.scale = 1.0f;
		
		WebTilesVector libSubTiles = element.getSubTiles();
		if(null != group.subTiles)
		{
			// merge the native sub-tile list into the existing one by tile id
			int i = 0;
			int j = 0;
			// Both lists are walked in id order, with -1 marking an exhausted list. Old [1,2,3]
			// against native [1,3] drops 2 and keeps the existing tiles 1 and 3, ending
			// as [1,3]. Matched and inserted tiles only get a new rect, not a bitmap.
			while(i < libSubTiles.size() || j < group.subTiles.size())
			{
				int libId = -1;
				if(i < libSubTiles.size())
				{
					WBEWebTileInfo libTile = libSubTiles.get(i);
					libId = libTile.getTileId();
					libTile.delete();
				}
				int jId = j < group.subTiles.size() ? 
						group.subTiles.get(j).tileId 
						: -1;
				
				if(libId == jId)
				{
					WBEWebTileInfo libTile = libSubTiles.get(i);
					group.subTiles.get(j).updateRect(libTile);
					libTile.delete();
					i++;j++;
				}
				else
				{
					// The old id is below the next native id, or the native list is used up, so
					// that tile is gone; j stays, because the removal shifts the next tile into
					// slot j.
					if(jId != -1 && (libId == -1 || jId < libId))
					{
						group.subTiles.remove(j);
						continue;
					}
					// Otherwise the native id is new and is inserted before tile j, which keeps
					// the list in id order.
					if(libId != -1)
					{
						WebTile tile = new WebTile();
						WBEWebTileInfo libTile = libSubTiles.get(i);
						tile.tileId = libTile.getTileId();
						tile.updateRect(libTile);
						libTile.delete();
						group.subTiles.add(j, tile);
						j++;i++;
					}
				}
			}
		}
		else
		{
			// On first fill each sub-tile gets full data, bitmap included; a tile whose update
			// throws is left out.
			group.subTiles = new ArrayList<WebTile>((int)libSubTiles.size());
			
			for(int wIndx = 0; wIndx < libSubTiles.size(); wIndx++)
			{
				WebTile tile = null;
				WBEWebTileInfo libTile = libSubTiles.get(wIndx);
				try 
				{
					tile = new WebTile(); 
					tile.update(libTile);
					group.subTiles.add(tile);
				} 
				catch (Throwable e) 
				{
				}
				libTile.delete();
			}
		}
		
		libSubTiles.delete();
		WBERect rect = element.getRect();
		if(null != rect)
		{
			float x = rect.x();
			float y = rect.y();
			group.bounds.set(x, y, x + rect.w(), y + rect.h());
			rect.delete();
			return;
		}
		UiUtils.assertTrue(false);		
	}
	
	public final void setScale(float value)
	{
		for(int i = 0; i < tiles.size(); i++)
		{
			TileGroup group = tiles.valueAt(i);
			group.scale = value;
			for(WebTile tile : group.subTiles)
				tile.scale = value;				
		}
	}

	/**
	 * Draws the groups in id order: each group's page white, then its sub-tiles' bitmaps, both
	 * clipped to the group's clip rects and at the group's and the tiles' scale.
	 */
	public final void draw(Canvas canvas)
	{
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		RectF target = new RectF();
		for(int i = 0; i < tiles.size(); i++)
		{
			TileGroup group = tiles.valueAt(i);
			// save and restore limit the clip to this group, so it does not cut the groups drawn
			// after it.
			canvas.save();
			if(!group.subRects.isEmpty())
			{
				// The clip rects are joined into one path, so a tile shows wherever any rect
				// covers it. A group with no rects is not clipped.
				Path clip = new Path();
				for(RectF rect : group.subRects)
					clip.addRect(rect.left * group.scale, rect.top * group.scale, rect.right * group.scale,
							rect.bottom * group.scale, Path.Direction.CW);
				canvas.clipPath(clip);
			}
			paint.setColor(Color.WHITE);
			target.set(group.bounds.left * group.scale, group.bounds.top * group.scale,
					group.bounds.right * group.scale, group.bounds.bottom * group.scale);
			canvas.drawRect(target, paint);
			if(null != group.subTiles)
			{
				for(WebTile tile : group.subTiles)
				{
					// A tile with no bitmap yet leaves the white fill showing.
					if(null == tile.bitmap)
						continue;
					target.set(tile.rect.left * tile.scale, tile.rect.top * tile.scale,
							tile.rect.right * tile.scale, tile.rect.bottom * tile.scale);
					// A null source rect stretches the whole bitmap into target; at scale 2, a
					// tile at 0,0,256,256 fills 0,0,512,512.
					canvas.drawBitmap(tile.bitmap, null, target, paint);
				}
			}
			canvas.restore();
		}
	}
}
