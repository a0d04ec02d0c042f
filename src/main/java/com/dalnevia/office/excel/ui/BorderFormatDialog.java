/*
 * Shows a dialog that edits the four cell borders of a DifferentialFormat. Each edge has a toggle,
 * a color selector and a style spinner, and a box set of controls drives all four edges at once.
 * onStart copies the working format into these widgets and attaches listeners. The nested
 * listeners keep the box and edge controls in step while the user edits. onClick writes the widget
 * state back into the working format and passes it to the DxfCallback when OK is pressed, with
 * toBorderStyle and toSpinnerIndex converting between spinner positions and stored style codes.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.dalnevia.office.excel.R;

import org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat;

/**
 * The dialog is its own DialogInterface.OnClickListener, so one onClick receives both buttons
 * registered in onCreate, and only the positive button has an effect.
 */
public final class BorderFormatDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Used by the box toggle and the box row layout; it flips the box toggle and makes all four
     * edge toggles follow its new state.
     */
    final class BorderBoxClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            try {
                BorderToggleButton boxButton;
                if ((paramView instanceof BorderToggleButton)) {
                    boxButton = (BorderToggleButton) paramView;
                } else if ((paramView instanceof SingleBorderRelativeLayout)) {
                    boxButton = BorderFormatDialog.this.getBoxButton();
                } else {
                    // Clicks from any other kind of view are ignored.
                    return;
                }
                BorderToggleButton leftButton = BorderFormatDialog.this.getLeftButton();
                BorderToggleButton rightButton = BorderFormatDialog.this.getRightButton();
                BorderToggleButton topButton = BorderFormatDialog.this.getTopButton();
                BorderToggleButton bottomButton = BorderFormatDialog.this.getBottomButton();

                // The box is flipped first, and each edge is then set and redrawn only if it
                // differs; e.g. box off with only left on, a click turns the box on and redraws
                // right, top and bottom but not left.
                boolean used = !boxButton.isUsed();
                boxButton.setUsed(used);
                // postInvalidate queues a redraw so the toggle shows its new state.
                boxButton.postInvalidate();
                if (used != leftButton.isUsed()) {
                    leftButton.setUsed(used);
                    leftButton.postInvalidate();
                }
                if (used != rightButton.isUsed()) {
                    rightButton.setUsed(used);
                    rightButton.postInvalidate();
                }
                if (used != topButton.isUsed()) {
                    topButton.setUsed(used);
                    topButton.postInvalidate();
                }
                if (used != bottomButton.isUsed()) {
                    bottomButton.setUsed(used);
                    bottomButton.postInvalidate();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Registered only on the box color selector in onStart; it pushes the box color to the four
     * edge selectors.
     */
    final class ColorSyncListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            try {
                // A view that is not an AdvancedColorSelector throws ClassCastException here,
                // which the catch swallows.
                AdvancedColorSelector boxSelector = (AdvancedColorSelector) paramView;
                // If the box selector reports no chosen color, the edge colors stay as they are.
                if (!boxSelector.isColorSelected()) {
                    return;
                }
                AdvancedColorSelector leftSelector = BorderFormatDialog.this.getLeftColorSelector();
                AdvancedColorSelector rightSelector = BorderFormatDialog.this.getRightColorSelector();
                AdvancedColorSelector topSelector = BorderFormatDialog.this.getTopColorSelector();
                AdvancedColorSelector bottomSelector = BorderFormatDialog.this.getBottomColorSelector();

                int color = boxSelector.getColor();

                // setColor is called only on selectors whose color actually differs.
                if (color != leftSelector.getColor()) {
                    leftSelector.setColor(color);
                }
                if (color != rightSelector.getColor()) {
                    rightSelector.setColor(color);
                }
                if (color != topSelector.getColor()) {
                    topSelector.setColor(color);
                }
                if (color != bottomSelector.getColor()) {
                    bottomSelector.setColor(color);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Shared by the four edge toggles and their row layouts; it flips one edge and then recomputes
     * the box toggle from all four edges.
     */
    final class BorderEdgeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            try {
                BorderToggleButton clickedButton;
                if ((paramView instanceof BorderToggleButton)) {
                    clickedButton = (BorderToggleButton) paramView;
                } else if ((paramView instanceof SingleBorderRelativeLayout)) {
                    // The row layout finds its toggle through the id that onStart passes to
                    // setBorderButtonId.
                    clickedButton = ((SingleBorderRelativeLayout) paramView).getBorderButton();
                } else {
                    return;
                }
                BorderToggleButton boxButton = BorderFormatDialog.this.getBoxButton();
                BorderToggleButton leftButton = BorderFormatDialog.this.getLeftButton();
                BorderToggleButton rightButton = BorderFormatDialog.this.getRightButton();
                BorderToggleButton topButton = BorderFormatDialog.this.getTopButton();
                BorderToggleButton bottomButton = BorderFormatDialog.this.getBottomButton();

                boolean wasUsed = clickedButton.isUsed();
                boolean used = !wasUsed;
                clickedButton.setUsed(used);
                clickedButton.postInvalidate();

                boolean leftUsed = leftButton.isUsed();
                boolean rightUsed = rightButton.isUsed();
                boolean topUsed = topButton.isUsed();
                boolean bottomUsed = bottomButton.isUsed();
                // The box is on only when all four edges are on after the flip; e.g. left, right
                // and top on with bottom off, clicking bottom makes allUsed true and turns the box
                // on, and turning any edge off turns it off.
                boolean allUsed = (leftUsed) && (rightUsed) && (topUsed) && (bottomUsed);
                if (allUsed != boxButton.isUsed()) {
                    boxButton.setUsed(allUsed);
                    boxButton.postInvalidate();
                }
            } catch (Throwable e) {
            }
        }
    }


    /**
     * Attached only to the box style spinner; it copies the chosen position to the four edge
     * spinners, so one choice sets every edge style.
     */
    final class SpinnerSyncListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public final void onItemSelected(android.widget.AdapterView<?> paramAdapterView,
                                         View paramView, int position, long paramLong)
        {
            try
            {
                Spinner leftSpinner = BorderFormatDialog.this.getLeftStyleSpinner();
                Spinner rightSpinner = BorderFormatDialog.this.getRightStyleSpinner();
                Spinner topSpinner = BorderFormatDialog.this.getTopStyleSpinner();
                Spinner bottomSpinner = BorderFormatDialog.this.getBottomStyleSpinner();

                if (position != leftSpinner.getSelectedItemPosition()) {
                    // Passing false to setSelection turns off animation; spinners already at that
                    // position are left alone.
                    leftSpinner.setSelection(position, false);
                }
                if (position != rightSpinner.getSelectedItemPosition()) {
                    rightSpinner.setSelection(position, false);
                }
                if (position != topSpinner.getSelectedItemPosition()) {
                    topSpinner.setSelection(position, false);
                }
                if (position != bottomSpinner.getSelectedItemPosition()) {
                    bottomSpinner.setSelection(position, false);
                }
            } catch (Throwable e) {
            }
        }

        /**
         * An empty selection leaves the edge spinners unchanged.
         */
        @Override
        public final void onNothingSelected(android.widget.AdapterView<?> paramAdapterView) {
        }
    }


    /**
     * Supplies 14 style rows without a backing list: getCount and getItem are overridden, and
     * ArrayAdapter builds each row by putting getItem's text into the border_style view of the
     * item layout.
     */
    static final class BorderStyleAdapter extends ArrayAdapter<String> {
        public BorderStyleAdapter(Context context) {
            super(context, R.layout.format_border_style_item, R.id.border_style);
        }

        @Override
        public final String getItem(int paramInt) {
            // Position 0 to 13 picks a string resource; any other position, or a failed lookup,
            // gives an empty string.
            return getStyleName(paramInt);
        }

        private String getStyleName(int paramInt)
        {
            try {
                Context localContext = getContext();
                switch (paramInt)
                {
                    default:
                        return "";
                    case 0:
                        return localContext.getString(R.string.excel_border_style_none);
                    case 1:
                        return localContext.getString(R.string.excel_border_style_thin);
                    case 2:
                        return localContext.getString(R.string.excel_border_style_medium);
                    case 3:
                        return localContext.getString(R.string.excel_border_style_dashed);
                    case 4:
                        return localContext.getString(R.string.excel_border_style_dotted);
                    case 5:
                        return localContext.getString(R.string.excel_border_style_thick);
                    case 6:
                        return localContext.getString(R.string.excel_border_style_double);
                    case 7:
                        return localContext.getString(R.string.excel_border_style_hair);
                    case 8:
                        return localContext.getString(R.string.excel_border_style_medium_dashed);
                    case 9:
                        return localContext.getString(R.string.excel_border_style_dash_dot);
                    case 10:
                        return localContext.getString(R.string.excel_border_style_medium_dash_dot);
                    case 11:
                        return localContext.getString(R.string.excel_border_style_dash_dot_dot);
                    case 12:
                        return localContext.getString(R.string.excel_border_style_medium_dash_dot_dot);
                    case 13:
                        return localContext.getString(R.string.excel_border_style_slanted_dash_dot);
                }
            } catch (Throwable localThrowable) {
                return "";
            }
        }

        /**
         * Draws a sample line in the row using the stored code from toBorderStyle, so position 4
         * draws code 7 and position 7 draws code 4. A failure, such as a view of another type, is
         * swallowed and the row shows only its text.
         */
        private static void applyBorderStyle(int paramInt, View paramView)
        {
            try {
                BorderStyleTextView localBorderStyleTextView = (BorderStyleTextView) paramView.findViewById(R.id.border_style);
                localBorderStyleTextView.setBorderStyle(BorderFormatDialog.toBorderStyle(paramInt));
            } catch (Throwable e) {
            }
        }

        @Override
        public final View getDropDownView(int paramInt, View paramView, android.view.ViewGroup paramViewGroup)
        {
            // The same sample is applied to the dropdown rows and to the closed spinner, so both
            // show the chosen style.
            View localView = super.getDropDownView(paramInt, paramView, paramViewGroup);
            applyBorderStyle(paramInt, localView);
            return localView;
        }

        @Override
        public final View getView(int paramInt, View paramView, android.view.ViewGroup paramViewGroup)
        {
            View localView = super.getView(paramInt, paramView, paramViewGroup);
            applyBorderStyle(paramInt, localView);
            return localView;
        }

        @Override
        public final int getCount() {
            // Fixed at 14 to match cases 0 to 13 in getStyleName and in both conversion tables.
            return 14;
        }
    }


    /**
     * Working format: onStart reads it to fill the widgets and onClick overwrites its d part on
     * OK. d may be null; onStart then shows every edge off, and onClick creates d only if some
     * edge is turned on.
     */
    DifferentialFormat format;
    /**
     * Receives the format through onDxfChanged, and only from the OK path in onClick.
     */
    DxfCallback saveHandler;


   /**
    * Edits go to a new DifferentialFormat built from the argument. The caller receives it only through
    * applyFormat when OK is pressed.
    */
   public BorderFormatDialog(DxfCallback paramDxfCallback, Context paramContext, DifferentialFormat paramA_2) {
        super(paramContext);
        this.saveHandler = paramDxfCallback;
        this.format = new DifferentialFormat(paramA_2);
    }

    /**
     * Each getter looks its view up by id on every call and keeps no reference, so listeners and
     * onClick read the widgets as they are at event time.
     */
    protected final BorderToggleButton getBoxButton() {
        return (BorderToggleButton)findViewById(R.id.border_box);
    }

    protected final BorderToggleButton getLeftButton() {
        return (BorderToggleButton)findViewById(R.id.border_left);
    }

    protected final AdvancedColorSelector getLeftColorSelector() {
        return (AdvancedColorSelector)findViewById(R.id.border_left_color);
    }

    protected final Spinner getLeftStyleSpinner() {
        return (Spinner)findViewById(R.id.border_left_style);
    }

    protected final BorderToggleButton getRightButton() {
        return ((BorderToggleButton)findViewById(R.id.border_right));
    }

    protected final AdvancedColorSelector getRightColorSelector() {
        return (AdvancedColorSelector)findViewById(R.id.border_right_color);
    }

    protected final Spinner getRightStyleSpinner() {
        return (Spinner)findViewById(R.id.border_right_style);
    }

    protected final BorderToggleButton getTopButton() {
        return (BorderToggleButton)findViewById(R.id.border_top);
    }

    protected final AdvancedColorSelector getTopColorSelector() {
        return (AdvancedColorSelector)findViewById(R.id.border_top_color);
    }

    protected final Spinner getTopStyleSpinner() {
        return (Spinner)findViewById(R.id.border_top_style);
    }

    protected final BorderToggleButton getBottomButton() {
        return (BorderToggleButton)findViewById(R.id.border_bottom);
    }

    protected final AdvancedColorSelector getBottomColorSelector() {
        return (AdvancedColorSelector)findViewById(R.id.border_bottom_color);
    }

    protected final Spinner getBottomStyleSpinner() {
        return (Spinner)findViewById(R.id.border_bottom_style);
    }

    @Override
    protected final void onCreate(Bundle paramBundle) {
        Context localContext = getContext();
        LayoutInflater localLayoutInflater = LayoutInflater.from(localContext);
        // The inflated layout, the title and both buttons are set before super.onCreate, which
        // builds the dialog content from them.
        this.setView(localLayoutInflater.inflate(R.layout.format_dxf_border_dialog, null));
        setTitle(R.string.format_cell_border_title);
        // -1 and -2 are the positive and negative button ids; onClick tests for the positive one
        // through BUTTON_POSITIVE.
        this.setButton(-1, localContext.getString(R.string.ok), this);
        this.setButton(-2, localContext.getString(R.string.cancel), this);
        super.onCreate(paramBundle);
    }

    @Override
    protected final void onStart() {
        // Runs after the content exists, so the id lookups below can resolve. Each start resets
        // every widget from format and attaches new listeners; any exception stops the rest of the
        // setup and is only logged.
        super.onStart();
        try {
            AdvancedColorSelector boxColorSelector = (AdvancedColorSelector)findViewById(R.id.border_box_color);
            boxColorSelector.setOnClickListener(new ColorSyncListener());
            boolean boxColorUniform;
            // The box color shows a shared color only when the flags o, p, m and n are all set and
            // e, g, a and c are equal; otherwise it gets the fixed value -15395563, which is used
            // for every unset color here.
            if (this.format.d != null) {
                boxColorUniform = (this.format.d.o && this.format.d.p && this.format.d.m && this.format.d.n) && (this.format.d.e == this.format.d.g) && (this.format.d.e == this.format.d.a) && (this.format.d.e == this.format.d.c);
            }
            else {
                boxColorUniform = false;
            }
            if (boxColorUniform) {
                boxColorSelector.setColor(this.format.d.e);
            } else {
                boxColorSelector.setColor(-15395563);
            }
            // Each edge selector gets its own stored color when its flag is set: left e with o,
            // right g with p, top a with m, bottom c with n; otherwise it gets the fixed value.
            AdvancedColorSelector leftColorSelector = this.getLeftColorSelector();
            if ((this.format.d != null) && (this.format.d.o)) {
                leftColorSelector.setColor(this.format.d.e);
            } else {
                leftColorSelector.setColor(-15395563);
            }
            AdvancedColorSelector rightColorSelector = this.getRightColorSelector();
            if ((this.format.d != null) && (this.format.d.p)) {
                rightColorSelector.setColor(this.format.d.g);
            } else {
                rightColorSelector.setColor(-15395563);
            }
            AdvancedColorSelector topColorSelector = this.getTopColorSelector();
            if ((this.format.d != null) && (this.format.d.m)) {
                topColorSelector.setColor(this.format.d.a);
            } else {
                topColorSelector.setColor(-15395563);
            }
            AdvancedColorSelector bottomColorSelector = this.getBottomColorSelector();
            if ((this.format.d != null) && (this.format.d.n)) {
                bottomColorSelector.setColor(this.format.d.c);
            } else {
                bottomColorSelector.setColor(-15395563);
            }
            BorderToggleButton boxButton = this.getBoxButton();
            Spinner boxSpinner = (Spinner)findViewById(R.id.border_box_style);
            boxSpinner.setAdapter(new BorderStyleAdapter(this.getContext()));
            // With no d, the box spinner starts at position 1 and the box toggle is off.
            if (this.format.d == null) {
                boxSpinner.setSelection(1, false);
                boxButton.setUsed(false);
                boxSpinner.setOnItemSelectedListener(new SpinnerSyncListener());
            } else {
                // The box style counts as uniform only when k, l, i and j are all set and f, h, b
                // and d are equal. Then the box toggle is on unless the position is 0; e.g. all
                // four codes 7 give position 4 and the box on. Otherwise position 1 with the box
                // off.
                boolean boxStyleUniform = (this.format.d.k && this.format.d.l && this.format.d.i && this.format.d.j) && (this.format.d.f == this.format.d.h) && (this.format.d.f == this.format.d.b) && (this.format.d.f == this.format.d.d);
                if (boxStyleUniform) {
                    int n = toSpinnerIndex(this.format.d.f);
                    boxSpinner.setSelection(n, false);
                    boxButton.setUsed(n != 0);
                } else {
                    boxSpinner.setSelection(1, false);
                    boxButton.setUsed(false);
                }
                // The sync listener is registered only after the initial box selection has been
                // placed.
                boxSpinner.setOnItemSelectedListener(new SpinnerSyncListener());
            }
            BorderToggleButton leftButton = this.getLeftButton();
            Spinner leftSpinner = this.getLeftStyleSpinner();
            leftSpinner.setAdapter(new BorderStyleAdapter(this.getContext()));
            int n;
            // Each edge follows the same rule as the box: its stored code sets the spinner when
            // its flag is set, with the toggle on unless the position is 0, and otherwise position
            // 1 with the toggle off. The pairs are left k/f, right l/h, top i/b and bottom j/d.
            if ((this.format.d != null) && (this.format.d.k)) {
                n = toSpinnerIndex(this.format.d.f);
                leftSpinner.setSelection(n, false);
                leftButton.setUsed(n != 0);
            } else {
                leftSpinner.setSelection(1, false);
                leftButton.setUsed(false);
            }
            BorderToggleButton rightButton = this.getRightButton();
            Spinner rightSpinner = this.getRightStyleSpinner();
            rightSpinner.setAdapter(new BorderStyleAdapter(this.getContext()));
            if ((this.format.d != null) && (this.format.d.l)) {
                n = toSpinnerIndex(this.format.d.h);
                rightSpinner.setSelection(n, false);
                rightButton.setUsed(n != 0);
            } else {
                rightSpinner.setSelection(1, false);
                rightButton.setUsed(false);
            }
            BorderToggleButton topButton = this.getTopButton();
            Spinner topSpinner = this.getTopStyleSpinner();
            topSpinner.setAdapter(new BorderStyleAdapter(this.getContext()));
            if ((this.format.d != null) && (this.format.d.i)) {
                n = toSpinnerIndex(this.format.d.b);
                topSpinner.setSelection(n, false);
                topButton.setUsed(n != 0);
            } else {
                topSpinner.setSelection(1, false);
                topButton.setUsed(false);
            }
            BorderToggleButton bottomButton = this.getBottomButton();
            Spinner bottomSpinner = this.getBottomStyleSpinner();
            bottomSpinner.setAdapter(new BorderStyleAdapter(this.getContext()));
            if ((this.format.d != null) && (this.format.d.j)) {
                n = toSpinnerIndex(this.format.d.d);
                bottomSpinner.setSelection(n, false);
                bottomButton.setUsed(n != 0);
            } else {
                bottomSpinner.setSelection(1, false);
                bottomButton.setUsed(false);
            }
            // Each row layout gets the same listener instance as its toggle, and setBorderButtonId
            // links the layout to that toggle for BorderEdgeClickListener.
            SingleBorderRelativeLayout boxLayout = (SingleBorderRelativeLayout)findViewById(R.id.border_box_body_layout);
            SingleBorderRelativeLayout leftLayout = (SingleBorderRelativeLayout)findViewById(R.id.border_left_body_layout);
            SingleBorderRelativeLayout rightLayout = (SingleBorderRelativeLayout)findViewById(R.id.border_right_body_layout);
            SingleBorderRelativeLayout topLayout = (SingleBorderRelativeLayout)findViewById(R.id.border_top_body_layout);
            SingleBorderRelativeLayout bottomLayout = (SingleBorderRelativeLayout)findViewById(R.id.border_bottom_body_layout);
            BorderBoxClickListener boxClick = new BorderBoxClickListener();
            BorderEdgeClickListener edgeClick = new BorderEdgeClickListener();
            boxLayout.setOnClickListener(boxClick);
            leftLayout.setOnClickListener(edgeClick);
            rightLayout.setOnClickListener(edgeClick);
            topLayout.setOnClickListener(edgeClick);
            bottomLayout.setOnClickListener(edgeClick);
            boxLayout.setBorderButtonId(R.id.border_box);
            leftLayout.setBorderButtonId(R.id.border_left);
            rightLayout.setBorderButtonId(R.id.border_right);
            topLayout.setBorderButtonId(R.id.border_top);
            bottomLayout.setBorderButtonId(R.id.border_bottom);
            boxButton.setOnClickListener(boxClick);
            leftButton.setOnClickListener(edgeClick);
            rightButton.setOnClickListener(edgeClick);
            topButton.setOnClickListener(edgeClick);
            bottomButton.setOnClickListener(edgeClick);
            // Sets the sample each toggle draws: the box draws all four sides and each edge toggle
            // draws only its own side, all with style code 2 and the fixed color.
            boxButton.setLeftBorder((short)2);
            leftButton.setLeftBorder((short)2);
            boxButton.setRightBorder((short)2);
            rightButton.setRightBorder((short)2);
            boxButton.setTopBorder((short)2);
            topButton.setTopBorder((short)2);
            boxButton.setBottomBorder((short)2);
            bottomButton.setBottomBorder((short)2);
            boxButton.setLeftColor(-15395563);
            leftButton.setLeftColor(-15395563);
            boxButton.setRightColor(-15395563);
            rightButton.setRightColor(-15395563);
            boxButton.setTopColor(-15395563);
            topButton.setTopColor(-15395563);
            boxButton.setBottomColor(-15395563);
            bottomButton.setBottomColor(-15395563);
            // A toggle that is still on is set again from its flag in d: the box from k, l, i and
            // j together, and each edge from its own flag.
            if (this.format.d != null) {
                boolean boxUsed;
                if (boxButton.isUsed()) {
                    boxUsed = (this.format.d.k && this.format.d.l && this.format.d.i && this.format.d.j);
                    boxButton.setUsed(boxUsed);
                }
                if (leftButton.isUsed()) {
                    leftButton.setUsed(this.format.d.k);
                }
                if (rightButton.isUsed()) {
                    rightButton.setUsed(this.format.d.l);
                }
                if (topButton.isUsed()) {
                    topButton.setUsed(this.format.d.i);
                }
                if (bottomButton.isUsed()) {
                    bottomButton.setUsed(this.format.d.j);
                }
            }
        } catch (Throwable localThrowable) {
            // Logged with an empty tag; the dialog stays open with whatever was set up before the
            // failure.
            Log.w("", localThrowable);
        }
    }


    @Override
    public final void onClick(DialogInterface paramDialogInterface, int which) {
        // Only OK does anything; Cancel leaves format untouched and never calls the callback.
        if (which == BUTTON_POSITIVE) {
            // An exception anywhere in this block is swallowed, and the callback is then not
            // called.
            try {
                BorderToggleButton leftButton = this.getLeftButton();
                BorderToggleButton rightButton = this.getRightButton();
                BorderToggleButton topButton = this.getTopButton();
                BorderToggleButton bottomButton = this.getBottomButton();
                boolean leftUsed = leftButton.isUsed();
                boolean rightUsed = rightButton.isUsed();
                boolean topUsed = topButton.isUsed();
                boolean bottomUsed = bottomButton.isUsed();
                boolean anyUsed;
                if ((leftUsed) || (rightUsed) || (topUsed) || (bottomUsed)) {
                    anyUsed = true;
                } else {
                    anyUsed = false;
                }
                // With no d and no edge turned on, the callback still receives the unchanged copy
                // and no border part is created.
                if ((this.format.d == null) && (!anyUsed)) {
                    this.saveHandler.onDxfChanged(this.format);
                    return;
                }
                if (this.format.d == null) {
                    // A border part is created only once at least one edge is turned on.
                    this.format.d = new DifferentialFormat.BorderPart();
                }
                // Each edge flag is written from its toggle, but a style code is converted only
                // for an edge that is on, so an edge that is off keeps its earlier code. E.g. left
                // on with its spinner at position 4 stores code 7 in f.
                this.format.d.k = leftUsed;
                if (leftUsed) {
                    int position = this.getLeftStyleSpinner().getSelectedItemPosition();
                    this.format.d.f = toBorderStyle(position);
                }
                this.format.d.l = rightUsed;
                if (rightUsed) {
                    int position = this.getRightStyleSpinner().getSelectedItemPosition();
                    this.format.d.h = toBorderStyle(position);
                }
                this.format.d.i = topUsed;
                if (topUsed) {
                    int position = this.getTopStyleSpinner().getSelectedItemPosition();
                    this.format.d.b = toBorderStyle(position);
                }
                this.format.d.j = bottomUsed;
                if (bottomUsed) {
                    int position = this.getBottomStyleSpinner().getSelectedItemPosition();
                    this.format.d.d = toBorderStyle(position);
                }
                AdvancedColorSelector leftColorSelector = this.getLeftColorSelector();
                // The color flags follow the edge toggles, while the color values are written for
                // all four edges, so an edge that is off still holds its selector's color.
                this.format.d.o = leftUsed;
                this.format.d.e = leftColorSelector.getColor();
                AdvancedColorSelector rightColorSelector = this.getRightColorSelector();
                this.format.d.p = rightUsed;
                this.format.d.g = rightColorSelector.getColor();
                AdvancedColorSelector topColorSelector = this.getTopColorSelector();
                this.format.d.m = topUsed;
                this.format.d.a = topColorSelector.getColor();
                AdvancedColorSelector bottomColorSelector = this.getBottomColorSelector();
                this.format.d.n = bottomUsed;
                this.format.d.c = bottomColorSelector.getColor();
                // The callback gets the same object this dialog keeps in format, not a further
                // copy.
                this.saveHandler.onDxfChanged(this.format);
            }catch (Throwable e){
            }
        }
    }

    // The spinner lists dotted at index 4 and hair at index 7, swapped relative to the border style codes.
    public static short toBorderStyle(int paramInt) {
        // Maps spinner position to stored code. Only positions 4 and 7 differ from their codes,
        // and any position outside 0 to 13 gives 0.
        switch (paramInt) {
            default:return 0;
            case 0:return 0;
            case 1:return 1;
            case 2:return 2;
            case 3:return 3;
            case 4:return 7;
            case 5:return 5;
            case 6:return 6;
            case 7:return 4;
            case 8:return 8;
            case 9:return 9;
            case 10:return 10;
            case 11:return 11;
            case 12:return 12;
            case 13:return 13;
        }
    }

    /**
     * Uses the same table the other way round; since swapping 4 and 7 undoes itself,
     * toSpinnerIndex(toBorderStyle(p)) equals p for 0 to 13. Codes outside 0 to 13 give position
     * 0, which onStart shows as a toggle that is off.
     */
    private static int toSpinnerIndex(int paramInt) {
        switch (paramInt) {
            default:return 0;
            case 0:return 0;
            case 1:return 1;
            case 2:return 2;
            case 3:return 3;
            case 4:return 7;
            case 5:return 5;
            case 6:return 6;
            case 7:return 4;
            case 8:return 8;
            case 9:return 9;
            case 10:return 10;
            case 11:return 11;
            case 12:return 12;
            case 13:return 13;
        }
    }
}
