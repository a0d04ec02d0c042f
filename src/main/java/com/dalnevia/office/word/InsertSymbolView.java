/*
 * Presents a font-glyph picker inside a dialog and reports the chosen glyph and font to a
 * GlyphInsertListener when the positive button is pressed. The constructor loads the recent-glyph
 * history from SharedPreferences. It loads the glyph codes and named Unicode-block start indices
 * for the default font, then lets recomputeLayout size and build both grids from the screen
 * configuration. Choosing a font reloads the codes and blocks and rebuilds the main grid. Tapping
 * or scrolling the grid moves the subset spinner, and choosing a subset scrolls the grid. The
 * spinner's tag and the gridTouched/pendingSubsetIndex fields keep these two directions from
 * triggering each other. The main grid and the recent grid share one single-choice selection, and
 * onClick reads whichever grid still holds a checked item.
 */
package com.dalnevia.office.word;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.errors.reporting.CrashReporter;
import com.dalnevia.libfilemng.ContextUtils;
import com.dalnevia.office.FontsNotInstalledException;
import com.dalnevia.office.fonts.FontManager;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.util.ValueFormatter;
import com.dalnevia.office.wordcommon.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the dialog content and the dialog's button listener, so onClick reads the current
 * grid state directly.
 */
public final class InsertSymbolView extends FrameLayout implements DialogInterface.OnClickListener {
    private Spinner mFontSpinner;
    /**
     * Set once the constructor has loaded the default font's glyphs itself, so the spinner's first
     * selection callback does not load them a second time.
     */
    private boolean mSuppressFontChange;
    private List<String> mFontNames;
    /**
     * Code points of the current font, filled by FontManager.loadGlyphs; createGrid appends zeros
     * to it so its size is a multiple of columnCount.
     */
    private List<Integer> mGlyphCodes;
    private List<GlyphData> glyphs;
    /**
     * Maps each block name to the grid index of its first glyph; its key order becomes the subset
     * spinner's order.
     */
    private Map<String, Integer> mBlockIndexByName;
    /**
     * Full stored history, padded to at least 20 entries by loadRecentGlyphs; addRecentGlyph keeps
     * its length fixed.
     */
    private ArrayList<GlyphData> mRecentGlyphs;
    private int mSymbolPadding;
    /**
     * The first columnCount entries of the history, shown in the recent grid; recentAdapter holds
     * this same list object.
     */
    private ArrayList<GlyphData> mRecentRecentlyUsedGlyphs;
    GridView symbolGrid, recentGrid;
    GlyphAdapter glyphAdapter;
    private GlyphAdapter recentAdapter;
    /**
     * Grid position that must become the first visible item before a scroll updates the subset
     * spinner; 0 means nothing is pending.
     */
    int pendingSubsetIndex;
    private TextView glyphNameLabel, recentLabel;
    private View separator;
    private Spinner subsetSpinner;
    private ArrayList<String> subsetNames;
    private ArrayAdapter<String> subsetAdapter;
    private LinearLayout rootLayout, recentContainer, symbolGridContainer, optionsContainer;
    /**
     * Set on each real glyph click in either grid; nothing else in this class reads it.
     */
    long lastClickTime;
    /**
     * reservedHeight is the vertical space kept for the recent row and name label, and rowCount is
     * the number of visible grid rows.
     */
    private int reservedHeight, rowCount,
            screenHeightDp, screenWidthDp, dialogPadding;
    int columnCount;
    /**
     * gridTouched is set by any touch on the grid and consumed by the next onScroll call.
     */
    boolean gridTouched, ignoreSubsetSelection;
    float density;
    CellMetrics cellMetrics;
    private SharedPreferences prefs;
    private GlyphInsertListener insertListener;
    /**
     * Throws FontsNotInstalledException when the default font yields no glyph codes, so callers
     * must be ready to fail without a dialog.
     */
    public InsertSymbolView(Context context, GlyphInsertListener insertListener) throws FontsNotInstalledException {
        super(context);
        this.insertListener = insertListener;
        Resources res = getResources();
        density = res.getDisplayMetrics().density;
        final int dp = ContextUtils.resolveAttribute(getContext().getTheme(),
                R.attr.dialogPreferredPadding);
        dialogPadding = getResources().getDimensionPixelSize(dp);
        mSymbolPadding = getResources().getDimensionPixelSize(
                R.dimen.symbol_dialog_padding);
        // The same string serves as the preferences file name and as the key of the stored JSON
        // array.
        prefs = getContext()
                .getSharedPreferences("recently_used_symbols_file",
                        Context.MODE_PRIVATE);

        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        rootLayout = (LinearLayout) View.inflate(getContext(),
                R.layout.insert_symbol_dialog, null);
        optionsContainer = (LinearLayout) rootLayout
                .findViewById(R.id.optionsLayout);
        symbolGridContainer = (LinearLayout) rootLayout
                .findViewById(R.id.symbolGridViewContainer);
        recentContainer = (LinearLayout) rootLayout
                .findViewById(R.id.recentlyUsedGlyphsContainer);
        glyphNameLabel = (TextView) rootLayout.findViewById(R.id.glyphNameLbl);
        separator = rootLayout.findViewById(R.id.horizontalLayoutSeparator);
        mGlyphCodes = new ArrayList<Integer>();
        mBlockIndexByName = new LinkedHashMap<String, Integer>();
        cellMetrics = new CellMetrics(getContext());
        // One cell height plus top and bottom padding for the recent grid, plus 30dp for the
        // labels.
        reservedHeight = cellMetrics.cellHeight + mSymbolPadding * 2
                + (int) (30 * density);
        // Must run before the font spinner is set up, because the default font comes from the
        // first history entry; padding guarantees that entry exists.
        loadRecentGlyphs();

        final Spinner spinner = (Spinner) rootLayout
                .findViewById(R.id.fontSpinner);
        mFontSpinner = spinner;
        // Names are sorted before they are handed to the adapter, so spinner positions index this
        // sorted list.
        mFontNames = FontsManager.getAvailableFontNames();

        Collections.sort(mFontNames);
        ArrayAdapter<String> fontsAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item, mFontNames);
        spinner.setAdapter(fontsAdapter);

        fontsAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A user font choice reloads glyphs and subsets through setFont; failures are reported and
        // do not reach the spinner.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    if (!mSuppressFontChange) {
                        setFont(mFontNames.get(position));
                    }
                    // The flag is cleared on every callback, so only the first selection callback
                    // after the constructor is skipped.
                    mSuppressFontChange = false;
                } catch (Exception e) {
                    CrashReporter.report(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // set the default font
        spinner.setSelection(fontsAdapter.getPosition(mRecentGlyphs
                .get(0)._fontName));
        // Set after setSelection, because the spinner delivers the selection callback later, not
        // during setSelection.
        mSuppressFontChange = true;
        try {
            // Fills mGlyphCodes and mBlockIndexByName for the upper-cased default font name.
            FontManager.getInstance().loadGlyphs(getContext(),
                    spinner.getSelectedItem().toString().toUpperCase(),
                    mGlyphCodes, mBlockIndexByName);
        } catch (Exception e) {
            CrashReporter.report(e);
        } finally {
            // Runs in finally, so an empty result throws even when loadGlyphs failed and its
            // exception was only reported.
            if (mGlyphCodes.size() == 0) {
                throw new FontsNotInstalledException();
            }
        }
        // set the subsets
        final Spinner subsets = this.subsetSpinner = (Spinner) rootLayout
                .findViewById(R.id.subsetSpinner);
        // Copied into a list the adapter owns, so setFont can refill it in place and notify the
        // adapter.
        subsetNames = new ArrayList<String>(mBlockIndexByName.keySet());
        ArrayAdapter<String> subsetsAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item,
                subsetNames);
        subsets.setAdapter(this.subsetAdapter = subsetsAdapter);
        // The tag holds the last position chosen programmatically; starting at -1 makes any real
        // selection differ from it.
        subsets.setTag(-1);
        subsetsAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subsets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    // calculate the selection other than the selection
                    // generated from the behavior of scrolling the symbol grid.
                    if (position != (Integer) subsets.getTag()) {
                        clearRecentSelection();
                        ignoreSubsetSelection = true;

                        String subsetName = (String) subsets
                                .getItemAtPosition(position);
                        // Gives the grid index where the chosen block begins, for example 96 if
                        // the first 96 codes belong to earlier blocks.
                        int selectedGlyphIndex = mBlockIndexByName
                                .get(subsetName);
                        // Clearing these stops the scroll listener from treating the programmatic
                        // jump below as a user scroll.
                        gridTouched = false;
                        pendingSubsetIndex = 0;
                        // Scrolls the block start into view, and performItemClick checks it so
                        // onClick can insert it.
                        symbolGrid.setSelection(selectedGlyphIndex);
                        symbolGrid.performItemClick(
                                glyphAdapter.getView(selectedGlyphIndex,
                                        null, null), selectedGlyphIndex,
                                glyphAdapter.getItemId(selectedGlyphIndex));
                        setGlyphNameLabel((char) mGlyphCodes
                                .get(selectedGlyphIndex).intValue());
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Sets columnCount and rowCount and builds both grids; it must run after the glyph codes
        // are loaded, because the grid is filled from them.
        recomputeLayout();
        this.addView(rootLayout);
        this.ignoreSubsetSelection = false;
        this.gridTouched = false;
        // Looks for the most recently used glyph in the default font's codes; -1 when the font
        // lacks it.
        final int selectedGlyphIndex = mGlyphCodes.indexOf((int) mRecentGlyphs.get(0)._glyph);
        if (selectedGlyphIndex >= 0 && selectedGlyphIndex < mGlyphCodes.size()) {
            // Posted so the click and scroll happen after the grid is attached and laid out,
            // overriding the click on position 0 made during layout.
            post(new Runnable() {
                @Override
                public void run() {
                    symbolGrid.performItemClick(
                            glyphAdapter.getView(selectedGlyphIndex,
                                    null, null), selectedGlyphIndex,
                            glyphAdapter.getItemId(selectedGlyphIndex));
                    symbolGrid.setSelection(selectedGlyphIndex);
                }
            });
        }
    }

    /**
     * Wraps any loading failure in FontsNotInstalledException; the spinner listener catches and
     * reports it.
     */
    private void setFont(String newName) throws FontsNotInstalledException {
        glyphNameLabel.setText("");
        clearRecentSelection();
        // reset the subset list
        try {
            // Reuses the same list and map objects, which the grid and the subset names are
            // rebuilt from afterward.
            FontManager.getInstance().loadGlyphs(
                    getContext(),
                    newName.toUpperCase(),
                    mGlyphCodes, mBlockIndexByName);
        } catch (Exception e) {
            throw new FontsNotInstalledException(e);
        }
        // Refills the list in place, because the subset adapter holds this same list object.
        subsetNames.clear();
        subsetNames.addAll(mBlockIndexByName.keySet());
        subsetAdapter.notifyDataSetChanged();
        this.subsetSpinner.invalidate();
        refreshGlyphGrid();
    }

    /**
     * On the first call it builds the grid; later calls rebuild the glyph list for the current
     * font and codes.
     */
    private void refreshGlyphGrid() {
        if (symbolGrid == null) {
            createGrid();
        } else {
            // The list is rebuilt rather than replaced, because glyphAdapter holds this same list
            // object.
            glyphs.clear();
            for (Integer code : mGlyphCodes) {
                glyphs.add(new GlyphData((char) (int) code, (String) mFontSpinner
                        .getSelectedItem()));
            }
            // Pads with empty '\0' cells to a full last row; for example, 100 codes in 8 columns
            // gain 4 padding cells, for 104.
            while (glyphs.size() % columnCount != 0) {
                glyphs.add(new GlyphData('\0', (String) mFontSpinner
                        .getSelectedItem()));
            }
            glyphAdapter.notifyDataSetChanged();
            symbolGrid.invalidateViews();
            // Sets the adapter's fallback typeface; each cell still takes its typeface from its
            // own font name when that name is not null.
            glyphAdapter.typeface = FontsManager.getTypeface(((String) mFontSpinner
                    .getSelectedItem()).toUpperCase(Locale.ENGLISH), Typeface.NORMAL);
            // Posted so the first cell is checked after the grid has processed the data change.
            post(new Runnable() {
                @Override
                public void run() {
                    symbolGrid.performItemClick(
                            glyphAdapter.getView(0, null, null), 0, 0);
                    symbolGrid.setSelection(0);
                }
            });
        }
    }

    /**
     * Applies the current columnCount and rowCount to the grid, creating the grid first if needed.
     */
    private void updateGridLayout() {
        if (symbolGrid == null) {
            createGrid();
        }
        symbolGrid.setLayoutParams(new LinearLayout.LayoutParams(
                gridWidth(), gridHeight()));
        symbolGrid.setNumColumns(columnCount);
    }

    private void updateLabelLayout() {
        LinearLayout.LayoutParams labelLP = new LinearLayout.LayoutParams(
                gridWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        recentLabel.setLayoutParams(labelLP);
        glyphNameLabel.setLayoutParams(labelLP);
    }

    /**
     * Moves the glyph to the front of both the history and the shown row while keeping each list's
     * length unchanged, then saves the history.
     */
    private void addRecentGlyph(char newGlyph, String fontName) {
        GlyphData newGlyphData = new GlyphData(newGlyph, fontName);
        // A new glyph pushes the oldest entry out of both lists; for example, the shown row
        // [A,B,C] becomes [D,A,B] after D is added.
        if (!mRecentGlyphs.contains(newGlyphData)) {
            // Remove the last glyph from the stored history.
            mRecentGlyphs.remove(mRecentGlyphs.size() - 1);
            // Remove the last displayed glyph.
            mRecentRecentlyUsedGlyphs.remove(mRecentRecentlyUsedGlyphs.size() - 1);
        } else {
            // A known glyph is only moved: it is removed here and re-added at the front below.
            mRecentGlyphs.remove(newGlyphData);
            // The glyph may sit in the history beyond the shown columns; in that case the shown
            // row drops its last entry instead, so its length stays columnCount.
            if (!mRecentRecentlyUsedGlyphs.remove(newGlyphData)) {
                mRecentRecentlyUsedGlyphs.remove(mRecentRecentlyUsedGlyphs.size() - 1);
            }
        }
        // The shown row is updated before the history, but the resulting order in both lists is
        // the same.
        mRecentRecentlyUsedGlyphs.add(0, newGlyphData);
        mRecentGlyphs.add(0, newGlyphData);
        recentAdapter.notifyDataSetChanged();
        // Saved on every insert, so the history persists even if the dialog is later cancelled.
        saveRecentGlyphs(prefs, mRecentGlyphs);
    }

    /**
     * Rotation or resizing changes the screen dp sizes, so columns, rows and orientation are
     * recomputed.
     */
    @Override
    protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recomputeLayout();
    }

    /**
     * Derives columnCount and rowCount from the screen size in dp times density, then resizes or
     * creates both grids and resets the selection to the first glyph.
     */
    private void recomputeLayout() {
        // grab the screen width and height
        Configuration config = getContext().getResources()
                .getConfiguration();
        screenWidthDp = config.screenWidthDp;
        screenHeightDp = config.screenHeightDp;
        // One column is dropped as a margin; for example, at density 2 with 360dp width and 48px
        // dialog padding, (720 - 96) / 80 = 7.8 truncates to 7, giving 6 columns.
        columnCount = (int) ((screenWidthDp * density - dialogPadding * 2) / cellMetrics.cellWidth) - 1;
        if (columnCount > 12) {
            columnCount = 12;
        }
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        int alertHeight = getResources().getDimensionPixelSize(
                R.dimen.abc_alert_dialog_button_bar_height);
        int law = 0; // height taken by the options row
        // Narrow screens stack the font and subset spinners vertically, which takes about twice
        // the height of the side-by-side layout.
        if (screenWidthDp < 500) {
            optionsContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams sepLP = (LinearLayout.LayoutParams)separator.getLayoutParams();
            sepLP.weight = 0;
            separator.setLayoutParams(sepLP);
            law = (int) (80 * density);
        } else {
            optionsContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams sepLP = (LinearLayout.LayoutParams)separator.getLayoutParams();
            sepLP.weight = 1;
            separator.setLayoutParams(sepLP);
            law = (int) (40 * density);
        }
        // The remaining screen height is divided into 40dp rows; for example, 880px left at
        // density 2 gives 11 rows, which is then capped at 6.
        rowCount = ((int) (screenHeightDp * density)
                - actionBarHeight - dialogPadding - alertHeight
                - reservedHeight - law - (int) (30 * density)) / cellMetrics.cellHeight;
        // put a hard limit on the number of rows displayed in the symbol grid;
        // on small screens hide the name label and the recently used glyphs
        if (rowCount > 6) {
            rowCount = 6;
        } else if (rowCount <= 1) {
            // With room for one row or fewer, the recent row and name label are hidden, and their
            // reserved height is given back to the glyph grid.
            rowCount = ((int) (screenHeightDp * density)
                    - actionBarHeight - dialogPadding - alertHeight - law) / cellMetrics.cellHeight;
            glyphNameLabel.setVisibility(GONE);
            recentContainer.setVisibility(GONE);
        } else {
            glyphNameLabel.setVisibility(VISIBLE);
            recentContainer.setVisibility(VISIBLE);
        }
        // On the first call updateGridLayout creates the grid, so refreshGlyphGrid then takes its
        // rebuild branch and pads to the new column count.
        updateGridLayout();
        refreshGlyphGrid();
        // On the first call this creates the recent grid, which then holds the empty list
        // loadRecentGlyphs built while columnCount was still 0.
        if (recentGrid == null) {
            createRecentGrid();
        } else {
            recentGrid.setNumColumns(columnCount);
            recentGrid.setLayoutParams(new LinearLayout.LayoutParams(gridWidth(),
                    cellMetrics.cellHeight + mSymbolPadding * 2));
            updateLabelLayout();
        }
        // Because the recent grid now exists, this second check always reaches the else branch,
        // which fills the recent row even on the first call.
        if (recentGrid == null) {
            createRecentGrid();
        } else {
            // Takes one history entry per column; the history's 20 entries cover the 12-column
            // cap.
            mRecentRecentlyUsedGlyphs = new ArrayList<GlyphData>(mRecentGlyphs.subList(0, columnCount));
            recentAdapter.glyphs = mRecentRecentlyUsedGlyphs;
            recentAdapter.notifyDataSetChanged();
            recentGrid.invalidateViews();
        }
        // Resets the subset spinner and the checked cell to the start of the grid after every
        // relayout.
        subsetSpinner.setSelection(0);
        symbolGrid.performItemClick(glyphAdapter.getView(0, null, null),
                0, 0);
        // then manually set the width of the options row
        LinearLayout.LayoutParams ldp = new LinearLayout.LayoutParams(
                columnCount * cellMetrics.cellWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        optionsContainer.setLayoutParams(ldp);

    }

    private int gridWidth() {
        return columnCount * cellMetrics.cellWidth;
    }

    private int gridHeight() {
        return rowCount * cellMetrics.cellHeight;
    }

    /**
     * Builds the main glyph grid, its adapter and the click, scroll and touch listeners that keep
     * the grid and the subset spinner in step.
     */
    private void createGrid() {
        symbolGrid = new GridView(getContext());

        Typeface symbolsTypeface = FontsManager.getTypeface(this.mFontSpinner
                .getSelectedItem().toString().toUpperCase(
                Locale.ENGLISH), Typeface.NORMAL);
        // fill in the last row with extra elements
        while (mGlyphCodes.size() % columnCount != 0) {
            mGlyphCodes.add(Integer.valueOf(0));
        }
        glyphs = new ArrayList<GlyphData>();
        for (Integer code : mGlyphCodes) {
            glyphs.add(new GlyphData((char) (int) code, (String) mFontSpinner
                    .getSelectedItem()));
        }
        // Uses the same glyphs list object that refreshGlyphGrid later clears and refills.
        glyphAdapter = new GlyphAdapter(getContext(), glyphs, cellMetrics, symbolsTypeface);
        symbolGrid.setAdapter(glyphAdapter);
        symbolGrid.setLayoutParams(new AbsListView.LayoutParams(gridWidth(),
                gridHeight()));
        symbolGrid.setNumColumns(columnCount);
        symbolGrid.setVerticalSpacing(0);
        symbolGrid.setHorizontalSpacing(0);
        symbolGrid.setStretchMode(GridView.NO_STRETCH);
        symbolGrid.setGravity(Gravity.CENTER);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            symbolGrid.setScrollBarDefaultDelayBeforeFade(400);
        }
        symbolGrid.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        // Single-choice mode makes performItemClick check the cell, which getCheckedItemPosition
        // in onClick relies on.
        symbolGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        symbolGrid.setColumnWidth(cellMetrics.cellWidth);
        symbolGrid.setVelocityScale(0.7f);
        this.symbolGridContainer.removeAllViews();
        this.symbolGridContainer.addView(symbolGrid);
        symbolGrid
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Reads the glyph from the cell view, so callers of performItemClick must
                        // pass a GlyphCellView from the adapter.
                        if (view != null) {
                            char newGlyph = ((GlyphCellView) view).glyph;
                            lastClickTime = System.currentTimeMillis();
                            if (newGlyph == '\0') {
                                // an empty padding cell selects the glyph before it
                                if (position != 0) {

                                    // A padding cell forwards the click to the cell before it; a
                                    // run of padding cells chains back to the last real glyph.
                                    symbolGrid.performItemClick(
                                            glyphAdapter.getView(position - 1,
                                                    null, null),
                                            position - 1,
                                            glyphAdapter.getItemId(position - 1));
                                }
                            } else {
                                setGlyphNameLabel(newGlyph);
                                String blockName = "";
                                try {
                                    // Finds the block of the clicked glyph; on failure the empty
                                    // name is not found, and the spinner receives position -1.
                                    blockName = FontManager.getInstance().getBlockNameByGlyph(newGlyph);
                                } catch (Exception e) {
                                    CrashReporter.report(e);
                                }
                                // The tag is set before the selection, so the subset listener sees
                                // a matching position and does not scroll the grid.
                                int spinnerPosition = ((ArrayAdapter<String>) subsetSpinner
                                        .getAdapter()).getPosition(blockName);
                                // get the subset spinner updated, the actual
                                // change will be done in the
                                // subset selection listener above
                                subsetSpinner.setTag(Integer
                                        .valueOf(spinnerPosition));
                                subsetSpinner.setSelection(spinnerPosition);
                                // Only one grid keeps a checked item, so onClick knows which grid
                                // the choice came from.
                                clearRecentSelection();
                                ignoreSubsetSelection = false;
                            }
                        }
                    }
                });

        // Syncs the subset spinner after a user drag, but only when the scroll lands exactly on
        // the recorded row start.
        symbolGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (visibleItemCount != 0) {
                    if (gridTouched) {
                        gridTouched = false;
                        // The first scroll after a touch records the index one row below the
                        // current top; for example, top 24 in 8 columns records 32.
                        pendingSubsetIndex = firstVisibleItem + columnCount;
                    } else if (pendingSubsetIndex != 0) {
                        // Only an exact match updates the spinner; scrolls that stop elsewhere
                        // leave the value pending.
                        if (firstVisibleItem == pendingSubsetIndex) {
                            pendingSubsetIndex = 0;
                            String blockName = "";
                            try {
                                // The glyph now at the top of the grid decides which block the
                                // spinner shows.
                                blockName = FontManager.getInstance().getBlockNameByGlyph(glyphs
                                        .get(firstVisibleItem)._glyph);
                            } catch (Exception e) {
                                CrashReporter.report(e);
                            }
                            int spinnerPosition = ((ArrayAdapter<String>) subsetSpinner
                                    .getAdapter()).getPosition(blockName);
                            // get the subset spinner updated, the actual
                            // change will be done in the
                            // subset selection listener above
                            subsetSpinner.setTag(Integer
                                    .valueOf(spinnerPosition));
                            subsetSpinner.setSelection(spinnerPosition);
                            clearRecentSelection();
                            ignoreSubsetSelection = false;
                        }
                    }
                }
            }
        });

        symbolGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.getActionMasked();

                // Marks the next onScroll as user-driven.
                gridTouched = true;

                // Returning false leaves scrolling and clicks to the grid's own touch handling.
                return false;
            }
        });
    }

    /**
     * Unchecks the recent grid, so onClick falls back to the main grid's selection.
     */
    final void clearRecentSelection() {
        if (recentGrid != null) {
            // In single-choice mode, checking -1 clears the previous check and leaves -1, equal to
            // INVALID_POSITION, as the checked position.
            recentGrid.setItemChecked(-1, true);
        }
    }

    /**
     * Builds the one-row recent grid with the same column width as the main grid and puts it under
     * a caption in recentContainer.
     */
    private void createRecentGrid() {
        recentGrid = new GridView(getContext());
        recentGrid.setNumColumns(columnCount);
        recentGrid.setLayoutParams(new AbsListView.LayoutParams(gridWidth(),
                cellMetrics.cellHeight + mSymbolPadding * 2));
        recentGrid.setVerticalSpacing(0);
        recentGrid.setHorizontalSpacing(0);
        recentGrid.setStretchMode(GridView.NO_STRETCH);
        recentGrid.setGravity(Gravity.CENTER);
        recentGrid.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        recentGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        recentGrid.setColumnWidth(cellMetrics.cellWidth);

        // The fallback typeface is null, because each recent cell loads its typeface from its own
        // stored font name.
        recentAdapter = new GlyphAdapter(getContext(), mRecentRecentlyUsedGlyphs, cellMetrics, null);
        recentGrid.setAdapter(recentAdapter);
        recentGrid.setPadding(0, mSymbolPadding, 0, mSymbolPadding);
        recentGrid
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        char newGlyph = ((GlyphCellView) view).glyph;
                        // Choosing a real recent glyph unchecks the main grid so onClick inserts
                        // the recent entry; a padding entry unchecks itself instead.
                        if (newGlyph != '\0') {
                            if (symbolGrid != null) {
                                symbolGrid.setItemChecked(-1, true);
                            }
                            lastClickTime = System.currentTimeMillis();
                        } else {
                            recentGrid.setItemChecked(-1, true);
                        }
                        setGlyphNameLabel(newGlyph);
                    }
                });
        recentContainer.setGravity(Gravity.CENTER);
        recentContainer.removeAllViews();
        recentLabel = new TextView(getContext());
        recentLabel.setText(R.string.recently_used_symbols_label);
        recentLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        updateLabelLayout();
        recentContainer.addView(recentLabel);
        recentContainer.addView(recentGrid);
    }

    /**
     * Shows the Unicode name of the glyph in formatted form, or an empty label when no name is
     * available.
     */
    private void setGlyphNameLabel(char newGlyph) {
        String glyphName = null;
        // Character.getName is only called on KITKAT and later; on earlier releases the label is
        // always cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            glyphName = Character.getName(newGlyph);
        }
        // Character.getName returns null for unassigned code points, which also clears the label.
        if (glyphName != null) {
            glyphNameLabel.setText(ValueFormatter.formatName(glyphName));
        } else {
            glyphNameLabel.setText("");
            return;
        }
    }

    /**
     * Stores the whole list, padding entries included, as one JSON array of {_glyph, _fontName}
     * objects.
     */
    public static void saveRecentGlyphs(SharedPreferences prefs,
                                        List<GlyphData> glyphs) {
        SharedPreferences.Editor editor = prefs.edit();
        String out = null;
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0, len = glyphs.size(); i < len; i++) {
                JSONObject jo = glyphs.get(i).toJson();
                ja.put(jo);
            }
            // If serialization fails, out stays null and the previous stored value is kept.
            out = ja.toString();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        // apply() commits the write in the background, without blocking the UI thread.
        if (out != null) {
            editor.putString("recently_used_symbols_file", out);
            editor.apply();
        }
    }

    /**
     * Rebuilds the history from the stored JSON; a parse failure is reported and keeps the entries
     * read before it.
     */
    private void loadRecentGlyphs() {
        mRecentGlyphs = new ArrayList<GlyphData>();
        try {
            String in = prefs.getString("recently_used_symbols_file",
                    null);
            if (in != null) {
                JSONArray ja = new JSONArray(in);

                // Entries keep their stored order, so index 0 is the most recent glyph.
                for (int i = 0, len = ja.length(); i < len; ++i) {
                    JSONObject jo = ja.getJSONObject(i);
                    mRecentGlyphs.add(new GlyphData(jo));
                }
            }
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        // pad the mRecentGlyphs
        while (mRecentGlyphs.size() < 20) {
            mRecentGlyphs.add(new GlyphData('\0', "Arial"));
        }

        // columnCount is still 0 here, so this list starts empty; recomputeLayout replaces it.
        mRecentRecentlyUsedGlyphs = new ArrayList<GlyphData>(mRecentGlyphs.subList(0,
                columnCount));
    }

    /**
     * The positive button inserts the checked glyph and records it; the negative button only saves
     * the history.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // The main grid takes priority; its checked position indexes mGlyphCodes
                    // directly.
                    if (symbolGrid.getCheckedItemPosition() != GridView.INVALID_POSITION) {
                        char newGlyph = (char) mGlyphCodes.get(symbolGrid
                                .getCheckedItemPosition()).intValue();
                        String fontName = this.mFontSpinner.getSelectedItem()
                                .toString();
                        addRecentGlyph(newGlyph, fontName);
                        insertListener.onGlyphInserted(newGlyph, fontName);
                    } else if (recentGrid.getCheckedItemPosition() != GridView.INVALID_POSITION) {
                        GlyphData gd = (GlyphData) recentAdapter
                                .getItem(recentGrid.getCheckedItemPosition());
                        char newGlyph = gd._glyph;
                        String fontName = gd._fontName;
                        addRecentGlyph(newGlyph, fontName);
                        insertListener.onGlyphInserted(newGlyph,  fontName);
                    }

                } catch (Exception e) {
                }
                break;
            // Saves the unchanged history on cancel.
            case DialogInterface.BUTTON_NEGATIVE:
                saveRecentGlyphs(prefs, mRecentGlyphs);
                break;
        }
    }


    /**
     * Holds the cell size and one Paint and Rect that all cells of both grids share.
     */
    static final class CellMetrics {
        int cellWidth, cellHeight;
        private float density;
        Paint paint;
        Rect textBounds;

        public CellMetrics(Context context) {
            this.density = context.getResources().getDisplayMetrics().density;
            // Cells are 40dp square; for example, density 2 gives 80×80 px.
            cellWidth = (int) (40.0f * density);
            cellHeight = (int) (40.0f * density);
            paint = new TextPaint();
            // The base text size is half a cell, 20dp; onDraw shrinks it when a glyph is taller.
            paint.setTextSize(density * 40.0f / 2.0f);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            textBounds = new Rect();
        }

        /**
         * Fills the cell with translucent blue to mark a pressed or selected cell.
         */
        public void drawHighlight(Canvas canvas) {
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.FILL);
            // An alpha of 50 out of 255 leaves the glyph visible through the fill.
            paint.setAlpha(50);
            canvas.drawRect(0, 0, this.cellHeight, this.cellWidth, paint);
        }
    }

    /**
     * class that draws a scaled glyph on a view canvas
     */
    static final class GlyphCellView extends View implements Checkable {
        /**
         * The shared metrics object; the Paint inside it is changed on every draw.
         */
        private CellMetrics metrics;
        char glyph;
        Typeface typeface;
        boolean pressed, checked;

        public GlyphCellView(Context context, CellMetrics metrics) {
            super(context);
            this.metrics = metrics;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The paint is shared by all cells, so every property is set here before drawing.
            CellMetrics metrics = this.metrics;
            metrics.paint.setColor(Color.BLACK);
            metrics.paint.setStyle(Paint.Style.FILL);
            metrics.paint.setStrokeWidth(0);
            metrics.paint.setTypeface(typeface);
            // measure the given glyph
            metrics.paint.getTextBounds(" " + glyph + " ", 0, 2, metrics.textBounds);
            float glyphHeight = Math.abs(metrics.textBounds.bottom - metrics.textBounds.top);
            float xLocation = metrics.cellWidth / 2;
            float baseTextSize = metrics.paint.getTextSize();
            // shrink the glyph until it fits the cell height
            while (glyphHeight > metrics.cellHeight) {
                metrics.paint.setTextSize(metrics.paint.getTextSize() - 1);
                metrics.paint.getTextBounds(" " + glyph + " ", 0, 2, metrics.textBounds);
                glyphHeight = Math.abs(metrics.textBounds.bottom - metrics.textBounds.top);
            }
            // Puts the baseline half the glyph height below the cell centre; the text is
            // centre-aligned on x.
            float yLocation = (metrics.cellHeight / 2 + glyphHeight / 2.0f);
            canvas.drawText(" " + glyph + " ", xLocation, yLocation,
                    metrics.paint);
            // Restores the base size so the next cell does not inherit the reduced size.
            metrics.paint.setTextSize(baseTextSize);
            // A checked cell gets a 3px blue outline inset by 3px.
            if (checked) {
                CellMetrics borderMetrics = this.metrics;
                borderMetrics.paint.setColor(Color.BLUE);
                borderMetrics.paint.setStyle(Paint.Style.STROKE);
                borderMetrics.paint.setStrokeWidth(3.0f);
                canvas.drawRect(3.0f, 3.0f, borderMetrics.cellHeight - 3,
                        borderMetrics.cellWidth - 3, borderMetrics.paint);
            }
            // Pressed or selected cells are overlaid with the highlight fill.
            if (pressed) {
                this.metrics.drawHighlight(canvas);
            }
            if (isSelected()) {
                this.metrics.drawHighlight(canvas);
            }
        }

        /**
         * Cells always measure exactly one cell, whatever the parent's measure specs.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(metrics.cellWidth, metrics.cellHeight);
        }

        /**
         * Stores the flag and redraws, so onDraw can paint the press highlight.
         */
        @Override
        public void setPressed(boolean pressed) {
            this.pressed = pressed;
            invalidate();
        }

        @Override
        public boolean isPressed() {
            return pressed;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            invalidate();
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }

    /**
     * One glyph in a given font; the history and both grids hold lists of these.
     */
    static class GlyphData implements Serializable {
        private static final long serialVersionUID = 619324541588852019L;
        char _glyph;
        String _fontName;

        public GlyphData(char glyph, String fontName) {
            this._glyph = glyph;
            this._fontName = fontName;
        }

        /**
         * Combines the font name and the glyph, matching equals, so history lookups treat the same
         * glyph in two fonts as two entries.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((_fontName == null) ? 0 : _fontName.hashCode());
            result = prime * result + _glyph;
            return result;
        }

        /**
         * contains and remove in addRecentGlyph rely on this value equality.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GlyphData other = (GlyphData) obj;
            if (_fontName == null) {
                if (other._fontName != null)
                    return false;
            } else if (!_fontName.equals(other._fontName))
                return false;
            if (_glyph != other._glyph)
                return false;
            return true;
        }

        /**
         * Reads the fields toJson writes; if a field is missing, the fields not yet read keep
         * their defaults, '\0' and null.
         */
        public GlyphData(JSONObject jo) {
            try {
                _glyph = (char) jo.getInt("_glyph");
                _fontName = jo.getString("_fontName");
            } catch (Exception e) {
            }
        }

        /**
         * Stores the glyph as an int code so it round-trips through the JSON constructor.
         */
        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("_glyph", (int) _glyph);
                jo.put("_fontName", _fontName);
            } catch (Exception e) {
            }
            return jo;
        }
    }

    /**
     * Serves GlyphData lists to both grids; the list object is shared, so changes from the view
     * only need notifyDataSetChanged.
     */
    public static final class GlyphAdapter extends BaseAdapter {
        List<GlyphData> glyphs;
        CellMetrics metrics;
        Typeface typeface;
        Context context;
        boolean useBorder = true;

        public GlyphAdapter(Context context, List<GlyphData> glyphs, CellMetrics metrics, Typeface typeface) {
            this.glyphs = glyphs;
            this.context = context;
            this.metrics = metrics;
            this.typeface = typeface;
        }

        @Override
        public int getCount() {
            return glyphs.size();
        }

        @Override
        public Object getItem(int position) {
            return glyphs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns a GlyphCellView filled with the glyph and typeface at this position; the view's
         * checked state is set by the grid.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GlyphCellView cell = null;
            // reuse convertView only when it is a GlyphCellView
            if (convertView == null || !(convertView instanceof GlyphCellView)) {
                cell = new GlyphCellView(context, metrics);
            }
            if (cell == null) {
                cell = (GlyphCellView) convertView;
            }
            if (useBorder) {
                cell.setBackgroundResource(R.drawable.watermark_view_border);
            } else {
                cell.setBackgroundColor(cell.getResources().getColor(android.R.color.white));
            }
            cell.glyph = glyphs.get(position)._glyph;
            // A stored font name wins; the adapter's typeface is used only for entries without
            // one.
            cell.typeface = glyphs.get(position)._fontName != null ?
                    FontsManager.getTypeface(
                            glyphs.get(position)._fontName.toUpperCase(Locale.ENGLISH),
                            Typeface.NORMAL) : typeface;
            // Padding cells are made non-clickable.
            if (glyphs.get(position)._glyph == '\0') {
                cell.setClickable(false);
            }
            return cell;
        }
    }

    /**
     * Receives the chosen glyph and the name of the font it came from when the positive button
     * inserts it.
     */
    public interface GlyphInsertListener {

        void onGlyphInserted(char glyphChar, String fontName);
    }
}
