/*
 * Shows a bar of up to two tappable text zones: zone 1 is always drawn, and zone 2 appears after
 * showZone2. layoutZones sizes zone 1 to its text plus padding and starts zone 2 right after it,
 * halving the width each zone may take once zone 2 is visible. onTouchEvent offers each event to
 * the visible zones in order. A zone reports presses and releases back through a
 * ZoneRedrawListener, which invalidates the view and, for zone 1 only, calls the
 * ZoneSelectListener. selectZone1 and selectZone2 flip the zones' disabled flags: a disabled zone
 * ignores touches and draws in textColor, while the other draws in disabledColor.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalnevia.office.excel.render.DrawHelper;

public class FunctionsCategoryView extends View {

	Zone zone1 = new Zone(1);
	Zone zone2 = new Zone(2);
	
	private boolean zone1Visible = true;
	
	/**
	 * Only showZone2 sets this to true in this class; nothing here sets it back.
	 */
	boolean zone2Visible = false;
	
	private float density = 1;
	
	private DrawHelper drawHelper = null;
	private Rect drawingRect = new Rect();
	private Rect tmpRect = new Rect();
	
	private ZoneSelectListener listener = null;
	
	public FunctionsCategoryView(Context context) {
		super(context);
		
		// At construction the drawing rect is still empty, so the zones get no real width until
		// onSizeChanged runs layoutZones again.
		initDensity(context);
	}
	
	public FunctionsCategoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initDensity(context);
	}

	public void setListener(ZoneSelectListener listener) {
		
		this.listener = listener;
	}

	private void initDensity(Context context) {
		
		WindowManager wm  = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		density = metrics.scaledDensity;
		
		// The text size is 20 scaled pixels; for example, scaledDensity 3 gives 60.
		float textSize = density * 20;
		
		zone1.setTextSize(textSize);
		zone2.setTextSize(textSize);
		
		zone1.listener = new ZoneRedrawListener();
		zone2.listener = new ZoneRedrawListener();
		
		layoutZones();
	}

	/**
	 * For example, a view 600 wide with zone 2 visible gives a maxWidth of 300. If zone 1's text
	 * measures 100, it shrinks to 100 + 2 × 10 = 120, and zone 2 starts 120 px in, capped at 300
	 * and then trimmed to its own text width.
	 */
	final void layoutZones() {
		
		getDrawingRect(drawingRect);

		int maxWidth = drawingRect.width();

		if (zone2Visible) {

			maxWidth = maxWidth / 2;
		}

		zone1.maxWidth = maxWidth;
		zone2.maxWidth = maxWidth;

		tmpRect.set(drawingRect);
		tmpRect.right = tmpRect.left + maxWidth;

		zone1.setBounds(tmpRect);
		
		// This width is read after setBounds has run updateSize, so it is the text width plus
		// padding, not the full maxWidth.
		int w1 = zone1.getBoundsWidth();
		
		tmpRect.set(drawingRect);
		tmpRect.left = tmpRect.left + w1;
		
		zone2.setBounds(tmpRect);

		postInvalidate();
	}
	
	protected final class ZoneRedrawListener implements ZoneListener {

		@Override
		public final void onRepaint() {
			
			postInvalidate();
		}

		@Override
		public final void onZoneClick(int zoneId) {
			
			try {
			
				// performClick runs for every zone click, even when no listener is set or the zone
				// id is not 1.
				FunctionsCategoryView.this.performClick();
				
				if (listener == null) {
					return;
				}
				
				if (zoneId == 1) {
					
					listener.onSelect();
				}
			} catch (Throwable t) {
				
			}
		}
		
	}

	public static interface ZoneListener {
		
		void onRepaint();
		void onZoneClick(int zoneId);
	}
	
	public static interface ZoneSelectListener {
		
		void onSelect();
	}
	
	/**
	 * Each zone measures with its own textPaint in updateSize, but draw styles and uses the
	 * DrawHelper's shared paint.
	 */
	static final class Zone {
		
		private int zoneId = 0;
		
		protected Rect bounds = new Rect();
		
		protected String text = "";
		protected String subText = null;
		protected boolean bold = true;
		
		/**
		 * Both zones start disabled, so neither reacts to touches until selectZone1 or selectZone2
		 * enables one of them.
		 */
		protected boolean disabled = true;
		
		protected int textColor = 0xFF46AD07;
		protected int disabledColor = 0xff333333;
		
		private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		
		int maxWidth = 0;
		
		/**
		 * The padding is 10 raw pixels on each side and is not scaled by density.
		 */
		private float textSize = 10, padding = 10;
		
		protected boolean pressed = false, tracking = false;
		private int highlightColor = 0x88555555;
		
		private Rect textBounds = new Rect();
		private Rect subTextBounds = new Rect();

		ZoneListener listener = null;
		
		public Zone(int zoneId) {
			this.zoneId = zoneId;
		}

		public final void setBounds(Rect bounds) {

			if (bounds == null) {

				return;
			}

			this.bounds.set(bounds);

			// Before the view has a size, maxWidth is 0, so the bounds are copied as given and not
			// resized to the text.
			if (maxWidth <= 0) {

				return;
			}

			if (maxWidth < (this.bounds.right - this.bounds.left)) {

				this.bounds.right = this.bounds.left + maxWidth;
			}

			this.updateSize();
		}

		public final int getBoundsWidth() {
			
			return bounds.width();
		}

		public final void setBold(boolean value) {

			this.bold = value;

			this.updateSize();
		}

		/**
		 * Only the right edge changes: width = text width + 2 × padding, capped at maxWidth. For
		 * example, text 100 wide gives 120, or 90 when maxWidth is 90.
		 */
		private void updateSize() {

			int width = 0;
			textPaint.setTextSize(textSize);
			
			if (bold) {

				textPaint.setFakeBoldText(true);
			} else {

				textPaint.setFakeBoldText(false);
			}
			
			if (text != null) {

				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				width += textBounds.width();
			}

			width += 2 * padding;
			
			if (width > maxWidth) {

				width = maxWidth;
			}

			bounds.right = bounds.left + width;
		}
		
		public final void setTextSize(float textSize) {
			
			this.textSize = textSize;
			
			updateSize();
		}
		
		public final void setText(String value) {
			
			this.text = value;
			
			updateSize();
		}
		
		public final void setSubText(String value) {
			
			this.subText = value;
		}

		public final void draw(DrawHelper h) {

			if (h == null) {

				return;
			}

			try {

				Canvas c = h.canvas;

				int saveCount = c.save();

				c.clipRect(bounds);

				if (pressed) {

					h.fillRect(bounds, highlightColor);
				}

				if (text != null) {

					TextPaint paint = h.textPaint;
					
					paint.setTextSize(textSize);
					paint.setFakeBoldText(bold);
					paint.getTextBounds(text, 0, text.length(), textBounds);
					
					// When subText is set, its height rather than the main text's height is used
					// for the vertical centring.
					int btHeight = 0;
					
					if (subText != null) {
						
						paint.getTextBounds(subText, 0, subText.length(), subTextBounds);
						btHeight = subTextBounds.height();
						
					} else {

						btHeight = textBounds.height();
					}
					
					int x = bounds.left + (int) padding;
					// For example, bounds 60 high and btHeight 20 give y = top + 20, with the
					// baseline at top + 40.
					int y = bounds.top + (bounds.height() - btHeight) / 2;

					int maxWidth = (int) (bounds.width() - (2 * padding));
					
					int tc = textColor;
					
					if (!disabled) {

						tc = disabledColor;
					}

					paint.setColor(tc);
					
					// Text wider than the space left inside the padding goes through
					// drawTextInWidth with that inner width.
					if (textBounds.width() <= maxWidth) {
						
						h.drawText(text, x, y + btHeight);

					} else {
						
						h.drawTextInWidth(text, x, y + btHeight, maxWidth);
					}
				}

				c.restoreToCount(saveCount);

			} catch (Throwable t) {

			}
		}

		public final boolean onTouch(MotionEvent event) {

			if (event == null) {

				return false;
			}

			if (disabled) {

				return false;
			}

			try {

				final int act = (event.getAction() & MotionEvent.ACTION_MASK);

				boolean useEvent = false;

				int y = (int) event.getY();
				int x = (int) event.getX();

				switch (act) {

				case MotionEvent.ACTION_DOWN: {

					// tracking marks a gesture that began inside the zone; later MOVE, UP and
					// CANCEL events are ignored without it.
					pressed = false;
					tracking = false;

					if (bounds.contains(x, y)) {
						
						pressed = true;
						tracking = true;
						
						if (listener != null) {
							
							listener.onRepaint();
						}

						useEvent = true;
					}
				}
				break;

				case MotionEvent.ACTION_MOVE: {

					if (!tracking) {

						break;
					}

					// Moving back inside the zone does not set pressed again, so a finger that
					// once left the zone cannot click on release.
					if (!bounds.contains(x, y)) {

						pressed = false;
						
						if (listener != null) {

							listener.onRepaint();
						}
					}
					
					useEvent = true;

				}
				break;
				
				case MotionEvent.ACTION_CANCEL: {

					if (!tracking) {
						
						return false;
					}
					
					pressed = false;
					tracking = false;
					
					if (listener != null) {

						listener.onRepaint();
					}
					
					useEvent = true;
				}
				break;
				
				case MotionEvent.ACTION_UP: {
					
					if (!tracking) {
						
						return false;
					}
					
					if (pressed) {
						
						if (listener != null) {
							
							listener.onZoneClick(zoneId);
						}
					}
					
					pressed = false;
					tracking = false;
					
					if (listener != null) {

						listener.onRepaint();
					}
					
					useEvent = true;
				}
				break;			
				}

				// Returning true tells onTouchEvent to stop, so the other zone does not see the
				// event.
				return useEvent;

			} catch (Throwable t) {

				return false;
			}
		}
	}

	/**
	 * The selected zone is the one marked disabled; zone 2 becomes tappable only if it is visible.
	 */
	public final void selectZone1() {
		
		if (zone2Visible) {
			zone2.disabled = false;
		}
		
		zone1.disabled = true;
		
		postInvalidate();
	}
	
	public final void selectZone2() {

		if (!zone2Visible) {
			return;
		}
		
		zone1.disabled = false;
		zone2.disabled = true;
		
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		if (canvas == null) {
			return;
		}

		try {

			if (drawHelper == null) {

				// The DrawHelper is created once and reused, with its canvas swapped for each
				// frame.
				drawHelper = new DrawHelper(canvas);
			} else {

				drawHelper.canvas = canvas;
			}
			
			if (zone1Visible) {
				
				zone1.draw(drawHelper);
			}
			
			if (zone2Visible) {

				zone2.draw(drawHelper);
			}
			
		} catch (Throwable t) {

		}
	}
	
	public final void setZone1Text(String value) {

		zone1.setText(value);
		zone1.setBold(true);
		
		layoutZones();
	}
	
	public final void setZone2Text(String value, String subText) {

		zone2.setText(value);
		zone2.setBold(true);
		zone2.setSubText(subText);
		
		layoutZones();
	}

	public final void showZone2() {

		zone2Visible = true;
		
		layoutZones();
		
		postInvalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event == null) {
			
			return false;
		}

		try {
			
			
			// Zone 1 gets the event first; zone 2 sees it only when zone 1 declines it.
			if (zone1Visible) {

				if (zone1.onTouch(event)) {

					return true;
				}
			}

			if (zone2Visible) {

				if (zone2.onTouch(event)) {

					return true;
				}
			}
			
			return false;

		} catch (Throwable t) {

			return false;
		}
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	
    	try {
	    	super.onSizeChanged(w, h, oldw, oldh);
			
			// This re-runs layoutZones at the real size, replacing the zero-width layout from the
			// constructor.
			layoutZones();
    	} catch (Throwable t) {
    		
    	}
	}
}
