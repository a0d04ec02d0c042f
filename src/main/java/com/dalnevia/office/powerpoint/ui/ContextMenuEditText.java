/*
 * An EditableTextView that hands cut, copy, paste and drag events to a ContextMenuEditTextListener
 * when one is set. Cut and copy first ask the listener whether they are allowed, and paste reads a
 * ClipboardUnit for the document and gives it to the listener. Drag actions reach the listener,
 * and drops are kept from the base view.
 */
package com.dalnevia.office.powerpoint.ui;

import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;

import com.fenlerel.clipboard.ClipboardUnit;
import com.fenlerel.clipboard.ClipboardUnitFactory;
import com.fenlerel.edittext.EditableTextView;

import java.io.IOException;

/**
 * The text view of a shape being edited: cut, copy and paste (from its menu or Ctrl+X/C/V) and
 * drags of its text go to the editor of the presentation's text, which keeps the text's look.
 */
public class ContextMenuEditText extends EditableTextView
{
    /** What the editor does with the view's cut, copy, paste and drags. */
    public interface ContextMenuEditTextListener
    {
        boolean canCut();

        boolean canCutOrCopy(boolean cut);

        boolean canPaste();

        void copyToClipboard(boolean cut);

        ClipData createClipData();

        void pasteClipboardUnit(ClipboardUnit clipboardUnit, int type);

        void onDropData(ClipData data, Object dragStartedBy);

        void onDragStarted(DragEvent event);

        void onDrop(DragEvent event);

        void onDragMoved(DragEvent event);

        void onDragEnded(DragEvent event);

        void searchSelectedText();

        void shareSelectedText();

        void showTextDialog(Object id);

        /** The view let go of its text: the editor's view shows again. */
        void restoreViewer();
    }

    /**
     * Null until setCutCopyPasteListener; while null, menu items and drags act as in the base
     * view.
     */
    private ContextMenuEditTextListener listener;
    /** The presentation the pasted content is read for. */
    public org.apache.poi.hslf.usermodel.SlideShow document;

    public ContextMenuEditText(Context context)
    {
        super(context);
    }

    public ContextMenuEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ContextMenuEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setCutCopyPasteListener(ContextMenuEditTextListener listener)
    {
        this.listener = listener;
    }

    public ContextMenuEditTextListener getCutCopyPasteListener()
    {
        return listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id)
    {
        if (listener == null)
            return super.onTextContextMenuItem(id);
        switch (id)
        {
            case android.R.id.cut:
                // A refused cut or copy still returns true, so the base view never cuts or copies
                // on its own.
                if (listener.canCut())
                    listener.copyToClipboard(true);
                return true;
            case android.R.id.copy:
                if (listener.canCutOrCopy(false))
                    listener.copyToClipboard(false);
                return true;
            case android.R.id.paste:
            // Both paste items take the same path; plain-text pasting is not told apart.
            case android.R.id.pasteAsPlainText:
                paste();
                return true;
            default:
                return super.onTextContextMenuItem(id);
        }
    }

    /** Pastes what the clipboard holds, through the editor. */
    public void paste()
    {
        // Needs a listener set; the menu reaches this only after the null check in
        // onTextContextMenuItem.
        if (!listener.canPaste())
            return;
        // The factory is opened and read, then always closed in finally; an IOException leaves
        // nothing pasted.
        ClipboardUnitFactory factory = new ClipboardUnitFactory(getContext(), document);
        try
        {
            factory.open();
            ClipboardUnit unit = factory.readUnit();
            // A null unit means nothing to paste; the type is passed as 0.
            if (unit != null)
                listener.pasteClipboardUnit(unit, 0);
        }
        catch (IOException e)
        {
            // nothing to paste
        }
        finally
        {
            factory.close();
        }
    }

    @Override
    public boolean onDragEvent(DragEvent event)
    {
        if (listener != null)
        {
            switch (event.getAction())
            {
                case DragEvent.ACTION_DRAG_STARTED:
                    listener.onDragStarted(event);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    listener.onDragMoved(event);
                    break;
                // onDrop runs first, then onDropData with the clip data and the drag's local
                // state, the value DropHandler compares with its edit text to skip drops from that
                // view; returning true keeps the drop from the base view.
                case DragEvent.ACTION_DROP:
                    listener.onDrop(event);
                    listener.onDropData(event.getClipData(), event.getLocalState());
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    listener.onDragEnded(event);
                    break;
                default:
                    break;
            }
        }
        // Every other action, after the listener, still goes to the base view.
        return super.onDragEvent(event);
    }
}
