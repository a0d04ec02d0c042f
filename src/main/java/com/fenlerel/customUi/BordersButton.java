/*
 * Checkable button that previews a border layout on a rectangle split by center lines.
 * setBordersStyle maps a style number to widths for the top, bottom, left and right edges and the
 * two center lines, and drawContent draws them inside a rectangle inset by a quarter of the view
 * on each side. Lines of width zero become thin dashed guides in innerColor; the others go through
 * drawStyledLine in bordersColor. Every constructor configures the view, sets the dash width and
 * selects style 3, and setCanBechecked can make setChecked and toggle do nothing.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.dalnevia.android.ui.VersionCompatibilityUtils;

public class BordersButton extends CheckableButtonBase
{
	
	/**
	 * Starts at 9, but every constructor replaces it with 3 through setBordersStyle.
	 */
	private int borderStyle = 9;
    /**
     * Translucent color (alpha 0x88) for the dashed guides that mark lines of width zero.
     */
    protected int innerColor = 0x88202020;
    protected int bordersColor = 0xFF050505;
    /**
     * Each width is a style code: 0 draws a dashed guide, any other value picks a stroke in
     * drawStyledLine, for example 2 doubles the stroke and 5 triples it.
     */
    protected int topBorder = 0;
    protected int bottomBorder = 0;
    protected int leftBorder = 0;
    protected int rightBorder = 0;
    protected int centerVBorder = 0;
    protected int centerHBorder = 0;
    
    protected final Rect drawingRect = new Rect();
    protected final Rect insetRect = new Rect();
    
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Dash pattern and base stroke width, both set by setDashWidth; drawDashedLine uses both, and
     * drawStyledLine uses the width as a minimum.
     */
    private DashPathEffect dashEffect = null;
    
    private float baseStrokeWidth = 1;
    private boolean canBeChecked;
  
	public BordersButton(Context context)
	{
		super(context);
		canBeChecked = true;
		VersionCompatibilityUtils.getInstance().configureView(this);
		setDashWidth(defaultDashWidth);
		setBordersStyle(3);
	}
	
	public BordersButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		canBeChecked = true;
		VersionCompatibilityUtils.getInstance().configureView(this);
		setDashWidth(defaultDashWidth);
		setBordersStyle(3);
	}

	public BordersButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		canBeChecked = true;
		VersionCompatibilityUtils.getInstance().configureView(this);
		setDashWidth(defaultDashWidth);
		setBordersStyle(3);
	}

	public void setCanBechecked(boolean canBeChecked) {
		this.canBeChecked = canBeChecked;
		
	}
	
	private void setDashWidth(float width)
	{
        baseStrokeWidth = width;
		// Equal on and off lengths make dashes and gaps as long as the stroke is wide, and the
		// phase shifts the pattern by one width.
		float[] intervals = new float[] {width, width, width, width};
        dashEffect = new DashPathEffect(intervals, width);
	}
	
	public int getTopBorder()
	{
		return topBorder;
	}
	
	public int getBottomBorder()
	{
		return bottomBorder;
	}
	
	public int getLeftBorder()
	{
		return leftBorder;
	}
	
	public int getRightBorder()
	{
		return rightBorder;
	}
	
	public int getCenterVBorder()
	{
		return centerVBorder;
	}
	
	public int getCenterHBorder()
	{
		return centerHBorder;
	}
	
	/**
	 * Styles 0 to 9 set fixed presets; any other number, including 10, is only stored and keeps
	 * the previous widths, and drawContent treats 10 as a solid fill. Example: style 9 gives top 2
	 * and bottom 5, so the top is drawn at twice and the bottom at three times the stroke.
	 */
	public void setBordersStyle(int borderStyle)
	{
		try
		{
			this.borderStyle = borderStyle;
			
			switch (borderStyle)
			{
			case 0:
				{
					topBorder = 0;
					bottomBorder = 0;
					leftBorder = 0;
					rightBorder = 0;
					centerVBorder = 0;
					centerHBorder = 0;
				}
				break;
			case 1:
				{
					topBorder = 2;
					bottomBorder = 0;
					leftBorder = 0;
					rightBorder = 0;
					centerVBorder = 0;
					centerHBorder = 0;
				}
				break;
			case 2:
				{
					topBorder = 0;
					bottomBorder = 0;
					leftBorder = 2;
					rightBorder = 0;
					centerVBorder = 0;
					centerHBorder = 0;
				}
				break;
			case 3:
				{
					topBorder = 0;
					bottomBorder = 2;
					leftBorder = 0;
					rightBorder = 0;
					centerVBorder = 0;
					centerHBorder = 0;
				}
				break;
			case 4:
				{
					topBorder = 0;
					bottomBorder = 0;
					leftBorder = 0;
					rightBorder = 2;
					centerVBorder = 0;
					centerHBorder = 0;
				}
				break;
			case 5:
				{
					topBorder = 2;
					bottomBorder = 2;
					leftBorder = 2;
					rightBorder = 2;
					centerVBorder = 2;
					centerHBorder = 2;
				}
				break;
			case 6:
				{
					topBorder = 2;
					bottomBorder = 2;
					leftBorder = 2;
					rightBorder = 2;
					centerVBorder = 0;
					centerHBorder = 0;
				}
				break;
			case 7:
			{
				topBorder = 5;
				bottomBorder = 5;
				leftBorder = 5;
				rightBorder = 5;
				centerVBorder = 0;
				centerHBorder = 0;
			}
			break;
			case 8:
			{
				topBorder = 2;
				bottomBorder = 2;
				leftBorder = 0;
				rightBorder = 0;
				centerVBorder = 0;
				centerHBorder = 0;
			}
			break;
			case 9:
			{
				topBorder = 2;
				bottomBorder = 5;
				leftBorder = 0;
				rightBorder = 0;
				centerVBorder = 0;
				centerHBorder = 0;
			}
			break;
			default:break;
			}
		}
		catch (Throwable t)
		{
			
		}
	}
	
	public int getBordersColor()
	{
		return bordersColor;
	}
	
	public void setBordersColor(int bordersColor)
	{
		this.bordersColor = bordersColor;
	}

	@Override
	protected final void drawContent(Canvas canvas)
	{
		try
		{
			getDrawingRect(drawingRect);
			// The count is taken before clipping so restoreToCount removes the clip; the inner try
			// lets that restore still run when drawing throws.
			final int restoreCount = canvas.save();
			canvas.clipRect(drawingRect);
			
			try
			{
				// Example: a 100×60 view gives insets 25 and 15, so the preview rectangle is 50×30
				// and centered.
				final int insetX = drawingRect.width() / 4;
				final int insetY = drawingRect.height() / 4;
				
				insetRect.left = drawingRect.left + insetX;
				insetRect.right = drawingRect.right - insetX;
				insetRect.top = drawingRect.top + insetY;
				insetRect.bottom = drawingRect.bottom - insetY;
				
				// style 10 fills the inner rectangle with the borders color
				if (10 == borderStyle)
				{
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setColor(bordersColor);
					canvas.drawRect(insetRect, paint);
				}
				else
				{
					final Rect r = insetRect;
					
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(innerColor);
		    		
					int size = insetRect.height();
					
					float oldStrokeWidth = paint.getStrokeWidth();
					
					float strokeWidth = size / 32;
					if (strokeWidth < 1)
						strokeWidth = 1;
					
					paint.setStrokeWidth(strokeWidth);
					
					// Guides come first: each line of width zero gets a dashed line, so the
					// preview still outlines every edge and center line.
					if (bottomBorder == 0)
		    			drawDashedLine(canvas, paint, r.left, r.bottom, r.right, r.bottom);

					if (leftBorder == 0)
			    		drawDashedLine(canvas, paint, r.left, r.top, r.left, r.bottom);
					
					if (rightBorder == 0)
						drawDashedLine(canvas, paint, r.right, r.top, r.right, r.bottom);

					if (topBorder == 0)
						drawDashedLine(canvas, paint, r.left, r.top, r.right, r.top);

					if (centerHBorder == 0)
					{
						int h2 = r.height() / 2;
			    		drawDashedLine(canvas, paint, r.left, r.top + h2, r.right, r.top + h2);
					}

					if (centerVBorder == 0)
					{
						int w2 = r.width() / 2;
						drawDashedLine(canvas, paint, r.left + w2, r.top, r.left + w2, r.bottom);
					}

					// Brings back the stroke width that the paint had before this method, so the
					// styled lines scale from it rather than from the guide width.
					paint.setStrokeWidth(oldStrokeWidth);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(bordersColor);
					
					// Drawn after the guides, so real borders paint over them; center lines sit at
					// half the inset height or width, using integer division.
					if (bottomBorder != 0)
		    			drawStyledLine(canvas, paint, r.left, r.bottom, r.right, r.bottom, bordersColor, bottomBorder);

					if (leftBorder != 0)
			    		drawStyledLine(canvas, paint, r.left, r.top, r.left, r.bottom, bordersColor, leftBorder);
					
					if (rightBorder != 0)
						drawStyledLine(canvas, paint, r.right, r.top, r.right, r.bottom, bordersColor, rightBorder);

					if (topBorder != 0)
						drawStyledLine(canvas, paint, r.left, r.top, r.right, r.top, bordersColor, topBorder);

					if (centerHBorder != 0)
					{
						int h2 = r.height() / 2;
			    		drawStyledLine(canvas, paint, r.left, r.top + h2, r.right, r.top + h2, bordersColor, centerHBorder);
					}

					if (centerVBorder != 0)
					{
						int w2 = r.width() / 2;
						drawStyledLine(canvas, paint, r.left + w2, r.top, r.left + w2, r.bottom, bordersColor, centerVBorder);
					}
				}
			}
			catch (Throwable t)
			{
				
			}

			canvas.restoreToCount(restoreCount);
		}
		catch (Throwable t)
		{
			
		}
	}
	
	private void drawDashedLine(Canvas canvas, Paint paint, int x0, int y0, int x1, int y1)
	{
		// Swaps in the base width and dash effect for this one line, then clears the effect and
		// restores the width so later solid lines are not dashed.
		float strokeWidth = paint.getStrokeWidth();
		paint.setStrokeWidth(baseStrokeWidth);
		paint.setPathEffect(dashEffect);
		
		canvas.drawLine(x0, y0, x1, y1, paint);
		
		paint.setPathEffect(null);
		paint.setStrokeWidth(strokeWidth);
	}
	
	private void drawStyledLine(Canvas canvas, Paint paint, int x0, int y0, int x1, int y1, int color, int style)
	{
		float oldStrokeWidth;
		
		// The stroke is the paint's current width, raised to at least baseStrokeWidth: most codes
		// double it, 5 triples it (a width of 1.5 draws at 4.5), and 6 draws two base-width lines
		// two base widths apart; 0 and unknown codes return without drawing.
		switch (style)
		{
		case 0:
			return;
			
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		{
			oldStrokeWidth = paint.getStrokeWidth();
			float size = oldStrokeWidth;
			
			if (size < baseStrokeWidth)
				size = baseStrokeWidth;
			
			paint.setColor(color);
			
			paint.setStrokeWidth(size * 2);
			
			canvas.drawLine(x0, y0, x1, y1, paint);
		}
		break;
			
		case 5:
		{
			oldStrokeWidth = paint.getStrokeWidth();
			float size = oldStrokeWidth;
			
			if (size < baseStrokeWidth)
				size = baseStrokeWidth;
			
			paint.setColor(color);
			
			paint.setStrokeWidth(size * 3);
			
			canvas.drawLine(x0, y0, x1, y1, paint);
		}
		break;
		
		case 6:
		{
			oldStrokeWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(baseStrokeWidth);
			
			paint.setColor(color);
			
			float distance = baseStrokeWidth + baseStrokeWidth;
			
			// a (nearly) vertical line gets its twin to the right, any other line gets it below
			if ((x0 - x1) <= 1 && (x0 - x1) >= -1)
			{
				canvas.drawLine(x0, y0, x1, y1, paint);
				canvas.drawLine(x0 + distance, y0, x1 + distance, y1, paint);
			}
			else
			{
				canvas.drawLine(x0, y0, x1, y1, paint);
				canvas.drawLine(x0, y0 + distance, x1, y1 + distance, paint);
			}
		}
		break;
		
		default:
			return;
		}
		
		// Reached only after a drawing case, each of which saved oldStrokeWidth; the paint color
		// stays at the border color.
		paint.setStrokeWidth(oldStrokeWidth);
	}

	public int getStyle()
	{
		return borderStyle;
	}

	/**
	 * While canBeChecked is false, both setChecked and toggle are ignored and the current checked
	 * state is kept.
	 */
	@Override
	public void setChecked(boolean checked) {
		if(canBeChecked) {
			super.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		if(canBeChecked) {
			super.toggle();
		}
	}
}
