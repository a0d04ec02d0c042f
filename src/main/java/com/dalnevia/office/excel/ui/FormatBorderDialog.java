/*
 * Runs a dialog for editing cell borders. onStart copies the current border styles and colors from
 * borderFormat and the workbook palette into toggle buttons, style spinners and color selectors.
 * The inner listener classes keep those widgets consistent with each other while the user clicks.
 * The OK button writes the chosen values back into borderFormat and passes it to
 * callback.commitBorder. Spinner positions and stored style codes are converted by
 * toBorderStyleCode and toStyleIndex. The center-vertical, center-horizontal and "all" rows are
 * used only when borderFormat's b or a field is true, and every listener checks those same fields
 * before touching those rows.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.dalnevia.office.excel.R;

/**
 * Serves as its own listener for both dialog buttons. Apart from the setter calls in the
 * constructor, borderFormat is written only from the OK branch of onClick. Widgets are looked up
 * by id on every use instead of being cached, so the getters return views only after onCreate has
 * installed the inflated layout.
 */
public final class FormatBorderDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Receives borderFormat from onClick, and only when at least one border toggle was on at the
     * moment OK was pressed.
     */
    BorderCommitter callback;
    /**
     * Holds the object that onStart reads and onClick writes. Its boolean fields b and a decide
     * whether the center-vertical and center-horizontal rows, and with them the "all" row, are
     * filled in, wired and shown.
     */
    org.apache.poi.hssf.usermodel.BorderEdit borderFormat;
    /**
     * Supplies the palette through j.s(). That palette turns stored color indexes into ints for
     * the selectors in onStart, and it finds or adds entries for the chosen colors on commit.
     */
    org.apache.poi.hssf.usermodel.HSSFWorkbook styleRef;

    public FormatBorderDialog(BorderCommitter callback, Context context, org.apache.poi.hssf.usermodel.BorderEdit borderFormat, org.apache.poi.hssf.usermodel.HSSFWorkbook styleRef) {
        super(context);
        this.callback = callback;
        this.borderFormat = borderFormat;

        // These six setters run at construction time, before the dialog is shown. Their effect on
        // borderFormat is already in place whether the user later presses OK or Cancel.
        borderFormat.h(true);
        borderFormat.i(false);
        borderFormat.b(false);
        borderFormat.a(false);
        borderFormat.e(false);
        borderFormat.g(false);

        this.styleRef = styleRef;
    }

    /**
     * Each getter performs a fresh findViewById and casts the result. The casts assume the
     * format_border_dialog layout declares the id with a matching widget class. A mismatch throws,
     * and the surrounding try block of whichever caller made the call absorbs it.
     */
    protected final BorderToggleButton getBoxButton() {
        return (BorderToggleButton) findViewById(R.id.border_box);
    }

    protected final BorderToggleButton getLeftButton() {
        return (BorderToggleButton) findViewById(R.id.border_left);
    }

    /**
     * The left, right, top and bottom rows each have their own toggle, color selector and style
     * spinner. The onClick handler reads the spinner and selector of a row only when that row's
     * toggle is on.
     */
    protected final AdvancedColorSelector getLeftColorSelector() {
        return (AdvancedColorSelector) findViewById(R.id.border_left_color);
    }

    protected final Spinner getLeftStyleSpinner() {
        return (Spinner) findViewById(R.id.border_left_style);
    }

    protected final BorderToggleButton getRightButton() {
        return (BorderToggleButton) findViewById(R.id.border_right);
    }

    protected final AdvancedColorSelector getRightColorSelector() {
        return (AdvancedColorSelector) findViewById(R.id.border_right_color);
    }

    protected final Spinner getRightStyleSpinner() {
        return (Spinner) findViewById(R.id.border_right_style);
    }

    protected final BorderToggleButton getTopButton() {
        return (BorderToggleButton) findViewById(R.id.border_top);
    }

    protected final AdvancedColorSelector getTopColorSelector() {
        return (AdvancedColorSelector) findViewById(R.id.border_top_color);
    }

    protected final Spinner getTopStyleSpinner() {
        return (Spinner) findViewById(R.id.border_top_style);
    }

    protected final BorderToggleButton getBottomButton() {
        return (BorderToggleButton) findViewById(R.id.border_bottom);
    }

    protected final AdvancedColorSelector getBottomColorSelector() {
        return (AdvancedColorSelector) findViewById(R.id.border_bottom_color);
    }

    protected final Spinner getBottomStyleSpinner() {
        return (Spinner) findViewById(R.id.border_bottom_style);
    }

    protected final BorderToggleButton getDiagonal0Button() {
        return (BorderToggleButton) findViewById(R.id.border_diagonal0);
    }

    /**
     * Both diagonal toggles share this single color selector and the single style spinner below.
     * Only one color and one style can therefore be stored for the two diagonals together.
     */
    private AdvancedColorSelector getDiagonalsColorSelector() {
        return (AdvancedColorSelector) findViewById(R.id.border_diagonals_color);
    }

    private Spinner getDiagonalsStyleSpinner() {
        return (Spinner) findViewById(R.id.border_diagonals_style);
    }

    protected final BorderToggleButton getDiagonal1Button() {
        return (BorderToggleButton) findViewById(R.id.border_diagonal1);
    }

    protected final BorderToggleButton getAllButton() {
        return (BorderToggleButton) findViewById(R.id.border_all);
    }

    protected final BorderToggleButton getCenterVerticalButton() {
        return (BorderToggleButton) findViewById(R.id.border_center_vertical);
    }

    protected final AdvancedColorSelector getCenterVerticalColorSelector() {
        return (AdvancedColorSelector) findViewById(R.id.border_center_vertical_color);
    }

    protected final Spinner getCenterVerticalStyleSpinner() {
        return (Spinner) findViewById(R.id.border_center_vertical_style);
    }

    protected final BorderToggleButton getCenterHorizontalButton() {
        return (BorderToggleButton) findViewById(R.id.border_center_horizontal);
    }

    protected final AdvancedColorSelector getCenterHorizontalColorSelector() {
        return (AdvancedColorSelector) findViewById(R.id.border_center_horizontal_color);
    }

    protected final Spinner getCenterHorizontalStyleSpinner() {
        return (Spinner) findViewById(R.id.border_center_horizontal_style);
    }

    /**
     * The three body layouts below are fetched again in onStart: once to attach click listeners
     * and once to switch visibility with their head layouts.
     */
    private SingleBorderRelativeLayout getAllBodyLayout() {
        return (SingleBorderRelativeLayout) findViewById(R.id.border_all_body_layout);
    }

    private SingleBorderRelativeLayout getCenterVerticalBodyLayout() {
        return (SingleBorderRelativeLayout) findViewById(R.id.border_center_vertical_body_layout);
    }

    private SingleBorderRelativeLayout getCenterHorizontalBodyLayout() {
        return (SingleBorderRelativeLayout) findViewById(R.id.border_center_horizontal_body_layout);
    }

    /**
     * Reads a short color index for the left edge through StyleReader.o. It resolves that index
     * through the workbook palette and PaletteColor.a into the int that
     * AdvancedColorSelector.setColor expects. The three methods that follow repeat this chain for
     * the other edges, using StyleReader p, q and r.
     */
    private int getLeftColorValue() {
        short index = org.apache.poi.hssf.usermodel.StyleReader.o(this.borderFormat);
        return org.apache.poi.hssf.b.PaletteColor.a(this.styleRef.j.s().a(index));
    }

    private int getRightColorValue() {
        short index = org.apache.poi.hssf.usermodel.StyleReader.p(this.borderFormat);
        return org.apache.poi.hssf.b.PaletteColor.a(this.styleRef.j.s().a(index));
    }

    private int getTopColorValue() {
        short index = org.apache.poi.hssf.usermodel.StyleReader.q(this.borderFormat);
        return org.apache.poi.hssf.b.PaletteColor.a(this.styleRef.j.s().a(index));
    }

    private int getBottomColorValue() {
        short index = org.apache.poi.hssf.usermodel.StyleReader.r(this.borderFormat);
        return org.apache.poi.hssf.b.PaletteColor.a(this.styleRef.j.s().a(index));
    }

    /**
     * The center-line colors take their index directly from borderFormat through S() and Q(), not
     * through StyleReader. They then go through the same palette-to-int chain as the edges.
     */
    private int getCenterVerticalColorValue() {
        short index = this.borderFormat.S();
        return org.apache.poi.hssf.b.PaletteColor.a(this.styleRef.j.s().a(index));
    }

    private int getCenterHorizontalColorValue() {
        short index = this.borderFormat.Q();
        return org.apache.poi.hssf.b.PaletteColor.a(this.styleRef.j.s().a(index));
    }

    // Finds the palette entry for the selected color, adding one if it is missing
    private short toPaletteIndex(AdvancedColorSelector selector) {
        // The first three bytes are passed, in the same order, to both the lookup and the add
        // call. The add call therefore receives exactly the values that the lookup failed to
        // match.
        byte rgb[] = org.apache.poi.hssf.b.PaletteColor.a(selector.getColor());
        org.apache.poi.hssf.usermodel.HSSFPalette palette = this.styleRef.j.s();
        org.apache.poi.hssf.b.PaletteColor paletteColor = palette.a(rgb[0], rgb[1], rgb[2]);

        // A null result from the lookup is the only case that adds an entry. Choosing a color that
        // already matches an existing entry reuses that entry's index and does not grow the
        // palette.
        if (paletteColor == null) {
            paletteColor = palette.c(rgb[0], rgb[1], rgb[2]);
        }
        // The short taken from the entry's a() is the value that onClick hands to the per-edge
        // color setters. onClick calls this method only for a non-zero style, so edges set to
        // "none" never add palette entries.
        return (paletteColor.a());
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The view, title and both buttons are configured before super.onCreate, because that call
        // is where AlertDialog builds its layout from them. Both buttons route to this class's
        // onClick(DialogInterface, int).
        Context context = getContext();
        View content = LayoutInflater.from(context).inflate(R.layout.format_border_dialog, null);
        setView(content);
        setTitle(R.string.format_cell_border_title);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void onStart() {
        // The whole body re-reads borderFormat and installs new adapters each time the dialog
        // starts, so the widgets show the stored values and not earlier unsaved clicks. Everything
        // sits in one try block: a failure at any step logs the exception and leaves the later
        // widgets as the layout inflated them.
        super.onStart();
        try {
            // Choosing a color on the box selector copies it to the four edge selectors through
            // EdgeColorSyncListener.
            AdvancedColorSelector boxColorSelector = (AdvancedColorSelector) findViewById(R.id.border_box_color);
            boxColorSelector.setOnClickListener(new EdgeColorSyncListener());

            int leftColor = getLeftColorValue();
            int rightColor = getRightColorValue();
            int topColor = getTopColorValue();
            int bottomColor = getBottomColorValue();
            // The box selector shows the shared edge color only when all four edges agree. For
            // example, left, right, top and bottom all resolving to the same int puts that int on
            // the box selector. If any one of them differs, the selector shows black.
            boolean sameColor = ((leftColor == rightColor)
                    && (leftColor == topColor)
                    && (leftColor == bottomColor));

            if (sameColor) {
                boxColorSelector.setColor(leftColor);

            } else {
                boxColorSelector.setColor(Color.BLACK);

            }
            // Each edge selector always shows its own stored color, whatever the box selector
            // ended up showing.
            AdvancedColorSelector leftColorSelector = getLeftColorSelector();
            leftColorSelector.setColor(getLeftColorValue());

            AdvancedColorSelector rightColorSelector = getRightColorSelector();
            rightColorSelector.setColor(getRightColorValue());

            AdvancedColorSelector topColorSelector = getTopColorSelector();
            topColorSelector.setColor(getTopColorValue());

            AdvancedColorSelector bottomColorSelector = getBottomColorSelector();
            bottomColorSelector.setColor(getBottomColorValue());


            AdvancedColorSelector diagonalsColorSelector = getDiagonalsColorSelector();
            // The diagonal color index comes from StyleReader.t and is resolved through the same
            // palette chain as the edges.
            short diagonalsColor = org.apache.poi.hssf.usermodel.StyleReader.t(this.borderFormat);
            diagonalsColorSelector.setColor(org.apache.poi.hssf.b.PaletteColor.a(this.styleRef.j.s().a(diagonalsColor)));


            BorderToggleButton boxButton = getBoxButton();
            Spinner boxStyleSpinner = (Spinner) findViewById(R.id.border_box_style);
            Context context = getContext();
            // Each spinner gets its own adapter instance. All of them report 14 positions built
            // from the same label and icon rules.
            BorderStyleAdapter boxStyleAdapter = new BorderStyleAdapter(context);
            boxStyleSpinner.setAdapter(boxStyleAdapter);

            boolean sameStyle;

            short leftStyle = org.apache.poi.hssf.usermodel.StyleReader.k(this.borderFormat);
            short rightStyle = org.apache.poi.hssf.usermodel.StyleReader.l(this.borderFormat);
            short topStyle = org.apache.poi.hssf.usermodel.StyleReader.m(this.borderFormat);
            short bottomStyle = org.apache.poi.hssf.usermodel.StyleReader.n(this.borderFormat);
            // The style comparison mirrors the color comparison above, but it works on raw style
            // codes before they are converted to spinner positions.
            sameStyle = ((leftStyle == rightStyle)
                    && (leftStyle == topStyle)
                    && (leftStyle == bottomStyle));

            int style;
            int styleIndex;
            // Position 0 is the "none" entry, so the box toggle starts on only for a non-zero
            // position. For example, all four codes equal to 7 give toStyleIndex(7) = 4, which
            // selects position 4 with the toggle on. All four codes equal to 0 give position 0
            // with the toggle off.
            if (sameStyle) {
                styleIndex = toStyleIndex(leftStyle);
                boxStyleSpinner.setSelection(styleIndex, false);
                boxButton.setUsed(styleIndex != 0);
            } else {
                // When the edges disagree, the box spinner falls back to position 1 and its toggle
                // starts off. The edges themselves keep their own values below.
                boxStyleSpinner.setSelection(1, false);
                boxButton.setUsed(false);
            }
            // From now on, any selection on the box spinner is copied to the four edge spinners by
            // StyleSyncListener.
            boxStyleSpinner.setOnItemSelectedListener(new StyleSyncListener());

            BorderToggleButton leftButton = getLeftButton();
            Spinner leftStyleSpinner = getLeftStyleSpinner();
            Context leftContext = getContext();
            BorderStyleAdapter leftStyleAdapter = new BorderStyleAdapter(leftContext);
            leftStyleSpinner.setAdapter(leftStyleAdapter);

            // When B() returns false, this edge shows position 1 with its toggle off, whatever the
            // stored code is. The same B() check gates the right, top and bottom edges and both
            // center lines.
            if (this.borderFormat.B()) {
                style = org.apache.poi.hssf.usermodel.StyleReader.k(this.borderFormat);
                styleIndex = toStyleIndex(style);
                leftStyleSpinner.setSelection(styleIndex, false);
                leftButton.setUsed(styleIndex != 0);
            } else {
                leftStyleSpinner.setSelection(1, false);
                leftButton.setUsed(false);
            }


            BorderToggleButton rightButton = getRightButton();
            Spinner rightStyleSpinner = getRightStyleSpinner();
            Context rightContext = getContext();
            BorderStyleAdapter rightStyleAdapter = new BorderStyleAdapter(rightContext);
            rightStyleSpinner.setAdapter(rightStyleAdapter);

            if (this.borderFormat.B()) {
                style = org.apache.poi.hssf.usermodel.StyleReader.l(this.borderFormat);
                styleIndex = toStyleIndex(style);
                rightStyleSpinner.setSelection(styleIndex, false);
                rightButton.setUsed(styleIndex != 0);
            } else {
                rightStyleSpinner.setSelection(1, false);
                rightButton.setUsed(false);
            }

            BorderToggleButton topButton = getTopButton();
            Spinner topStyleSpinner = getTopStyleSpinner();
            Context topContext = getContext();
            BorderStyleAdapter topStyleAdapter = new BorderStyleAdapter(topContext);
            topStyleSpinner.setAdapter(topStyleAdapter);

            if (this.borderFormat.B()) {
                style = org.apache.poi.hssf.usermodel.StyleReader.m(this.borderFormat);
                styleIndex = toStyleIndex(style);
                topStyleSpinner.setSelection(styleIndex, false);
                topButton.setUsed(styleIndex != 0);
            } else {
                topStyleSpinner.setSelection(1, false);
                topButton.setUsed(false);
            }

            BorderToggleButton bottomButton = getBottomButton();
            Spinner bottomStyleSpinner = getBottomStyleSpinner();
            Context bottomContext = getContext();
            BorderStyleAdapter bottomStyleAdapter = new BorderStyleAdapter(bottomContext);
            bottomStyleSpinner.setAdapter(bottomStyleAdapter);

            if (this.borderFormat.B()) {
                style = org.apache.poi.hssf.usermodel.StyleReader.n(this.borderFormat);
                styleIndex = toStyleIndex(style);
                bottomStyleSpinner.setSelection(styleIndex, false);
                bottomButton.setUsed(styleIndex != 0);
            } else {
                bottomStyleSpinner.setSelection(1, false);
                bottomButton.setUsed(false);
            }

            BorderToggleButton diagonal0Button = getDiagonal0Button();
            BorderToggleButton diagonal1Button = getDiagonal1Button();

            Spinner diagonalsStyleSpinner = getDiagonalsStyleSpinner();
            Context diagonalsContext = getContext();
            BorderStyleAdapter diagonalsStyleAdapter = new BorderStyleAdapter(diagonalsContext);
            diagonalsStyleSpinner.setAdapter(diagonalsStyleAdapter);

            // bit 1: first diagonal, bit 2: second diagonal
            short diagonalFlags = org.apache.poi.hssf.usermodel.StyleReader.u(this.borderFormat);
            // Each bit is tested on its own, so a flags value of 3 turns on both diagonals and a
            // value of 0 turns on neither.
            boolean down = (diagonalFlags & 1) != 0;
            boolean up = (diagonalFlags & 2) != 0;
            // diagonalsStyleIndex stays 0 unless a diagonal bit is set. This keeps both diagonal
            // toggles off in the checks below.
            boolean diagonalsUsed = false;
            int diagonalsStyleIndex = 0;

            // With no diagonal present, the shared spinner is preselected to position 1 and
            // StyleReader.s is not read.
            if (!down && !up) {
                diagonalsStyleSpinner.setSelection(1, false);

            } else {
                diagonalsUsed = true;
                style = org.apache.poi.hssf.usermodel.StyleReader.s(this.borderFormat);
                diagonalsStyleIndex = toStyleIndex(style);
                diagonalsStyleSpinner.setSelection(diagonalsStyleIndex, false);


            }

            if (down) {
                // A diagonal toggle starts on only when its own bit is set and the shared style
                // maps to a non-zero position. For example, flags 1 with style code 0 gives
                // position 0, so diagonal 0 stays off.
                diagonal0Button.setUsed(diagonalsUsed && (diagonalsStyleIndex != 0));

            } else {
                diagonal0Button.setUsed(false);

            }

            if (up) {
                diagonal1Button.setUsed(diagonalsUsed && (diagonalsStyleIndex != 0));

            } else {
                diagonal1Button.setUsed(false);

            }

            // The center-vertical selector, toggle and spinner are filled in only when field b is
            // true. Otherwise they keep their inflated defaults and are hidden further down.
            boolean vLineUsed = this.borderFormat.b;

            if (vLineUsed) {
                AdvancedColorSelector centerVerticalColorSelector = getCenterVerticalColorSelector();
                centerVerticalColorSelector.setColor(getCenterVerticalColorValue());

                BorderToggleButton centerVerticalButton = getCenterVerticalButton();
                Spinner centerVerticalStyleSpinner = getCenterVerticalStyleSpinner();

                Context centerVerticalContext = getContext();
                BorderStyleAdapter centerVerticalStyleAdapter = new BorderStyleAdapter(centerVerticalContext);
                centerVerticalStyleSpinner.setAdapter(centerVerticalStyleAdapter);

                if (this.borderFormat.B()) {
                    style = this.borderFormat.R();
                    styleIndex = toStyleIndex(style);
                    centerVerticalStyleSpinner.setSelection(styleIndex, false);
                    centerVerticalButton.setUsed(styleIndex != 0);
                } else {
                    centerVerticalStyleSpinner.setSelection(1, false);
                    centerVerticalButton.setUsed(false);
                }
            }

            // Field a plays the same gating role for the center-horizontal row.
            boolean hLineUsed = this.borderFormat.a;
            if (hLineUsed) {
                AdvancedColorSelector centerHorizontalColorSelector = getCenterHorizontalColorSelector();
                centerHorizontalColorSelector.setColor(getCenterHorizontalColorValue());

                BorderToggleButton centerHorizontalButton = getCenterHorizontalButton();
                Spinner centerHorizontalStyleSpinner = getCenterHorizontalStyleSpinner();

                Context centerHorizontalContext = getContext();
                BorderStyleAdapter centerHorizontalStyleAdapter = new BorderStyleAdapter(centerHorizontalContext);
                centerHorizontalStyleSpinner.setAdapter(centerHorizontalStyleAdapter);

                if (this.borderFormat.B()) {
                    style = this.borderFormat.P();
                    styleIndex = toStyleIndex(style);
                    centerHorizontalStyleSpinner.setSelection(styleIndex, false);
                    centerHorizontalButton.setUsed(styleIndex != 0);
                } else {
                    centerHorizontalStyleSpinner.setSelection(1, false);
                    centerHorizontalButton.setUsed(false);

                }

            }

            // The "all" row exists only when at least one center row does. Its color and style
            // checks cover the four edges plus whichever center lines are present.
            if (vLineUsed || hLineUsed) {
                AdvancedColorSelector allColorSelector = (AdvancedColorSelector) findViewById(R.id.border_all_color);
                allColorSelector.setOnClickListener(new AllColorSyncListener());
                // These values are read again from borderFormat instead of being reused. Nothing
                // above writes to borderFormat, so they match the values read at the top of the
                // method.
                leftColor = getLeftColorValue();
                rightColor = getRightColorValue();
                topColor = getTopColorValue();
                bottomColor = getBottomColorValue();
                boolean allSameColor = ((leftColor == rightColor)
                        && (leftColor == topColor)
                        && (leftColor == bottomColor));

                if (this.borderFormat.b) {
                    int centerColor = getCenterVerticalColorValue();
                    // Comparing each center color only against left is enough, because
                    // allSameColor is already false unless all four edges equal left. Edges all
                    // equal to one color with a differing center line leave the "all" selector
                    // black.
                    allSameColor = (allSameColor && (leftColor == centerColor));
                }
                if (this.borderFormat.a) {
                    int centerColor = getCenterHorizontalColorValue();
                    allSameColor = (allSameColor && (leftColor == centerColor));
                }
                if (allSameColor) {
                    allColorSelector.setColor(leftColor);
                } else {
                    allColorSelector.setColor(Color.BLACK);
                }
                BorderToggleButton allButton = getAllButton();

                Spinner allStyleSpinner = (Spinner) findViewById(R.id.border_all_style);
                Context allContext = getContext();
                BorderStyleAdapter allStyleAdapter = new BorderStyleAdapter(allContext);
                allStyleSpinner.setAdapter(allStyleAdapter);

                leftStyle = org.apache.poi.hssf.usermodel.StyleReader.k(this.borderFormat);
                rightStyle = org.apache.poi.hssf.usermodel.StyleReader.l(this.borderFormat);
                topStyle = org.apache.poi.hssf.usermodel.StyleReader.m(this.borderFormat);
                bottomStyle = org.apache.poi.hssf.usermodel.StyleReader.n(this.borderFormat);
                sameStyle = ((leftStyle == rightStyle)
                        && (leftStyle == topStyle)
                        && (leftStyle == bottomStyle));

                if (this.borderFormat.b) {
                    short centerStyle = this.borderFormat.R();
                    sameStyle = (sameStyle && (leftStyle == centerStyle));
                }
                if (this.borderFormat.a) {
                    short centerStyle = this.borderFormat.P();
                    sameStyle = (sameStyle && (leftStyle == centerStyle));
                }

                // The same rule as for the box applies here. If every present line shares one
                // style, that style's position is selected and the toggle is on when the position
                // is non-zero; otherwise position 1 is selected and the toggle is off.
                if (sameStyle) {
                    styleIndex = toStyleIndex(leftStyle);
                    allStyleSpinner.setSelection(styleIndex, false);
                    allButton.setUsed(styleIndex != 0);
                } else {
                    allStyleSpinner.setSelection(1, false);
                    allButton.setUsed(false);

                }

                // ExtendedStyleSyncListener copies "all" selections to the edge spinners and to
                // any present center spinners.
                allStyleSpinner.setOnItemSelectedListener(new ExtendedStyleSyncListener());
            }

            // Each edge, the box and the diagonals have a body layout. A click on the layout is
            // handled by the same listener as a click on its toggle button.
            SingleBorderRelativeLayout boxLayout = (SingleBorderRelativeLayout) findViewById(R.id.border_box_body_layout);
            SingleBorderRelativeLayout leftLayout = (SingleBorderRelativeLayout) findViewById(R.id.border_left_body_layout);
            SingleBorderRelativeLayout rightLayout = (SingleBorderRelativeLayout) findViewById(R.id.border_right_body_layout);
            SingleBorderRelativeLayout topLayout = (SingleBorderRelativeLayout) findViewById(R.id.border_top_body_layout);
            SingleBorderRelativeLayout bottomLayout = (SingleBorderRelativeLayout) findViewById(R.id.border_bottom_body_layout);
            DiagonalsBorderRelativeLayout diagonalsLayout = (DiagonalsBorderRelativeLayout) findViewById(R.id.border_diagonals_body_layout);

            BorderToggleButton boxToggle = getBoxButton();
            BorderToggleButton leftToggle = getLeftButton();
            BorderToggleButton rightToggle = getRightButton();
            BorderToggleButton topToggle = getTopButton();
            BorderToggleButton bottomToggle = getBottomButton();
            BorderToggleButton diagonal0Toggle = getDiagonal0Button();
            BorderToggleButton diagonal1Toggle = getDiagonal1Button();

            // A single listener instance is shared by the four edge layouts and their toggles. The
            // outer listener finds which toggle was meant from the clicked view or from its
            // layout's getBorderButton.
            BoxToggleListener boxListener = new BoxToggleListener();
            OuterBorderToggleListener outerListener = new OuterBorderToggleListener();
            DiagonalToggleListener diagonalListener = new DiagonalToggleListener();
            boxLayout.setOnClickListener(boxListener);
            leftLayout.setOnClickListener(outerListener);
            rightLayout.setOnClickListener(outerListener);
            topLayout.setOnClickListener(outerListener);
            bottomLayout.setOnClickListener(outerListener);
            diagonalsLayout.setOnClickListener(diagonalListener);

            // setBorderButtonId lets a layout report its toggle through getBorderButton.
            // OuterBorderToggleListener and AllBorderToggleListener depend on this when the layout
            // itself is clicked.
            boxLayout.setBorderButtonId(R.id.border_box);
            leftLayout.setBorderButtonId(R.id.border_left);
            rightLayout.setBorderButtonId(R.id.border_right);
            topLayout.setBorderButtonId(R.id.border_top);
            bottomLayout.setBorderButtonId(R.id.border_bottom);
            diagonalsLayout.setBorderDiagonal0ButtonId(R.id.border_diagonal0);
            diagonalsLayout.setBorderDiagonal1ButtonId(R.id.border_diagonal1);
            boxToggle.setOnClickListener(boxListener);
            leftToggle.setOnClickListener(outerListener);
            rightToggle.setOnClickListener(outerListener);
            topToggle.setOnClickListener(outerListener);
            bottomToggle.setOnClickListener(outerListener);
            diagonal0Toggle.setOnClickListener(diagonalListener);
            diagonal1Toggle.setOnClickListener(diagonalListener);
            // The fixed code 2 and the black color apply only to the toggle buttons' own previews.
            // onClick reads the spinners and selectors and never these values.
            boxToggle.setLeftBorder((short) 2);
            leftToggle.setLeftBorder((short) 2);
            boxToggle.setRightBorder((short) 2);
            rightToggle.setRightBorder((short) 2);
            boxToggle.setTopBorder((short) 2);
            topToggle.setTopBorder((short) 2);
            boxToggle.setBottomBorder((short) 2);
            bottomToggle.setBottomBorder((short) 2);
            diagonal0Toggle.setDiagonal0Border((short) 2);
            diagonal1Toggle.setDiagonal1Border((short) 2);

            boxToggle.setLeftColor(Color.BLACK);
            leftToggle.setLeftColor(Color.BLACK);
            boxToggle.setRightColor(Color.BLACK);
            rightToggle.setRightColor(Color.BLACK);
            boxToggle.setTopColor(Color.BLACK);
            topToggle.setTopColor(Color.BLACK);
            boxToggle.setBottomColor(Color.BLACK);
            bottomToggle.setBottomColor(Color.BLACK);
            diagonal0Toggle.setDiagonal0Color(Color.BLACK);
            diagonal1Toggle.setDiagonal1Color(Color.BLACK);

            boolean vertical = this.borderFormat.b;
            boolean horizontal = this.borderFormat.a;
            // Every toggle is told whether center lines exist, so that each preview is drawn with
            // the same inner layout as the selection.
            boxToggle.setCenterVerticalUsed(vertical);
            leftToggle.setCenterVerticalUsed(vertical);
            rightToggle.setCenterVerticalUsed(vertical);
            topToggle.setCenterVerticalUsed(vertical);
            bottomToggle.setCenterVerticalUsed(vertical);
            diagonal0Toggle.setCenterVerticalUsed(vertical);
            diagonal1Toggle.setCenterVerticalUsed(vertical);
            boxToggle.setCenterHorizontalUsed(horizontal);
            leftToggle.setCenterHorizontalUsed(horizontal);
            rightToggle.setCenterHorizontalUsed(horizontal);
            topToggle.setCenterHorizontalUsed(horizontal);
            bottomToggle.setCenterHorizontalUsed(horizontal);
            diagonal0Toggle.setCenterHorizontalUsed(horizontal);
            diagonal1Toggle.setCenterHorizontalUsed(horizontal);

            // The listener stays null unless vertical or horizontal is true. Both blocks that
            // attach it run only under one of those flags, so a null listener is never installed.
            AllBorderToggleListener centerLineListener = null;
            if (vertical || horizontal) {
                SingleBorderRelativeLayout allLayout = getAllBodyLayout();
                BorderToggleButton allToggle = getAllButton();

                AllBorderClickListener allClickListener = new AllBorderClickListener();
                allLayout.setOnClickListener(allClickListener);
                allLayout.setBorderButtonId(R.id.border_all);
                allToggle.setOnClickListener(allClickListener);
                allToggle.setLeftBorder((short) 2);
                allToggle.setRightBorder((short) 2);
                allToggle.setTopBorder((short) 2);
                allToggle.setBottomBorder((short) 2);
                allToggle.setCenterVerticalBorder((short) 2);
                allToggle.setCenterHorizontalBorder((short) 2);
                allToggle.setLeftColor(Color.BLACK);
                allToggle.setRightColor(Color.BLACK);
                allToggle.setTopColor(Color.BLACK);
                allToggle.setBottomColor(Color.BLACK);
                allToggle.setCenterVerticalColor(Color.BLACK);
                allToggle.setCenterHorizontalColor(Color.BLACK);
                allToggle.setCenterVerticalUsed(vertical);
                allToggle.setCenterHorizontalUsed(horizontal);

                centerLineListener = new AllBorderToggleListener();
                // The "all" toggle state was set further up from the style comparison. If it is
                // on, the box toggle is switched off, so the two never start on together.
                if (allToggle.isUsed()) {
                    boxToggle.setUsed(false);
                }

            }
            if (vertical) {
                SingleBorderRelativeLayout centerVerticalLayout = getCenterVerticalBodyLayout();
                BorderToggleButton centerVerticalToggle = getCenterVerticalButton();
                centerVerticalLayout.setOnClickListener(centerLineListener);
                centerVerticalLayout.setBorderButtonId(R.id.border_center_vertical);
                centerVerticalToggle.setOnClickListener(centerLineListener);
                centerVerticalToggle.setCenterVerticalBorder((short) 2);
                centerVerticalToggle.setCenterVerticalColor(Color.BLACK);

                centerVerticalToggle.setCenterVerticalUsed(vertical);
                centerVerticalToggle.setCenterHorizontalUsed(horizontal);
            }
            if (horizontal) {
                SingleBorderRelativeLayout centerHorizontalLayout = getCenterHorizontalBodyLayout();
                BorderToggleButton centerHorizontalToggle = getCenterHorizontalButton();
                centerHorizontalLayout.setOnClickListener(centerLineListener);
                centerHorizontalLayout.setBorderButtonId(R.id.border_center_horizontal);
                centerHorizontalToggle.setOnClickListener(centerLineListener);
                centerHorizontalToggle.setCenterHorizontalBorder((short) 2);
                centerHorizontalToggle.setCenterHorizontalColor(Color.BLACK);
                centerHorizontalToggle.setCenterVerticalUsed(vertical);
                centerHorizontalToggle.setCenterHorizontalUsed(horizontal);
            }

            // The values 0 and 8 are View.VISIBLE and View.GONE, so hidden rows take up no space.
            // The "all" head and body are shown exactly when at least one center row is.
            ViewGroup allHeadLayout = (ViewGroup) findViewById(R.id.border_all_head_layout);
            SingleBorderRelativeLayout allBodyLayout = getAllBodyLayout();
            ViewGroup centerVerticalHeadLayout = (ViewGroup) findViewById(R.id.border_center_vertical_head_layout);
            SingleBorderRelativeLayout centerVerticalBodyLayout = getCenterVerticalBodyLayout();
            ViewGroup centerHorizontalHeadLayout = (ViewGroup) findViewById(R.id.border_center_horizontal_head_layout);
            SingleBorderRelativeLayout centerHorizontalBodyLayout = getCenterHorizontalBodyLayout();
            if (vertical) {
                centerVerticalHeadLayout.setVisibility(0);
                centerVerticalBodyLayout.setVisibility(0);
            } else {
                centerVerticalHeadLayout.setVisibility(8);
                centerVerticalBodyLayout.setVisibility(8);
            }
            if (horizontal) {
                centerHorizontalHeadLayout.setVisibility(0);
                centerHorizontalBodyLayout.setVisibility(0);
            } else {
                centerHorizontalHeadLayout.setVisibility(8);
                centerHorizontalBodyLayout.setVisibility(8);
            }
            if ((vertical) || (horizontal)) {
                allHeadLayout.setVisibility(0);
                allBodyLayout.setVisibility(0);
            } else {
                allHeadLayout.setVisibility(8);
                allBodyLayout.setVisibility(8);
            }

        } catch (Throwable e) {
            // The exception is logged with an empty tag, and the method returns with the widgets
            // as far as the steps before the failure set them.
            Log.w("", e);
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The Cancel button reaches this method too, but
        // falls through without touching borderFormat.
        if (which == BUTTON_POSITIVE) {
            try {
                // commit becomes true as soon as any line toggle is on. Only toggled-on lines are
                // written, and lines whose toggles are off keep whatever borderFormat already
                // held.
                boolean commit = false;

                BorderToggleButton leftButton = getLeftButton();
                BorderToggleButton rightButton = getRightButton();
                BorderToggleButton topButton = getTopButton();
                BorderToggleButton bottomButton = getBottomButton();
                BorderToggleButton diagonal0Button = getDiagonal0Button();
                BorderToggleButton diagonal1Button = getDiagonal1Button();

                short style;
                if (leftButton.isUsed()) {
                    commit = true;

                    Spinner leftStyleSpinner = getLeftStyleSpinner();
                    int position = leftStyleSpinner.getSelectedItemPosition();
                    // The style is written even when it is 0. The color is written only for a
                    // non-zero style. For example, left on with spinner position 4 calls f(7) and
                    // then j with the palette index of the left selector's color.
                    style = toBorderStyleCode(position);
                    this.borderFormat.f(style);

                    if (style != 0) {
                        AdvancedColorSelector leftColorSelector = getLeftColorSelector();
                        short colorIndex = toPaletteIndex(leftColorSelector);
                        this.borderFormat.j(colorIndex);
                    }
                }
                if (rightButton.isUsed()) {
                    commit = true;

                    Spinner rightStyleSpinner = getRightStyleSpinner();
                    int position = rightStyleSpinner.getSelectedItemPosition();
                    style = toBorderStyleCode(position);
                    this.borderFormat.g(style);

                    if (style != 0) {
                        AdvancedColorSelector rightColorSelector = getRightColorSelector();
                        short colorIndex = toPaletteIndex(rightColorSelector);
                        this.borderFormat.k(colorIndex);
                    }
                }
                if (topButton.isUsed()) {
                    commit = true;

                    Spinner topStyleSpinner = getTopStyleSpinner();
                    int position = topStyleSpinner.getSelectedItemPosition();
                    style = toBorderStyleCode(position);
                    this.borderFormat.h(style);

                    if (style != 0) {
                        AdvancedColorSelector topColorSelector = getTopColorSelector();
                        short colorIndex = toPaletteIndex(topColorSelector);
                        this.borderFormat.l(colorIndex);
                    }
                }
                if (bottomButton.isUsed()) {
                    commit = true;

                    Spinner bottomStyleSpinner = getBottomStyleSpinner();
                    int position = bottomStyleSpinner.getSelectedItemPosition();
                    style = toBorderStyleCode(position);
                    this.borderFormat.i(style);

                    if (style != 0) {
                        AdvancedColorSelector bottomColorSelector = getBottomColorSelector();
                        short colorIndex = toPaletteIndex(bottomColorSelector);
                        this.borderFormat.m(colorIndex);
                    }
                }

                // These two fields are set on every OK press before the center lines are checked,
                // regardless of whether anything is committed afterwards.
                this.borderFormat.d = true;
                this.borderFormat.c = true;

                // Center lines are considered only under the same a and b fields that made onStart
                // show their rows, so hidden rows are never read.
                if (this.borderFormat.b) {
                    BorderToggleButton centerVerticalButton = getCenterVerticalButton();
                    if (centerVerticalButton.isUsed()) {
                        commit = true;

                        Spinner centerVerticalStyleSpinner = getCenterVerticalStyleSpinner();
                        int position = centerVerticalStyleSpinner.getSelectedItemPosition();
                        style = toBorderStyleCode(position);
                        this.borderFormat.r(style);

                        if (style != 0) {
                            AdvancedColorSelector centerVerticalColorSelector = getCenterVerticalColorSelector();
                            short colorIndex = toPaletteIndex(centerVerticalColorSelector);
                            this.borderFormat.s(colorIndex);
                        }
                    }
                }

                if (this.borderFormat.a) {
                    BorderToggleButton centerHorizontalButton = getCenterHorizontalButton();
                    if (centerHorizontalButton.isUsed()) {
                        commit = true;

                        Spinner centerHorizontalStyleSpinner = getCenterHorizontalStyleSpinner();
                        int position = centerHorizontalStyleSpinner.getSelectedItemPosition();
                        style = toBorderStyleCode(position);
                        this.borderFormat.p(style);

                        if (style != 0) {
                            AdvancedColorSelector centerHorizontalColorSelector = getCenterHorizontalColorSelector();
                            short colorIndex = toPaletteIndex(centerHorizontalColorSelector);
                            this.borderFormat.q(colorIndex);
                        }
                    }
                }

                boolean slash = diagonal0Button.isUsed();
                boolean backslash = diagonal1Button.isUsed();
                if ((slash) || (backslash)) {
                    commit = true;

                    Spinner diagonalsStyleSpinner = getDiagonalsStyleSpinner();
                    int position = diagonalsStyleSpinner.getSelectedItemPosition();

                    style = toBorderStyleCode(position);
                    // bit 1: first diagonal, bit 2: second diagonal
                    int flags = (slash ? 1 : 0) | (backslash ? 2 : 0);
                    this.borderFormat.a(style, (short) flags);
                    if (style != 0) {
                        AdvancedColorSelector diagonalsColorSelector = getDiagonalsColorSelector();
                        short colorIndex = toPaletteIndex(diagonalsColorSelector);
                        this.borderFormat.n(colorIndex);
                    }
                }

                // With every toggle off, commitBorder is not called, even though the two field
                // assignments above have already been made on borderFormat.
                if (commit) {
                    this.callback.commitBorder(this.borderFormat);
                }
            } catch (Throwable e) {
            }
        }
    }


    /**
     * Flips the box toggle and forces the four edge toggles to the same new state. Turning the box
     * on also clears any center and "all" toggles, so box and "all" are not on together after this
     * listener runs. A click on the box layout is treated as a click on the box button; any other
     * view type is ignored.
     */
    final class BoxToggleListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                BorderToggleButton clickedButton;
                if ((view instanceof BorderToggleButton)) {
                    clickedButton = (BorderToggleButton) view;
                } else if ((view instanceof SingleBorderRelativeLayout)) {
                    clickedButton = getBoxButton();
                } else {
                    return;
                }

                BorderToggleButton leftButton = getLeftButton();
                BorderToggleButton rightButton = getRightButton();
                BorderToggleButton topButton = getTopButton();
                BorderToggleButton bottomButton = getBottomButton();
                // The new state is the inverse of the clicked button's current state, and it is
                // applied to every edge whose state differs from it. For example, box off with
                // left already on still yields all four edges on.
                boolean used = !clickedButton.isUsed();

                clickedButton.setUsed(used);
                clickedButton.postInvalidate();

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

                // Turning the box off leaves the center and "all" toggles unchanged. Only turning
                // it on clears them.
                if (used) {
                    boolean vLineUsed = FormatBorderDialog.this.borderFormat.b;
                    boolean hLineUsed = FormatBorderDialog.this.borderFormat.a;
                    if (vLineUsed) {
                        BorderToggleButton centerVerticalButton = FormatBorderDialog.this.getCenterVerticalButton();
                        if (centerVerticalButton.isUsed()) {
                            centerVerticalButton.setUsed(false);
                            centerVerticalButton.postInvalidate();
                        }
                    }

                    if (hLineUsed) {
                        BorderToggleButton centerHorizontalButton = FormatBorderDialog.this.getCenterHorizontalButton();
                        if (centerHorizontalButton.isUsed()) {
                            centerHorizontalButton.setUsed(false);
                            centerHorizontalButton.postInvalidate();
                        }
                    }

                    if ((vLineUsed) || (hLineUsed)) {
                        BorderToggleButton allButton = FormatBorderDialog.this.getAllButton();
                        if (allButton.isUsed()) {
                            allButton.setUsed(false);
                            allButton.postInvalidate();
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Flips one edge toggle and then recomputes the box and "all" toggles from the edge and center
     * states. The toggle that was clicked comes from the view itself or from the layout's
     * getBorderButton.
     */
    final class OuterBorderToggleListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                BorderToggleButton clickedButton;
                if ((view instanceof BorderToggleButton)) {
                    clickedButton = (BorderToggleButton) view;
                } else if ((view instanceof SingleBorderRelativeLayout)) {
                    clickedButton = ((SingleBorderRelativeLayout) view).getBorderButton();
                } else {
                    return;
                }

                BorderToggleButton boxButton = getBoxButton();
                BorderToggleButton leftButton = getLeftButton();
                BorderToggleButton rightButton = getRightButton();
                BorderToggleButton topButton = getTopButton();
                BorderToggleButton bottomButton = getBottomButton();
                boolean toggle = !clickedButton.isUsed();

                clickedButton.setUsed(toggle);
                clickedButton.postInvalidate();

                // The four edges are checked after the flip, so the click that completes the set
                // counts toward outerBorderUsed.
                boolean outerBorderUsed = (leftButton.isUsed()) && (rightButton.isUsed()) && (topButton.isUsed()) && (bottomButton.isUsed());
                boolean allBorderUsed = outerBorderUsed;
                boolean vLineUsed = FormatBorderDialog.this.borderFormat.b;
                boolean hLineUsed = FormatBorderDialog.this.borderFormat.a;
                if (vLineUsed) {
                    BorderToggleButton centerVerticalButton = FormatBorderDialog.this.getCenterVerticalButton();
                    allBorderUsed = (allBorderUsed) && (centerVerticalButton.isUsed());
                }

                if (hLineUsed) {
                    BorderToggleButton centerHorizontalButton = FormatBorderDialog.this.getCenterHorizontalButton();
                    allBorderUsed = (allBorderUsed) && (centerHorizontalButton.isUsed());
                }

                if ((vLineUsed) || (hLineUsed)) {
                    BorderToggleButton allButton = FormatBorderDialog.this.getAllButton();
                    // "All" is on exactly when all four edges and every present center line are
                    // on, and in that case the box is off. For example, with only the vertical
                    // line present, four edges on and the center vertical off, "all" turns off and
                    // the box turns on.
                    if (allBorderUsed) {
                        if (!allButton.isUsed()) {
                            allButton.setUsed(true);
                            allButton.postInvalidate();
                        }

                        if (boxButton.isUsed()) {
                            boxButton.setUsed(false);
                            boxButton.postInvalidate();
                        }

                    } else {
                        if (allButton.isUsed()) {
                            allButton.setUsed(false);
                            allButton.postInvalidate();
                        }

                        if (outerBorderUsed != boxButton.isUsed()) {
                            boxButton.setUsed(outerBorderUsed);
                            boxButton.postInvalidate();
                        }

                    }

                } else if (outerBorderUsed != boxButton.isUsed()) {
                    boxButton.setUsed(outerBorderUsed);
                    boxButton.postInvalidate();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Clicking one diagonal toggle flips only that toggle. Clicking the shared diagonals layout
     * flips diagonal 0 and sets diagonal 1 to the same new value instead of flipping it
     * separately. For example, diagonal 0 off and diagonal 1 on, then a layout click, leaves both
     * on.
     */
    final class DiagonalToggleListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                BorderToggleButton firstButton;
                BorderToggleButton secondButton = null;
                if ((view instanceof BorderToggleButton)) {
                    firstButton = (BorderToggleButton) view;
                } else {
                    if (!(view instanceof DiagonalsBorderRelativeLayout)) {
                        return;
                    }

                    firstButton = getDiagonal0Button();
                    secondButton = getDiagonal1Button();
                }

                boolean used = !firstButton.isUsed();
                firstButton.setUsed(used);
                firstButton.postInvalidate();

                if (secondButton != null) {
                    secondButton.setUsed(used);
                    secondButton.postInvalidate();
                }

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Acts only when the selector reports a color choice. It copies the "all" color to the four
     * edge selectors and to the selectors of any present center lines. The diagonal selector is
     * not touched. onStart attaches this listener only when a center row exists.
     */
    final class AllColorSyncListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                boolean vLineUsed;
                boolean hLineUsed;
                AdvancedColorSelector selector = (AdvancedColorSelector) view;

                if (!selector.isColorSelected()) {
                    return;
                }

                AdvancedColorSelector leftColorSelector = getLeftColorSelector();
                AdvancedColorSelector rightColorSelector = getRightColorSelector();
                AdvancedColorSelector topColorSelector = getTopColorSelector();
                AdvancedColorSelector bottomColorSelector = getBottomColorSelector();
                int color = selector.getColor();

                // Each target is set only when its color differs, which avoids redundant setColor
                // calls on selectors that already match.
                if (color != leftColorSelector.getColor()) {
                    leftColorSelector.setColor(color);
                }

                if (color != rightColorSelector.getColor()) {
                    rightColorSelector.setColor(color);
                }
                if (color != topColorSelector.getColor()) {
                    topColorSelector.setColor(color);
                }

                if (color != bottomColorSelector.getColor()) {
                    bottomColorSelector.setColor(color);
                }

                vLineUsed = FormatBorderDialog.this.borderFormat.b;
                hLineUsed = FormatBorderDialog.this.borderFormat.a;
                if (vLineUsed) {
                    AdvancedColorSelector centerVerticalColorSelector = getCenterVerticalColorSelector();

                    if (color != centerVerticalColorSelector.getColor()) {
                        centerVerticalColorSelector.setColor(color);
                    }
                }
                if (hLineUsed) {
                    AdvancedColorSelector centerHorizontalColorSelector = getCenterHorizontalColorSelector();

                    if (color != centerHorizontalColorSelector.getColor()) {
                        centerHorizontalColorSelector.setColor(color);
                    }
                }

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Handles clicks on the center-line toggles and their layouts. After the flip, "all" turns on
     * only if all four edges and every present center line are on, and the box is cleared in that
     * case. When that condition fails, "all" turns off and the box is left as it was.
     */
    final class AllBorderToggleListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                BorderToggleButton clickedButton;
                if ((view instanceof BorderToggleButton)) {
                    clickedButton = (BorderToggleButton) view;
                } else if ((view instanceof SingleBorderRelativeLayout)) {
                    clickedButton = ((SingleBorderRelativeLayout) view).getBorderButton();

                } else {
                    return;
                }

                BorderToggleButton allButton = getAllButton();
                BorderToggleButton leftButton = getLeftButton();
                BorderToggleButton rightButton = getRightButton();
                BorderToggleButton topButton = getTopButton();
                BorderToggleButton bottomButton = getBottomButton();
                boolean toggle = !clickedButton.isUsed();

                clickedButton.setUsed(toggle);
                clickedButton.postInvalidate();

                // Despite its name, outerBorderUsed here also includes the present center lines
                // once the two checks below have run.
                boolean outerBorderUsed = (leftButton.isUsed()) &&
                        (rightButton.isUsed()) &&
                        (topButton.isUsed()) &&
                        (bottomButton.isUsed());
                boolean vLineUsed = FormatBorderDialog.this.borderFormat.b;
                boolean hLineUsed = FormatBorderDialog.this.borderFormat.a;

                if (vLineUsed) {
                    BorderToggleButton centerVerticalButton = FormatBorderDialog.this.getCenterVerticalButton();
                    outerBorderUsed = (outerBorderUsed) && (centerVerticalButton.isUsed());
                }
                if (hLineUsed) {
                    BorderToggleButton centerHorizontalButton = FormatBorderDialog.this.getCenterHorizontalButton();
                    outerBorderUsed = (outerBorderUsed) && (centerHorizontalButton.isUsed());
                }

                if (outerBorderUsed) {
                    if (!allButton.isUsed()) {
                        allButton.setUsed(true);
                        allButton.postInvalidate();
                    }

                    BorderToggleButton boxButton = FormatBorderDialog.this.getBoxButton();
                    if (boxButton.isUsed()) {
                        boxButton.setUsed(false);
                        boxButton.postInvalidate();
                    }
                } else {
                    if (allButton.isUsed()) {
                        allButton.setUsed(false);
                        allButton.postInvalidate();
                    }

                }

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Flips the "all" toggle and pushes the new state to the four edges and to every present
     * center line. Turning "all" on clears the box. Turning it off leaves the box unchanged. A
     * click on the "all" layout is treated as a click on the "all" button.
     */
    final class AllBorderClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                BorderToggleButton clickedButton;
                if ((view instanceof BorderToggleButton)) {
                    clickedButton = (BorderToggleButton) view;
                } else if ((view instanceof SingleBorderRelativeLayout)) {
                    clickedButton = getAllButton();

                } else {
                    return;
                }

                BorderToggleButton boxButton = getBoxButton();
                BorderToggleButton leftButton = getLeftButton();
                BorderToggleButton rightButton = getRightButton();
                BorderToggleButton topButton = getTopButton();
                BorderToggleButton bottomButton = getBottomButton();
                boolean toggle = !clickedButton.isUsed();

                clickedButton.setUsed(toggle);
                clickedButton.postInvalidate();

                if ((toggle) && (boxButton.isUsed())) {
                    boxButton.setUsed(false);
                    boxButton.postInvalidate();
                }

                if (toggle != leftButton.isUsed()) {
                    leftButton.setUsed(toggle);
                    leftButton.postInvalidate();
                }

                if (toggle != rightButton.isUsed()) {
                    rightButton.setUsed(toggle);
                    rightButton.postInvalidate();
                }

                if (toggle != topButton.isUsed()) {
                    topButton.setUsed(toggle);
                    topButton.postInvalidate();
                }

                if (toggle != bottomButton.isUsed()) {
                    bottomButton.setUsed(toggle);
                    bottomButton.postInvalidate();
                }

                if (FormatBorderDialog.this.borderFormat.b) {
                    BorderToggleButton centerVerticalButton = FormatBorderDialog.this.getCenterVerticalButton();
                    if (toggle != centerVerticalButton.isUsed()) {
                        centerVerticalButton.setUsed(toggle);
                        centerVerticalButton.postInvalidate();
                    }
                }

                if (FormatBorderDialog.this.borderFormat.a) {
                    BorderToggleButton centerHorizontalButton = FormatBorderDialog.this.getCenterHorizontalButton();
                    if (toggle != centerHorizontalButton.isUsed()) {
                        centerHorizontalButton.setUsed(toggle);
                        centerHorizontalButton.postInvalidate();
                    }

                }

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Copies the selected position from the "all" spinner to the four edge spinners and to any
     * present center spinners. Each spinner is set only when its position differs. The box spinner
     * is not updated.
     */
    final class ExtendedStyleSyncListener implements AdapterView.OnItemSelectedListener {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                Spinner leftStyleSpinner = getLeftStyleSpinner();
                Spinner rightStyleSpinner = getRightStyleSpinner();
                Spinner topStyleSpinner = getTopStyleSpinner();
                Spinner bottomStyleSpinner = getBottomStyleSpinner();

                if (position != leftStyleSpinner.getSelectedItemPosition()) {
                    leftStyleSpinner.setSelection(position, false);
                }

                if (position != rightStyleSpinner.getSelectedItemPosition()) {
                    rightStyleSpinner.setSelection(position, false);
                }

                if (position != topStyleSpinner.getSelectedItemPosition()) {
                    topStyleSpinner.setSelection(position, false);
                }

                if (position != bottomStyleSpinner.getSelectedItemPosition()) {
                    bottomStyleSpinner.setSelection(position, false);
                }

                if (FormatBorderDialog.this.borderFormat.b) {
                    Spinner centerVerticalStyleSpinner = getCenterVerticalStyleSpinner();
                    if (position != centerVerticalStyleSpinner.getSelectedItemPosition()) {
                        centerVerticalStyleSpinner.setSelection(position, false);
                    }
                }

                if (FormatBorderDialog.this.borderFormat.a) {
                    Spinner centerHorizontalStyleSpinner = getCenterHorizontalStyleSpinner();
                    if (position != centerHorizontalStyleSpinner.getSelectedItemPosition()) {
                        centerHorizontalStyleSpinner.setSelection(position, false);
                    }
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Losing the selection changes nothing, so the other spinners keep their positions.
         */
        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Copies the box spinner's position to the four edge spinners only. Center and diagonal
     * spinners are left alone.
     */
    final class StyleSyncListener implements AdapterView.OnItemSelectedListener {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                Spinner leftStyleSpinner = getLeftStyleSpinner();
                Spinner rightStyleSpinner = getRightStyleSpinner();
                Spinner topStyleSpinner = getTopStyleSpinner();
                Spinner bottomStyleSpinner = getBottomStyleSpinner();

                if (position != leftStyleSpinner.getSelectedItemPosition()) {
                    leftStyleSpinner.setSelection(position, false);
                }

                if (position != rightStyleSpinner.getSelectedItemPosition()) {
                    rightStyleSpinner.setSelection(position, false);
                }

                if (position != topStyleSpinner.getSelectedItemPosition()) {
                    topStyleSpinner.setSelection(position, false);
                }

                if (position != bottomStyleSpinner.getSelectedItemPosition()) {
                    bottomStyleSpinner.setSelection(position, false);
                }

            } catch (Throwable e) {
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Copies the box color to the four edge selectors once the user has chosen a color. Center and
     * diagonal selectors are not changed.
     */
    final class EdgeColorSyncListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                AdvancedColorSelector selector = (AdvancedColorSelector) view;

                if (!selector.isColorSelected()) {
                    return;
                }

                AdvancedColorSelector leftColorSelector = getLeftColorSelector();
                AdvancedColorSelector rightColorSelector = getRightColorSelector();
                AdvancedColorSelector topColorSelector = getTopColorSelector();
                AdvancedColorSelector bottomColorSelector = getBottomColorSelector();
                int color = selector.getColor();

                if (color != leftColorSelector.getColor()) {
                    leftColorSelector.setColor(color);

                }
                if (color != rightColorSelector.getColor()) {
                    rightColorSelector.setColor(color);

                }
                if (color != topColorSelector.getColor()) {
                    topColorSelector.setColor(color);
                }
                if (color != bottomColorSelector.getColor()) {
                    bottomColorSelector.setColor(color);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * ArrayAdapter with no backing list. The count, the item labels and the icons all come from
     * the overrides below. getItem returns the label string, which ArrayAdapter's getView places
     * as text in the R.id.border_style view of format_border_style_item.
     */
    static final class BorderStyleAdapter extends ArrayAdapter {
        public BorderStyleAdapter(Context context) {
            super(context, R.layout.format_border_style_item, R.id.border_style);
        }

        @Override
        public final Object getItem(int position) {
            // ArrayAdapter calls this for each row, so the text shown at a position always comes
            // from getStyleLabel and never from a stored list.
            return getStyleLabel(position);
        }

        private String getStyleLabel(int position) {
            String label;
            // Labels follow spinner positions, not style codes. For example, position 4 shows the
            // dotted label while toBorderStyleCode gives that position code 7.
            try {
                Context context = getContext();
                switch (position) {
                    default:
                        // Positions outside 0 to 13 give an empty label, and so does a failure to
                        // load the string resource.
                        label = "";
                        break;
                    case 0:
                        label = context.getString(R.string.excel_border_style_none);
                        break;
                    case 1:
                        label = context.getString(R.string.excel_border_style_thin);
                        break;
                    case 2:
                        label = context.getString(R.string.excel_border_style_medium);
                        break;
                    case 3:
                        label = context.getString(R.string.excel_border_style_dashed);
                        break;
                    case 4:
                        label = context.getString(R.string.excel_border_style_dotted);
                        break;
                    case 5:
                        label = context.getString(R.string.excel_border_style_thick);
                        break;
                    case 6:
                        label = context.getString(R.string.excel_border_style_double);
                        break;
                    case 7:
                        label = context.getString(R.string.excel_border_style_hair);
                        break;
                    case 8:
                        label = context.getString(R.string.excel_border_style_medium_dashed);
                        break;
                    case 9:
                        label = context.getString(R.string.excel_border_style_dash_dot);
                        break;
                    case 10:
                        label = context.getString(R.string.excel_border_style_medium_dash_dot);
                        break;
                    case 11:
                        label = context.getString(R.string.excel_border_style_dash_dot_dot);
                        break;
                    case 12:
                        label = context.getString(R.string.excel_border_style_medium_dash_dot_dot);
                        break;
                    case 13:
                        label = context.getString(R.string.excel_border_style_slanted_dash_dot);
                        break;
                }
            } catch (Throwable e) {
                label = "";
            }
            return label;
        }

        /**
         * The row's text view must also be a BorderStyleTextView: it receives the style code for
         * the position, so the drawn sample follows the same mapping that onClick uses to store
         * the style. A failed cast is ignored, and the row then shows its label only.
         */
        private static void bindStyleIcon(int position, View view) {
            try {
                BorderStyleTextView styleView = (BorderStyleTextView) view.findViewById(R.id.border_style);
                short style = toBorderStyleCode(position);
                styleView.setBorderStyle(style);
            } catch (Throwable e) {
            }
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The icon is applied after super has bound the text, on both the closed spinner view
            // and the drop-down rows.
            View view = super.getDropDownView(position, convertView, parent);
            bindStyleIcon(position, view);
            return view;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            bindStyleIcon(position, view);
            return view;
        }

        @Override
        public final int getCount() {
            // Positions 0 to 13 match the cases in getStyleLabel, toBorderStyleCode and
            // toStyleIndex.
            return 14;
        }
    }

    // Maps a spinner position to a border style code; positions 4 and 7 are swapped
    public static short toBorderStyleCode(int position) {
        // Any position outside 0 to 13, including the -1 that Spinner.getSelectedItemPosition
        // returns when nothing is selected, becomes code 0. onClick then stores that 0 and skips
        // the color. For example, position 7 gives code 4 and position 12 gives 12.
        short code;
        switch (position) {
            default:
                code = 0;
                break;
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            case 2:
                code = 2;
                break;
            case 3:
                code = 3;
                break;
            case 4:
                code = 7;
                break;
            case 5:
                code = 5;
                break;
            case 6:
                code = 6;
                break;
            case 7:
                code = 4;
                break;
            case 8:
                code = 8;
                break;
            case 9:
                code = 9;
                break;
            case 10:
                code = 10;
                break;
            case 11:
                code = 11;
                break;
            case 12:
                code = 12;
                break;
            case 13:
                code = 13;
        }
        return code;
    }

    // Maps a border style code back to its spinner position
    private static int toStyleIndex(int style) {
        // This is the inverse of toBorderStyleCode for codes 0 to 13. For example, toStyleIndex(7)
        // is 4 and toBorderStyleCode(4) is 7 again. Any other code, negative values included, maps
        // to position 0, which onStart treats as the toggle being off.
        int index;
        switch (style) {
            default:
                index = 0;
                break;
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            case 4:
                index = 7;
                break;
            case 5:
                index = 5;
                break;
            case 6:
                index = 6;
                break;
            case 7:
                index = 4;
                break;
            case 8:
                index = 8;
                break;
            case 9:
                index = 9;
                break;
            case 10:
                index = 10;
                break;
            case 11:
                index = 11;
                break;
            case 12:
                index = 12;
                break;
            case 13:
                index = 13;
        }
        return index;
    }

}
