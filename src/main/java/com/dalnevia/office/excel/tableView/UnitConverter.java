package com.dalnevia.office.excel.tableView;

import android.content.Context;

/**
 * Converts the sheet's units to the screen's pixels at the view's zoom. A sheet inch is 144
 * pixels at density 1 and 100 %, so a point is two pixels there; row heights are kept in twips
 * (1/20 point), pictures in EMU (914400 an inch). Sizes in dp (strokes, handles) follow the
 * screen's density only.
 */
public class UnitConverter {

	/** Pixels per dp of the screen. */
	private final float screenDensity;
	/** The zoom, 1 for 100 %. */
	public float scale = 1.0f;
	/** Pixels per sheet pixel: the screen's density at the zoom (an inch is 144 of them). */
	public float density;

	public UnitConverter(Context context) {
		screenDensity = scale(context, 1.0f);
		density = screenDensity;
	}

	/** Pixels of the screen for the dp size. */
	public static float scale(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public void setZoom(int percent) {
		scale = percent / 100.0f;
		density = screenDensity * scale;
	}

	/** A dp size in pixels (strokes, handles), not zoomed. */
	public float scale(float dp) {
		return dp * screenDensity;
	}

	public int toPixels(int dp) {
		return Math.round(dp * screenDensity);
	}

	/** A dp size in pixels at the zoom in percent. */
	public int toPixels(int dp, int percent) {
		return Math.round(dp * screenDensity * percent / 100.0f);
	}

	public float pointsToPixels(float points) {
		return points * 2.0f * density;
	}

	public int pointsToPixels(int points) {
		return Math.round(points * 2.0f * density);
	}

	/** Points in pixels at the zoom in percent. */
	public float pointsToPixels(float points, int percent) {
		return points * 2.0f * screenDensity * percent / 100.0f;
	}

	/** A row height in twips in pixels. */
	public int unitsToPixels(int twips) {
		return Math.round(twips * density / 10.0f);
	}

	/** Pixels as a row height in twips. */
	public int pixelsToUnits(int pixels) {
		return Math.round(pixels * 10.0f / density);
	}

	/** Pixels drawn at the zoom in percent as twips. */
	public int pixelsToTwips(int pixels, int percent) {
		return Math.round(pixels * 10.0f / (screenDensity * percent / 100.0f));
	}

	public int emuToPixels(int emu) {
		return (int) (emu * density * 144.0f / 914400.0f);
	}

	/** A column width in 1/256 of a character as pixels, for the character's width. */
	public static int columnWidthToPixels(int width, float charWidth) {
		return (int) ((width * charWidth + 128.0f) / 256.0f);
	}
}
