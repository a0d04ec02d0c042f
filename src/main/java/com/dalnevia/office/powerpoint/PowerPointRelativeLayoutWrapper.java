/*
 * Relative layout that passes its own focus on to the viewer's focus target and turns Ctrl+Z and
 * Ctrl+Y into undo and redo on the viewer. An optional gesture detector sees touch events in
 * onInterceptTouchEvent without taking them from the children. setPowerPointViewer must be called
 * before focus or key shortcuts reach this layout.
 */
package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class PowerPointRelativeLayoutWrapper extends RelativeLayout {
	
	public PowerPointRelativeLayoutWrapper(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public PowerPointRelativeLayoutWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public PowerPointRelativeLayoutWrapper(Context context) {
		super(context);
		
	}
	
	/**
	 * This stays null until setPowerPointViewer is called, and both onFocusChanged and
	 * dispatchKeyShortcutEvent use it.
	 */
	private PowerPointViewer viewer;
	
	void setPowerPointViewer(PowerPointViewer viewer){
		this.viewer = viewer;
	}

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(gainFocus)
        	viewer.getFocusTarget().requestFocus();
    }

    // Ctrl+Y redoes, Ctrl+Z undoes
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {

    	final int keyCode = event.getKeyCode();
        // Ctrl is masked out so that Ctrl+Z matches. Any other modifier, such as Shift, fails the
        // check, and the event goes to the base class instead.
        final int metaState = event.getMetaState() & ~KeyEvent.META_CTRL_MASK;
        if (KeyEvent.metaStateHasNoModifiers(metaState))
        {
            switch (keyCode)
            {
            	case KeyEvent.KEYCODE_Y:
            		if (viewer.canRedo()){
            			// Each undo or redo step runs between beforeUndoRedo and afterUndoRedo, in
            			// that order.
            			viewer.beforeUndoRedo();
            			viewer.redo();
            			viewer.afterUndoRedo();
            			return true;
            		}
            		// When there is nothing to redo, false leaves the key unhandled rather than
            		// passing it to the base class.
            		return false;
            	case KeyEvent.KEYCODE_Z:
            		if (viewer.canUndo()){
            			viewer.beforeUndoRedo();
            			viewer.undo();
            			viewer.afterUndoRedo();
            			return true;
            		}
            		return false;
            }
            
        }
        
        return super.dispatchKeyShortcutEvent(event);
    }

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
	    		
		super.onKeyShortcut(keyCode, event);
		// Every shortcut key is reported as handled, whatever the base class returns.
		return true;
	}


	private GestureDetector gestureDetector;

	/** Gestures over the whole editor (the text selection's double tap); null for none. */
	public void setGestureDetector(GestureDetector detector) {
		gestureDetector = detector;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		// The detector's result is ignored, so it only watches the events and never intercepts
		// them.
		return super.onInterceptTouchEvent(event);
	}
}
