/*
 * A numeric input widget that pairs an edit field with optional increment and decrement buttons
 * and keeps an int value inside a min–max range. Button clicks and typed text both go through
 * applyValue, which wraps, rejects or switches to the auto value when out of range, and then
 * storeValue, which records the previous value and emptiness; updateText then rewrites the field
 * from the stored state. The text-watcher callbacks validate typed input, set errors and notify
 * the change listener. The textWatcherEnabled and notifyEnabled flags mute that loop while the
 * widget writes text itself. An optional formatter converts between ints and display text, and a
 * long press starts a handler-driven repeat that the buttons stop on release.
 */
package com.fenlerel.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.officeCommon.R;

import java.text.DecimalFormat;

/**
 * Acts as its own listener for text changes, clicks, long clicks, focus, drags and keys, so every
 * input path shares the fields below.
 */
public class NumberPicker extends LinearLayout implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener, View.OnDragListener, View.OnKeyListener {

    /**
     * Converts between stored ints and display text. Callers catch IllegalArgumentException from
     * parse as invalid input, and the rounding option decides how text between steps maps to an
     * int.
     */
    public interface NumberPickerFormatter {
        String format(int value, NumberPickerFormatterChanger.RoundingOptions roundingOptions);
        String format(int value);
        void refresh();
        String getSuffix2();
        int parse(String text, NumberPickerFormatterChanger.RoundingOptions roundingOptions);
    }

    /**
     * Computes the next value for one button step; the result passes through applyValue, so it may
     * fall outside the range and be wrapped or dropped there.
     */
    public interface ValueChanger {
        int decrement(int value);

        int increment(int value);
    }

    private ValueChangeListener changeListener;

    private ErrorMessageListener errorListener;

    /**
     * Found by the timepicker_input id in setupViews, so each layout used must hold a
     * NumberPickerEditText with that id.
     */
    public NumberPickerEditText editText;

    private int minValue;

    private int maxValue;

    /**
     * Last accepted value; it has meaning only while empty is false.
     */
    private int currentValue;

    /**
     * Value before the latest storeValue, reported to the change listener as the old value.
     */
    private int previousValue;

    /**
     * Stays null when the inflated layout has no view with this id; setEnabled checks for that.
     */
    private NumberPickerButton incrementButton;

    private NumberPickerButton decrementButton;

    // Repeats the pressed button's click while it is held down.
    private final Runnable repeatRunnable = new Runnable() {
        // Reschedules itself every repeatDelay ms until NumberPickerButton clears both pressed
        // flags on release; if both flags are set, increment wins.
        public final void run() {
            if (incrementPressed || decrementPressed) {
                final NumberPickerButton button = incrementPressed ? incrementButton : decrementButton;
                onClick(button);
                AppContext.handler.postDelayed(this, repeatDelay);
            }
        }
    };

    /**
     * Set by onLongClick and cleared by NumberPickerButton, which is why it is package-private.
     */
    boolean incrementPressed;

    boolean decrementPressed;

    /**
     * Milliseconds between repeated steps while a button is held; changed by setSpeed.
     */
    private long repeatDelay = 300;

    private NumberPickerFormatter formatter;

    /**
     * When true, the field shows no value and currentValue is ignored for display.
     */
    public boolean empty = true;

    /**
     * Emptiness before the latest storeValue, paired with previousValue for listeners and for
     * setCurrent's redraw check.
     */
    private boolean wasEmpty;

    /**
     * Replaced in setupViews by the default locale's separator; updateText checks it alongside a
     * literal period to spot partly typed decimals.
     */
    private char decimalSeparator = '.';

    private String decimalSeparatorText = ".";

    private String decimalSeparatorSpaced = ". ";

    /**
     * Default step logic until setChanger replaces it.
     */
    private ValueChanger changer = NumberPickerFormatterChanger.createChanger(7);

    /**
     * Cleared while the widget writes the field itself, so onTextChanged does not parse the
     * widget's own output.
     */
    private boolean textWatcherEnabled = true;

