/*
 * Shows an AlertDialog for editing the font and background of a spreadsheet cell style, then hands
 * the edited style and font description to a BorderCommitter. The constructor stores the style,
 * workbook, FontEdit description and font manager. onCreate inflates the layout and adds OK and
 * Cancel buttons, and onStart fills the name and size spinners, sets the four three-state boxes
 * and two colour selectors from the description and style, and attaches the inner listeners. Those
 * listeners write each change into the shared FontEdit and pass it to the preview view, so the
 * preview follows the controls. On OK, onClick reads every control again, applies the values to an
 * HSSFFont obtained from the workbook and to the cell style, and calls commit.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.errors.reporting.CrashReporter;
import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.customUi.AdvancedColorSelectorWithNoFill;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.fonts.FontsManager;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.FontEdit;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

import java.util.ArrayList;

/**
 * The dialog is its own button listener and dismiss listener. fontDescription is the one object
 * that the controls, the preview and every inner listener class read and write.
 */
public final class FontFormatDialog2 extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
  /**
   * Fixed names are offered before any from the workbook or storage. Entry 0 is a single space at
   * spinner position 0, which onClick and FontNameSelectedListener treat as no name chosen because
   * both require an index above 0.
   */
  public static final String[] FONT_NAMES    = { " ", "Arial", "Calibri", "Tahoma", "Times New Roman", "Verdana" };

  /**
   * These are the size choices as the spinner shows them. The empty entry at position 0 is the
   * no-size choice, so each listed size sits one position later than in FONT_SIZE_VALUES.
   */
  private static final String[] FONT_SIZE_ITEMS  = { "", "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "36", "48", "72" };
  /**
   * These are the same sizes without the blank, in the positions that fontSizeToIndex and
   * indexToFontSize use.
   */
  public static final String[] FONT_SIZE_VALUES = { "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "36", "48", "72" };

  View contentView;

  /**
   * The style is held by reference and changed in place both in the constructor and in onClick, so
   * the object passed to commit is the caller's own style.
   */
  HSSFCellStyle cellStyle;
  BorderCommitter callback;
  HSSFWorkbook workbook;
  FontEdit fontDescription = null;
  protected ExcelFontsManager fontManager = null;

  /**
   * The constructor calls h, a, e and g with false on the passed style before storing the other
   * arguments, so those calls take effect as soon as the dialog is built, whether or not it is
   * later confirmed.
   */
  public FontFormatDialog2(BorderCommitter callback, Context context, HSSFCellStyle cellStyle, HSSFWorkbook workbook, FontEdit fontDescription, ExcelFontsManager fontManager)
  {
    super(context);

    this.cellStyle = cellStyle;

    this.cellStyle.h(false);
    this.cellStyle.a(false);
    this.cellStyle.e(false);
    this.cellStyle.g(false);

    this.workbook = workbook;
    this.callback = callback;
    this.fontDescription = fontDescription;
    this.fontManager = fontManager;
  }

  /**
   * setView and setButton run before super.onCreate because AlertDialog builds its content from
   * the view and buttons set so far when it is created. Ids -1 and -2 are BUTTON_POSITIVE and
   * BUTTON_NEGATIVE, and both route to onClick, which acts only on the positive one.
   */
  protected final void onCreate(Bundle savedInstanceState)
  {
    Context context = getContext();

    LayoutInflater inflater = LayoutInflater.from(context);
    this.contentView = inflater.inflate(R.layout.format_font_dialog, null);
    setView(this.contentView);
    setTitle(R.string.format_cell_font_title);

    setButton(-1, context.getString(R.string.ok), this);
    setButton(-2, context.getString(R.string.cancel), this);
    super.onCreate(savedInstanceState);
  }

  /**
   * This runs after onCreate, when the inflated views can be found by id. Everything sits in one
   * try block, so a failure is reported to CrashReporter and the controls after the failing step
   * keep their inflated state.
   */
  protected final void onStart()
  {
    super.onStart();
    try
    {
      short numberOfFonts = this.workbook.o();
      short size = (short)(numberOfFonts + FONT_NAMES.length);
      getContext();
      ArrayList<String> availableFontsFromStorage = FontsManager.getAvailableFontNames();
      // The array is sized for the case where no workbook or storage name repeats another. Only
      // the first size slots get filled, and finalList later copies just those.
      String[] adapterList = new String[size + availableFontsFromStorage.size()];
      short x;
      for (x = 0; x < FONT_NAMES.length; x = (short)(x + 1)) {
        adapterList[x] = FONT_NAMES[x];
      }
      // The count restarts at the number of fixed names, because size was used above only to size
      // the array; from here on it counts the filled slots.
      size = (short)FONT_NAMES.length;

      // Workbook font names are added, skipping null and any name already present when compared
      // ignoring case. Example: workbook fonts Arial and Courier give Courier at slot 6, while
      // Arial matches a fixed entry and is skipped.
      for (x = 0; x < numberOfFonts; x = (short)(x + 1))
      {
        String fontName = this.workbook.a(x).a.field_11_font_name;
        boolean unique = true;
        if (fontName != null)
        {
          for (short j = 0; j < size; j = (short)(j + 1))
          {
            if (adapterList[j].compareToIgnoreCase(fontName) == 0)
            {
              unique = false;
              break;
            }
          }

          if (unique)
          {
            adapterList[size] = fontName;
            size = (short)(size + 1);
          }
        }
      }

      // Storage fonts are merged by the same rule, so with the example above a storage font named
      // courier would also be skipped.
      for(int i=0;i<availableFontsFromStorage.size();i++)
      {
        String fontName=availableFontsFromStorage.get(i);
        boolean unique=true;
        if (fontName!=null)
        {
          for (short j=0;j<size;j++){
            if (adapterList[j].compareToIgnoreCase(fontName)==0)
            {
              unique=false;
              break;
            }
          }

          if (unique)
          {
            adapterList[size]=fontName;
            size++;
          }
        }
      }

      String[] finalList = new String[size];
      for (x = 0; x < size; x = (short)(x + 1)) {
        finalList[x] = adapterList[x];
      }
      // The adapter gets an exact-length copy, so the spinner holds no unused null slots.
      ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, finalList);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      getFontNameSpinner().setAdapter(adapter);

      // The spinner position of the description's font name is found by a case-insensitive search.
      // Position 0, the blank entry, is used when q is false, when p is null or when p is not in
      // the list.
      int desiredItem = 0;
      if (this.fontDescription.q) {
        String desiredFamily = this.fontDescription.p;
        if (desiredFamily != null) {
          boolean found = false;
          while (desiredItem < finalList.length) {
            if (finalList[desiredItem].compareToIgnoreCase(desiredFamily) == 0) {
              found = true;
              break;
            }
            desiredItem++;
          }
          if (!found) desiredItem = 0;

        }

      }

      getFontNameSpinner().setSelection(desiredItem);

      getFontNameSpinner().setOnItemSelectedListener(new FontNameSelectedListener());

      populateFontSizeSpinner();

      // All four boxes are set the same way: when the description's flag for a box is false it
      // shows state 2, otherwise 1 or 0 from the paired value. For bold, only a j of exactly 700
      // gives state 1, and any other weight such as 400 or 600 gives 0.
      ThreeStateCheckBox bold = getBoldBox();
      bold.setThreeState(true);

      if (this.fontDescription.k) {
        if (700 == this.fontDescription.j)
          bold.setState(1);
        else
          bold.setState(0);
      }
      else {
        bold.setState(2);
      }
      bold.setOnCheckedChangeListener(new BoldCheckListener());
      bold.invalidate();

      ThreeStateCheckBox italic = getItalicBox();
      italic.setThreeState(true);

      if (this.fontDescription.e) {
        if (this.fontDescription.d)
          italic.setState(1);
        else
          italic.setState(0);
      }
      else {
        italic.setState(2);
      }
      italic.setOnCheckedChangeListener(new ItalicCheckListener());
      italic.invalidate();

      org.apache.poi.hssf.usermodel.StyleReader.a(this.cellStyle, this.workbook);
      ThreeStateCheckBox strike = getStrikeBox();
      strike.setThreeState(true);

      if (this.fontDescription.g) {
        if (this.fontDescription.f)
          strike.setState(1);
        else
          strike.setState(0);
      }
      else {
        strike.setState(2);
      }
      strike.setOnCheckedChangeListener(new StrikeCheckListener());
      strike.invalidate();

      ThreeStateCheckBox underline = getUnderlineBox();
      getUnderlineBox().setThreeState(true);

      // Underline shows as checked for any nonzero n, so a stored 2 also gives state 1, and
      // onClick keeps that 2 if the box is still checked.
      if (this.fontDescription.o) {
        if (this.fontDescription.n != 0)
          underline.setState(1);
        else
          underline.setState(0);
      }
      else {
        underline.setState(2);
      }
      underline.setOnCheckedChangeListener(new UnderlineCheckListener());
      underline.invalidate();

      AdvancedColorSelector colSel = getFontColorSelector();
      if (this.fontDescription.i)
        colSel.setColor(this.fontDescription.h);
      else {
        // -16777216 is 0xFF000000, opaque black as an ARGB int, shown when the description's
        // colour flag i is false.
        colSel.setColor(-16777216);
      }
      colSel.setOnClickListener(new FontColorClickListener());
      colSel.invalidate();

      AdvancedColorSelectorWithNoFill backSel = getBackColorSelector();
      // A nonzero value from StyleReader.v shows the stored colour; zero shows the selector as no fill.
      if (org.apache.poi.hssf.usermodel.StyleReader.v(this.cellStyle) != (short)0)
        backSel.setColor(org.apache.poi.hssf.usermodel.StyleReader.x(this.cellStyle));
      else {
        backSel.setNoFill();
      }
      backSel.setOnClickListener(new BackColorClickListener());
      backSel.invalidate();

      // The preview gets the same FontEdit instance the listeners modify, so each listener only
      // has to pass it again to redraw.
      FontPreviewExcel fpe = getPreview();
      fpe.setFontManager(this.fontManager);
      fpe.setFontDescription(this.fontDescription);
      fpe.setText(getContext().getString(R.string.fontDlgPreviewT));
      // setColor and setBackColor are called only when there is a stored value to show.
      if (this.fontDescription.i)
      {
        fpe.setColor(this.fontDescription.h);
      }

      if (org.apache.poi.hssf.usermodel.StyleReader.v(this.cellStyle) != (short)0)
        fpe.setBackColor(org.apache.poi.hssf.usermodel.StyleReader.x(this.cellStyle));
    }
    catch (Throwable tr)
    {
      CrashReporter.report(tr);
    }
  }

  /**
   * This drops the references to the style and the inflated view, after which any code that reads
   * cellStyle finds null.
   */
  public final void onDismiss(DialogInterface dialog)
  {
    this.cellStyle = null;
    this.contentView = null;
  }

  /**
   * This selects the first listed size that is not below the stored one, so a size that is not
   * listed rounds up to the next listed size.
   */
  private void populateFontSizeSpinner() {
    ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, FONT_SIZE_ITEMS);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    getFontSizeSpinner().setAdapter(adapter);

    // Without the size flag the blank entry is chosen, and the listener is still attached so that
    // later choices update the description.
    if (!this.fontDescription.c) {
      getFontSizeSpinner().setSelection(0);
      getFontSizeSpinner().setOnItemSelectedListener(new FontSizeSelectedListener());

      return;
    }

    // the stored height is in twentieths of a point
    short fontSize = (short)(this.fontDescription.b / 20);
    int ub = FONT_SIZE_ITEMS.length;

    // The loop starts at 1 to skip the blank, which Integer.parseInt cannot read. Example: b of
    // 250 gives 12 after integer division and stops at position 7, "12"; b of 260 gives 13, which
    // is unlisted, so it stops at 8, "14". A size above 72 runs the loop to ub and falls back to
    // position 0.
    int i = 1;
    for (; (i < ub) && (Integer.parseInt(FONT_SIZE_ITEMS[i]) < fontSize); ++i);
    int desiredItem = i < ub ? i : 0;

    getFontSizeSpinner().setSelection(desiredItem);
    getFontSizeSpinner().setOnItemSelectedListener(new FontSizeSelectedListener());
  }

  /**
   * Each getter looks its view up by id on every call instead of caching it, so the getters work
   * only once onCreate has set the content view.
   */
  protected final Spinner getFontNameSpinner()
  {
    return (Spinner)findViewById(R.id.font_name);
  }

  protected final Spinner getFontSizeSpinner() {
    return (Spinner)findViewById(R.id.font_size);
  }

  protected final ThreeStateCheckBox getItalicBox() {
    return (ThreeStateCheckBox)findViewById(R.id.font_italic);
  }

  protected final ThreeStateCheckBox getBoldBox() {
    return (ThreeStateCheckBox)findViewById(R.id.font_bold);
  }

  protected final ThreeStateCheckBox getStrikeBox() {
    return (ThreeStateCheckBox)findViewById(R.id.font_strike);
  }

  protected final ThreeStateCheckBox getUnderlineBox() {
    return (ThreeStateCheckBox)findViewById(R.id.font_underline);
  }

  protected final AdvancedColorSelector getFontColorSelector() {
    return (AdvancedColorSelector)findViewById(R.id.font_color);
  }

  protected final AdvancedColorSelectorWithNoFill getBackColorSelector() {
    return (AdvancedColorSelectorWithNoFill)findViewById(R.id.font_backcolor);
  }

  protected final FontPreviewExcel getPreview() {
    return (FontPreviewExcel)findViewById(R.id.font_preview);
  }

  /**
   * Only OK applies changes. Every control is read again here rather than relying on what the
   * listeners already wrote, and an attribute whose control is in the unset state gets no call on
   * font at all.
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    if (which == BUTTON_POSITIVE) {
      HSSFFont font = this.workbook.n();
      this.fontDescription.a = true;

      Spinner fontNameSpin = getFontNameSpinner();
      int fontNameIndex = fontNameSpin.getSelectedItemPosition();
      String fontName = (String)fontNameSpin.getSelectedItem();

      // Position 0 is the blank fixed entry, so choosing it clears q and makes no name call on
      // font.
      if ((fontNameIndex > 0) && (fontName != null) && (fontName.length() > 0)) {
        this.fontDescription.q = true;
        this.fontDescription.p = fontName;
        font.a(fontName);
      }
      else {
        this.fontDescription.q = false;
      }

      Spinner fontSizeSpin = getFontSizeSpinner();
      int fontSizeIndex = fontSizeSpin.getSelectedItemPosition();
      String fontSize = (String)fontSizeSpin.getSelectedItem();

      if ((fontSize != null) && (fontSize.length() >= 0)) {
        // Only a real size entry is parsed. The description stores points times 20, so 12 gives a
        // b of 240, which populateFontSizeSpinner divides back to 12 when the dialog opens again.
        // A parse failure clears c instead of aborting the commit.
        if ((fontSizeIndex > 0) && (fontSize.length() > 0))
        {
          try
          {
            short fontSizePoints = Short.parseShort(fontSize);
            font.a(fontSizePoints);
            this.fontDescription.c = true;
            this.fontDescription.b = (short)(fontSizePoints * 20);
          }
          catch (Throwable tr) {
            this.fontDescription.c = false;
          }

        }
        else this.fontDescription.c = false;

      }

      // States 1 and 0 map to weights 700 and 400 on both the font and the description, and any
      // other state clears k and leaves the weight call out.
      int checkValue = getBoldBox().getState();
      if (checkValue == 1) {
        this.fontDescription.k = true;
        this.fontDescription.j = 700;
        font.b((short)700);
      }
      else if (checkValue == 0) {
        this.fontDescription.k = true;
        this.fontDescription.j = 400;
        font.b((short)400);
      }
      else {
        this.fontDescription.k = false;
      }
      checkValue = getItalicBox().getState();
      if (checkValue == 1) {
        this.fontDescription.e = true;
        this.fontDescription.d = true;
        font.a(true);
      }
      else if (checkValue == 0) {
        this.fontDescription.e = true;
        this.fontDescription.d = false;
        font.a(false);
      }
      else {
        this.fontDescription.e = false;
      }
      checkValue = getStrikeBox().getState();
      if (checkValue == 1) {
        this.fontDescription.g = true;
        this.fontDescription.f = true;
        font.b(true);
      }
      else if (checkValue == 0) {
        this.fontDescription.g = true;
        this.fontDescription.f = false;
        font.b(false);
      }
      else {
        this.fontDescription.g = false;
      }
      checkValue = getUnderlineBox().getState();
      // A checked box keeps an existing nonzero n, and only when n is 0 does it write 1 to both
      // the description and the font.
      if (checkValue == 1) {
        this.fontDescription.o = true;
        if (this.fontDescription.n != 0)
          font.a(this.fontDescription.n);
        else {
          this.fontDescription.n = 1;
          font.a((byte)1);
        }
      }
      else if (checkValue == 0) {
        this.fontDescription.o = true;
        font.a((byte)0);
        this.fontDescription.n = 0;
      }
      else {
        this.fontDescription.o = false;
      }
      AdvancedColorSelector fontColSel = getFontColorSelector();
      int intColTxt = fontColSel.getColor();
      // The font colour is applied only when the selector reports a selection; otherwise neither
      // the font nor h and i change here.
      if (fontColSel.isColorSelected()) {
        this.fontDescription.h = intColTxt;
        this.fontDescription.i = true;
        font.a(this.workbook, this.fontDescription.h);
      }

      AdvancedColorSelectorWithNoFill backColSel = getBackColorSelector();
      // A chosen fill sets o to 1 and passes the colour to b and a, while a chosen no-fill sets o
      // to 0. i is given true or false depending on whether the selector reports any choice.
      if (backColSel.isColorSelected()) {
        if (backColSel.hasFill()) {
          int intBckCol = backColSel.getColor();
          this.cellStyle.o((short)1);
          this.cellStyle.b(intBckCol);
          this.cellStyle.a(intBckCol);
        }
        else {
          this.cellStyle.o((short)0);
        }
        this.cellStyle.i(true);
      }
      else {
        this.cellStyle.i(false);
      }
      // The font is attached, and the style handed back, only after every field has been set, so
      // commit receives the complete result.
      this.cellStyle.a(font);
      this.cellStyle.b(true);
      this.callback.commit(this.cellStyle, this.fontDescription);
    }
  }

  /**
   * This returns the position of a point size in FONT_SIZE_VALUES, or -1 when the size is not
   * listed. For example, 12 gives 6 and 13 gives -1.
   */
  public static int fontSizeToIndex(int size) {
    if (size == 4) {
      return 0;
    }if (size == 6) {
      return 1;
    }if (size == 8) {
      return 2;
    }if (size == 9) {
      return 3;
    }if (size == 10) {
      return 4;
    }if (size == 11) {
      return 5;
    }if (size == 12) {
      return 6;
    }if (size == 14) {
      return 7;
    }if (size == 16) {
      return 8;
    }if (size == 18) {
      return 9;
    }if (size == 20) {
      return 10;
    }if (size == 22) {
      return 11;
    }if (size == 24) {
      return 12;
    }if (size == 26) {
      return 13;
    }if (size == 28) {
      return 14;
    }if (size == 30) {
      return 15;
    }if (size == 36) {
      return 16;
    }if (size == 48) {
      return 17;
    }if (size == 72) {
      return 18;
    }return -1;
  }

  /**
   * This is the inverse of fontSizeToIndex over positions 0 to 18, and any other index, such as -1
   * or 19, yields the default of 10.
   */
  public static int indexToFontSize(int index) {
    int fontSize = 10;
    switch (index) {
    case 0:
      fontSize = 4;
      break;
    case 1:
      fontSize = 6;
      break;
    case 2:
      fontSize = 8;
      break;
    case 3:
      fontSize = 9;
      break;
    case 4:
      fontSize = 10;
      break;
    case 5:
      fontSize = 11;
      break;
    case 6:
      fontSize = 12;
      break;
    case 7:
      fontSize = 14;
      break;
    case 8:
      fontSize = 16;
      break;
    case 9:
      fontSize = 18;
      break;
    case 10:
      fontSize = 20;
      break;
    case 11:
      fontSize = 22;
      break;
    case 12:
      fontSize = 24;
      break;
    case 13:
      fontSize = 26;
      break;
    case 14:
      fontSize = 28;
      break;
    case 15:
      fontSize = 30;
      break;
    case 16:
      fontSize = 36;
      break;
    case 17:
      fontSize = 48;
      break;
    case 18:
      fontSize = 72;
    }

    return fontSize;
  }

  /**
   * Each check listener mirrors onClick's mapping for one box but writes only to fontDescription,
   * then refreshes the preview. States 1 and 0 set the value, and any other state clears the flag.
   * Exceptions go to CrashReporter.
   */
  final class BoldCheckListener
    implements CompoundButton.OnCheckedChangeListener
  {
    BoldCheckListener()
    {
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        ThreeStateCheckBox box = getBoldBox();
        int state = box.getState();
        if (state == 1) {
          FontFormatDialog2.this.fontDescription.k = true;
          FontFormatDialog2.this.fontDescription.j = 700;
        }
        else if (state == 0) {
          FontFormatDialog2.this.fontDescription.k = true;
          FontFormatDialog2.this.fontDescription.j = 400;
        }
        else {
          FontFormatDialog2.this.fontDescription.k = false;
        }
        FontFormatDialog2.this.getPreview().setFontDescription(FontFormatDialog2.this.fontDescription);
      }
      catch (Throwable throwable)
      {
        CrashReporter.report(throwable);
      }
    }
  }

  final class ItalicCheckListener
    implements CompoundButton.OnCheckedChangeListener
  {
    ItalicCheckListener()
    {
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        ThreeStateCheckBox box = getItalicBox();
        int state = box.getState();
        if (state == 1) {
          FontFormatDialog2.this.fontDescription.e = true;
          FontFormatDialog2.this.fontDescription.d = true;
        }
        else if (state == 0) {
          FontFormatDialog2.this.fontDescription.e = true;
          FontFormatDialog2.this.fontDescription.d = false;
        }
        else {
          FontFormatDialog2.this.fontDescription.e = false;
        }
        FontFormatDialog2.this.getPreview().setFontDescription(FontFormatDialog2.this.fontDescription);
      }
      catch (Throwable throwable)
      {
        CrashReporter.report(throwable);
      }
    }
  }

  final class StrikeCheckListener
    implements CompoundButton.OnCheckedChangeListener
  {
    StrikeCheckListener()
    {
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        ThreeStateCheckBox box = getStrikeBox();
        int state = box.getState();
        if (state == 1) {
          FontFormatDialog2.this.fontDescription.g = true;
          FontFormatDialog2.this.fontDescription.f = true;
        }
        else if (state == 0) {
          FontFormatDialog2.this.fontDescription.g = true;
          FontFormatDialog2.this.fontDescription.f = false;
        }
        else {
          FontFormatDialog2.this.fontDescription.g = false;
        }

        FontFormatDialog2.this.getPreview().setFontDescription(FontFormatDialog2.this.fontDescription);
      }
      catch (Throwable throwable)
      {
        CrashReporter.report(throwable);
      }
    }
  }

  /**
   * When the box is checked, an existing nonzero n is kept, so the preview and a later onClick
   * agree on the same value.
   */
  final class UnderlineCheckListener
    implements CompoundButton.OnCheckedChangeListener
  {
    UnderlineCheckListener()
    {
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        ThreeStateCheckBox box = getUnderlineBox();
        int state = box.getState();
        if (state == 1) {
          FontFormatDialog2.this.fontDescription.o = true;
          if (FontFormatDialog2.this.fontDescription.n == 0)
            FontFormatDialog2.this.fontDescription.n = 1;
        }
        else if (state == 0) {
          FontFormatDialog2.this.fontDescription.o = true;
          FontFormatDialog2.this.fontDescription.n = 0;
        }
        else {
          FontFormatDialog2.this.fontDescription.o = false;
        }
        FontFormatDialog2.this.getPreview().setFontDescription(FontFormatDialog2.this.fontDescription);
      }
      catch (Throwable throwable)
      {
        CrashReporter.report(throwable);
      }
    }
  }

  /**
   * This sets the colour flag i and recolours the preview, while the colour value itself is copied
   * into h only in onClick. Clicks that arrive with a null view are ignored.
   */
  final class FontColorClickListener
    implements View.OnClickListener
  {
    FontColorClickListener()
    {
    }

    public final void onClick(View v)
    {
      if (v == null) {
        return;
      }
      try
      {
        AdvancedColorSelector fs = FontFormatDialog2.this.getFontColorSelector();
        int intCol = fs.getColor();
        if (fs.isColorSelected()) {
          FontFormatDialog2.this.fontDescription.i = true;
          FontFormatDialog2.this.getPreview().setColor(intCol);
        }
      }
      catch (Throwable throwable)
      {
        CrashReporter.report(throwable);
      }
    }
  }

  /**
   * A chosen no-fill paints the preview with -1, which as an ARGB int is opaque white. Nothing is
   * written to the cell style until onClick.
   */
  final class BackColorClickListener
    implements View.OnClickListener
  {
    BackColorClickListener()
    {
    }

    public final void onClick(View v)
    {
      if (v == null) {
        return;
      }
      try
      {
        AdvancedColorSelectorWithNoFill fs = FontFormatDialog2.this.getBackColorSelector();
        int intCol = fs.getColor();
        if (fs.isColorSelected()) {
          if (fs.hasFill()) {
            FontFormatDialog2.this.getPreview().setBackColor(intCol);
          }
          else FontFormatDialog2.this.getPreview().setBackColor(-1);
        }

      }
      catch (Throwable throwable)
      {
        CrashReporter.report(throwable);
      }
    }
  }

  /**
   * This uses the same parsing rule as onClick but does not touch the font: a listed size sets c
   * and stores points times 20 in b, and the blank entry or a parse failure clears c. Other
   * exceptions are swallowed without a report, unlike in the check listeners.
   */
  final class FontSizeSelectedListener
    implements AdapterView.OnItemSelectedListener
  {
    FontSizeSelectedListener()
    {
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
      try
      {
        Spinner fontSizeSpin = FontFormatDialog2.this.getFontSizeSpinner();
        int fontSizeIndex = fontSizeSpin.getSelectedItemPosition();
        String fontSize = (String)fontSizeSpin.getSelectedItem();

        if ((fontSize == null) || (fontSize.length() < 0)) {
          FontFormatDialog2.this.fontDescription.c = false;
        }
        else if ((fontSizeIndex > 0) && (fontSize.length() > 0))
        {
          try
          {
            short fontSizePoints = Short.parseShort(fontSize);
            FontFormatDialog2.this.fontDescription.c = true;
            FontFormatDialog2.this.fontDescription.b = (short)(fontSizePoints * 20);
          }
          catch (Throwable localThrowable) {
            FontFormatDialog2.this.fontDescription.c = false;
          }
        }
        else {
          FontFormatDialog2.this.fontDescription.c = false;
        }

        FontFormatDialog2.this.getPreview().setFontDescription(FontFormatDialog2.this.fontDescription);
      }
      catch (Throwable localThrowable1) {
      }
    }

    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
  }

  /**
   * This mirrors onClick's name rule so the preview shows the chosen family as soon as it is
   * picked. Position 0 clears q but leaves the previous p in place.
   */
  final class FontNameSelectedListener
    implements AdapterView.OnItemSelectedListener
  {
    FontNameSelectedListener()
    {
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
      try
      {
        Spinner fontNameSpin = FontFormatDialog2.this.getFontNameSpinner();
        int fontNameIndex = fontNameSpin.getSelectedItemPosition();
        String fontName = (String)fontNameSpin.getSelectedItem();

        if ((fontNameIndex > 0) && (fontName != null) && (fontName.length() > 0)) {
          FontFormatDialog2.this.fontDescription.q = true;
          FontFormatDialog2.this.fontDescription.p = fontName;
        }
        else {
          FontFormatDialog2.this.fontDescription.q = false;
        }
        FontFormatDialog2.this.getPreview().setFontDescription(FontFormatDialog2.this.fontDescription);
      }
      catch (Throwable localThrowable)
      {
      }
    }

    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
  }
}
