/*
 * Draws a tooltip holding up to three stacked text blocks: link text, a comment with a bold
 * leading prefix, and a value with a bold label. It places itself near an anchor cell inside a
 * clip area by setting its own margins. The setters normalize each text and record how many
 * leading characters are bold. onMeasure and onSizeChanged run layoutContent, which calls fitLines
 * per block to count the characters that fit in a line limit, cuts overflow to "...", and sets
 * each block's rect, then width and height. fitLines and layoutContent share paint, lineHeight and
 * maxTextWidth, so each block must be measured just before its rect is set. onDraw wraps each
 * block again inside its rect, and touches are handled only while a link is set.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnevia.android.ui.UiUtils;

public class TableTooltipLayout extends LinearLayout {

	/**
	 * Set only by setHLink when the link's text is non-empty; onTouchEvent treats null as not
	 * touchable.
	 */
	public org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink hyperlink = null; // hyperlink

	protected String linkText = null;
	protected Rect linkRect = new Rect();
	/**
	 * Number of characters of linkText that fit, as returned by fitLines; the comment and value
	 * blocks have matching fields.
	 */
	protected int linkLength = 0;
	/**
	 * Placeholder text size; initDisplay replaces all three sizes with defaultTextSize().
	 */
	protected float linkTextSize = 8.0f;

	protected String commentText = null;
	protected Rect commentRect = new Rect();
	/** Author length in comment text (for bold text) */
	protected int authorLength = 0;
	protected int commentLength = 0;
	protected float commentTextSize = 8.0f;

	protected String valueText = null;

	/**
	 * Label as passed in, without any added colon or line feed; layoutContent rebuilds valueText
	 * from it.
	 */
	protected String label = null;
	protected Rect valueRect = new Rect();
	/** Label length in value text (for bold text) */
	protected int labelLength = 0;
	protected int valueLength = 0;
	protected float valueTextSize = 8.0f;

	/**
	 * Shared by fitLines and onDraw; every user sets the text size first, because measurements
	 * depend on it.
	 */
	private Paint paint = new Paint();
	/**
	 * Holds the drawing rect in onSizeChanged and the bold prefix bounds in onDraw.
	 */
	Rect textBounds = new Rect(); // temporary rectangle to store area around text

	/**
	 * True while a touch stays inside the link band; onDraw then uses the second link color.
	 */
	private boolean hovered = false;
	/** Current width */
	private int width = 0;
	/** Current height */
	private int height = 0;
	/** Single line height */
	private int lineHeight = 0;
	/** Anchor cell parameters */
	int anchorWidth = 0;
	/** Anchor cell parameters, absolute */
	int anchorLeft = 0;
	/** Anchor cell parameters, absolute */
	int anchorTop = 0;
	/** Anchor cell parameters, absolute */
	int anchorBottom = 0;
	/** Gap between anchor and tooltip */
	private int gap = 20;

	/** Clip area */
	int clipLeft = 0;
	/** Clip area */
	int clipRight = 0;
	/** Clip area */
	int clipTop = 0;
	/** Clip area */
	int clipBottom = 0;

	/**
	 * Display scaledDensity, or 1.0 if initDisplay fails, so all scaled sizes fall back to raw
	 * pixels.
	 */
	private float scale = 1.0f;
	/**
	 * Widest line measured by fitLines during one layoutContent pass; -1 means nothing was
	 * measured.
	 */
	private float maxTextWidth = 0.0f;

	/**
	 * Example: scaledDensity 2.0 gives a 32 px text size.
	 */
	private float defaultTextSize() {
		return scale * 16.0f;
	}

	private void initDisplay(Context context) {
		try {
			// ViewGroups skip onDraw by default, so clearing this flag is what lets the text be
			// drawn.
			setWillNotDraw(false);
			setWillNotCacheDrawing(true);

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// On this path the text sizes stay at 8 and gap at 20 px.
			if (wm == null) {
				UiUtils.reportUnexpected();
				return;
			}

			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			scale = dm.scaledDensity;
			linkTextSize = defaultTextSize();
			commentTextSize = defaultTextSize();
			valueTextSize = defaultTextSize();
			// Example: scale 1.5 gives a 30 px gap between anchor and tooltip.
			gap = (int) (20.0f * scale);
		} catch (Throwable ex) {
			Log.w("", ex);
		}
	}

	public TableTooltipLayout(Context context) {
		super(context);
		initDisplay(context);
	}

	public TableTooltipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDisplay(context);
	}

	public void setHLink(org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink link) {
		// All three fields are reset first, so a null link, null text or empty text leaves the
		// tooltip with no link and not touchable.
		hyperlink = null;
		linkText = null;
		hovered = false;

		if (link == null)
			return;

		try {
			String text = link.b();
			if (text == null)
				return;

			int len = text.length();
			if (len <= 0)
				return;

			hyperlink = link;
			linkText = text;
		} catch (Throwable ex) {
			Log.w("", ex);
		}
	}

	public void setComment(org.apache.poi.hssf.usermodel.HSSFComment comment) {
		commentText = null;
		// Reset first, so a missing or empty comment leaves nothing to draw and no bold prefix.
		authorLength = 0;

		if (comment == null)
			return;

		try {
			String text = null;

			org.apache.poi.hssf.usermodel.HSSFRichTextString ts = comment.u; // the text body
			if (ts != null)
				text = ts.toString();

			if (text == null)
				return;

			int textLength = text.length();
			if (textLength <= 0)
				return;

			String author = comment.d;

			StringBuilder result = null;

			// When the text starts with the string read into author, that prefix, plus a ':' right
			// after it, is kept as-is and counted in authorLength for bold drawing. Example: "AB"
			// with text "AB: hi  there" gives "AB: hi there" and authorLength 3.
			if (author != null && text.startsWith(author)) {
				result = new StringBuilder(author);
				authorLength = author.length();

				if (authorLength < textLength && text.charAt(authorLength) == ':') {
					result.append(':');
					++authorLength;
				}
			}

			// Only the part after the prefix has its whitespace collapsed.
			commentText = collapseWhitespace(text, authorLength, textLength, false, result);
		} catch (Throwable ex) {
			Log.w("", ex);
		}
	}

	/**
	 * Set value text with optional label
	 */
	public final void setLabelValue(String text, String value) {
		// Cleared first, so a null or empty value draws no value block even when a label is given.
		valueText = null;
		label = null;
		labelLength = 0;

		if (value == null)
			return;

		try {
			// Shadows the valueLength field; this is only the raw input length.
			int valueLength = value.length();
			if (valueLength <= 0)
				return;

			StringBuilder result = null;
			boolean hasStartingWhitespace = false;

			// store the label
			if (text != null) {
				labelLength = text.length();
				if (labelLength > 0) {
					label = text;
					result = new StringBuilder(label);

					// The separator depends on whether a link or comment is already set, so
					// setHLink and setComment should run before this; layoutContent rewrites the
					// separator if that changes. Example: label "Sum" and value "1  2" give "Sum:
					// 1 2" (labelLength 4) with a link, or "Sum\n1 2" (labelLength 3) without one.
					if (linkText != null || commentText != null) {
						// if link or comment and if needed add colon after label
						if (label.charAt(labelLength - 1) != ':') {
							result.append(':');
							++labelLength;
						}
					} else {
						result.append('\n');
						hasStartingWhitespace = true;
					}
				}
			}

			valueText = collapseWhitespace(value, 0, valueLength, hasStartingWhitespace, result);
		} catch (Throwable ex) {
			Log.w("", ex);
		}
	}

	/**
	 * Joins the whitespace-separated words of text between startPos and textLength
	 * with single spaces, appending them to result if given. If hasStartingWhitespace
	 * is set, no space is put before the first word.
	 */
	private static String collapseWhitespace(String text, int startPos, int textLength, boolean hasStartingWhitespace, StringBuilder result) {
		// prevPos marks the start of the current word, and pos scans for the next whitespace.
		int prevPos = startPos, pos = startPos;

		while (pos < textLength) {
			if (Character.isWhitespace(text.charAt(pos))) {
				if (prevPos < pos) {
					if (result == null) {
						result = new StringBuilder();
						// A builder created here holds nothing yet, so the first word gets no
						// leading space.
						hasStartingWhitespace = false;
					} else if (!hasStartingWhitespace)
						result.append(' ');
					else
						hasStartingWhitespace = false;

					result.append(text, prevPos, pos);
				}
				// Runs of whitespace only move prevPos forward, so they produce no empty words.
				prevPos = pos + 1;
			}
			++pos;
		}
		// Appends the last word when the text does not end in whitespace.
		if (prevPos < pos) {
			if (result == null)
				result = new StringBuilder();
			else if (!hasStartingWhitespace)
				result.append(' ');

			result.append(text, prevPos, pos);
		}

		// Null only when no builder was passed and the range held no word, such as an
		// all-whitespace value with no label.
		return (result != null) ? result.toString() : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null)
			return false;

		if (hyperlink == null) // no hyperlink => not touchable
			return false;

		boolean hovered = true;

		try {
			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int paddingBottom = getPaddingBottom();

			int left = getLeft();
			int right = getRight();

			// Only x is shifted by getLeft; the touch counts as inside when it lies within the
			// view's horizontal span widened by padding and within linkRect's vertical band
			// widened by padding.
			float x = event.getX() + left;
			float y = event.getY();

			if (x < left - paddingLeft || x > right + paddingRight
					|| y < linkRect.top - paddingTop || y > linkRect.bottom + paddingBottom)
				hovered = false;

			// Down and move update the hover state and redraw only on change; up and cancel always
			// end hovering.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (this.hovered != hovered) {
					this.hovered = hovered;
					postInvalidate();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (this.hovered) {
					this.hovered = false;
					postInvalidate();
				}
				break;
			}
		} catch (Throwable ex) {
			// ignore
		}

		// Touches inside the band go to the default View handling, such as click listeners;
		// touches outside are consumed.
		return hovered ? super.onTouchEvent(event) : true;
	}

	private void placeAtAnchor(int itWidth, int itHeight) {
		// Centered
		int left = anchorLeft + ((anchorWidth - itWidth) >> 1);
		if (left < clipLeft)
			left = clipLeft;
		else if (left + itWidth > clipRight)
			left = clipRight - itWidth;

		// Prefers the space above the anchor; if it starts above clipTop, the tooltip moves below
		// the anchor, and if it overflows there it sits at the clip bottom, but never above
		// clipTop.
		int top = anchorTop - itHeight - gap;
		if (top < clipTop) {
			// Place tooltip below instead
			top = anchorBottom + gap;

			if (top + itHeight > clipBottom) {
				// Place tooltip to bottom
				top = clipBottom - itHeight;
				if (top < clipTop)
					top = clipTop;
			}
		}

		ViewGroup.LayoutParams lp = getLayoutParams();

		// Put the control at the specified location

		if (lp instanceof OffsetLayoutParams) {
			OffsetLayoutParams myParams = (OffsetLayoutParams) lp;

			// Place at (left, top)
			myParams.setMargins(left, top, 0, 0);

			// Request a re-layout.
			requestLayout();
		} else if (lp instanceof FrameLayout.LayoutParams) {
			// Here the params from OffsetLayoutParams.from are installed with setLayoutParams,
			// which also requests a layout.
			FrameLayout.LayoutParams myParams = OffsetLayoutParams.from((FrameLayout.LayoutParams) lp);

			// Place at (left, top)
			myParams.setMargins(left, top, 0, 0);

			// Request a re-layout.
			setLayoutParams(myParams);
		} else if (lp instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams myParams = (LinearLayout.LayoutParams) lp;

			// Place at (left, top)
			myParams.setMargins(left, top, 0, 0);

			// Request a re-layout.
			requestLayout();
		} else if (lp instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams myParams = (RelativeLayout.LayoutParams) lp;

			// Place at (left, top)
			myParams.setMargins(left, top, 0, 0);

			// Request a re-layout.
			requestLayout();
		}
	}

	/**
	 * Must run after the link block, because the comment's top comes from the height accumulated
	 * so far and its bottom from the lineHeight set by the fitLines call just before.
	 */
	private void layoutComment(int left, int top, int paddingTop, int paddingBottom, float availableWidth) {
		if (commentText == null) {
			commentLength = 0;
			commentRect.set(left, top, left, top);
		} else {
			commentLength = fitLines(commentText, availableWidth, commentTextSize, 10);

			// Example: top 0, paddings 4 and a link lineHeight of 20 give linkRect 4..24 and
			// height 28, so the comment starts at 32.
			commentRect.top = top + paddingTop + height;
			commentRect.bottom = commentRect.top + lineHeight;

			// Cuts the text to the fitted length, with the last three characters replaced by
			// "..."; fitted lengths of 3 or less are left uncut. The shortened text is stored, so
			// later layouts start from it.
			if (commentText.length() > commentLength && commentLength > 3) {
				commentText = commentText.substring(0, commentLength - 3) + "...";
			}

			height = commentRect.bottom + paddingBottom - top;
		}
	}

	/**
	 * Lays out link, comment and value in that order, because each block's top depends on the
	 * height collected from the blocks above it.
	 */
	private void layoutContent(int left, int top, int availableWidth) {
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();

		// Width left for text after horizontal padding; fitLines and onDraw wrap against it.
		float availableWidth2 = availableWidth - paddingLeft - paddingRight;

		linkRect.left = left + paddingLeft;
		commentRect.left = linkRect.left;
		valueRect.left = linkRect.left;

		height = 0;
		maxTextWidth = -1.0f;

		if (linkText == null) {
			linkLength = 0;
			// An absent block becomes an empty rect at the origin and adds no height.
			linkRect.set(left, top, left, top);
		} else {
			// Line limits: link 2, comment 10, value 3 when shown alone and 2 otherwise.
			linkLength = fitLines(linkText, availableWidth2, linkTextSize, 2);

			linkRect.top = top + paddingTop + height;
			linkRect.bottom = linkRect.top + lineHeight;

			if (linkText.length() > linkLength && linkLength > 3) {
				linkText = linkText.substring(0, linkLength - 3) + "...";
			}

			height = linkRect.bottom + paddingBottom - top;
		}

		// Comment
		layoutComment(left, top, paddingTop, paddingBottom, availableWidth2);

		// Value
		if (valueText == null) {
			valueLength = 0;
			valueRect.set(left, top, left, top);
		} else {
			int maxLines; // max number of lines to fit

			// Shown alone, the label goes on its own line. Example: "Sum: 1 2" with labelLength 4
			// becomes "Sum\n1 2" with labelLength 3; a label already ending in ':' keeps that
			// colon.
			if (linkText == null && commentText == null) {
				maxLines = 3;

				if (labelLength > 0) {
					// Replace colon by a new-line in value text
					int totalLength = valueText.length();
					if (labelLength < totalLength - 1 && valueText.charAt(labelLength) != '\n') {
						String rest = valueText.substring(labelLength + 1);

						StringBuilder result = new StringBuilder(label);
						labelLength = label.length();
						result.append('\n');

						result.append(rest);

						valueText = result.toString();
					}

				}
			} else {
				maxLines = 2;

				if (labelLength > 0) {
					// If link or comment and there is no colon after label => add colon
					int totalLength = valueText.length();
					// With a link or comment, a label stored on its own line is joined with ": ".
					// Example: "Sum\n1 2" with labelLength 3 becomes "Sum: 1 2" with labelLength
					// 4, so the bold part covers "Sum:" but not the space.
					if (labelLength < totalLength - 1 && valueText.charAt(labelLength) == '\n') {
						// insert ': '
						String rest = valueText.substring(labelLength + 1);

						StringBuilder result = new StringBuilder(label);
						labelLength = label.length();
						if (label.charAt(labelLength - 1) != ':') {
							result.append(':');
							result.append(' ');
							++labelLength;
						}

						result.append(rest);

						valueText = result.toString();
					}
				}
			}

			valueLength = fitLines(valueText, availableWidth2, valueTextSize, maxLines);

			valueRect.top = top + paddingTop + height;
			valueRect.bottom = valueRect.top + lineHeight;

			if (valueText.length() > valueLength && valueLength > 3) {
				valueText = valueText.substring(0, valueLength - 3) + "...";
			}

			height = valueRect.bottom + paddingBottom - top;
		}

		if (maxTextWidth > availableWidth2 || maxTextWidth < 0.0f) {
			maxTextWidth = availableWidth2;
			width = availableWidth;
		} else {
			width = (int) (maxTextWidth + paddingLeft + paddingRight + 1.0f);
		}
		int minW = (int) (120.0f * scale);
		if (width < minW) {
			width = minW;
		}

		// All three rects share the widest line width, so onDraw wraps each block at that width.
		linkRect.right = (int) (linkRect.left + maxTextWidth + 1.0f);
		commentRect.right = (int) (commentRect.left + maxTextWidth + 1.0f);
		valueRect.right = (int) (valueRect.left + maxTextWidth + 1.0f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);

			int availableWidth;

			switch (widthMode) {
			case MeasureSpec.UNSPECIFIED:
				// With no parent limit, text is fitted into 120 * scale pixels.
				availableWidth = (int) (120.0f * scale);
				break;

			case MeasureSpec.AT_MOST:
				// Parent has imposed a maximum size on us
				availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
				break;

			case MeasureSpec.EXACTLY:
				// Parent has told us how big to be. So be it.
				availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
				break;

			default:
				availableWidth = 0;
				break;
			}

			// Lays out at the origin only to get width and height; onSizeChanged lays out again at
			// the real drawing rect.
			layoutContent(0, 0, availableWidth);

			// Place at (left, top) if it is a positioning view
			placeAtAnchor(width, height);

			// Delegate to super class
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} catch (Throwable ex) {
			// ignore

			// Delegate to super class
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

		try {
			// The drawing rect includes scroll offsets, so the rects match canvas coordinates in
			// onDraw.
			getDrawingRect(textBounds);

			layoutContent(textBounds.left, textBounds.top, newWidth);

			placeAtAnchor(newWidth, newHeight);

			postInvalidate();
		} catch (Throwable ex) {
			// ignore
		}
	}


	/**
	 * Calculates how many characters fit into given drawing width in pixels and
	 * maximum number of lines, using current paint.
	 * Breaks text on space, tab and line feed.
	 */
	private int fitLines(String text, float drawingWidth, float textSize, int maxLines) {
		// Returns the index where fitting stopped, which is the count of characters that fit in
		// maxLines lines. As side effects it sets lineHeight and raises maxTextWidth. Example:
		// widths of 10 each, drawingWidth 35, maxLines 2 and text "ab cd": the first pass
		// overflows at 'c' with 40 measured, breaks at the space, and the second line takes "cd",
		// so the result is 5 with maxTextWidth 40.
		if (text == null)
			return 0;

		final int len = text.length();
		if (len <= 0)
			return 0;

		// Length of each character in the string
		final float[] widths = new float[len];

		int lineCount = 1;

		paint.setTextSize(textSize);

		paint.getTextWidths(text, widths);

		int pos = 0;

		int breakPos = 0;
		int lineStart = 0;

		while (pos < len) {
			float measuredWidth = 0.0f;

			do {
				char ch = text.charAt(pos);
				// breakPos keeps the last space or tab seen, even from an earlier line; the check
				// below uses lineStart to tell which line it came from.
				if (ch == ' ' || ch == '\t') {
					breakPos = pos;
				}
				// A line feed ends the line at once, and its width is not counted.
				if (ch == '\n') {
					breakPos = pos;
					break;
				}

				measuredWidth += widths[pos];
				if (measuredWidth > drawingWidth) {
					// Too wide: break at the last whitespace of this line, or here if the line has none
					if (breakPos > 0 && breakPos <= lineStart)
						breakPos = pos;
					break;
				}

				++pos;
			} while (pos < len);

			if (maxTextWidth < measuredWidth)
				maxTextWidth = measuredWidth;

			// Reaching the end counts as a final break, which ends the outer loop.
			if (pos >= len)
				breakPos = len;

			// Fitting stops when no break was found on the first line, when the text ends, or when
			// the line limit is reached; pos is then where the last line stopped.
			if (breakPos <= 0 || breakPos >= len || lineCount >= maxLines)
				break;

			// The next line starts after the break character, so the space or line feed itself is
			// dropped.
			lineStart = breakPos + 1;
			++lineCount;

			pos = lineStart;
		}

		// Example: font spacing 19.2 and 2 lines give a lineHeight of 39.
		lineHeight = (int) (paint.getFontSpacing() * lineCount + 1.0f);

		return pos;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw child views
		super.onDraw(canvas);

		try {
			int len = 0;

			// Each block repeats the wrapping of fitLines against its rect width and clips to its
			// rect, so lines beyond the fitted count are cut off.
			if (linkText != null) {
				len = linkText.length();
				if (len > 0) {
					// The link color depends only on the hover state set in onTouchEvent.
					if (hovered)
						paint.setColor(0xFF551A8B);
					else
						paint.setColor(0xFF0000EE);
					paint.setTextSize(linkTextSize);
					paint.setFakeBoldText(false);
					paint.setUnderlineText(true);

					// Character widths
					final float[] widths = new float[len];

					// Calculate char widths
					paint.getTextWidths(linkText, widths);

					// Area for drawing text
					int availableWidth = linkRect.width();

					int pos = 0;
					int breakPos = 0;
					int origBreakPos = 0;
					float top = linkRect.top;
					float fontSpacing = paint.getFontSpacing();
					// The first baseline sits one font spacing below the top, minus the descent.
					float y = top + (fontSpacing - paint.getFontMetrics().descent);

					int sc = canvas.save();

					canvas.clipRect(linkRect);

					while (pos < len) {
						float measuredWidth = 0.0f;

						do {
							char ch = linkText.charAt(pos);
							if (ch == ' ' || ch == '\t') {
								breakPos = pos;
							}
							if (ch == '\n') {
								breakPos = pos;
								break;
							}

							measuredWidth += widths[pos];
							if (measuredWidth > availableWidth) {
								// Too wide: break at the last whitespace of this line, or here if the line has none
								if (breakPos > 0 && breakPos <= origBreakPos)
									breakPos = pos;
								break;
							}

							++pos;
						} while (pos < len);

						if (pos >= len)
							breakPos = len;

						// When no break point was found, the whole text is drawn on one line and
						// cut by the clip.
						if (breakPos <= 0) {
							canvas.drawText(linkText, 0, len, linkRect.left, y, paint);

							break;
						} else {
							canvas.drawText(linkText, origBreakPos, breakPos, linkRect.left, y, paint);
						}

						y += fontSpacing;

						// The next line starts after the break character.
						pos = origBreakPos = breakPos + 1;
						if (origBreakPos >= len)
							break;
					}

					canvas.restoreToCount(sc);
				}
			} // link

			if (commentText != null) {
				len = commentText.length();
				if (len > 0) {
					paint.setColor(0xFF000000);
					paint.setTextSize(commentTextSize);
					paint.setUnderlineText(false);

					// Character widths
					final float[] widths = new float[len];

					// Calculate char widths
					paint.getTextWidths(commentText, widths);

					// The fake bold state set here lasts until the prefix has been drawn.
					boolean isBold = authorLength > 0;

					if (isBold) {
						paint.setFakeBoldText(true);
					} else {
						paint.setFakeBoldText(false);
					}

					// Area for drawing text
					int availableWidth = commentRect.width();

					int pos = 0;
					int breakPos = 0;
					int origBreakPos = 0;
					float top = commentRect.top;
					float fontSpacing = paint.getFontSpacing();
					float y = top + (fontSpacing - paint.getFontMetrics().descent);

					int sc = canvas.save();

					canvas.clipRect(commentRect);

					while (pos < len) {
						float measuredWidth = 0.0f;

						do {
							char ch = commentText.charAt(pos);
							if (ch == ' ' || ch == '\t') {
								breakPos = pos;
							}
							if (ch == '\n') {
								breakPos = pos;
								break;
							}

							measuredWidth += widths[pos];
							if (measuredWidth > availableWidth) {
								// Too wide: break at the last whitespace of this line, or here if the line has none
								if (breakPos > 0 && breakPos <= origBreakPos)
									breakPos = pos;
								break;
							}

							++pos;
						} while (pos < len);

						if (pos >= len)
							breakPos = len;

						float startX;

						if (breakPos <= 0) {
							startX = commentRect.left;
							if (isBold) {
								canvas.drawText(commentText, 0, authorLength, startX, y, paint);

								paint.getTextBounds(commentText, 0, authorLength, textBounds);

								// The drawn width of the prefix moves the start of the plain text
								// to the right.
								startX += textBounds.right - textBounds.left;

								paint.setFakeBoldText(false);
							}

							canvas.drawText(commentText, authorLength, len, startX, y, paint);
							break;
						} else {
							startX = commentRect.left;
							// The prefix ends on the first line that reaches authorLength. That
							// line draws the bold part from origBreakPos to authorLength, then the
							// rest in plain text, and isBold turns off for the lines after it.
							if (isBold && breakPos >= authorLength) {
								canvas.drawText(commentText, origBreakPos, authorLength, startX, y, paint);

								paint.getTextBounds(commentText, origBreakPos, authorLength, textBounds);

								startX += textBounds.right - textBounds.left;

								paint.setFakeBoldText(false);
								isBold = false; // no longer bold

								if (authorLength < breakPos)
									canvas.drawText(commentText, authorLength, breakPos, startX, y, paint);
							} else {
								// Lines that end before the prefix ends are drawn entirely in the
								// current weight.
								canvas.drawText(commentText, origBreakPos, breakPos, startX, y, paint);
							}
						}

						y += fontSpacing;

						pos = origBreakPos = breakPos + 1;
						if (origBreakPos >= len)
							break;
					}

					canvas.restoreToCount(sc);
				}
			} // comment

			if (valueText != null) {
				len = valueText.length();
				if (len > 0) {
					paint.setColor(0xFF000000);
					paint.setTextSize(valueTextSize);
					paint.setUnderlineText(false);

					// Character widths
					final float[] widths = new float[len];

					// Calculate char widths
					paint.getTextWidths(valueText, widths);

					// Bold covers the label and any colon counted in labelLength.
					boolean isBold = labelLength > 0;

					if (isBold) {
						paint.setFakeBoldText(true);
					} else {
						paint.setFakeBoldText(false);
					}

					// Area for drawing text
					int availableWidth = valueRect.width();

					int pos = 0;
					int breakPos = 0;
					int origBreakPos = 0;

					float top = valueRect.top;
					float fontSpacing = paint.getFontSpacing();
					float y = top + (fontSpacing - paint.getFontMetrics().descent);

					int sc = canvas.save();

					canvas.clipRect(valueRect);

					while (pos < len) {
						float measuredWidth = 0.0f;

						do {
							char ch = valueText.charAt(pos);
							if (ch == ' ' || ch == '\t') {
								breakPos = pos;
							}
							if (ch == '\n') {
								breakPos = pos;
								break;
							}

							measuredWidth += widths[pos];
							if (measuredWidth > availableWidth) {
								// Too wide: break at the last whitespace of this line, or here if the line has none
								if (breakPos > 0 && breakPos <= origBreakPos)
									breakPos = pos;
								break;
							}

							++pos;
						} while (pos < len);

						if (pos >= len)
							breakPos = len;

						float startX;

						if (breakPos <= 0) {
							startX = valueRect.left;
							if (isBold) {
								canvas.drawText(valueText, 0, labelLength, startX, y, paint);

								paint.getTextBounds(valueText, 0, labelLength, textBounds);

								startX += textBounds.right - textBounds.left;

								paint.setFakeBoldText(false);
							}
							// With isBold false, labelLength is 0 and the whole text is drawn
							// plain.
							canvas.drawText(valueText, labelLength, len, startX, y, paint);
							break;
						} else {
							startX = valueRect.left;
							if (isBold && breakPos >= labelLength) {
								canvas.drawText(valueText, origBreakPos, labelLength, startX, y, paint);

								paint.getTextBounds(valueText, origBreakPos, labelLength, textBounds);

								startX += textBounds.right - textBounds.left;

								paint.setFakeBoldText(false);
								isBold = false; // no longer bold

								if (labelLength < breakPos)
									canvas.drawText(valueText, labelLength, breakPos, startX, y, paint);
							} else {
								canvas.drawText(valueText, origBreakPos, breakPos, startX, y, paint);
							}
						}

						y += fontSpacing;

						// A break inside a word keeps the char at breakPos for the next line
						if (breakPos < len && breakPos > origBreakPos && !Character.isWhitespace(valueText.charAt(breakPos)))
							pos = origBreakPos = breakPos;
						else
							pos = origBreakPos = breakPos + 1;
						if (origBreakPos >= len)
							break;
					}

					canvas.restoreToCount(sc);
				}
			} // value

		} catch (Throwable ex) {
			// ignore
		}
	}
}
