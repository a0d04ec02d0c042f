/*
 * Draws a horizontally scrolling grid of table-style previews, three to a column, each painted by
 * GridSupport, and lets the user pick one by touch or by D-pad. onSizeChanged derives square cells
 * from the height, centres them with a left inset, rereads the item count and sets the scroll
 * limit; onDraw then paints only the columns around the current offset. Touches run a small state
 * machine (idle, key-select, dragging) that turns a tap on a cell into a selection and a drag or
 * fling into scrolling, with flings and key scrolls advanced by a Scroller in computeScroll. Key
 * events and focus changes share the same focused-cell index and key-select mode as touch, so the
 * focus highlight, tap selection and keyboard movement all act on one state.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Scroller;
import com.dalnevia.office.excel.tablestyle.GridSupport;

/**
 * Cells are laid out column-major: index i sits in on-screen column i / 3 and vertical slot i % 3,
 * a rule shared by cellIndexAt, moveSelectionByKey, onSizeChanged and onDraw.
 */
public class TableFormatGridView extends View 
{
    private static int getItemsCount() 
    {
        // Any Throwable while reading the style count is reported as zero items, so the grid draws
        // nothing and every cell lookup returns -1.
        try
        {
            return GridSupport.getStyleCount();
        }
        catch (Throwable e) {}
        
        return 0;
    }
    
    public TableFormatGridView(Context context)
    {
        super(context);
        // Both constructors share initialize, so thresholds, scroller, density and item count are
        // set before any layout or event arrives.
        initialize(context);
    }
    
