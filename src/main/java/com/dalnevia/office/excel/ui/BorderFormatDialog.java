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

import org.apache.poi.hssf.usermodel.g.a_2;

/**
 * Edits the four cell borders of a format. The box controls are a shortcut that write through to
 * the four edge controls, and only the edges are saved on OK.
 */
public final class BorderFormatDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Handles the box control, which sets all four edges at once.
     */
    final class BorderBoxClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            try {
                BorderToggleButton localBorderToggleButton;
                if ((paramView instanceof BorderToggleButton)) {
                    localBorderToggleButton = (BorderToggleButton) paramView;
                } else if ((paramView instanceof SingleBorderRelativeLayout)) {
                    // A click on the box's surrounding layout acts as a click on the box button
                    // itself.
                    localBorderToggleButton = BorderFormatDialog.this.getBoxButton();
                } else {
                    return;
                }
                BorderToggleButton localBorderToggleButton1 = BorderFormatDialog.this.getLeftButton();
                BorderToggleButton localBorderToggleButton2 = BorderFormatDialog.this.getRightButton();
                BorderToggleButton localBorderToggleButton3 = BorderFormatDialog.this.getTopButton();
                BorderToggleButton localBorderToggleButton4 = BorderFormatDialog.this.getBottomButton();

                // The box is flipped first and its new state is then copied onto every edge. One
                // click turns all four edges on or all four off, whatever mix they had before.
                boolean bool = !localBorderToggleButton.isUsed();
                localBorderToggleButton.setUsed(bool);
                localBorderToggleButton.postInvalidate();
                // Edges already in the new state are left untouched and are not redrawn.
                if (bool != localBorderToggleButton1.isUsed()) {
                    localBorderToggleButton1.setUsed(bool);
                    localBorderToggleButton1.postInvalidate();
                }
                if (bool != localBorderToggleButton2.isUsed()) {
                    localBorderToggleButton2.setUsed(bool);
                    localBorderToggleButton2.postInvalidate();
                }
                if (bool != localBorderToggleButton3.isUsed()) {
                    localBorderToggleButton3.setUsed(bool);
                    localBorderToggleButton3.postInvalidate();
                }
                if (bool != localBorderToggleButton4.isUsed()) {
                    localBorderToggleButton4.setUsed(bool);
                    localBorderToggleButton4.postInvalidate();
                }
            } catch (Throwable e) {
            }
        }
    }

    final class ColorSyncListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            try {
                AdvancedColorSelector localAdvancedColorSelector1 = (AdvancedColorSelector) paramView;
                // Nothing is copied until a colour has been picked on the box selector. After
                // that, its colour overwrites all four edge selectors. Edge colour changes never
                // flow back to the box.
                if (!localAdvancedColorSelector1.isColorSelected()) {
                    return;
                }
                AdvancedColorSelector localAdvancedColorSelector2 = BorderFormatDialog.this.getLeftColorSelector();
                AdvancedColorSelector localAdvancedColorSelector3 = BorderFormatDialog.this.getRightColorSelector();
                AdvancedColorSelector localAdvancedColorSelector4 = BorderFormatDialog.this.getTopColorSelector();
                AdvancedColorSelector localAdvancedColorSelector5 = BorderFormatDialog.this.getBottomColorSelector();

                int i = localAdvancedColorSelector1.getColor();

                if (i != localAdvancedColorSelector2.getColor()) {
                    localAdvancedColorSelector2.setColor(i);
                }
                if (i != localAdvancedColorSelector3.getColor()) {
                    localAdvancedColorSelector3.setColor(i);
                }
                if (i != localAdvancedColorSelector4.getColor()) {
                    localAdvancedColorSelector4.setColor(i);
                }
                if (i != localAdvancedColorSelector5.getColor()) {
                    localAdvancedColorSelector5.setColor(i);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Handles a single edge; the box button is brought in line afterwards.
     */
    final class BorderEdgeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            try {
                BorderToggleButton localBorderToggleButton1;
                if ((paramView instanceof BorderToggleButton)) {
                    localBorderToggleButton1 = (BorderToggleButton) paramView;
                } else if ((paramView instanceof SingleBorderRelativeLayout)) {
                    // A click on an edge's surrounding layout toggles the button that layout
                    // holds, as registered through setBorderButtonId in onStart.
                    localBorderToggleButton1 = ((SingleBorderRelativeLayout) paramView).getBorderButton();
                } else {
                    return;
                }
                BorderToggleButton localBorderToggleButton2 = BorderFormatDialog.this.getBoxButton();
                BorderToggleButton localBorderToggleButton3 = BorderFormatDialog.this.getLeftButton();
                BorderToggleButton localBorderToggleButton4 = BorderFormatDialog.this.getRightButton();
                BorderToggleButton localBorderToggleButton5 = BorderFormatDialog.this.getTopButton();
                BorderToggleButton localBorderToggleButton6 = BorderFormatDialog.this.getBottomButton();

                boolean bool1 = localBorderToggleButton1.isUsed();
                boolean bool2 = !bool1;
                localBorderToggleButton1.setUsed(bool2);
                localBorderToggleButton1.postInvalidate();

                boolean bool3 = localBorderToggleButton3.isUsed();
                boolean bool4 = localBorderToggleButton4.isUsed();
                boolean bool5 = localBorderToggleButton5.isUsed();
                boolean bool6 = localBorderToggleButton6.isUsed();
                // The box button is derived, not toggled. It ends up on only when all four edges
                // are on, so switching any single edge off also clears the box.
                boolean bool = (bool3) && (bool4) && (bool5) && (bool6);
                if (bool != localBorderToggleButton2.isUsed()) {
                    localBorderToggleButton2.setUsed(bool);
                    localBorderToggleButton2.postInvalidate();
                }
            } catch (Throwable e) {
            }
        }
    }


    final class SpinnerSyncListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public final void onItemSelected(android.widget.AdapterView<?> paramAdapterView,
                                         View paramView, int paramInt, long paramLong)
        {
            try
            {
                Spinner localSpinner1 = BorderFormatDialog.this.getLeftStyleSpinner();
                Spinner localSpinner2 = BorderFormatDialog.this.getRightStyleSpinner();
                Spinner localSpinner3 = BorderFormatDialog.this.getTopStyleSpinner();
                Spinner localSpinner4 = BorderFormatDialog.this.getBottomStyleSpinner();

                // Only the box spinner carries this listener. Each edge spinner is reselected only
                // when its position differs, and without animation, so choosing a box style gives
                // all four edges the same position.
                if (paramInt != localSpinner1.getSelectedItemPosition()) {
                    localSpinner1.setSelection(paramInt, false);
                }
                if (paramInt != localSpinner2.getSelectedItemPosition()) {
                    localSpinner2.setSelection(paramInt, false);
                }
                if (paramInt != localSpinner3.getSelectedItemPosition()) {
                    localSpinner3.setSelection(paramInt, false);
                }
                if (paramInt != localSpinner4.getSelectedItemPosition()) {
                    localSpinner4.setSelection(paramInt, false);
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Clearing the box selection leaves the edge styles as they are.
         */
        @Override
        public final void onNothingSelected(android.widget.AdapterView<?> paramAdapterView) {
        }
    }


    static final class BorderStyleAdapter extends ArrayAdapter<String> {
        public BorderStyleAdapter(Context context) {
            // No backing list is passed. getCount and getItem supply the fourteen entries, and the
            // base class writes getItem's text into R.id.border_style.
            super(context, R.layout.format_border_style_item, R.id.border_style);
        }

        @Override
        public final String getItem(int paramInt) {
            return getStyleName(paramInt);
        }

        /**
         * Positions follow the spinner order, not the style codes. Positions outside 0..13, or a
         * failed lookup, give an empty label.
         */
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
         * The preview is drawn from the style code, not the position, so position 4 draws code 7
         * and position 7 draws code 4, matching toBorderStyle. Any failure leaves the row with its
         * text only.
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

        /**
         * Must stay equal to the number of cases in getStyleName, toBorderStyle and
         * toSpinnerIndex.
         */
        @Override
        public final int getCount() {
            return 14;
        }
    }


    a_2 format;
    DxfCallback saveHandler;


   /**
    * Edits go to a new a_2 built from the argument. The caller receives it only through
    * applyFormat when OK is pressed.
    */
   public BorderFormatDialog(DxfCallback paramDxfCallback, Context paramContext, a_2 paramA_2) {
        super(paramContext);
        this.saveHandler = paramDxfCallback;
        this.format = new a_2(paramA_2);
    }

    /**
     * These lookups run on every call and find views only once onCreate has installed the layout.
     * The callers' catch blocks swallow failures that occur before that.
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
        // setView and setButton must come before super.onCreate, because the AlertDialog base
        // class builds its content from them there. -1 and -2 are the positive and negative button
        // ids that onClick tests.
        this.setView(localLayoutInflater.inflate(R.layout.format_dxf_border_dialog, null));
        setTitle(R.string.format_cell_border_title);
        this.setButton(-1, localContext.getString(R.string.ok), this);
        this.setButton(-2, localContext.getString(R.string.cancel), this);
        super.onCreate(paramBundle);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        try {
            AdvancedColorSelector localAdvancedColorSelector1 = (AdvancedColorSelector)findViewById(R.id.border_box_color);
            localAdvancedColorSelector1.setOnClickListener(new ColorSyncListener());
            boolean bool;
            // The box colour is shown only when format.d exists, o, p, m and n are all set, and e,
            // g, a and c are equal. Otherwise it starts with the default colour used for every
            // unset colour in this dialog.
            if (this.format.d != null) {
                bool = (this.format.d.o && this.format.d.p && this.format.d.m && this.format.d.n) && (this.format.d.e == this.format.d.g) && (this.format.d.e == this.format.d.a) && (this.format.d.e == this.format.d.c);
            }
            else {
                bool = false;
            }
            if (bool) {
                localAdvancedColorSelector1.setColor(this.format.d.e);
            } else {
                localAdvancedColorSelector1.setColor(-15395563);
            }
            AdvancedColorSelector localAdvancedColorSelector2 = this.getLeftColorSelector();
            // Each edge pairs a flag with a colour: left o and e, right p and g, top m and a,
            // bottom n and c.
            if ((this.format.d != null) && (this.format.d.o)) {
                localAdvancedColorSelector2.setColor(this.format.d.e);
            } else {
                localAdvancedColorSelector2.setColor(-15395563);
            }
            AdvancedColorSelector localAdvancedColorSelector3 = this.getRightColorSelector();
            if ((this.format.d != null) && (this.format.d.p)) {
                localAdvancedColorSelector3.setColor(this.format.d.g);
            } else {
                localAdvancedColorSelector3.setColor(-15395563);
            }
            AdvancedColorSelector localAdvancedColorSelector4 = this.getTopColorSelector();
            if ((this.format.d != null) && (this.format.d.m)) {
                localAdvancedColorSelector4.setColor(this.format.d.a);
            } else {
                localAdvancedColorSelector4.setColor(-15395563);
            }
            AdvancedColorSelector localAdvancedColorSelector5 = this.getBottomColorSelector();
            if ((this.format.d != null) && (this.format.d.n)) {
                localAdvancedColorSelector5.setColor(this.format.d.c);
            } else {
                localAdvancedColorSelector5.setColor(-15395563);
            }
            BorderToggleButton localBorderToggleButton1 = this.getBoxButton();
            Spinner localSpinner1 = (Spinner)findViewById(R.id.border_box_style);
            Context localContext1 = this.getContext();
            localSpinner1.setAdapter(new BorderStyleAdapter(localContext1));
            if (this.format.d == null) {
                localSpinner1.setSelection(1, false);
                localBorderToggleButton1.setUsed(false);
                localSpinner1.setOnItemSelectedListener(new SpinnerSyncListener());
            } else {
                // The box style counts as uniform only when k, l, i and j are all set and f, h, b
                // and d are equal. Otherwise the box shows index 1 with its button off.
                boolean bool1 = (this.format.d.k && this.format.d.l && this.format.d.i && this.format.d.j) && (this.format.d.f == this.format.d.h) && (this.format.d.f == this.format.d.b) && (this.format.d.f == this.format.d.d);
                if (bool1) {
                    int n = toSpinnerIndex(this.format.d.f);
                    localSpinner1.setSelection(n, false);
                    // Index 0 is "none", so a uniform style of none leaves the button off.
                    localBorderToggleButton1.setUsed(n != 0);
                } else {
                    localSpinner1.setSelection(1, false);
                    localBorderToggleButton1.setUsed(false);
                }
                localSpinner1.setOnItemSelectedListener(new SpinnerSyncListener());
            }
            BorderToggleButton localBorderToggleButton2 = this.getLeftButton();
            Spinner localSpinner2 = this.getLeftStyleSpinner();
            Context localContext2 = this.getContext();
            localSpinner2.setAdapter(new BorderStyleAdapter(localContext2));
            int n;
            // Edge styles pair likewise: left k and f, right l and h, top i and b, bottom j and d.
            // An edge whose flag is unset starts at index 1 with its button off, so turning it on
            // later writes thin unless its spinner is changed.
            if ((this.format.d != null) && (this.format.d.k)) {
                n = toSpinnerIndex(this.format.d.f);
                localSpinner2.setSelection(n, false);
                localBorderToggleButton2.setUsed(n != 0);
            } else {
                localSpinner2.setSelection(1, false);
                localBorderToggleButton2.setUsed(false);
            }
            BorderToggleButton localBorderToggleButton3 = this.getRightButton();
            Spinner localSpinner3 = this.getRightStyleSpinner();
            Context localContext3 = this.getContext();
            localSpinner3.setAdapter(new BorderStyleAdapter(localContext3));
            if ((this.format.d != null) && (this.format.d.l)) {
                n = toSpinnerIndex(this.format.d.h);
                localSpinner3.setSelection(n, false);
                localBorderToggleButton3.setUsed(n != 0);
            } else {
                localSpinner3.setSelection(1, false);
                localBorderToggleButton3.setUsed(false);
            }
            BorderToggleButton localBorderToggleButton4 = this.getTopButton();
            Spinner localSpinner4 = this.getTopStyleSpinner();
            Context localContext4 = this.getContext();
            localSpinner4.setAdapter(new BorderStyleAdapter(localContext4));
            if ((this.format.d != null) && (this.format.d.i)) {
                n = toSpinnerIndex(this.format.d.b);
                localSpinner4.setSelection(n, false);
                localBorderToggleButton4.setUsed(n != 0);
            } else {
                localSpinner4.setSelection(1, false);
                localBorderToggleButton4.setUsed(false);
            }
            BorderToggleButton localBorderToggleButton5 = this.getBottomButton();
            Spinner localSpinner5 = this.getBottomStyleSpinner();
            Context localContext5 = this.getContext();
            localSpinner5.setAdapter(new BorderStyleAdapter(localContext5));
            if ((this.format.d != null) && (this.format.d.j)) {
                n = toSpinnerIndex(this.format.d.d);
                localSpinner5.setSelection(n, false);
                localBorderToggleButton5.setUsed(n != 0);
            } else {
                localSpinner5.setSelection(1, false);
                localBorderToggleButton5.setUsed(false);
            }
            SingleBorderRelativeLayout localSingleBorderRelativeLayout1 = (SingleBorderRelativeLayout)findViewById(R.id.border_box_body_layout);
            SingleBorderRelativeLayout localSingleBorderRelativeLayout2 = (SingleBorderRelativeLayout)findViewById(R.id.border_left_body_layout);
            SingleBorderRelativeLayout localSingleBorderRelativeLayout3 = (SingleBorderRelativeLayout)findViewById(R.id.border_right_body_layout);
            SingleBorderRelativeLayout localSingleBorderRelativeLayout4 = (SingleBorderRelativeLayout)findViewById(R.id.border_top_body_layout);
            SingleBorderRelativeLayout localSingleBorderRelativeLayout5 = (SingleBorderRelativeLayout)findViewById(R.id.border_bottom_body_layout);
            BorderToggleButton localBorderToggleButton6 = this.getBoxButton();
            BorderToggleButton localBorderToggleButton7 = this.getLeftButton();
            BorderToggleButton localBorderToggleButton8 = this.getRightButton();
            BorderToggleButton localBorderToggleButton9 = this.getTopButton();
            BorderToggleButton localBorderToggleButton10 = this.getBottomButton();
            BorderBoxClickListener boxClick = new BorderBoxClickListener();
            BorderEdgeClickListener edgeClick = new BorderEdgeClickListener();
            localSingleBorderRelativeLayout1.setOnClickListener(boxClick);
            localSingleBorderRelativeLayout2.setOnClickListener(edgeClick);
            localSingleBorderRelativeLayout3.setOnClickListener(edgeClick);
            localSingleBorderRelativeLayout4.setOnClickListener(edgeClick);
            localSingleBorderRelativeLayout5.setOnClickListener(edgeClick);
            localSingleBorderRelativeLayout1.setBorderButtonId(R.id.border_box);
            localSingleBorderRelativeLayout2.setBorderButtonId(R.id.border_left);
            localSingleBorderRelativeLayout3.setBorderButtonId(R.id.border_right);
            localSingleBorderRelativeLayout4.setBorderButtonId(R.id.border_top);
            localSingleBorderRelativeLayout5.setBorderButtonId(R.id.border_bottom);
            localBorderToggleButton6.setOnClickListener(boxClick);
            localBorderToggleButton7.setOnClickListener(edgeClick);
            localBorderToggleButton8.setOnClickListener(edgeClick);
            localBorderToggleButton9.setOnClickListener(edgeClick);
            localBorderToggleButton10.setOnClickListener(edgeClick);
            // The toggle buttons always draw with style code 2 and the default colour, whatever
            // the spinners and colour selectors show. The box draws all four sides and each edge
            // button draws only its own side.
            localBorderToggleButton6.setLeftBorder((short)2);
            localBorderToggleButton7.setLeftBorder((short)2);
            localBorderToggleButton6.setRightBorder((short)2);
            localBorderToggleButton8.setRightBorder((short)2);
            localBorderToggleButton6.setTopBorder((short)2);
            localBorderToggleButton9.setTopBorder((short)2);
            localBorderToggleButton6.setBottomBorder((short)2);
            localBorderToggleButton10.setBottomBorder((short)2);
            localBorderToggleButton6.setLeftColor(-15395563);
            localBorderToggleButton7.setLeftColor(-15395563);
            localBorderToggleButton6.setRightColor(-15395563);
            localBorderToggleButton8.setRightColor(-15395563);
            localBorderToggleButton6.setTopColor(-15395563);
            localBorderToggleButton9.setTopColor(-15395563);
            localBorderToggleButton6.setBottomColor(-15395563);
            localBorderToggleButton10.setBottomColor(-15395563);
            if (this.format.d != null) {
                boolean bool2;
                // This pass can only switch buttons off, never on. A button stays on only when its
                // flag in format.d is set.
                if (localBorderToggleButton6.isUsed()) {
                    bool2 = (this.format.d.k && this.format.d.l && this.format.d.i && this.format.d.j);
                    localBorderToggleButton6.setUsed(bool2);
                }
                if (localBorderToggleButton7.isUsed()) {
                    localBorderToggleButton7.setUsed(this.format.d.k);
                }
                if (localBorderToggleButton8.isUsed()) {
                    localBorderToggleButton8.setUsed(this.format.d.l);
                }
                if (localBorderToggleButton9.isUsed()) {
                    localBorderToggleButton9.setUsed(this.format.d.i);
                }
                if (localBorderToggleButton10.isUsed()) {
                    localBorderToggleButton10.setUsed(this.format.d.j);
                }
            }
        } catch (Throwable localThrowable) {
            // Any missing view or failed cast stops setup at that point, and the remaining
            // controls keep their layout defaults.
            Log.w("", localThrowable);
        }
    }


    @Override
    public final void onClick(DialogInterface paramDialogInterface, int which) {
        // Only the positive button saves. Cancel changes nothing.
        if (which == -1) {
            try {
                BorderToggleButton localBorderToggleButton1 = this.getLeftButton();
                BorderToggleButton localBorderToggleButton2 = this.getRightButton();
                BorderToggleButton localBorderToggleButton3 = this.getTopButton();
                BorderToggleButton localBorderToggleButton4 = this.getBottomButton();
                boolean bool1 = localBorderToggleButton1.isUsed();
                boolean bool2 = localBorderToggleButton2.isUsed();
                boolean bool3 = localBorderToggleButton3.isUsed();
                boolean bool4 = localBorderToggleButton4.isUsed();
                boolean bool5;
                if ((bool1) || (bool2) || (bool3) || (bool4)) {
                    bool5 = true;
                } else {
                    bool5 = false;
                }
                // With no format.d and no edge on, the format is passed on as it came, and
                // format.d is not created.
                if ((this.format.d == null) && (!bool5)) {
                    this.saveHandler.onDxfChanged(this.format);
                    return;
                }
                if (this.format.d == null) {
                    this.format.d = new a_2.b();
                }
                // Each edge flag is always written, but its style is written only when the edge is
                // on, so an edge that is off keeps whatever style value it had. An edge can be on
                // with style 0 if its spinner is left at "none".
                this.format.d.k = bool1;
                if (bool1) {
                    int i1 = this.getLeftStyleSpinner().getSelectedItemPosition();
                    this.format.d.f = toBorderStyle(i1);
                }
                this.format.d.l = bool2;
                if (bool2) {
                    int i2 = this.getRightStyleSpinner().getSelectedItemPosition();
                    this.format.d.h = toBorderStyle(i2);
                }
                this.format.d.i = bool3;
                if (bool3) {
                    int i3 = this.getTopStyleSpinner().getSelectedItemPosition();
                    this.format.d.b = toBorderStyle(i3);
                }
                this.format.d.j = bool4;
                if (bool4) {
                    int i4 = this.getBottomStyleSpinner().getSelectedItemPosition();
                    this.format.d.d = toBorderStyle(i4);
                }
                AdvancedColorSelector localAdvancedColorSelector1 = this.getLeftColorSelector();
                // Colours are written for all four edges whether or not each edge is on. o, p, m
                // and n copy the edge flags. The box button's state is never read here, so only
                // the four edges reach format.d.
                this.format.d.o = bool1;
                this.format.d.e = localAdvancedColorSelector1.getColor();
                AdvancedColorSelector localAdvancedColorSelector2 = this.getRightColorSelector();
                this.format.d.p = bool2;
                this.format.d.g = localAdvancedColorSelector2.getColor();
                AdvancedColorSelector localAdvancedColorSelector3 = this.getTopColorSelector();
                this.format.d.m = bool3;
                this.format.d.a = localAdvancedColorSelector3.getColor();
                AdvancedColorSelector localAdvancedColorSelector4 = this.getBottomColorSelector();
                this.format.d.n = bool4;
                this.format.d.c = localAdvancedColorSelector4.getColor();
                this.saveHandler.onDxfChanged(this.format);
            }catch (Throwable e){
            }
        }
    }

    // The spinner lists dotted at index 4 and hair at index 7, swapped relative to the border style codes.
    public static short toBorderStyle(int paramInt) {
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
     * Inverse of toBorderStyle. The only difference from identity is the swap of 4 and 7, so the
     * same table works in both directions: style code 4 gives index 7, code 7 gives index 4. Any
     * code outside 0..13 falls back to index 0, which shows "none" and leaves the edge button off.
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
