/*
 * An EditText for a nine-cell key made of four cells, a separator and four more cells, shown in
 * gray monospace text with two underlines under the outer groups. The user can only place a
 * cursor, never select a range. Each edit is handled in two passes by spanTextWatcher. On the
 * first pass, onTextChanged marks the edited position with one of two private span markers, and
 * afterTextChanged rebuilds the text around that marker and calls setText. On the second pass, the
 * marker travels with the rebuilt text, so onTextChanged finds it, moves the cursor there and
 * removes it. Text of nine or more characters takes the overwrite path through firstSpanMarker,
 * and shorter text takes the re-padding path through separatorSpanMarker.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.officeCommon.R;

public class ActivationKeyEditText extends AppCompatEditText {

    private Paint underlinePaint = new Paint();
    private Rect drawingRect = new Rect();
    /**
     * These are static and so shared by every instance, but onDraw recomputes both from the
     * current view's bounds right before it uses them.
     */
    private static float underlineOffset;
    private static float underlineLength;

    public ActivationKeyEditText(Context context) {
        super(context);
        setup();
    }

    public ActivationKeyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ActivationKeyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * @see android.widget.TextView#onSelectionChanged(int, int)
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Any range selection collapses to its start. Together with selectionCallback, this leaves
        // the user with a plain cursor.
        super.onSelectionChanged(selStart, selEnd);
        if (selStart != selEnd) {
            setSelection(selStart);
        }
    }

    private void setup() {
        setTextColor(Color.GRAY);
        setTypeface(Typeface.MONOSPACE);
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setLetterSpacing(0.5f);
        // Builds the template of four empty cells, the separator at index 4 and four more empty
        // cells, for nine characters in all. fullEntered is therefore true from the start, so
        // typing overwrites cells instead of growing the text.
        setText("    " + getSeparatorCode() + "    ");
        // Replaces the filter list with a single upper-casing filter, so typed letters are stored
        // in capitals.
        setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        setBackgroundResource(android.R.color.transparent);

        // On API 23 and later the theme-aware getColor overload is used, and the older
        // single-argument form is used below that.
        underlinePaint.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.fb_blue, null) : getResources().getColor(R.color.fb_blue));

        // Scales the underline stroke with screen density. For example, a density of 3 gives a
        // stroke of 2 * 3 + 0.5 = 6.5 px.
        float offset = getContext().getResources().getDisplayMetrics().density;
        underlinePaint.setStrokeWidth(2 * offset + 0.5f);

        // Takes focus and puts the cursor in the first cell so the user can type at once.
        requestFocus();

        setSelection(0);

        // Returning false from onCreateActionMode stops the selection toolbar from ever opening.
        setCustomSelectionActionModeCallback(selectionCallback);

        addTextChangedListener(spanTextWatcher);
    }

    ActionMode.Callback selectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };


    private TextWatcher spanTextWatcher = new TextWatcher() {
        // These objects have no behaviour of their own; they only serve as span keys that mark a
        // position across the two passes.
        Object firstSpanMarker = new Object();
        Object separatorSpanMarker = new Object();


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                Editable editable = getEditableText();
                if (TextUtils.isEmpty(editable))
                    return;
                // A typed character in a full template makes the text ten long, while a deletion
                // makes it eight. This flag picks the overwrite path or the re-padding path.
                boolean fullEntered = editable.length() >= 9;
                int firstSpanCursor = editable.getSpanStart(firstSpanMarker);
                int separatorSpanCursor = editable.getSpanStart(separatorSpanMarker);

                boolean firstSpanCursorFound = firstSpanCursor != -1;
                boolean separatorSpanCursorFound = separatorSpanCursor != -1;
                // A marker is present only on the second pass, after afterTextChanged has called
                // setText. In that case the cursor is moved and the marker is dropped. Returning
                // here leaves no marker, so afterTextChanged does nothing on that pass.
                if (firstSpanCursorFound || separatorSpanCursorFound){
                    if (firstSpanCursorFound){

                        int firstEnt = editable.getSpanEnd(firstSpanMarker);
                        int firstDef = editable.getSpanStart(firstSpanMarker);
                        // A span longer than one character is the end-of-text case, so the cursor
                        // goes to index 9, the end of the template.
                        if (firstEnt - firstDef > 1)
                            setSelection(9);
                        else
                            setSelection(firstSpanCursor);
                        editable.removeSpan(firstSpanMarker);
                    }
                    if(separatorSpanCursorFound){

                        int sepEnt = editable.getSpanEnd(separatorSpanMarker);
                        int sepDef = editable.getSpanStart(separatorSpanMarker);

                        // A wide span means the deletion was at the end of the text, so the cursor
                        // goes to the span end, which is the cell that was freed.
                        if (sepEnt - sepDef > 1)
                            setSelection(sepEnt);
                        else
                            setSelection(separatorSpanCursor);

                        editable.removeSpan(separatorSpanMarker);
                    }
                    return;
                }

                // no span yet: mark the changed position
                if (fullEntered){
                    // start 9 means the character was typed after the last cell. For example,
                    // typing at the end of "ABCD" + separator + "EFGH" gives length 10 with start
                    // 9. The span then covers 0..9, and that width tells afterTextChanged to drop
                    // index 9.
                    if (start == 9){
                        setSpanInRange(editable, firstSpanMarker, 0, editable.length() - 1);
                    }
                    else {
                        // Marks the character just after the typed one, which afterTextChanged
                        // then deletes. For example, typing X at 0 into the blank template gives
                        // ten characters with a span of 1..2, so the old empty cell at 1 is
                        // removed.
                        setSpanInRange(editable, firstSpanMarker, start + 1, start + 2);
                    }
                }
                else{
                    // A deletion at the very end spans the whole text. The other branch marks only
                    // the deleted position.
                    if (start == editable.length()){
                        setSpanInRange(editable, separatorSpanMarker, 0, editable.length());
                    }
                    else {
                        setSpanInRange(editable, separatorSpanMarker, start, start + 1);
                    }
                }


            } catch (Throwable t) {
                UiUtils.handleError(t);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            try {
                int firstSpanStart = s.getSpanStart(firstSpanMarker);
                int firstSpanEnd = s.getSpanEnd(firstSpanMarker);

                int separatorSpanStart = s.getSpanStart(separatorSpanMarker);
                int separatorSpanEnd = s.getSpanEnd(separatorSpanMarker);

                if (firstSpanStart >= 0) {
                    // All changes are made on a copy and installed in one step by setText, so the
                    // watcher is not re-entered part way through the rebuild.
                    SpannableStringBuilder changed = new SpannableStringBuilder(s);

                    // Records the character being overwritten, then removes one character. With a
                    // wide span that is the extra character at the span end, and otherwise it is
                    // the character at the span start.
                    String delete = changed.charAt(firstSpanStart) + "";
                    if(firstSpanEnd - firstSpanStart > 1)
                        changed.delete(firstSpanEnd, firstSpanEnd + 1);
                    else
                        changed.delete(firstSpanStart, firstSpanStart + 1);

                    // If the overwrite hit the separator, the typed character moves past it.
                    // Trace: typing X at 4 into "ABCD" + separator + blanks marks 5..6. The
                    // separator at 5 is deleted, then reinserted at 4, and the blank at 6 is
                    // removed. The result is "ABCD", the separator, X and three blanks.
                    if ((delete).equals(("" + getSeparatorCode()))){
                        changed.insert(firstSpanStart-1,getSeparatorCode());
                        firstSpanStart++;
                        changed.delete(firstSpanStart,firstSpanStart+1);
                    }

                    // A marker past the end becomes a wide span, which sends the cursor to index
                    // 9. Otherwise, a separator at the marker is stepped over so that the cursor
                    // lands after it. For example, typing at 3 puts the cursor at 5.
                    if (firstSpanStart >= changed.length())
                        setSpanInRange(changed, firstSpanMarker, 0, changed.length() - 1);
                    else {
                        // skip over the separator
                        if (getSeparatorCode().equals("" + changed.charAt(firstSpanStart)))
                            firstSpanStart++;

                        if(firstSpanEnd - firstSpanStart > 1)
                            setSpanInRange(changed, firstSpanMarker, firstSpanStart, firstSpanEnd);
                        else
                            setSpanInRange(changed, firstSpanMarker, firstSpanStart, firstSpanStart + 1);
                    }


                    // Installing the rebuilt text starts the second pass, which moves the cursor
                    // to the marker.
                    setText(changed);
                }
                else if(separatorSpanStart >= 0){

                    SpannableStringBuilder changed = new SpannableStringBuilder(s);

                    // While the separator survives, an empty cell is inserted where the character
                    // was removed, so the text goes back to nine characters. For a deletion at the
                    // end, the cell is added at the end.
                    if (changed.toString().contains(getSeparatorCode())){
                        if(separatorSpanEnd - separatorSpanStart > 1)
                            changed.insert(separatorSpanEnd, "" + getEmptyCharCode());
                        else
                            changed.insert(separatorSpanStart, "" + getEmptyCharCode());
                    }
                    else{
                        // The separator itself was deleted. It is put back, and the cell before it
                        // is blanked instead. Trace: a backspace just after the separator in
                        // "ABCD" + separator + "EFGH" gives "ABCDEFGH" with a span of 4..5. That
                        // becomes "ABC", a blank, the separator and "EFGH", with the cursor at 3.
                        changed.insert(separatorSpanStart, ""+getSeparatorCode());
                        if (separatorSpanStart > 0)
                            changed.replace(separatorSpanStart - 1,separatorSpanStart,"" + getEmptyCharCode());
                        separatorSpanStart--;
                        separatorSpanEnd--;
                    }

                    // This clamp covers a separator deletion at index 0, where the decrement above
                    // would go negative.
                    if (separatorSpanStart < 0) separatorSpanStart = 0;
                    if(separatorSpanEnd - separatorSpanStart > 1)
                        setSpanInRange(changed, separatorSpanMarker, 0, changed.length() - 1);
                    else
                        setSpanInRange(changed, separatorSpanMarker, separatorSpanStart, separatorSpanStart + 1);

                    setText(changed);
                }
            } catch (Throwable t) {
                UiUtils.handleError(t);
            }
        }
    };

    // Sets the span after clamping its range to the bounds of the text
    private static void setSpanInRange(Editable editable, Object span, int start, int end) {
        // For non-empty text, this keeps the span inside the text and at least one character wide.
        // For example, start 12 and end 12 on nine characters become 8..9.
        if (start < 0) start = 0;
        if (start > editable.length() - 1) start = editable.length() - 1;
        if (end <= start) end = start + 1;

        editable.setSpan(span, start, editable.length() < end ? editable.length() : end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * This is the blank-cell character. It matches the four-character padding built in setup.
     */
    public static String getEmptyCharCode(){
        return " ";
    }

    /**
     * This single character both builds the template and is how the watcher recognises separator
     * edits.
     */
    public static String getSeparatorCode(){
        return "\u2014";
    }


    /**
     * Turns off the TextView's suggestion popups for key entry.
     */
    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * @see android.widget.TextView#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        getDrawingRect(drawingRect);
        // Raises the underlines 15% of the view height above its bottom edge.
        underlineOffset = (drawingRect.bottom - drawingRect.top) * 0.15f;
        // Each underline spans four ninths of the width, leaving the middle ninth under the
        // separator. For example, a width of 900 gives lines over 0..400 and 500..900.
        underlineLength = ((drawingRect.right - drawingRect.left))/ 9f * 4;

        // draw the first underline
        canvas.drawLine(drawingRect.left, drawingRect.bottom - underlineOffset, drawingRect.left + underlineLength,
                drawingRect.bottom - underlineOffset, underlinePaint);
        canvas.drawLine(drawingRect.right - underlineLength, drawingRect.bottom - underlineOffset, drawingRect.right,
                drawingRect.bottom - underlineOffset, underlinePaint);
    }

}
