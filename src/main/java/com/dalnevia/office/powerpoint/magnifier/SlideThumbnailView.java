/*
 * Builds a framed slide thumbnail: a vertical container, padded by the border size, holds an image
 * and a centered white label that shows a 1-based slide number. updateThumbnail is the main entry
 * point. It stores the slide index, replaces the scaled bitmap it owns, and shrinks the label text
 * until it fits the thumbnail width. setAlpha fades the container background, the image and the
 * label together.
 */
package com.dalnevia.office.powerpoint.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.powerpoint.R;

public final class SlideThumbnailView extends FrameLayout {

	/**
	 * Format string that takes one integer; getLabelText fills it with slideIndex + 1, so index 0
	 * is shown as slide 1.
	 */
	private String labelFormat;
	private int slideIndex;

	public ImageView thumbnail;
	private TextView label;
	private LinearLayout container;

	/**
	 * This view owns the scaled copy and recycles it on the next updateThumbnail, so a bitmap
	 * returned earlier by getBitmap must not be used after a later update.
	 */
	public Bitmap scaledBitmap;

	public SlideThumbnailView(int id, Context context) {
		super(context);
		setId(id);

		labelFormat = getResources().getString(R.string.slide_name);

		container = new LinearLayout(getContext());
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.VERTICAL);
		int borderSize = getResources().getDimensionPixelSize(R.dimen.powerpoint_thumbs_border_size);
		container.setPadding(borderSize, borderSize, borderSize, borderSize);
		// The color goes on the inner container, so the padding around the image and label is what
		// shows as the border.
		setBackground(R.color.powerpointSlideShowToolbarColor);
		addView(container, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		thumbnail = new ImageView(getContext());
		container.addView(thumbnail);

		label = new TextView(getContext());
		label.setBackgroundColor(getContext().getResources().getColor(R.color.powerpointSlideShowToolbarColor));
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		container.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Label size in pixels, captured on the first update so that each later fit starts from the
	 * original size rather than one already shrunk.
	 */
	private Float cachedTextSize;
	public void updateThumbnail(int pageIndex, Bitmap bitmap, float scale) {
		setSlideId(pageIndex);
		if (scaledBitmap != null) {
			scaledBitmap.recycle();
		}

		// Example: a 1000x750 bitmap at scale 0.2 gives 200x150; the int cast truncates fractions.
		int overviewWidth = (int)(bitmap.getWidth() * scale);
		int overviewHeight = (int)(bitmap.getHeight() * scale);
		scaledBitmap = Bitmap.createScaledBitmap(bitmap, overviewWidth, overviewHeight, false);
		thumbnail.setImageBitmap(scaledBitmap);

		if (cachedTextSize == null) {
			cachedTextSize = label.getTextSize();
		}
		String text = getLabelText();
		float density = getContext().getResources().getDisplayMetrics().density;
		// setTextSize(float) takes scaled-pixel units, so each pixel size is divided by the
		// density before it is applied.
		label.setTextSize(cachedTextSize / density);
		float textSize = label.getPaint().measureText(text);
		// Binary search for the largest text size whose label fits the thumbnail width
		if (textSize > overviewWidth) {
			float low = 0;
			float high = cachedTextSize;
			float lastGood = high;
			// The interval between low and high halves until it is under one pixel. Example with a
			// start size of 32: a guess of 16 fits, so low becomes 16; a guess of 24 is too wide,
			// so high becomes 24; the search continues between them.
			while (high - low > 1.0f) {
				float newGuess = (low + high) / 2;
				label.setTextSize(newGuess / density);
				textSize = label.getPaint().measureText(text);
				// The test is strict, so a label exactly as wide as the thumbnail counts as too
				// wide.
				if (textSize < overviewWidth) {
					lastGood = low = newGuess;
				}
				else {
					high = newGuess;
				}
			}
			label.setTextSize(lastGood / density);
		}
	}

	public void setSlideId(int id) {
		this.slideIndex = id;
		label.setText(getLabelText());
	}

	private String getLabelText() {
		return String.format(labelFormat, slideIndex + 1);
	}

	public Bitmap getBitmap() {
		return scaledBitmap;
	}

	public void setBottomPadding(int bottomBorder) {
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomBorder);
	}

	public int getBorderSize() {
		// The border is derived from measured widths, so it is 0 before layout. Example: a
		// container 220 wide around a 200-wide image gives 10.
		return (container.getWidth() - thumbnail.getWidth()) / 2;
	}

	public void setAlpha(int alpha) {
		// mutate() stops the alpha change from reaching other drawables that share this
		// background's state.
		container.getBackground().mutate().setAlpha(alpha);
        VersionCompatibilityUtils.get().setImageAlpha(thumbnail, alpha);
		label.getBackground().setAlpha(alpha);
		// Moves alpha into the top byte, for example 128 becomes 0x80000000, and then merges it
		// with the text color's RGB.
		alpha = (alpha << 24) & ~0x00ffffff;
		int color = (label.getCurrentTextColor() & 0x00ffffff) | alpha;
		label.setTextColor(color);
	}

	public void setBackground(int colorId) {
		container.setBackgroundResource(colorId);
	}
}