    /**
     * Gates the listener call in afterTextChanged. applyValue sets it for each step, and
     * setCurrentWONotify clears it for one update.
     */
    private boolean notifyEnabled = true;

    /**
     * When true, stepping past one end jumps to the other end; when false, the step is dropped.
     */
    private boolean rangeWrap = true;

    /**
     * Optional value shown as the auto string; when set, going below min switches to it instead of
     * wrapping.
     */
    private Integer autoValue;

    /**
     * Mirrors the field's suffix state so storeValue re-shows the suffix only when it is hidden.
     */
    private boolean suffixVisible = true;

    /**
     * Only a drop on the edit field is handled; any other view or action returns false, and so
     * does a drop whose handling throws.
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        if (view.equals(editText) && event.getAction() == DragEvent.ACTION_DROP) {
            // The dropped text replaces the content, so the filters are lifted while the drop is handled.
            try {
                InputFilter[] oldFilters = editText.getFilters();
                editText.setFilters(new InputFilter[0]);
                editText.setText("");
                boolean result = view.onDragEvent(event);
                editText.setFilters(oldFilters);
                return result;
            } catch (Throwable ignore) {
            }
        }

        return false;
    }

    /**
     * Inflates the given layout as the edit field itself, so this form has no buttons and both
     * button fields stay null. A layout whose root is not a NumberPickerEditText is rejected.
     */
    public NumberPicker(Context context, int layout) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layout, this, false);
        if (v instanceof NumberPickerEditText) {
            v.setId(R.id.timepicker_input);
            addView(v);
        } else {
            throw new IllegalArgumentException("Resource not of type NumberPickerEditText");
        }

        setupViews();
    }

    public NumberPicker(final Context context, final AttributeSet attr) {
        this(context, attr, 0);
    }

    public NumberPicker(final Context context) {
        this(context, null);
    }

    /**
     * Inflates the full or compact layout chosen by the layoutType attribute, then wires the
     * children.
     */
    public NumberPicker(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr);

        setupLayout(attr);
        setupViews();
    }

    /**
     * Buttons are wired only when the layout contains them, but the edit field is required. The
     * raw input type allows signed decimal entry.
     */
    private void setupViews() {
        setOrientation(HORIZONTAL);

        View incr = findViewById(R.id.increment);

        if (incr instanceof NumberPickerButton) {
            this.incrementButton = (NumberPickerButton) incr;
            this.incrementButton.setOnClickListener(this);
            this.incrementButton.setOnLongClickListener(this);
            this.incrementButton.setNumberPicker(this);
        }

        View decr = findViewById(R.id.decrement);

        if (decr instanceof NumberPickerButton) {
            this.decrementButton = (NumberPickerButton) decr;
            this.decrementButton.setOnClickListener(this);
            this.decrementButton.setOnLongClickListener(this);
            this.decrementButton.setNumberPicker(this);
        }

        this.editText = (NumberPickerEditText) findViewById(R.id.timepicker_input);
        this.editText.setOnFocusChangeListener(this);
        this.editText.setOnDragListener(this);
        this.editText.setOnKeyListener(this);
        this.editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.editText.addTextChangedListener(this);

        setFocusable(true);

        // Pushes a disabled state from XML down to the child views so they match it.
        if (!isEnabled()) {
            setEnabled(false);
        }

        decimalSeparator = (new DecimalFormat("#.##")).getDecimalFormatSymbols().getDecimalSeparator();
        decimalSeparatorText = String.valueOf(decimalSeparator);
        decimalSeparatorSpaced = String.valueOf(decimalSeparator) + ' ';
    }

    /**
     * Type 1, the default when no attribute is given, selects the full layout and 2 the compact
     * one; any other value leaves layout at 0.
     */
    private void setupLayout(final AttributeSet attr) {
        int layout = 0;
        int type = 1;

        if (attr != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.NumberPicker);
            type = a.getInt(R.styleable.NumberPicker_layoutType, 1);
            a.recycle();
        }

        switch (type) {
        case 1:
            layout = R.layout.number_picker_layout_full;
            break;
        case 2:
            layout = R.layout.number_picker_layout_compact;
            break;
        }

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layout, this, true);

    }

    /**
     * Also toggles focusability, so a disabled picker cannot take focus through its children.
     */
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        this.editText.setEnabled(enabled);

        if (this.incrementButton != null) {
            this.incrementButton.setEnabled(enabled);
            this.incrementButton.setFocusable(enabled);
        }

        if (this.decrementButton != null) {
            this.decrementButton.setEnabled(enabled);
            this.decrementButton.setFocusable(enabled);
        }

        this.editText.setFocusable(enabled);
        this.editText.setFocusableInTouchMode(enabled);
    }

    public void setOnChangeListener(final ValueChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnErrorMessageListener(final ErrorMessageListener listener) {
        this.errorListener = listener;
    }

    /**
     * Formats min with CEIL and max with FLOOR and parses them back, which keeps the range inside
     * values the formatter can display. It then shows the formatter's suffix on the field.
     */
    public void setFormatter(final NumberPickerFormatter formatter) {
        this.formatter = formatter;
        minValue = parseValue(this.formatter.format(minValue, NumberPickerFormatterChanger.RoundingOptions.CEIL));
        maxValue = parseValue(this.formatter.format(maxValue, NumberPickerFormatterChanger.RoundingOptions.FLOOR));
        if (editText != null) {
            editText.setSuffix(this.formatter.getSuffix2());
            editText.setSuffixDrawableVisibility(true);
            this.formatter.refresh();
        }
    }

    public void setChanger(final ValueChanger changer) {
        this.changer = changer;
    }

    public String getSuffix() {
        return formatter != null ? formatter.getSuffix2() : "";
    }

    /**
     * Stores the range, snapped through the formatter when one is set, then clamps a non-empty
     * current value and redraws only if it moved. For example, with range 0–10 and current 15 and
     * no formatter, current becomes 10 and the text is rewritten without forcing.
     */
    public final void setRange(final int min, final int max) {
        this.minValue = min;
        this.maxValue = max;

        if (formatter != null) {
            this.minValue = parseValue(formatter.format(min, NumberPickerFormatterChanger.RoundingOptions.CEIL), NumberPickerFormatterChanger.RoundingOptions.CEIL);
            this.maxValue = parseValue(formatter.format(max, NumberPickerFormatterChanger.RoundingOptions.FLOOR), NumberPickerFormatterChanger.RoundingOptions.FLOOR);
        }

        boolean valueChanged = false;

        if (!empty) {
            if (currentValue < min) {
                currentValue = min;
                valueChanged = true;
            } else if (currentValue > max) {
                currentValue = max;
                valueChanged = true;
            }
        }

        if (valueChanged) {
            updateText(false);
        }
    }

    /**
     * storeValue always makes the picker non-empty, so an empty picker given its previous value
     * still redraws, because empty differs from wasEmpty.
     */
    public void setCurrent(final int newValue) {
        storeValue(newValue);

        if (!isAutoShown() && (currentValue != previousValue || empty != wasEmpty)) {
            updateText(false);
        }
    }

    /**
     * Both flags are off during the call, so the text write neither triggers reparsing nor reaches
     * onValueChanged.
     */
    public void setCurrentWONotify(final int newValue) {
        notifyEnabled = false;
        textWatcherEnabled = false;
        setCurrent(newValue);
        notifyEnabled = true;
        textWatcherEnabled = true;
    }

    /**
     * Hides the suffix and clears the field through an unforced updateText, which can leave partly
     * typed decimal text in place.
     */
    public final void reset() {
        empty = true;
        setSuffixVisibility(false);
        updateText(false);
    }

    public void setEmpty(final boolean resetError) {
        empty = true;
        if (resetError) {
            setError(null);
        }
        setSuffixVisibility(false);
        updateText(false);
    }

    private void setSuffixVisibility(final boolean visible) {
        suffixVisible = visible;
        if (editText == null) return;
        editText.setSuffixDrawableVisibility(suffixVisible);
    }

    /**
     * Delay in ms between auto-repeat steps.
     */
    public void setSpeed(final long speed) {
        this.repeatDelay = speed;
    }

    /**
     * Steps from the parsed field text rather than currentValue, so a typed but unapplied number
     * is the base; unparsable text falls back to currentValue. Focus is requested first because
     * showError sets errors only while the picker has focus. Increment from the auto text jumps to
     * minValue. Decrement is ignored while auto is shown. The final forced updateText rewrites
     * even partial decimals. repeatRunnable also calls this method.
     */
    @Override
    public void onClick(final View v) {
        if (!editText.hasFocus()) {
            editText.requestFocus();
        }

        final String currentText = editText.getText().toString();

        final String autoText = getResources().getString(R.string.auto);
        int value;
        try {
            value = parseValue(currentText);
        } catch (IllegalArgumentException iae) {
            value = currentValue;
        }
        if (R.id.increment == v.getId()) {
            if (autoText.equals(currentText)) {
                applyValue(minValue);
            } else {
                applyValue(changer.increment(value));
            }
        } else if (R.id.decrement == v.getId()) {
            if (!isAutoShown()) {
                applyValue(changer.decrement(value));
            }
        }

        if (!isAutoShown()) {
            updateText(true);
        }
    }

    /**
     * True only when an auto value exists, currentValue equals it and the field literally shows
     * the auto string; a typed number equal to the auto value does not count.
     */
    private boolean isAutoShown() {
        String autoText = getResources().getString(R.string.auto);
        return autoValue != null && currentValue == autoValue.intValue() && autoText.equals(editText.getText().toString());
    }

    private String formatValue(final int value) {
        if (empty) {
            return "";
        }

        return toDisplayString(value);
    }

    private String toDisplayString(final int value) {
        String result;

        if (formatter != null) {
            result = formatter.format(value);
        } else {
            result = String.valueOf(value);
        }

        return result;
    }

    /**
     * A value equal to what is stored and shown returns early with notifyEnabled false, so the
     * next afterTextChanged stays silent. Above max wraps to min or is dropped; below min goes to
     * the auto value if one is set, otherwise it wraps to max or is dropped. For example, with
     * range 1–12 and wrapping on, 13 becomes 1 and 0 becomes 12. In the auto case, the auto text
     * is written with the watcher off and the suffix is hidden.
     */
    private void applyValue(final int value) {
        if (matchesCurrent(value)) {
            notifyEnabled = false;
            return;
        }

        notifyEnabled = true;
        boolean apply = true;
        boolean auto = false;

        int v = value;
        if (value > maxValue) {
            if (rangeWrap) {
                v = minValue;
            } else {
                apply = false;
            }
        } else if (value < minValue) {
            if (autoValue != null) {
                auto = true;
                v = autoValue;
            } else if (rangeWrap) {
                v = maxValue;
            } else {
                apply = false;
            }
        }

        if (apply) {
            storeValue(v);
        }

        if (auto) {
            textWatcherEnabled = false;
            editText.setText(getResources().getString(R.string.auto));
            setSuffixVisibility(false);
            setError(null);
            textWatcherEnabled = true;
        }
    }

    /**
     * A match needs both the same value and a field that shows the auto text or text that parses
     * to it. Unparsable text counts as a mismatch, so the value is applied again.
     */
    private boolean matchesCurrent(final int value) {
        if (value != currentValue) {
            return false;
        }

        final String currentText = editText.getText().toString();

        try {
            return isAutoShown() || currentValue == parseValue(currentText);
        } catch (IllegalArgumentException ignore) {
            return false;
        }
    }

    /**
     * Shifts current to previous and emptiness to wasEmpty before overwriting, so listeners
     * receive the old pair.
     */
    private void storeValue(final int value) {
        wasEmpty = empty;
        if (!suffixVisible) {
            setSuffixVisibility(true);
        }
        empty = false;
        previousValue = currentValue;
        currentValue = value;
    }

    private int parseValue(final String s) {
        return parseValue(s, NumberPickerFormatterChanger.RoundingOptions.NONE);
    }

    /**
     * The auto string maps to autoValue before any number parsing. Without a formatter,
     * Integer.parseInt is used and any failure is rethrown as IllegalArgumentException, the type
     * callers catch; rounding applies only through the formatter.
     */
    private int parseValue(final String s, final NumberPickerFormatterChanger.RoundingOptions round) {
        if (s.equals(getResources().getString(R.string.auto)))
            return autoValue.intValue();

        if (formatter != null) {
            return formatter.parse(s, round);
        } else {
            try {
                return Integer.parseInt(s);
            } catch (Throwable t) {
                throw new IllegalArgumentException(t);
            }
        }
    }

    /**
     * Builds the new text from stored state: empty text when empty, otherwise the formatted
     * currentValue. Nothing is written if the field already shows it. The text is set with the
     * watcher off, and an error is cleared only when the new text is in range.
     */
    private void updateText(final boolean force) {
        long eachValue = 0;
        String currentText = editText.getText().toString();
        String newText = "";

        // Unless forced, partially typed decimals are left alone.
        if (!force) {
            // A separator followed by a space is treated as input still in progress.
            if (currentText.contains(". ") || currentText.contains(decimalSeparatorSpaced)) {
                return;
            }

            if (currentText.endsWith(".") || currentText.endsWith(decimalSeparatorText)) {
                if (currentText.length() <= 1 || Character.isDigit(currentText.charAt(currentText.length() - 1))) {
                    return;
                }
            }
        }

        int cursor = editText.getSelectionStart();

        if (!empty) {
            eachValue = currentValue;
            newText = formatValue((int) eachValue);
        }

        if (!currentText.equals(newText)) {
            textWatcherEnabled = false;

            editText.setText(newText);
            if (!isInvalid()) {
                setError(null);
            }

            // For example, a cursor at 5 with new text "12" moves to 2, since setSelection past
            // the text length throws.
            if (newText.length() < cursor) {
                cursor = newText.length();
            }

            editText.setSelection(cursor);
            editText.requestLayout();
            editText.invalidate();

            textWatcherEnabled = true;
        }
    }

    /**
     * Empty counts as invalid and the auto text as valid. Otherwise the text and the displayed min
     * and max are all parsed back, so the comparison uses values as the formatter shows them; any
     * parse failure counts as invalid.
     */
    private boolean isInvalid() {
        int min;
        int max;
        int eachValue;
        try {
            final String currentStr = editText.getText().toString();

            if (empty)
                return true;
            else if (isAutoShown()) {
                return false;
            }

            try {
                eachValue = parseValue(currentStr);
                try {
                    min = parseValue(formatValue(minValue));
                    try {
                        max = parseValue(formatValue(maxValue));
                    } catch (IllegalArgumentException ignore) {
                        return true;
                    }
                } catch (IllegalArgumentException ignore) {
                    return true;
                }
            } catch (IllegalArgumentException ignore) {
                return true;
            }
        } catch (NumberFormatException ignore) {
            return true;
        }

        return eachValue < min || max < eachValue;
    }

    /**
     * On losing focus, unless the field is set to ignore it, invalid text is replaced by the
     * stored value.
     */
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (!hasFocus && !editText.ignoreFocusLoss) {
            validateInput();
        }
    }

    /**
     * A forced updateText puts the last accepted value, or empty text, back when the entry is
     * unparsable or out of range; the error is cleared in either case.
     */
    private void validateInput() {
        if (isInvalid()) {
            updateText(true);
        }
        if (editText.getError() != null) {
            editText.setError(null);
        }
    }

    /**
     * Marks the button as held and posts repeatRunnable at once. Returning true consumes the long
     * click, so no extra click fires on release.
     */
    public boolean onLongClick(final View v) {
        if (!editText.hasFocus()) {
            editText.requestFocus();
        }

        if (R.id.increment == v.getId()) {
            incrementPressed = true;
            incrementButton.setPressed(true);
            AppContext.handler.post(repeatRunnable);
        } else if (R.id.decrement == v.getId()) {
            decrementPressed = true;
            decrementButton.setPressed(true);
            AppContext.handler.post(repeatRunnable);
        }

        return true;
    }

    /**
     * Validates each user edit. Empty or unparsable text, or a value outside the range, sets an
     * error and leaves currentValue alone. The auto string, when an auto value exists, passes 0 to
     * applyValue. Other text is parsed with HALF_UP rounding. Accepted values go through
     * applyValue, and a remaining error is then cleared even without focus.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!textWatcherEnabled) {
            return;
        }

        Resources r = getResources();

        if (s.length() == 0) {
            setError(r.getString(R.string.number_picker_invalid_input_error));
            return;
        }

        int inputValue = 0;

        if (s.toString().equals(r.getString(R.string.auto)) && autoValue != null) {
            inputValue = 0;
        } else {
            try {
                inputValue = parseValue(s.toString(), NumberPickerFormatterChanger.RoundingOptions.HALF_UP);
            } catch (IllegalArgumentException ignore) {
                setError(r.getString(R.string.number_picker_invalid_input_error));
                return;
            }

            String suffix = "";
            if (formatter != null) {
                suffix = formatter.getSuffix2();
            }

            if (inputValue > maxValue) {
                // The limit is shown in display form, followed by a space and the suffix.
                setError(String.format(r.getString(R.string.number_picker_bigger_error), toDisplayString(maxValue) + ' ' + suffix));
                return;
            }
            if (inputValue < minValue) {
                setError(String.format(r.getString(R.string.number_picker_smaller_error), toDisplayString(minValue) + ' ' + suffix));
                return;
            }
        }

        applyValue(inputValue);
        if (editText.getError() != null) {
            showError(null, true);
        }
    }

    public final boolean hasError() {
        return editText.getError() != null;
    }

    private void setError(String message) {
        showError(message, false);
    }

    /**
     * Errors are set only while the picker has focus unless show forces them; the listener is told
     * whether an error is now shown.
     */
    private void showError(String message, boolean show) {
        if (show || hasFocus()) {
            editText.setError(message);
            if (errorListener != null) {
                errorListener.onError(this, message != null);
            }
        }
    }

    public void setAutoValue(final int autoValue) {
        this.autoValue = autoValue;
    }

    /**
     * Falls back to minValue when no auto value is set.
     */
    public int getAutoValue() {
        return autoValue == null ? minValue : autoValue.intValue();
    }

    public void setRangeWrap(final boolean b) {
        this.rangeWrap = b;
    }

    /**
     * Forwards an Enter or D-pad-center release on the field to the held button, which clears its
     * repeat flag and takes focus.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
            if (decrementPressed) {
                return decrementButton.onKeyUp(keyCode, event);
            } else if (incrementPressed) {
                return incrementButton.onKeyUp(keyCode, event);
            }
        }
        return false;
    }

    public void setErrorPopupHandler(final ErrorPopupHandler handler) {
        editText.setPopupHandler(handler);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setIgnoreFocusLoss(boolean b) {
        editText.setIgnoreFocusLoss(b);
    }

    /**
     * For anything other than the auto text, validateInput runs first, so an invalid entry is
     * replaced on screen by the stored value that is returned.
     */
    public int getCurrent() {
        final String currentText = editText.getText().toString();
        final String autoText = getResources().getString(R.string.auto);
        if (currentText.equals(autoText)) {
            return autoValue.intValue();
        } else {
            validateInput();
            return currentValue;
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Also fires for text written by updateText, since only notifyEnabled and validity gate it;
     * the old and new values are the pairs set by storeValue.
     */
    public void afterTextChanged(Editable s) {
        if (changeListener != null) {
            if (!isInvalid() && notifyEnabled) {
                changeListener.onValueChanged(this, previousValue, wasEmpty, currentValue, empty);
            }
        }
    }

    public interface ErrorMessageListener {
        void onError(NumberPicker picker, boolean showingError);
    }

    public interface ValueChangeListener {
        void onValueChanged(NumberPicker changedPicker, int oldVal, boolean oldValWasEmpty, int newVal, boolean newValIsEmpty);
    }
}