    public TableFormatGridView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initialize(context);
    }
    
    private void initialize(Context context)
    {
        //Configure touch thresholds.
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        
        // Scaled thresholds are in pixels for this display: touchSlop is how far a finger on a
        // cell may move before it becomes a drag, and the fling limits are applied on ACTION_UP.
        touchSlop           = viewConfiguration.getScaledTouchSlop();
        minFlingVelocity    = viewConfiguration.getScaledMinimumFlingVelocity();
        maxFlingVelocity    = viewConfiguration.getScaledMaximumFlingVelocity();
        
        //Configure the scroller.
        scroller = new Scroller(context);
        
        //Configure density.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Density comes from the default display's metrics; it scales the 100-unit cell estimate
        // in toDensityUnits and the cell padding in onDraw.
        Display display = manager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        
        display.getMetrics(metrics);
        density = metrics.density;
        
        // GridSupport is handed the same density before any drawing takes place.
        GridSupport.setDensity(density);
        
        //Get the initial items count.
        itemsCount = getItemsCount();
    }
    
    @Override
    protected void finalize()
             throws Throwable
    {
        velocityTracker = null;
        scroller = null;
        highlightPaint = null;
        cellPaint = null;
        cellRect = null;
        
        super.finalize();
    }
    
    /*
     * INDIVIDUAL ITEM SELECTION
     * 
     */
    
    public final boolean selectItem(int cellIndex)
    {
        // Out-of-range indexes, including the -1 used for no focused cell, leave the selection
        // unchanged and return false, which moveSelectionByKey passes on. No redraw is requested
        // here; the touch and key paths that call this post one afterwards.
        if (cellIndex < 0)
            return false;
        
        if (cellIndex >= itemsCount)
            return false;
        
        selectedItemIndex = cellIndex;
        return true;
    }
    
    public int getSelectedItemIndex()
    {
        // Stays -1 until a selection is made.
        return selectedItemIndex;
    }
    
    public void setHeaders(boolean value)
    {
        // The four style flags are handed to GridSupport.drawStyle for each cell on the next draw;
        // setting them does not request a redraw.
        showHeaders = value;
    }
    
    public void setTotals(boolean value)
    {
        showTotals = value;
    }
    
    public void setStripeRows(boolean value)
    {
        stripeRows = value;
    }
    
    public void setStripeCols(boolean value)
    {
        stripeCols = value;
    }
    
    //Divides the value into cells of about 100 density units and returns the cell size.
    private int toDensityUnits(int value)
    {
        // i is 100 density units in pixels; the whole-unit count is rounded to nearest by testing
        // whether the remainder exceeds half a unit, and is kept at least 1. Example at density 2:
        // i is 200, 1150 gives count 5 with remainder 150 > 100, so 6 cells of 191; 1080 gives 5
        // cells of 216; any value under 200 returns itself.
        int i = (int) (density * 100);
        int count = value / i;
        
        return 
            value / Math.max(1, (value % i > (i >> 1) ? count + 1 : count));
    }
    
    /*
     * OVERRIDE LAYOUT METHODS
     * 
     */
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width takes the default size for the spec; height asks for three cells, where the cell
        // size comes from splitting that width with toDensityUnits. Example at density 2, width
        // 1080 and no padding: cells of 216 give a wanted height of 648.
        int defSize;
        int specSize;
        
        // The first dimension (wide) is the maximum, since we can scroll.
        defSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        
        //Determine the height.
        switch (MeasureSpec.getMode(heightMeasureSpec))
        {
            case MeasureSpec.UNSPECIFIED:
                specSize = getPaddingTop() + getPaddingBottom() + (3 * toDensityUnits(defSize));
                break;
                
            case MeasureSpec.AT_MOST:
                // AT_MOST takes the smaller of the parent's limit and the three-cell height.
                specSize = 
                    MeasureSpec.getSize(heightMeasureSpec);
                
                //Use the required height when it is smaller than the given maximum.
                int requiredSize = getPaddingTop() + getPaddingBottom() + ((3 * toDensityUnits(defSize)));
                
                if (requiredSize < specSize)
                    specSize = requiredSize;
                
                break;
                
            case MeasureSpec.EXACTLY:
                // We were told exactly how big to be
                specSize = MeasureSpec.getSize(heightMeasureSpec);
                break;
                
            default:
                // Any other mode falls back to the same three-cell height as UNSPECIFIED.
                specSize = getPaddingTop() + getPaddingBottom() + (3 * toDensityUnits(defSize));
                break;
        }
        
        // The measured height, not this estimate, sets the real cell size later, since
        // onSizeChanged divides the padded height by 3.
        setMeasuredDimension(defSize, specSize);
    }
    
    /*
     * TOUCH ENGINE
     * 
     */
    
    private static final int TOUCH_IDLE         = 0;
    /**
     * KEY_SELECT covers both a finger resting on a cell that may become a tap and keyboard focus
     * on a cell; onDraw shows the focus highlight only in this mode. DRAGGING means the content
     * follows the finger while a VelocityTracker collects samples.
     */
    private static final int TOUCH_KEY_SELECT   = 1;
    private static final int TOUCH_DRAGGING     = 2;
    
    //Touch engine.
    private int touchMode = TOUCH_IDLE;
    
    //Scroll engine.
    private Scroller scroller;
    /**
     * True while the Scroller drives the offset; computeScroll sets it false once
     * computeScrollOffset reports completion, so the initial true ends on the first computeScroll.
     */
    private boolean autoScrolling = true;
    
    //Motion engine.
    private VelocityTracker velocityTracker = null;
    /**
     * Last x of pointer 0 used for drag deltas; in key-select mode it stays at the down position
     * until the slop is exceeded.
     */
    private int lastTouchX;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    
    //Cell engine.
    private int focusedCellIndex = -1;
    
    //Layout engine.
    private int leftInset = 0;
    /**
     * Padded size of the cell area; after onSizeChanged, viewportWidth is trimmed to a whole
     * number of cells.
     */
    private int viewportWidth = 0;
    private int viewportHeight = 0;
    /**
     * Cells are square, a third of viewportHeight, and stay 0 until the first onSizeChanged.
     */
    private int cellWidth = 0;
    private int cellHeight = 0;
    private float density;
    /**
     * Refreshed only in initialize and onSizeChanged, so a change in GridSupport's style count
     * appears after the next size change.
     */
    private int itemsCount;
    
    //Selection engine.
    private int selectedItemIndex = -1;
    
    //Redraw flag.
    private boolean needsInvalidate = false;
    
    //Scrolling engine.
    private int maxScrollX = 0;
    /**
     * NaN until the first scroll change; afterwards the offset as a fraction of maxScrollX between
     * 0 and 1, used to keep a proportional position when the size changes.
     */
    private float scrollFraction = Float.NaN;
    
    //Styling engine.
    private Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These paints and rect are shared by every onDraw call and reused for each cell; cellRect
     * first holds the viewport clip and then each cell's padded bounds.
     */
    private Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect cellRect = new Rect();
    private boolean showHeaders = true;
    private boolean showTotals = false;
    private boolean stripeRows = true;
    private boolean stripeCols = false;
    
    //Scroll wrappers
    private void setAutoScrolling(boolean value)
    {
        // Switching off aborts an unfinished fling or key scroll so the offset stops where it is;
        // switching on starts nothing, the caller must start the Scroller itself.
        if (autoScrolling == value)
            return;
        
        if (autoScrolling)
        {
            if (!scroller.isFinished())
                scroller.abortAnimation();
        }
        
        autoScrolling = value;
    }
    
    /**
     * Maps view coordinates to a cell index, returning -1 outside the inset viewport, below the
     * third slot, past the last column or past the last item; the column adds the scroll offset.
     * Example with cellWidth 100, scrollX 250, local x 60 and y 130: column (60+250)/100 = 3, slot
     * 1, index 10, which with 10 items is -1.
     */
    private int cellIndexAt(int x, int y)
    {
        //Get the x relative to the first cell.
        x = x - getPaddingLeft() - leftInset;
        
        //Out of bounds check.
        if (x < 0)
            return -1;
        
        if (x >= viewportWidth)
            return -1;
        
        //Get the y relative to the first cell.
        y = y - getPaddingTop();
        
        //Out of bounds check.
        if (y < 0)
            return -1;
        
        if (y >= viewportHeight)
            return -1;
        
        //Get the row index.
        int row = y / cellHeight;
        
        if (row < 0)
            return -1;
        
        // Only slots 0 to 2 exist; the few pixels left below the third cell when the height is not
        // a multiple of 3 map to nothing.
        if (row >= 3)
            return -1;
        
        //Get the column index and add the scroll padding.
        int col = (x + getScrollX()) / cellWidth;
        
        if (col < 0)
            return -1;
        
        // (itemsCount + 2) / 3 is the column count rounded up, so 10 items fill 4 columns; the
        // partly empty last column is caught by the check below.
        if (col >= (itemsCount + 2) / 3)
            return -1;
        
        //Combine row and column index to a cell index;
        int cellIndex = col * 3 + row;
        
        //Out of bounds check.
        if (cellIndex >= itemsCount)
            return -1;
        
        return cellIndex;
    }
    
    //Touch engine.
    private void setTouch(int mode)
    {
        // setTouch obtains the VelocityTracker when entering DRAGGING with none held and recycles
        // it when leaving DRAGGING. Each real mode change posts a redraw, since the focus
        // highlight depends on the mode.
        if (touchMode == mode)
            return;
        
        if (velocityTracker != null)
        {
            if (touchMode == TOUCH_DRAGGING)
            {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }
        else
        {
            if (mode == TOUCH_DRAGGING)
            {
                velocityTracker = VelocityTracker.obtain();
            }
        }
        
        needsInvalidate = true;
        
        touchMode = mode;
        
        //Redraw to reflect the new mode.
        postInvalidate();
    }
    
    private void scrollToX(int scrollX)
    {
        // Every scrollTo in this view passes through this clamp to 0..maxScrollX, so drags, flings
        // and restored offsets stay inside the content.
        if (scrollX < 0)
            scrollX = 0;
        else if (scrollX > maxScrollX)
            scrollX = maxScrollX;
        
        scrollTo(scrollX, 0);
    }
    
    /*
     * OVERRIDE TOUCH METHODS
     * 
     */
    
    @Override
    public boolean performClick()
    {
        // A click selects the focused cell only in key-select mode; after a drag or a cancelled
        // tap the mode differs and nothing is selected, while the click listener still runs
        // through super.
        try
        {
            //If the click originates from a cell, select that cell, 
            //otherwise the motion started from another touch event, 
            //such as a scroll event, not required to perform a click.
            if (touchMode == TOUCH_KEY_SELECT)
                selectItem(focusedCellIndex);
        }
        catch (Throwable e)
        {
            ;
        }
        
        //Fire the onClick event handler. (if available)
        return super.performClick();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            int x;
            int y;
            int touchX;
            // Only pointer 0 drives the logic; masked pointer-down and pointer-up actions fall
            // through the switch unhandled.
            int actionMasked = event.getActionMasked();
            
            switch (actionMasked)
            {
                case MotionEvent.ACTION_DOWN:
                    // Stop any motion.
                    setAutoScrolling(false);
                    // Going idle first recycles a tracker left from a previous drag, so the mode
                    // chosen below starts from idle.
                    setTouch(TOUCH_IDLE);
                    
                    // Remember where we just put down. (0th pointer)
                    lastTouchX = (int)event.getX(0);
                    
                    //Remember the cell index that is under the first finger just now.
                    y = (int)event.getY(0);
                    // A down on a cell becomes a tap candidate in KEY_SELECT; a down on padding,
                    // the inset or an empty slot starts dragging at once, and entering DRAGGING
                    // provides the tracker used just below.
                    focusedCellIndex = cellIndexAt(lastTouchX, y);
                    
                    //Check if the first finger just now was not on a valid grid cell.
                    if (focusedCellIndex < 0)
                    {
                        setTouch(TOUCH_DRAGGING);
                        
                        //Determine velocity;
                        velocityTracker.addMovement(event);
                    }
                    else
                    {
                        setTouch(TOUCH_KEY_SELECT);
                    }
                    break;
                    
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // ACTION_CANCEL shares this path but never selects; a drag still flings on
                    // cancel.
                    switch (touchMode)
                    {
                        case TOUCH_KEY_SELECT:
                            if (actionMasked == MotionEvent.ACTION_UP)
                                selectItem(focusedCellIndex);
                            
                            break;
                            
                        case TOUCH_DRAGGING:
                            // This velocity read has to come before the setTouch(TOUCH_IDLE) that
                            // ends this case, because leaving DRAGGING recycles the tracker.
                            if (velocityTracker != null)
                            {
                                velocityTracker.addMovement(event);
                                // Velocity is in pixels per second and capped at the system
                                // maximum. Example: a finger moving right at 1500 px/s gives velX
                                // -1500, flinging toward offset 0; anything strictly between
                                // -minFlingVelocity and minFlingVelocity becomes 0 and no fling
                                // starts.
                                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                                
                                //Negate the velocity, since the content scrolls opposite to the finger.
                                float velocityX = -velocityTracker.getXVelocity();
                                
                                //Round the velocity to the nearest integer.
                                int velX = Math.round(velocityX);
                                
                                //Check if the velocity falls short of the minimum.
                                if ((-minFlingVelocity < velX) && (velX < minFlingVelocity))
                                    velX = 0;
                                
                                if (velX != 0)
                                {
                                    int scrollX = getScrollX();
                                    
                                    setAutoScrolling(true);
                                    // The fling is bounded to 0..maxScrollX and fixed at 0
                                    // vertically; computeScroll applies its positions while
                                    // autoScrolling is true.
                                    scroller.fling(scrollX, 0, velX, 0, 0, maxScrollX, 0, 0);
                                }
                            }
                            
                            break;
                    }
                    
                    //Reset the touch behavior.
                    setTouch(TOUCH_IDLE);
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                    switch (touchMode)
                    {
                        case TOUCH_KEY_SELECT:
                            // A finger that started on a cell turns into a drag once its
                            // horizontal travel exceeds touchSlop, and only the excess is
                            // scrolled. Example with touchSlop 8: moving 20 px left gives 20,
                            // trimmed to 12, so the offset grows by 12.
                            boolean startDrag = false;
                            
                            // The 0th pointer was moved.
                            touchX = (int)event.getX(0);
                            
                            //Get the difference between original position and moved position.
                            x = Math.round(lastTouchX - touchX);
                            
                            //Ignore minor motion.
                            if (x > touchSlop)
                            {
                                x -= touchSlop;
                            }
                            else if (x < -touchSlop)
                            {
                                x += touchSlop;
                            }
                            else
                            {
                                x = 0;
                            }
                            
                            if (x != 0)
                            {
                                startDrag = true;
                                
                                //Save the new position.
                                lastTouchX = touchX;
                                
                                //Scroll the difference.
                                int scrollX = getScrollX();
                                scrollX += x;
                                
                                scrollToX(scrollX);
                            }
                            
                            //Check if the motion is big enough to be a drag.
                            if (startDrag)
                            {
                                // Entering DRAGGING obtains the tracker, so its first sample comes
                                // after the scroll already applied; lastTouchX was moved so the
                                // next event measures from here.
                                setTouch(TOUCH_DRAGGING);
                                
                                //Determine velocity.
                                velocityTracker.addMovement(event);
                                
                                break;
                            }
                            
                            //Get the currently touched cell index.
                            y = (int)event.getY(0);
                            // x is reused to hold a cell index. lastTouchX is still the down
                            // position here, so this catches vertical movement into another slot
                            // or off the grid, which cancels the tap by going idle; later moves
                            // and the up event then do nothing.
                            x = cellIndexAt(lastTouchX, y);
                            
                            //Check if the focused cell index has changed.
                            if (focusedCellIndex != x)
                            {
                                //This will reset the touch mode to IDLE, because it is not a click motion.
                                setTouch(TOUCH_IDLE);
                            }
                            break;
                            
                        // Once dragging, every move scrolls by the full finger delta with no slop
                        // and feeds the tracker for the fling on release.
                        case TOUCH_DRAGGING:
                            // The 0th pointer was moved.
                            touchX = (int)event.getX(0);
                            
                            //Get the difference between original position and moved position.
                            x = Math.round(lastTouchX - touchX);
                            
                            //Save the new position.
                            lastTouchX = touchX;
                            
                            //Scroll the difference.
                            int scrollX = getScrollX();
                            scrollX += x;
                            
                            scrollToX(scrollX);
                            
                            //Determine velocity.
                            velocityTracker.addMovement(event);
                            
                            //Redraw after scrolling.
                            postInvalidate();
                            break;
                    }
                    break;
            }
        }
        catch (Throwable e)
        {
            // Exceptions are swallowed and the event is still consumed, so the view keeps
            // receiving the rest of the gesture.
            ;
        }
        
        //Consume all touch events.
        return true;
    }
    
    /*
     * OVERRIDE KEY METHODS
     * 
     */
    
    private boolean focusFromDirection(int direction)
    {
        // Starts from the top-left point of the viewport, the top-right for backward or left, or
        // the bottom-left for up; cellIndexAt adds the scroll offset, so the result is the visible
        // cell at that point. A point with no item, such as in a partly filled last column, falls
        // back to the last item, which is -1 when there are none.
        int x = getPaddingLeft() + leftInset;
        int y = getPaddingTop();
        
        if ((direction == View.FOCUS_BACKWARD) || (direction == View.FOCUS_LEFT))
        {
            x += viewportWidth - 1;
        }
        else if (direction == View.FOCUS_UP)
        {
            y += viewportHeight - 1;
        }
        
        //Other directions start at the top-left cell.
        focusedCellIndex = cellIndexAt(x, y);
        
        if (focusedCellIndex < 0)
            focusedCellIndex = itemsCount - 1;
        
        // The result is always true, so callers that store it treat the key as consumed.
        return true;
    }
    
    /**
     * The result goes back through onKeyPreIme: true consumes the key, false lets it continue,
     * which happens when a move is clamped at an edge or a selection hits an invalid index.
     */
    private boolean moveSelectionByKey(int motionX, int motionY, KeyEvent event)
    {
        boolean motionCapped = true;
        
        //Check for states that should intercept all motion.
        switch (touchMode)
        {
            // The first key while idle or dragging only enters key-select mode and focuses the
            // top-left visible cell, consuming the key without moving or selecting.
            case TOUCH_IDLE:
                setAutoScrolling(false);
                touchMode = TOUCH_KEY_SELECT;
                focusFromDirection(View.FOCUS_DOWN);
                
                //Clear the redraw flag and redraw.
                needsInvalidate = false;
                postInvalidate();
                
                return true;
                
            case TOUCH_DRAGGING:
                // touchMode is changed directly here rather than through setTouch, so the drag's
                // tracker is recycled by hand.
                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                
                touchMode = TOUCH_KEY_SELECT;
                focusFromDirection(View.FOCUS_DOWN);
                
                //Clear the redraw flag and redraw.
                needsInvalidate = false;
                postInvalidate();
                
                return true;
                
            case TOUCH_KEY_SELECT:
                //Check if the focused element should be pressed.
                boolean select = ((motionX == 0) && (motionY == 0));
                int times;
                
                // ACTION_MULTIPLE applies a move repeat-count times in one step, while a selection
                // under it still happens once.
                if (event.getAction() != KeyEvent.ACTION_MULTIPLE)
                {
                    //ACTION_DOWN or ACTION_UP, not a multiple action event.
                    if (event.getAction() != (select ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN))
                    {
                        //Only react to the ACTION_UP if a selection will be performed, 
                        //only react to the ACTION_DOWN if a movement will be performed.
                        needsInvalidate = select;
                        postInvalidate();
                        
                        return true;
                    }
                    
                    //Perform the selection/movement only once.
                    times = 1;
                }
                else
                {
                    //ACTION_MULTIPLE
                    times = event.getRepeatCount();
                }
                
                if (select)
                {
                    motionCapped = selectItem(focusedCellIndex);
                }
                else
                {
                    // With no focused cell, a move only restores focus to the top-left visible
                    // cell.
                    if (focusedCellIndex < 0)
                    {
                        //Force focus first item.
                        motionCapped = focusFromDirection(View.FOCUS_DOWN);
                    }
                    else
                    {
                        //Modify the motion by the number of times to move.
                        motionX *= times;
                        motionY *= times;
                        
                        //Only perform a cell selection action if there is motion to process.
                        if ((motionX != 0) || (motionY != 0))
                        {
                            if (focusedCellIndex < 0)
                            {
                                motionCapped = false;
                            }
                            else
                            {
                                //@formatter:off
                                int columnIndex     = focusedCellIndex % 3;
                                int rowIndex        = focusedCellIndex / 3;
                                
                                int newColumnIndex  = columnIndex + motionX;
                                int newRowIndex     = rowIndex + motionY;
                                
                                // Each axis is clamped on its own and any clamp clears
                                // motionCapped, so a press against an edge keeps focus at the edge
                                // and leaves the key unconsumed.
                                if (newColumnIndex < 0)
                                {
                                    motionCapped = false;
                                    newColumnIndex = 0;
                                }
                                else if (newColumnIndex < 3)
                                {
                                    motionCapped = true;
                                }
                                else
                                {
                                    motionCapped = false;
                                    newColumnIndex = 2;
                                }
                                
                                if (newRowIndex < 0)
                                {
                                    motionCapped = false;
                                    newRowIndex = 0;
                                }
                                else
                                {
                                    // maxRow is the column count rounded up, for example 4 for 10
                                    // items.
                                    int maxRow = ((itemsCount + 2) / 3);
                                    
                                    if (newRowIndex >= maxRow)
                                    {
                                        motionCapped = false;
                                        newRowIndex = maxRow - 1;
                                    }
                                }
                                
                                int cellIndex = newRowIndex * 3 + newColumnIndex;
                                
                                // A target in the partly filled last column snaps to the last item
                                // and leaves the key unconsumed. Example with 10 items: index 8
                                // plus one step right gives column 3, slot 2, index 11, so focus
                                // moves to 9 and false is returned.
                                if (cellIndex >= itemsCount)
                                {
                                    focusedCellIndex = itemsCount - 1;
                                    motionCapped = false;
                                }
                                else
                                {
                                    focusedCellIndex = cellIndex;
                                }
                                
                                //Check if the cell index is valid after movement modification.
                                if ((focusedCellIndex >= 0) && (focusedCellIndex < itemsCount))
                                {
                                    //Get the x of the focused cell's column.
                                    int cellX = (focusedCellIndex / 3) * cellWidth;
                                    // cellX is the focused column's content x, and dx is the
                                    // smallest shift that brings that column fully into view.
                                    // Example with cellWidth 100, viewportWidth 300 and offset 0:
                                    // column 3 spans 300 to 400, so dx is 100.
                                    int scrollX = getScrollX();
                                    int dx = 0;
                                    
                                    //Check if the focused cell is left of the first visible cell.
                                    if (cellX < scrollX)
                                    {
                                        //Scroll the cell into view.
                                        dx = cellX - scrollX;
                                    }
                                    else
                                    {
                                        int cellRight = (cellX + cellWidth);
                                        int scrollRight = (viewportWidth + scrollX);
                                        
                                        //Check if the focused cell is right of the last visible cell.
                                        if (cellRight > scrollRight)
                                        {
                                            //Scroll the cell into view.
                                            dx = cellRight - scrollRight;
                                        }
                                    }
                                    
                                    if (dx != 0)
                                    {
                                        // A running animation gets a new end point instead of a
                                        // restart, so repeated keys extend one scroll; that end is
                                        // not clamped here, but scrollToX clamps each applied
                                        // step.
                                        if (scroller.isFinished())
                                        {
                                            setAutoScrolling(true);
                                            scroller.startScroll(scrollX, 0, dx, 0);
                                        }
                                        else
                                        {
                                            scroller.setFinalX(scrollX + dx);
                                            scroller.setFinalY(0);
                                        }
                                    }
                                }
                                //@formatter:on
                            }
                        }
                    }
                }
                break;
        }
        
        //Clear the redraw flag and redraw.
        needsInvalidate = false;
        // The redraw shows the moved focus or the new selection.
        postInvalidate();
        return motionCapped;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        try
        {
            // Left and right pass (0, ±1), changing the on-screen column; up and down pass (±1,
            // 0), changing the slot within a column. Handling them in onKeyPreIme acts on the keys
            // before an input method receives them.
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return moveSelectionByKey(0, -1, event);
                
                case KeyEvent.KEYCODE_DPAD_UP:
                    return moveSelectionByKey(-1, 0, event);
                    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return moveSelectionByKey(0, 1, event);
                    
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return moveSelectionByKey(1, 0, event);
                    
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    return moveSelectionByKey(0, 0, event);
            }
        }
        catch (Throwable e)
        {
            ;
        }
        
        // Other keys, and any exception, are left unconsumed.
        return false;
    }
    
    /*
     * OVERRIDE FOCUS METHODS
     * 
     */
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        
        try
        {
            // Gaining focus shows the focus highlight on the cell picked from the entry direction;
            // losing it goes idle, hiding the highlight and recycling a tracker held by a drag.
            if (gainFocus == true)
            {
                touchMode = TOUCH_KEY_SELECT;
                focusFromDirection(direction);
                
                //Clear the redraw flag and redraw.
                needsInvalidate = false;
                postInvalidate();
            }
            else
            {
                setTouch(TOUCH_IDLE);
            }
        }
        catch (Throwable e)
        {
            ;
        }
    }
    
    /*
     * OVERRIDE DRAW METHODS
     * 
     */
    
    @Override
    public void computeScroll()
    {
        super.computeScroll();
        
        try
        {
            // While a fling or key scroll runs, each call applies the scroller's current x through
            // the clamp, and autoScrolling turns false once the scroller reports it has finished.
            if (autoScrolling)
            {
                autoScrolling = scroller.computeScrollOffset();
                
                if (autoScrolling)
                    scrollToX(scroller.getCurrX());
            }
        }
        catch (Throwable e)
        {
            ;
        }
    }
    
    /*
     * OVERRIDE SCROLL METHODS
     * 
     */
    
    @Override
    protected int computeHorizontalScrollExtent()
    {
        // Extent and range feed the framework scrollbar; the range equals the content width when
        // content is wider than the viewport and the viewport width otherwise.
        return viewportWidth;
    }
    
    @Override
    protected int computeHorizontalScrollRange()
    {
        return viewportWidth + (maxScrollX);
    }
    
    @Override
    protected void onScrollChanged(int horizontalOrigin, int verticalOrigin, int newHorizontalOrigin, int newVerticalOrigin)
    {
        // In View.onScrollChanged the first argument is the new horizontal offset.
        super.onScrollChanged(horizontalOrigin, verticalOrigin, newHorizontalOrigin, newVerticalOrigin);
        
        try
        {
            // Stores the offset as a fraction of maxScrollX; at or past the end it is 1, and with
            // no scroll range it is 0, which also keeps the division from running with a zero
            // divisor. Example: offset 150 of a maximum 300 gives 0.5.
            if (horizontalOrigin < maxScrollX)
                scrollFraction = ((float)horizontalOrigin) / maxScrollX;
            else
                scrollFraction = (maxScrollX > 0) ? 1.0f : 0.0f;
        }
        catch (Throwable e)
        {
            ;
        }
    }
    
    /* 
     * OVERRIDE MODEL METHODS
     * 
     */
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        try
        {
            // Rebuilds the whole layout from the new size: padded viewport, square cells a third
            // of the padded height, a centring inset, item count and scroll limit, then restores a
            // scroll position.
            int diff;
            int scrollX;
            
            //Determine the usable width.
            viewportWidth = w;
            viewportWidth -= getPaddingLeft();
            viewportWidth -= getPaddingRight();
            
            viewportHeight = h;
            viewportHeight -= getPaddingTop();
            viewportHeight -= getPaddingBottom();
            
            //Cells are square, three to a column.
            cellWidth = cellHeight = (viewportHeight / 3);
            
            //Center the x coordinate of the first cell.
            diff = (viewportWidth % cellWidth);
            // The width that cannot hold a whole cell is halved into the left inset. Example: a
            // padded 1050 by 300 area gives cells of 100, a remainder of 50, an inset of 25 and a
            // viewport of 1000.
            leftInset = diff >> 1;
            
            //Normalize the viewport width to the item width.
            viewportWidth -= diff;
            
            // The count is reread here, so a size change also picks up a new style count.
            itemsCount = getItemsCount();
            
            //Calculate the maximum scroll X.
            w = itemsCount / 3;
            
            // Columns are rounded up; with 10 items and cells of 100 the content is 400 wide, so a
            // 300 viewport gives maxScrollX 100 and a 1000 viewport gives 0.
            if ((itemsCount % 3) != 0)
                w++;
            
            w *= cellWidth;
            
            maxScrollX = (w > viewportWidth) ? (w - viewportWidth) : 0;
            
            // Before any scroll has happened, the offset is chosen from the selected item: a
            // selected column left of the current offset moves to the left edge, one crossing the
            // right edge is aligned to it, and otherwise the offset returns to 0.
            if (Float.isNaN(scrollFraction))
            {
                scrollX = 0;
                
                //Get the x position of the currently selected cell.
                if ((selectedItemIndex >= 0) && (selectedItemIndex < itemsCount))
                {
                    scrollX = (selectedItemIndex / 3) * cellWidth;
                    
                    //Get the x position of the current scroll offset.
                    int oldScrollX = getScrollX();
                    
                    //Check if the selected cell is not left of the current scroll offset.
                    if (scrollX >= oldScrollX)
                    {
                        //Check if the selected cell is now out of the right edge.
                        diff = (scrollX + cellWidth);
                        
                        if (diff > (oldScrollX + viewportWidth))
                            scrollX = diff - viewportWidth;
                        else
                            scrollX = 0;
                    }
                }
            }
            else
            {
                //The original viewport was changed, try to best-fit the previous contents according to the scroll fraction.
                scrollX = (int)(maxScrollX * scrollFraction);
            }
            
            // On the fraction path, 0.5 with a new maxScrollX of 400 restores offset 200. The
            // clamp keeps the result in range, and going idle ends any gesture or focus highlight
            // tied to the old layout.
            scrollToX(scrollX);
            setTouch(TOUCH_IDLE);
        }
        catch (Throwable e)
        {
            ;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        try
        {
            //Clear the canvas.
            canvas.drawARGB(0, 0, 0, 0);
            
            //@formatter:off
            int cellPadding     = (int)(6.0f * density);
            // Each style preview is inset by 6 density units on every side, while the highlights
            // below fill the whole cell.
            int leftPadding     = cellPadding;
            int rightPadding    = cellPadding;
            int topPadding      = cellPadding;
            int bottomPadding   = cellPadding;
            //@formatter:on
            
            //Calculate the range of the cells that fall in the viewport.
            int scrollX = getScrollX();
            // Visible range in column-major order, from the first slot of the column at the offset
            // to three items past the column at the right edge, capped at the last item. Example
            // with cellWidth 100, viewport 300 and offset 150: indexes 3 to 15, with anything
            // off-screen cut by the clip; with no items the cap gives -1 and nothing draws.
            int firstVisibleCellIndex = ((scrollX / cellWidth) * 3);
            int lastVisibleCellIndex = (((viewportWidth + scrollX) / cellWidth) * 3) + 3;
            
            if (lastVisibleCellIndex >= itemsCount)
                lastVisibleCellIndex = itemsCount - 1;
            
            // The canvas handed to onDraw is already shifted by the scroll offset, so cells are
            // placed at content x and the viewport clip adds scrollX to stay on screen.
            int cellLeft = getPaddingLeft() + leftInset;
            int cellTop = getPaddingTop();
            
            //@formatter:off
            cellRect.left           = cellLeft + scrollX;
            cellRect.right          = cellRect.left + viewportWidth;
            cellRect.top            = cellTop;
            cellRect.bottom         = cellRect.top + viewportHeight;
            
            canvas.save();
            // This outer clip keeps previews out of the padding and the centring inset while
            // scrolled.
            canvas.clipRect(cellRect);
            {
                for (int cellIndex = firstVisibleCellIndex; cellIndex <= lastVisibleCellIndex; cellIndex++)
                {
                    cellLeft = getPaddingLeft() + leftInset + cellWidth * (cellIndex / 3);
                    cellTop = getPaddingTop() + cellHeight * (cellIndex % 3);
                    int cellRight =cellLeft + cellWidth;
                    int cellBottom = cellTop + cellHeight; 
                    
                    cellRect.left       = cellLeft + leftPadding;
                    cellRect.right      = cellRight - rightPadding;
                    cellRect.top        = cellTop + topPadding;
                    cellRect.bottom     = cellBottom - bottomPadding;
                    
                    canvas.save();
                    // Each preview is clipped to its padded cell, and a failure in one style is
                    // caught so the remaining cells still draw.
                    canvas.clipRect(cellRect);
                    {
                        try
                        {
                            GridSupport.drawStyle(canvas, cellPaint, cellRect, cellIndex, showHeaders, showTotals, stripeRows, stripeCols);
                        }
                        catch (Throwable e)
                        {
                            ;
                        }
                    }
                    canvas.restore();
                    
                    // The selection highlight is drawn first and the focus highlight over it, so a
                    // cell that is both shows both fills; focus appears only in key-select mode,
                    // which includes a finger resting on a cell.
                    if (cellIndex == selectedItemIndex)
                    {
                        highlightPaint.setStyle(Paint.Style.FILL);
                        highlightPaint.setColor(0x284A943D);
                        
                        canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, highlightPaint);
                    }
                    
                    if ((cellIndex == focusedCellIndex) && (touchMode == TOUCH_KEY_SELECT))
                    {
                        highlightPaint.setStyle(Paint.Style.FILL);
                        highlightPaint.setColor(0x33788077);
                        
                        canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, highlightPaint);
                    }
                }
            }
            canvas.restore();
            //@formatter:on
        }
        catch (Throwable e)
        {
            ;
        }
    }
}
