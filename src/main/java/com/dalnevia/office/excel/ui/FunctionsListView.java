/*
 * An Android View that draws a scrollable list which is either a list of categories or a list of
 * spreadsheet function names, each function shown with a lighter localized description below it.
 * Choosing a category sets categoryFlag, and refreshItems then switches visibleItems to
 * allFunctions. Each FunctionItem hides itself unless its category bit mask shares a bit with that
 * flag and it passes the current filter text. Choosing a function hands its internal name to the
 * OnItemSelectedListener. Rows are StaticLayouts sized from contentWidth and held through weak
 * references; measureContent and refreshItems set the content size and maxScrollY, which the
 * overridden scrollTo enforces. Touch, key and wheel events pass through three scroll helpers
 * before the code for selecting items runs.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.dalnevia.office.excel.R;
import com.dalnevia.office.scroll.ItemsListenerHolder;
import com.dalnevia.office.scroll.ScrollBarDrawer;
import com.dalnevia.office.scroll.ScrollGestureHandler;
import com.dalnevia.office.util.ValueFormatter;

import java.lang.ref.WeakReference;

/**
 * "List of functions" to select from.
 */
public class FunctionsListView extends View {

/////////////////////////////////////
// constants

  /** touch state: nothing selected */
  private static final int STATE_IDLE = 0;

  /** touch state: an item is selected */
  private static final int STATE_SELECTED = 1;

/////////////////////////////////////
// types

  /** callback for selected function */
  public static interface OnItemSelectedListener {

    /**
     * Called by setCategoryFlag after the list has been rebuilt. It receives the new flag: a
     * CategoryItem's categoryValue, or 65535 when typing filter text while the category list was
     * showing forced the all-functions list.
     */
    public void onCategoryChanged(int newCategory);

    /**
     * Called from activateSelected with the FunctionItem's internal name, which its constructor
     * has upper-cased.
     */
    public void onFunctionChosen(String fName);

  }

  /*****************************************************************************
   * describes all items of the list
   ****************************************************************************/

  protected abstract class ListItem {

    /**
     * CategoryItem keeps this default, so categories are never filtered out. A false result makes
     * getLayout return null, and every caller treats a null layout as a hidden row with zero
     * height.
     */
    protected boolean matchesFilter() {
      return true;  // default: item is always shown
    }

    /**
     * Builds the spanned text layout for the current contentWidth. Implementations return null for
     * empty text, and the item is then treated as hidden exactly like a filtered-out one.
     */
    protected abstract StaticLayout createLayout();

    /**
     * A weak reference lets the garbage collector drop the layout object; getLayout then simply
     * builds a new one on the next request.
     */
    protected WeakReference<StaticLayout> cachedLayout = null;

    /** renew cachedLayout if necessary; return the result */
    protected final StaticLayout getLayout() {

      // does the item match current filter?
      if (!matchesFilter())
        return null;

      // try the cached layout
      StaticLayout layout = (cachedLayout != null) ? cachedLayout.get() : null;
      // A layout is rebuilt whenever its width differs from contentWidth. A cleared reference or a
      // null layout counts as width 0, so those are rebuilt too unless contentWidth is also 0.
      if ((layout != null ? layout.getWidth() : 0) != contentWidth) {
        // The new layout may be null when the item has no text; it is still wrapped and stored.
        layout = createLayout();
        cachedLayout = new WeakReference<StaticLayout>(layout);
      }
      return layout;
    }

    /**
     * Row height is the text height plus an 8 dp gap and 9 dp padding, the same itemGap and
     * itemPadding onDraw uses. This keeps itemAt, moveSelection and measureContent in step with
     * what is drawn. Example at density 2 with a 40 px layout: 40 + 16 + 18 = 74 px.
     */
    protected final int getHeight() {

      // does the item match current filter?
      final StaticLayout layout = getLayout();
      // Items hidden by the filter, or without text, take no vertical space. Sums of heights
      // therefore skip them, and itemAt can never return them.
      if (layout == null)
        return 0;

      // return size of layout plus padding
      int result = layout.getHeight();
      // Each term is truncated to int on its own. At density 1.5 this gives 12 + 13 (13.5 cut
      // down) = 25 px added to the text height.
      result += (int)(8.0f * density);
      result += (int)(9.0f * density);
      return result;
    }

    /**
     * Converts a font size to pixels as twice value times density. For example, 11 at density 1.5
     * gives 33 px.
     */
    protected final float scaled(float value) { return 2.0f * value * density; }

  }

  /*****************************************************************************
   * a category
   ****************************************************************************/

  protected final class CategoryItem extends ListItem {

    /** name of the category*/
    protected String label;

    /** flag for functions of the category */
    protected int categoryValue;

    /**
     * The label is the localized text shown in the list. categoryValue is the bit mask that
     * activateSelected passes to setCategoryFlag when this row is chosen.
     */
    protected CategoryItem(String newLabel, int newCategoryValue) {
      label = newLabel;
      categoryValue = newCategoryValue;
    }

    @Override
    protected final StaticLayout createLayout() {
      // A null or empty label gives no layout, so the category is neither drawn nor counted.
      if (label == null)
        return null;
      final int textLength = label.length();
      if (textLength <= 0)
        return null;

      // create new string
      final SpannableString text = new SpannableString(label);

      // format description
      text.setSpan(new ForegroundColorSpan(0xff333333), 0, textLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      // The label is drawn in a dark grey at scaled(11): at density 2 that is an AbsoluteSizeSpan
      // of 44 px.
      text.setSpan(new AbsoluteSizeSpan((int)scaled(11.0f)), 0, textLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

      // create layout
      final int textWidth = (int)((int)(contentWidth - 6.0f * density) - 6.0f * density);  // 2 paddings
      // The width passed above is contentWidth minus the two 6 dp side margins that onDraw leaves.
      // Example: contentWidth 300 at density 2 gives 300 - 12 - 12 = 276 px. Line spacing is 1.0
      // with no extra and without font padding.
      return new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

  }

  /*****************************************************************************
   * a function
   ****************************************************************************/

  protected final class FunctionItem extends ListItem {
 
    /** internal function name or null, used for filter checks */
    protected String name = null;

    /** lower-case localized text of the function, or null; created on demand */
    protected String localizedName = null;

    /** category flags of the function */
    protected int categoryMask = 0;

    /** construct item, set members */
    protected FunctionItem(String newName, int newCategoryUsage) {
      // The internal name is stored upper-case, so the name checks in matchesFilter can compare it
      // against an upper-cased filter.
      name = newName;
      if (name != null)
        name = name.toUpperCase();
      // One bit per category, as listed with allFunctions; for example 32772 = 32768 + 4 places a
      // function in both the common and the statistical category.
      categoryMask = newCategoryUsage;
    }

    /** if localizedName is null, create it if possible */
    private String getLocalizedName() {

      // already existing?
      if (localizedName != null)
        return localizedName;
      // Without an internal name nothing can be looked up, and null is returned each time.
      if (name == null)
        return null;

      // create now
      localizedName = lookupFunctionName(getContext(), name);
      // lookupFunctionName returns "" rather than null for unknown names, so toLowerCase always
      // has a string here. The empty result is cached too, so an unknown name is looked up only
      // once.
      localizedName = localizedName.toLowerCase();
      return localizedName;
    }

    /**
     * The category test comes first: a function whose mask shares no bit with categoryFlag is
     * hidden whatever the filter says. The all-functions flag 65535 shares a bit with every mask
     * in allFunctions.
     */
    @Override
    protected final boolean matchesFilter() {
      // function-category matches?
      if ((categoryMask & categoryFlag) == 0)
        return false;
      // A function without an internal name can neither be matched nor chosen, so it is always
      // hidden.
      if (name == null)
        return false;

      // initially: no filter expression, so we match
      if (filterText == null)
        return true;
      // An empty filter string behaves like no filter, so the whole category is shown.
      final int textLength = filterText.length();
      if (textLength <= 0)
        return true;

      // does the filter string consist of letters only?
      boolean isAlphabetic = true;
      // Only ASCII letters count. A digit, dot, space or non-Latin letter sends the filter to the
      // localized search below, whatever its length.
      for (int index = 0; index < textLength; index++) {
        final char ch = filterText.charAt(index);
        if (!(((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')))) {
          isAlphabetic = false;
          break;
        }
      }

      // filter-string is a single letter: prefix search
      if (isAlphabetic && (textLength == 1)) {
          // A single letter matches only at the start of the internal name. For example, filter
          // "s" becomes "S", which matches SUM and SIN but not ASIN.
          final String text = filterText.toUpperCase().substring(0, 1);
        return name.startsWith(text);

      // filter-string is 2 or 3 letters: substring search in the name
      } else if (isAlphabetic && (textLength < 4)) {
        // Two or three letters match anywhere in the internal name but never in the description.
        // For example, "UM" matches SUM, SUMIF and SUMSQ.
        final String text = filterText.toUpperCase();
        // The localized description is not searched in this branch, so short filters never build
        // it.
        return name.contains(text);
      }

      // ultimate search: in localized name
      final String text = filterText.toLowerCase();
      // Longer or non-alphabetic filters are compared in lower case against the lower-cased
      // localized text, which is built and cached on first use.
      final String text2 = getLocalizedName();
      // A hit anywhere in the description is enough; this is how a user can find a function by
      // words in the local language.
      if ((text2 != null) && (text2.contains(text)))
        return true;

      // also: search in non-localized internal name, if that does not match already alone
      if ((text2 != null) && (name.length() < textLength))
        return false;
      // When the internal name is shorter than the filter it cannot contain it, and the check
      // above has already returned false. Otherwise the upper-cased filter is searched in the
      // internal name. For example, "LOG10" is not purely alphabetic yet still matches LOG10 here.
      final String text3 = filterText.toUpperCase();
      return name.contains(text3);
    }

    @Override
    protected final StaticLayout createLayout() {

      // check for valid text
      if (name == null)
        return null;
      // An empty internal name yields no layout, so the row is hidden.
      int textLength = name.length();
      if (textLength <= 0)
        return null;
      // The localized line needs string resources, so without a context no layout is built.
      if (getContext() == null)
        return null;

      // prepare text, create new string
      String lines = name;
      // totalLength marks the end of the whole text; textLength marks the end of the name part
      // that gets the larger, darker style.
      int totalLength;

      // add localized name?
      final String localized = getLocalizedName();
      // With a description, the text becomes the name, a line break and the description. Example:
      // "SUM" plus a 9-character description gives totalLength 3 + 1 + 9 = 13, and textLength
      // rises from 3 to 4, so the name spans cover "SUM\n".
      if ((localized != null) && (localized.length() > 0)) {
        lines = name + "\n" + localized;
        totalLength = lines.length();
        // The line break is counted with the name, so the second-line spans begin exactly at the
        // first character of the description.
        textLength++;  // first part includes the line break
      } else
        totalLength = textLength;

      // create new string
      final SpannableString text = new SpannableString(lines);

      // format function name
      text.setSpan(new ForegroundColorSpan(0xff333333), 0, textLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      // The name size is scaled(11.4), which is 45 px at density 2 (45.6 truncated). The same
      // value is reused below as the description's indent.
      final int textSize = (int)scaled(11.4f);
      text.setSpan(new AbsoluteSizeSpan(textSize), 0, textLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

      // add localized name?
      if (textLength < totalLength) {
        // format
        text.setSpan(new ForegroundColorSpan(0x99333333), textLength, totalLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The description is indented by the name's text size on its first and following lines, so
        // wrapped description lines stay aligned under each other.
        text.setSpan(new LeadingMarginSpan.Standard(textSize, textSize), textLength, totalLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The description is smaller (scaled(8)), and the 0x99 alpha in the color above makes it
        // lighter than the name.
        text.setSpan(new AbsoluteSizeSpan((int)scaled(8.0f)), textLength, totalLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }

      // create layout
      final int textWidth = (int)((int)(contentWidth - 6.0f * density) - 6.0f * density);  // 2 paddings
      // This uses the same width as categories, so both kinds of row wrap inside the two 6 dp
      // margins that onDraw leaves.
      return new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

  }

/////////////////////////////////////
// static helpers

  /** returns localized text for a function name (might be empty str, never null) */
  public static String lookupFunctionName(Context context, String fName) {
    // A null name or context yields "" so callers always receive a string. FunctionItem
    // lower-cases the result and shows no second line when it is empty.
    if (fName == null)
      return "";
    if (context == null)
      return "";

    // database functions
    if (fName.compareTo("DAVERAGE") == 0)
        return context.getString(R.string.excel_function_DAVERAGE);
    if (fName.compareTo("DCOUNT") == 0)
        return context.getString(R.string.excel_function_DCOUNT);
    if (fName.compareTo("DCOUNTA") == 0)
        return context.getString(R.string.excel_function_DCOUNTA);
    if (fName.compareTo("DGET") == 0)
        return context.getString(R.string.excel_function_DGET);
    if (fName.compareTo("DMAX") == 0)
        return context.getString(R.string.excel_function_DMAX);
    if (fName.compareTo("DMIN") == 0)
        return context.getString(R.string.excel_function_DMIN);
    if (fName.compareTo("DPRODUCT") == 0)
        return context.getString(R.string.excel_function_DPRODUCT);
    if (fName.compareTo("DSTDEV") == 0)
        return context.getString(R.string.excel_function_DSTDEV);
    if (fName.compareTo("DSTDEVP") == 0)
        return context.getString(R.string.excel_function_DSTDEVP);
    if (fName.compareTo("DSUM") == 0)
        return context.getString(R.string.excel_function_DSUM);
    if (fName.compareTo("DVAR") == 0)
        return context.getString(R.string.excel_function_DVAR);
    if (fName.compareTo("DVARP") == 0)
        return context.getString(R.string.excel_function_DVARP);

    // date and time functions
    if (fName.compareTo("DATE") == 0)
        return context.getString(R.string.excel_function_DATE);
    if (fName.compareTo("DATEDIF") == 0)
      return context.getString(R.string.excel_function_DATEDIF);
    if (fName.compareTo("DATEVALUE") == 0)
        return context.getString(R.string.excel_function_DATEVALUE);
    if (fName.compareTo("DAY") == 0)
        return context.getString(R.string.excel_function_DAY);
    if (fName.compareTo("DAYS360") == 0)
        return context.getString(R.string.excel_function_DAYS360);
    if (fName.compareTo("EDATE") == 0)
        return context.getString(R.string.excel_function_EDATE);
    if (fName.compareTo("EOMONTH") == 0)
        return context.getString(R.string.excel_function_EOMONTH);
    if (fName.compareTo("HOUR") == 0)
        return context.getString(R.string.excel_function_HOUR);
    if (fName.compareTo("MINUTE") == 0)
        return context.getString(R.string.excel_function_MINUTE);
    if (fName.compareTo("MONTH") == 0)
        return context.getString(R.string.excel_function_MONTH);
    if (fName.compareTo("NETWORKDAYS") == 0)
        return context.getString(R.string.excel_function_NETWORKDAYS);
    if (fName.compareTo("NOW") == 0)
        return context.getString(R.string.excel_function_NOW);
    if (fName.compareTo("SECOND") == 0)
        return context.getString(R.string.excel_function_SECOND);
    if (fName.compareTo("TIME") == 0)
        return context.getString(R.string.excel_function_TIME);
    if (fName.compareTo("TIMEVALUE") == 0)
        return context.getString(R.string.excel_function_TIMEVALUE);
    if (fName.compareTo("TODAY") == 0)
        return context.getString(R.string.excel_function_TODAY);
    if (fName.compareTo("WEEKDAY") == 0)
        return context.getString(R.string.excel_function_WEEKDAY);
    if (fName.compareTo("WEEKNUM") == 0)
        return context.getString(R.string.excel_function_WEEKNUM);
    if (fName.compareTo("WORKDAY") == 0)
        return context.getString(R.string.excel_function_WORKDAY);
    if (fName.compareTo("YEAR") == 0)
        return context.getString(R.string.excel_function_YEAR);
    if (fName.compareTo("YEARFRAC") == 0)
        return context.getString(R.string.excel_function_YEARFRAC);

    // engineering functions
    if (fName.compareTo("BESSELI") == 0)
        return context.getString(R.string.excel_function_BESSELI);
    if (fName.compareTo("BESSELJ") == 0)
        return context.getString(R.string.excel_function_BESSELJ);
    if (fName.compareTo("BESSELK") == 0)
        return context.getString(R.string.excel_function_BESSELK);
    if (fName.compareTo("BESSELY") == 0)
        return context.getString(R.string.excel_function_BESSELY);
    if (fName.compareTo("BIN2DEC") == 0)
        return context.getString(R.string.excel_function_BIN2DEC);
    if (fName.compareTo("BIN2HEX") == 0)
        return context.getString(R.string.excel_function_BIN2HEX);
    if (fName.compareTo("BIN2OCT") == 0)
        return context.getString(R.string.excel_function_BIN2OCT);
    if (fName.compareTo("COMPLEX") == 0)
        return context.getString(R.string.excel_function_COMPLEX);
    if (fName.compareTo("CONVERT") == 0)
        return context.getString(R.string.excel_function_CONVERT);
    if (fName.compareTo("DEC2BIN") == 0)
        return context.getString(R.string.excel_function_DEC2BIN);
    if (fName.compareTo("DEC2HEX") == 0)
        return context.getString(R.string.excel_function_DEC2HEX);
    if (fName.compareTo("DEC2OCT") == 0)
        return context.getString(R.string.excel_function_DEC2OCT);
    if (fName.compareTo("DELTA") == 0)
        return context.getString(R.string.excel_function_DELTA);
    if (fName.compareTo("ERF") == 0)
        return context.getString(R.string.excel_function_ERF);
    if (fName.compareTo("ERFC") == 0)
        return context.getString(R.string.excel_function_ERFC);
    if (fName.compareTo("GESTEP") == 0)
        return context.getString(R.string.excel_function_GESTEP);
    if (fName.compareTo("HEX2BIN") == 0)
        return context.getString(R.string.excel_function_HEX2BIN);
    if (fName.compareTo("HEX2DEC") == 0)
        return context.getString(R.string.excel_function_HEX2DEC);
    if (fName.compareTo("HEX2OCT") == 0)
        return context.getString(R.string.excel_function_HEX2OCT);
    if (fName.compareTo("IMABS") == 0)
        return context.getString(R.string.excel_function_IMABS);
    if (fName.compareTo("IMAGINARY") == 0)
        return context.getString(R.string.excel_function_IMAGINARY);
    if (fName.compareTo("IMARGUMENT") == 0)
        return context.getString(R.string.excel_function_IMARGUMENT);
    if (fName.compareTo("IMCONJUGATE") == 0)
        return context.getString(R.string.excel_function_IMCONJUGATE);
    if (fName.compareTo("IMCOS") == 0)
        return context.getString(R.string.excel_function_IMCOS);
    if (fName.compareTo("IMDIV") == 0)
        return context.getString(R.string.excel_function_IMDIV);
    if (fName.compareTo("IMEXP") == 0)
        return context.getString(R.string.excel_function_IMEXP);
    if (fName.compareTo("IMLN") == 0)
        return context.getString(R.string.excel_function_IMLN);
    if (fName.compareTo("IMLOG10") == 0)
        return context.getString(R.string.excel_function_IMLOG10);
    if (fName.compareTo("IMLOG2") == 0)
        return context.getString(R.string.excel_function_IMLOG2);
    if (fName.compareTo("IMPOWER") == 0)
        return context.getString(R.string.excel_function_IMPOWER);
    if (fName.compareTo("IMPRODUCT") == 0)
        return context.getString(R.string.excel_function_IMPRODUCT);
    if (fName.compareTo("IMREAL") == 0)
        return context.getString(R.string.excel_function_IMREAL);
    if (fName.compareTo("IMSIN") == 0)
        return context.getString(R.string.excel_function_IMSIN);
    if (fName.compareTo("IMSQRT") == 0)
        return context.getString(R.string.excel_function_IMSQRT);
    if (fName.compareTo("IMSUB") == 0)
        return context.getString(R.string.excel_function_IMSUB);
    if (fName.compareTo("IMSUM") == 0)
        return context.getString(R.string.excel_function_IMSUM);
    if (fName.compareTo("OCT2BIN") == 0)
        return context.getString(R.string.excel_function_OCT2BIN);
    if (fName.compareTo("OCT2DEC") == 0)
        return context.getString(R.string.excel_function_OCT2DEC);
    if (fName.compareTo("OCT2HEX") == 0)
        return context.getString(R.string.excel_function_OCT2HEX);

    // financial functions
    if (fName.compareTo("ACCRINT") == 0)
        return context.getString(R.string.excel_function_ACCRINT);
    if (fName.compareTo("ACCRINTM") == 0)
        return context.getString(R.string.excel_function_ACCRINTM);
    if (fName.compareTo("AMORDEGRC") == 0)
        return context.getString(R.string.excel_function_AMORDEGRC);
    if (fName.compareTo("AMORLINC") == 0)
        return context.getString(R.string.excel_function_AMORLINC);
    if (fName.compareTo("COUPDAYBS") == 0)
        return context.getString(R.string.excel_function_COUPDAYBS);
    if (fName.compareTo("COUPDAYS") == 0)
        return context.getString(R.string.excel_function_COUPDAYS);
    if (fName.compareTo("COUPDAYSNC") == 0)
        return context.getString(R.string.excel_function_COUPDAYSNC);
    if (fName.compareTo("COUPNCD") == 0)
        return context.getString(R.string.excel_function_COUPNCD);
    if (fName.compareTo("COUPNUM") == 0)
        return context.getString(R.string.excel_function_COUPNUM);
    if (fName.compareTo("COUPPCD") == 0)
        return context.getString(R.string.excel_function_COUPPCD);
    if (fName.compareTo("CUMIPMT") == 0)
        return context.getString(R.string.excel_function_CUMIPMT);
    if (fName.compareTo("CUMPRINC") == 0)
        return context.getString(R.string.excel_function_CUMPRINC);
    if (fName.compareTo("DB") == 0)
        return context.getString(R.string.excel_function_DB);
    if (fName.compareTo("DDB") == 0)
        return context.getString(R.string.excel_function_DDB);
    if (fName.compareTo("DISC") == 0)
        return context.getString(R.string.excel_function_DISC);
    if (fName.compareTo("DOLLARDE") == 0)
        return context.getString(R.string.excel_function_DOLLARDE);
    if (fName.compareTo("DOLLARFR") == 0)
        return context.getString(R.string.excel_function_DOLLARFR);
    if (fName.compareTo("DURATION") == 0)
        return context.getString(R.string.excel_function_DURATION);
    if (fName.compareTo("EFFECT") == 0)
        return context.getString(R.string.excel_function_EFFECT);
    if (fName.compareTo("FV") == 0)
        return context.getString(R.string.excel_function_FV);
    if (fName.compareTo("FVSCHEDULE") == 0)
        return context.getString(R.string.excel_function_FVSCHEDULE);
    if (fName.compareTo("INTRATE") == 0)
        return context.getString(R.string.excel_function_INTRATE);
    if (fName.compareTo("IPMT") == 0)
        return context.getString(R.string.excel_function_IPMT);
    if (fName.compareTo("IRR") == 0)
        return context.getString(R.string.excel_function_IRR);
    if (fName.compareTo("ISPMT") == 0)
        return context.getString(R.string.excel_function_ISPMT);
    if (fName.compareTo("MDURATION") == 0)
        return context.getString(R.string.excel_function_MDURATION);
    if (fName.compareTo("MIRR") == 0)
        return context.getString(R.string.excel_function_MIRR);
    if (fName.compareTo("NOMINAL") == 0)
        return context.getString(R.string.excel_function_NOMINAL);
    if (fName.compareTo("NPER") == 0)
        return context.getString(R.string.excel_function_NPER);
    if (fName.compareTo("NPV") == 0)
        return context.getString(R.string.excel_function_NPV);
    if (fName.compareTo("ODDFPRICE") == 0)
        return context.getString(R.string.excel_function_ODDFPRICE);
    if (fName.compareTo("ODDFYIELD") == 0)
        return context.getString(R.string.excel_function_ODDFYIELD);
    if (fName.compareTo("ODDLPRICE") == 0)
        return context.getString(R.string.excel_function_ODDLPRICE);
    if (fName.compareTo("ODDLYIELD") == 0)
        return context.getString(R.string.excel_function_ODDLYIELD);
    if (fName.compareTo("PMT") == 0)
        return context.getString(R.string.excel_function_PMT);
    if (fName.compareTo("PPMT") == 0)
        return context.getString(R.string.excel_function_PPMT);
    if (fName.compareTo("PRICE") == 0)
        return context.getString(R.string.excel_function_PRICE);
    if (fName.compareTo("PRICEDISC") == 0)
        return context.getString(R.string.excel_function_PRICEDISC);
    if (fName.compareTo("PRICEMAT") == 0)
        return context.getString(R.string.excel_function_PRICEMAT);
    if (fName.compareTo("PV") == 0)
        return context.getString(R.string.excel_function_PV);
    if (fName.compareTo("RATE") == 0)
        return context.getString(R.string.excel_function_RATE);
    if (fName.compareTo("RECEIVED") == 0)
        return context.getString(R.string.excel_function_RECEIVED);
    if (fName.compareTo("SLN") == 0)
        return context.getString(R.string.excel_function_SLN);
    if (fName.compareTo("SYD") == 0)
        return context.getString(R.string.excel_function_SYD);
    if (fName.compareTo("TBILLEQ") == 0)
        return context.getString(R.string.excel_function_TBILLEQ);
    if (fName.compareTo("TBILLPRICE") == 0)
        return context.getString(R.string.excel_function_TBILLPRICE);
    if (fName.compareTo("TBILLYIELD") == 0)
        return context.getString(R.string.excel_function_TBILLYIELD);
    if (fName.compareTo("VDB") == 0)
        return context.getString(R.string.excel_function_VDB);
    if (fName.compareTo("XIRR") == 0)
        return context.getString(R.string.excel_function_XIRR);
    if (fName.compareTo("XNPV") == 0)
        return context.getString(R.string.excel_function_XNPV);
    if (fName.compareTo("YIELD") == 0)
        return context.getString(R.string.excel_function_YIELD);
    if (fName.compareTo("YIELDDISC") == 0)
        return context.getString(R.string.excel_function_YIELDDISC);
    if (fName.compareTo("YIELDMAT") == 0)
        return context.getString(R.string.excel_function_YIELDMAT);

    // logical functions
    if (fName.compareTo("AND") == 0)
        return context.getString(R.string.excel_function_AND);
    if (fName.compareTo("FALSE") == 0)
        return context.getString(R.string.excel_function_FALSE);
    if (fName.compareTo("IF") == 0)
        return context.getString(R.string.excel_function_IF);
    if (fName.compareTo("IFERROR") == 0)
        return context.getString(R.string.excel_function_IFERROR);
    if (fName.compareTo("NOT") == 0)
        return context.getString(R.string.excel_function_NOT);
    if (fName.compareTo("OR") == 0)
        return context.getString(R.string.excel_function_OR);
    if (fName.compareTo("TRUE") == 0)
        return context.getString(R.string.excel_function_TRUE);

    // information functions
    if (fName.compareTo("CELL") == 0)
        return context.getString(R.string.excel_function_CELL);
    // Names containing a dot map to resources whose names use an underscore in its place.
    if (fName.compareTo("ERROR.TYPE") == 0)
        return context.getString(R.string.excel_function_ERROR_TYPE);
    if (fName.compareTo("INFO") == 0)
        return context.getString(R.string.excel_function_INFO);
    if (fName.compareTo("ISBLANK") == 0)
        return context.getString(R.string.excel_function_ISBLANK);
    if (fName.compareTo("ISERR") == 0)
        return context.getString(R.string.excel_function_ISERR);
    if (fName.compareTo("ISERROR") == 0)
        return context.getString(R.string.excel_function_ISERROR);
    if (fName.compareTo("ISEVEN") == 0)
        return context.getString(R.string.excel_function_ISEVEN);
    if (fName.compareTo("ISLOGICAL") == 0)
        return context.getString(R.string.excel_function_ISLOGICAL);
    if (fName.compareTo("ISNA") == 0)
        return context.getString(R.string.excel_function_ISNA);
    if (fName.compareTo("ISNONTEXT") == 0)
        return context.getString(R.string.excel_function_ISNONTEXT);
    if (fName.compareTo("ISNUMBER") == 0)
        return context.getString(R.string.excel_function_ISNUMBER);
    if (fName.compareTo("ISODD") == 0)
        return context.getString(R.string.excel_function_ISODD);
    if (fName.compareTo("ISREF") == 0)
        return context.getString(R.string.excel_function_ISREF);
    if (fName.compareTo("ISTEXT") == 0)
        return context.getString(R.string.excel_function_ISTEXT);
    if (fName.compareTo("N") == 0)
        return context.getString(R.string.excel_function_N);
    if (fName.compareTo("NA") == 0)
        return context.getString(R.string.excel_function_NA);
    if (fName.compareTo("TYPE") == 0)
        return context.getString(R.string.excel_function_TYPE);

    // text functions
    if (fName.compareTo("ASC") == 0)
        return context.getString(R.string.excel_function_ASC);
    if (fName.compareTo("BAHTTEXT") == 0)
        return context.getString(R.string.excel_function_BAHTTEXT);
    if (fName.compareTo("CHAR") == 0)
        return context.getString(R.string.excel_function_CHAR);
    if (fName.compareTo("CLEAN") == 0)
        return context.getString(R.string.excel_function_CLEAN);
    if (fName.compareTo("CODE") == 0)
        return context.getString(R.string.excel_function_CODE);
    if (fName.compareTo("CONCATENATE") == 0)
        return context.getString(R.string.excel_function_CONCATENATE);
    if (fName.compareTo("DOLLAR") == 0)
        return context.getString(R.string.excel_function_DOLLAR);
    if (fName.compareTo("EXACT") == 0)
        return context.getString(R.string.excel_function_EXACT);
    if (fName.compareTo("FIND") == 0)
        return context.getString(R.string.excel_function_FIND);
    if (fName.compareTo("FIXED") == 0)
        return context.getString(R.string.excel_function_FIXED);
    if (fName.compareTo("HYPERLINK") == 0)
        return context.getString(R.string.excel_function_HYPERLINK);
    if (fName.compareTo("JIS") == 0)
        return context.getString(R.string.excel_function_JIS);
    if (fName.compareTo("LEFT") == 0)
        return context.getString(R.string.excel_function_LEFT);
    if (fName.compareTo("LEN") == 0)
        return context.getString(R.string.excel_function_LEN);
    if (fName.compareTo("LOWER") == 0)
        return context.getString(R.string.excel_function_LOWER);
    if (fName.compareTo("MID") == 0)
        return context.getString(R.string.excel_function_MID);
    if (fName.compareTo("PHONETIC") == 0)
        return context.getString(R.string.excel_function_PHONETIC);
    if (fName.compareTo("PROPER") == 0)
        return context.getString(R.string.excel_function_PROPER);
    if (fName.compareTo("REPLACE") == 0)
        return context.getString(R.string.excel_function_REPLACE);
    if (fName.compareTo("REPT") == 0)
        return context.getString(R.string.excel_function_REPT);
    if (fName.compareTo("RIGHT") == 0)
        return context.getString(R.string.excel_function_RIGHT);
    if (fName.compareTo("ROMAN") == 0)
        return context.getString(R.string.excel_function_ROMAN);
    if (fName.compareTo("SEARCH") == 0)
        return context.getString(R.string.excel_function_SEARCH);
    if (fName.compareTo("SEARCHB") == 0)
        return context.getString(R.string.excel_function_SEARCHB);
    if (fName.compareTo("SUBSTITUTE") == 0)
        return context.getString(R.string.excel_function_SUBSTITUTE);
    if (fName.compareTo("T") == 0)
        return context.getString(R.string.excel_function_T);
    if (fName.compareTo("TEXT") == 0)
        return context.getString(R.string.excel_function_TEXT);
    if (fName.compareTo("TRIM") == 0)
        return context.getString(R.string.excel_function_TRIM);
    if (fName.compareTo("UPPER") == 0)
        return context.getString(R.string.excel_function_UPPER);
    if (fName.compareTo("VALUE") == 0)
        return context.getString(R.string.excel_function_VALUE);
    if (fName.compareTo("DBCS") == 0)
        return context.getString(R.string.excel_function_DBCS);
    if (fName.compareTo("USDOLLAR") == 0)
        return context.getString(R.string.excel_function_USDOLLAR);

    // byte-based variants share the text of their base function
    if (fName.compareTo("FINDB") == 0)
        return context.getString(R.string.excel_function_FIND);
    if (fName.compareTo("LEFTB") == 0)
        return context.getString(R.string.excel_function_LEFT);
    if (fName.compareTo("LENB") == 0)
        return context.getString(R.string.excel_function_LEN);
    if (fName.compareTo("MIDB") == 0)
        return context.getString(R.string.excel_function_MID);
    if (fName.compareTo("REPLACEB") == 0)
        return context.getString(R.string.excel_function_REPLACE);
    if (fName.compareTo("RIGHTB") == 0)
        return context.getString(R.string.excel_function_RIGHT);

    // mathematical and trigonometric functions
    if (fName.compareTo("ABS") == 0)
      return context.getString(R.string.excel_function_ABS);
    if (fName.compareTo("ACOS") == 0)
      return context.getString(R.string.excel_function_ACOS);
    if (fName.compareTo("ACOSH") == 0)
      return context.getString(R.string.excel_function_ACOSH);
    if (fName.compareTo("ASIN") == 0)
      return context.getString(R.string.excel_function_ASIN);
    if (fName.compareTo("ASINH") == 0)
      return context.getString(R.string.excel_function_ASINH);
    if (fName.compareTo("ATAN") == 0)
        return context.getString(R.string.excel_function_ATAN);
    if (fName.compareTo("ATAN2") == 0)
        return context.getString(R.string.excel_function_ATAN2);
    if (fName.compareTo("ATANH") == 0)
        return context.getString(R.string.excel_function_ATANH);
    if (fName.compareTo("CEILING") == 0)
        return context.getString(R.string.excel_function_CEILING);
    if (fName.compareTo("COMBIN") == 0)
        return context.getString(R.string.excel_function_COMBIN);
    if (fName.compareTo("COS") == 0)
        return context.getString(R.string.excel_function_COS);
    if (fName.compareTo("COSH") == 0)
        return context.getString(R.string.excel_function_COSH);
    if (fName.compareTo("DEGREES") == 0)
        return context.getString(R.string.excel_function_DEGREES);
    if (fName.compareTo("EVEN") == 0)
        return context.getString(R.string.excel_function_EVEN);
    if (fName.compareTo("EXP") == 0)
        return context.getString(R.string.excel_function_EXP);
    if (fName.compareTo("FACT") == 0)
        return context.getString(R.string.excel_function_FACT);
    if (fName.compareTo("FACTDOUBLE") == 0)
        return context.getString(R.string.excel_function_FACTDOUBLE);
    if (fName.compareTo("FLOOR") == 0)
        return context.getString(R.string.excel_function_FLOOR);
    if (fName.compareTo("GCD") == 0)
        return context.getString(R.string.excel_function_GCD);
    if (fName.compareTo("INT") == 0)
        return context.getString(R.string.excel_function_INT);
    if (fName.compareTo("LCM") == 0)
        return context.getString(R.string.excel_function_LCM);
    if (fName.compareTo("LN") == 0)
        return context.getString(R.string.excel_function_LN);
    if (fName.compareTo("LOG") == 0)
        return context.getString(R.string.excel_function_LOG);
    if (fName.compareTo("LOG10") == 0)
        return context.getString(R.string.excel_function_LOG10);
    if (fName.compareTo("MDETERM") == 0)
        return context.getString(R.string.excel_function_MDETERM);
    if (fName.compareTo("MINVERSE") == 0)
        return context.getString(R.string.excel_function_MINVERSE);
    if (fName.compareTo("MMULT") == 0)
        return context.getString(R.string.excel_function_MMULT);
    if (fName.compareTo("MOD") == 0)
        return context.getString(R.string.excel_function_MOD);
    if (fName.compareTo("MROUND") == 0)
        return context.getString(R.string.excel_function_MROUND);
    if (fName.compareTo("MULTINOMIAL") == 0)
        return context.getString(R.string.excel_function_MULTINOMIAL);
    if (fName.compareTo("ODD") == 0)
        return context.getString(R.string.excel_function_ODD);
    if (fName.compareTo("PI") == 0)
        return context.getString(R.string.excel_function_PI);
    if (fName.compareTo("POWER") == 0)
        return context.getString(R.string.excel_function_POWER);
    if (fName.compareTo("PRODUCT") == 0)
        return context.getString(R.string.excel_function_PRODUCT);
    if (fName.compareTo("QUOTIENT") == 0)
        return context.getString(R.string.excel_function_QUOTIENT);
    if (fName.compareTo("RADIANS") == 0)
        return context.getString(R.string.excel_function_RADIANS);
    if (fName.compareTo("RAND") == 0)
        return context.getString(R.string.excel_function_RAND);
    if (fName.compareTo("RANDBETWEEN") == 0)
        return context.getString(R.string.excel_function_RANDBETWEEN);
    if (fName.compareTo("ROUND") == 0)
        return context.getString(R.string.excel_function_ROUND);
    if (fName.compareTo("ROUNDDOWN") == 0)
        return context.getString(R.string.excel_function_ROUNDDOWN);
    if (fName.compareTo("ROUNDUP") == 0)
        return context.getString(R.string.excel_function_ROUNDUP);
    if (fName.compareTo("SERIESSUM") == 0)
        return context.getString(R.string.excel_function_SERIESSUM);
    if (fName.compareTo("SIGN") == 0)
        return context.getString(R.string.excel_function_SIGN);
    if (fName.compareTo("SIN") == 0)
        return context.getString(R.string.excel_function_SIN);
    if (fName.compareTo("SINH") == 0)
        return context.getString(R.string.excel_function_SINH);
    if (fName.compareTo("SQRT") == 0)
        return context.getString(R.string.excel_function_SQRT);
    if (fName.compareTo("SQRTPI") == 0)
        return context.getString(R.string.excel_function_SQRTPI);
    if (fName.compareTo("SUBTOTAL") == 0)
        return context.getString(R.string.excel_function_SUBTOTAL);
    if (fName.compareTo("SUM") == 0)
        return context.getString(R.string.excel_function_SUM);
    if (fName.compareTo("SUMIF") == 0)
        return context.getString(R.string.excel_function_SUMIF);
    if (fName.compareTo("SUMIFS") == 0)
        return context.getString(R.string.excel_function_SUMIFS);
    if (fName.compareTo("SUMPRODUCT") == 0)
        return context.getString(R.string.excel_function_SUMPRODUCT);
    if (fName.compareTo("SUMSQ") == 0)
        return context.getString(R.string.excel_function_SUMSQ);
    if (fName.compareTo("SUMX2MY2") == 0)
        return context.getString(R.string.excel_function_SUMX2MY2);
    if (fName.compareTo("SUMX2PY2") == 0)
        return context.getString(R.string.excel_function_SUMX2PY2);
    if (fName.compareTo("SUMXMY2") == 0)
        return context.getString(R.string.excel_function_SUMXMY2);
    if (fName.compareTo("TAN") == 0)
        return context.getString(R.string.excel_function_TAN);
    if (fName.compareTo("TANH") == 0)
        return context.getString(R.string.excel_function_TANH);
    if (fName.compareTo("TRUNC") == 0)
        return context.getString(R.string.excel_function_TRUNC);

    // statistical functions
    if (fName.compareTo("AVEDEV") == 0)
        return context.getString(R.string.excel_function_AVEDEV);
    if (fName.compareTo("AVERAGE") == 0)
        return context.getString(R.string.excel_function_AVERAGE);
    if (fName.compareTo("AVERAGEA") == 0)
        return context.getString(R.string.excel_function_AVERAGEA);
    if (fName.compareTo("AVERAGEIF") == 0)
        return context.getString(R.string.excel_function_AVERAGEIF);
    if (fName.compareTo("AVERAGEIFS") == 0)
        return context.getString(R.string.excel_function_AVERAGEIFS);
    if (fName.compareTo("BETADIST") == 0)
        return context.getString(R.string.excel_function_BETADIST);
    if (fName.compareTo("BETAINV") == 0)
        return context.getString(R.string.excel_function_BETAINV);
    if (fName.compareTo("BINOMDIST") == 0)
        return context.getString(R.string.excel_function_BINOMDIST);
    if (fName.compareTo("CHIDIST") == 0)
        return context.getString(R.string.excel_function_CHIDIST);
    if (fName.compareTo("CHIINV") == 0)
        return context.getString(R.string.excel_function_CHIINV);
    if (fName.compareTo("CHITEST") == 0)
        return context.getString(R.string.excel_function_CHITEST);
    if (fName.compareTo("CONFIDENCE") == 0)
        return context.getString(R.string.excel_function_CONFIDENCE);
    if (fName.compareTo("CORREL") == 0)
        return context.getString(R.string.excel_function_CORREL);
    if (fName.compareTo("COUNT") == 0)
        return context.getString(R.string.excel_function_COUNT);
    if (fName.compareTo("COUNTA") == 0)
        return context.getString(R.string.excel_function_COUNTA);
    if (fName.compareTo("COUNTBLANK") == 0)
        return context.getString(R.string.excel_function_COUNTBLANK);
    if (fName.compareTo("COUNTIF") == 0)
        return context.getString(R.string.excel_function_COUNTIF);
    if (fName.compareTo("COUNTIFS") == 0)
        return context.getString(R.string.excel_function_COUNTIFS);
    if (fName.compareTo("COVAR") == 0)
        return context.getString(R.string.excel_function_COVAR);
    if (fName.compareTo("CRITBINOM") == 0)
        return context.getString(R.string.excel_function_CRITBINOM);
    if (fName.compareTo("DEVSQ") == 0)
        return context.getString(R.string.excel_function_DEVSQ);
    if (fName.compareTo("EXPONDIST") == 0)
        return context.getString(R.string.excel_function_EXPONDIST);
    if (fName.compareTo("FDIST") == 0)
        return context.getString(R.string.excel_function_FDIST);
    if (fName.compareTo("FINV") == 0)
        return context.getString(R.string.excel_function_FINV);
    if (fName.compareTo("FISHER") == 0)
        return context.getString(R.string.excel_function_FISHER);
    if (fName.compareTo("FISHERINV") == 0)
        return context.getString(R.string.excel_function_FISHERINV);
    if (fName.compareTo("FORECAST") == 0)
        return context.getString(R.string.excel_function_FORECAST);
    if (fName.compareTo("FREQUENCY") == 0)
        return context.getString(R.string.excel_function_FREQUENCY);
    if (fName.compareTo("FTEST") == 0)
        return context.getString(R.string.excel_function_FTEST);
    if (fName.compareTo("GAMMADIST") == 0)
        return context.getString(R.string.excel_function_GAMMADIST);
    if (fName.compareTo("GAMMAINV") == 0)
        return context.getString(R.string.excel_function_GAMMAINV);
    if (fName.compareTo("GAMMALN") == 0)
        return context.getString(R.string.excel_function_GAMMALN);
    if (fName.compareTo("GEOMEAN") == 0)
        return context.getString(R.string.excel_function_GEOMEAN);
    if (fName.compareTo("GROWTH") == 0)
        return context.getString(R.string.excel_function_GROWTH);
    if (fName.compareTo("HARMEAN") == 0)
        return context.getString(R.string.excel_function_HARMEAN);
    if (fName.compareTo("HYPGEOMDIST") == 0)
        return context.getString(R.string.excel_function_HYPGEOMDIST);
    if (fName.compareTo("INTERCEPT") == 0)
        return context.getString(R.string.excel_function_INTERCEPT);
    if (fName.compareTo("KURT") == 0)
        return context.getString(R.string.excel_function_KURT);
    if (fName.compareTo("LARGE") == 0)
        return context.getString(R.string.excel_function_LARGE);
    if (fName.compareTo("LINEST") == 0)
        return context.getString(R.string.excel_function_LINEST);
    if (fName.compareTo("LOGEST") == 0)
        return context.getString(R.string.excel_function_LOGEST);
    if (fName.compareTo("LOGINV") == 0)
        return context.getString(R.string.excel_function_LOGINV);
    if (fName.compareTo("LOGNORMDIST") == 0)
        return context.getString(R.string.excel_function_LOGNORMDIST);
    if (fName.compareTo("MAX") == 0)
        return context.getString(R.string.excel_function_MAX);
    if (fName.compareTo("MAXA") == 0)
        return context.getString(R.string.excel_function_MAXA);
    if (fName.compareTo("MEDIAN") == 0)
        return context.getString(R.string.excel_function_MEDIAN);
    if (fName.compareTo("MIN") == 0)
        return context.getString(R.string.excel_function_MIN);
    if (fName.compareTo("MINA") == 0)
        return context.getString(R.string.excel_function_MINA);
    if (fName.compareTo("MODE") == 0)
        return context.getString(R.string.excel_function_MODE);
    if (fName.compareTo("NEGBINOMDIST") == 0)
        return context.getString(R.string.excel_function_NEGBINOMDIST);
    if (fName.compareTo("NORMDIST") == 0)
        return context.getString(R.string.excel_function_NORMDIST);
    if (fName.compareTo("NORMINV") == 0)
        return context.getString(R.string.excel_function_NORMINV);
    if (fName.compareTo("NORMSDIST") == 0)
        return context.getString(R.string.excel_function_NORMSDIST);
    if (fName.compareTo("NORMSINV") == 0)
        return context.getString(R.string.excel_function_NORMSINV);
    if (fName.compareTo("PEARSON") == 0)
        return context.getString(R.string.excel_function_PEARSON);
    if (fName.compareTo("PERCENTILE") == 0)
        return context.getString(R.string.excel_function_PERCENTILE);
    if (fName.compareTo("PERCENTRANK") == 0)
        return context.getString(R.string.excel_function_PERCENTRANK);
    if (fName.compareTo("PERMUT") == 0)
        return context.getString(R.string.excel_function_PERMUT);
    if (fName.compareTo("POISSON") == 0)
        return context.getString(R.string.excel_function_POISSON);
    if (fName.compareTo("PROB") == 0)
        return context.getString(R.string.excel_function_PROB);
    if (fName.compareTo("QUARTILE") == 0)
        return context.getString(R.string.excel_function_QUARTILE);
    if (fName.compareTo("RANK") == 0)
        return context.getString(R.string.excel_function_RANK);
    if (fName.compareTo("RSQ") == 0)
        return context.getString(R.string.excel_function_RSQ);
    if (fName.compareTo("SKEW") == 0)
        return context.getString(R.string.excel_function_SKEW);
    if (fName.compareTo("SLOPE") == 0)
        return context.getString(R.string.excel_function_SLOPE);
    if (fName.compareTo("SMALL") == 0)
        return context.getString(R.string.excel_function_SMALL);
    if (fName.compareTo("STANDARDIZE") == 0)
        return context.getString(R.string.excel_function_STANDARDIZE);
    if (fName.compareTo("STDEV") == 0)
        return context.getString(R.string.excel_function_STDEV);
    if (fName.compareTo("STDEVA") == 0)
        return context.getString(R.string.excel_function_STDEVA);
    if (fName.compareTo("STDEVP") == 0)
        return context.getString(R.string.excel_function_STDEVP);
    if (fName.compareTo("STDEVPA") == 0)
        return context.getString(R.string.excel_function_STDEVPA);
    if (fName.compareTo("STEYX") == 0)
        return context.getString(R.string.excel_function_STEYX);
    if (fName.compareTo("TDIST") == 0)
        return context.getString(R.string.excel_function_TDIST);
    if (fName.compareTo("TINV") == 0)
        return context.getString(R.string.excel_function_TINV);
    if (fName.compareTo("TREND") == 0)
        return context.getString(R.string.excel_function_TREND);
    if (fName.compareTo("TRIMMEAN") == 0)
        return context.getString(R.string.excel_function_TRIMMEAN);
    if (fName.compareTo("TTEST") == 0)
        return context.getString(R.string.excel_function_TTEST);
    if (fName.compareTo("VAR") == 0)
        return context.getString(R.string.excel_function_VAR);
    if (fName.compareTo("VARA") == 0)
        return context.getString(R.string.excel_function_VARA);
    if (fName.compareTo("VARP") == 0)
        return context.getString(R.string.excel_function_VARP);
    if (fName.compareTo("VARPA") == 0)
        return context.getString(R.string.excel_function_VARPA);
    if (fName.compareTo("WEIBULL") == 0)
        return context.getString(R.string.excel_function_WEIBULL);
    if (fName.compareTo("ZTEST") == 0)
        return context.getString(R.string.excel_function_ZTEST);


    // reference functions
    if (fName.compareTo("ADDRESS") == 0)
        return context.getString(R.string.excel_function_ADDRESS);
    if (fName.compareTo("AREAS") == 0)
        return context.getString(R.string.excel_function_AREAS);
    if (fName.compareTo("CHOOSE") == 0)
        return context.getString(R.string.excel_function_CHOOSE);
    if (fName.compareTo("COLUMN") == 0)
        return context.getString(R.string.excel_function_COLUMN);
    if (fName.compareTo("COLUMNS") == 0)
        return context.getString(R.string.excel_function_COLUMNS);
    if (fName.compareTo("GETPIVOTDATA") == 0)
      return context.getString(R.string.excel_function_GETPIVOTDATA);
    if (fName.compareTo("HLOOKUP") == 0)
        return context.getString(R.string.excel_function_HLOOKUP);
    if (fName.compareTo("INDEX") == 0)
        return context.getString(R.string.excel_function_INDEX);
    if (fName.compareTo("INDIRECT") == 0)
        return context.getString(R.string.excel_function_INDIRECT);
    if (fName.compareTo("LOOKUP") == 0)
        return context.getString(R.string.excel_function_LOOKUP);
    if (fName.compareTo("MATCH") == 0)
        return context.getString(R.string.excel_function_MATCH);
    if (fName.compareTo("OFFSET") == 0)
        return context.getString(R.string.excel_function_OFFSET);
    if (fName.compareTo("ROW") == 0)
        return context.getString(R.string.excel_function_ROW);
    if (fName.compareTo("ROWS") == 0)
        return context.getString(R.string.excel_function_ROWS);
    if (fName.compareTo("TRANSPOSE") == 0)
        return context.getString(R.string.excel_function_TRANSPOSE);
    if (fName.compareTo("VLOOKUP") == 0)
        return context.getString(R.string.excel_function_VLOOKUP);

    // add-in and external functions
    if (fName.compareTo("CALL") == 0)
        return context.getString(R.string.excel_function_CALL);
    if (fName.compareTo("EUROCONVERT") == 0)
        return context.getString(R.string.excel_function_EUROCONVERT);
    // This is another dotted name whose resource name uses an underscore instead.
    if (fName.compareTo("REGISTER.ID") == 0)
        return context.getString(R.string.excel_function_REGISTER_ID);
    if (fName.compareTo("SQL.REQUEST") == 0)
        return context.getString(R.string.excel_function_SQL_REQUEST);


    // Unmatched names get an empty string instead of null, which FunctionItem caches and treats as
    // "no description".
    return "";  // unknown function name
  }

  /** returns a localized title */
  public static String getCategoryName(int categoryIndex, Context context) {
    // The index is a position, not a category flag: 0 to 10 follow the same order as the
    // categories array built in initView. For example, index 2 is the math category, whose flag is
    // 1.
    switch (categoryIndex) {
      case 0:  return context.getString(R.string.excel_function_cat_common);
      case 1:  return context.getString(R.string.excel_function_cat_all);
      case 2:  return context.getString(R.string.excel_function_cat_math);
      case 3:  return context.getString(R.string.excel_function_cat_logical);
      case 4:  return context.getString(R.string.excel_function_cat_stat);
      case 5:  return context.getString(R.string.excel_function_cat_text);
      case 6:  return context.getString(R.string.excel_function_cat_ref);
      case 7:  return context.getString(R.string.excel_function_cat_date);
      case 8:  return context.getString(R.string.excel_function_cat_finance);
      case 9:  return context.getString(R.string.excel_function_cat_info);
      case 10:  return context.getString(R.string.excel_function_cat_database);
    }
    // Any index outside 0 to 10 gives an empty title.
    return "";
  }

  /**
   * sum of all item heights
   */

  private static int sumItemHeights(ListItem[] items) {
    // A null array counts as an empty list.
    if (items == null)
      return 0;
    int result = 0;
    // Building layouts can throw; any Throwable ends the loop, and the height summed up to that
    // point is returned instead of failing the measure or refresh.
    try {
      for (ListItem next : items) {
        // Null entries are skipped, and hidden items add 0 through getHeight.
        if (next != null)
          result += next.getHeight();
      }
    } catch (Throwable e) {
      // ignore, return the sum so far
    }
    return result;
  }

/////////////////////////////////////
// members for gui state

  /** handles touch and mouse-wheel scrolling */
  private final ScrollGestureHandler horizontalScroller = new ScrollGestureHandler() {
    // The gesture handler reads the scroll position straight from the view and its limits from
    // maxScrollX and maxScrollY, which measureContent and refreshItems keep current.
    @Override
    protected final int getScrollPositionX(View view) {
      return view.getScrollX();
    }
    @Override
    protected final int getScrollPositionY(View view) {
      return view.getScrollY();
    }
    @Override
    protected final int getMaxScrollX(View view) {
      return maxScrollX;
    }
    @Override
    protected final int getMaxScrollY(View view) {
      return maxScrollY;
    }
    @Override
    protected final void setScrollPosition(View view, int scrollX, int scrollY) {
      // This goes through the overridden scrollTo below, so positions requested by the gesture
      // handler are clamped.
      view.scrollTo(scrollX, scrollY);
    }
  };

  /** draws and drags the scroll bar */
  private final ScrollBarDrawer verticalScroller = new ScrollBarDrawer() {
    @Override
    protected final View getView() {
      // The scroll bar is bound to this list view, and attach and detach are driven from its
      // window callbacks.
      return FunctionsListView.this;
    }
    @Override
    protected final int getContentWidth(View view) {
      // These sizes describe the visible content box, excluding padding, that measureContent
      // computed. The scrollable range comes from maxScrollX and maxScrollY below.
      return contentWidth;
    }
    @Override
    protected final int getContentHeight(View view) {
      return contentHeight;
    }
    @Override
    protected final int getScrollPositionX(View view) {
      return view.getScrollX();
    }
    @Override
    protected final int getScrollPositionY(View view) {
      return view.getScrollY();
    }
    @Override
    protected final int getMaxScrollX(View view) {
      return maxScrollX;
    }
    @Override
    protected final int getMaxScrollY(View view) {
      return maxScrollY;
    }
    @Override
    protected final void setScrollPosition(View view, int scrollX, int scrollY) {
      // Dragging the bar also ends in the clamping scrollTo override.
      view.scrollTo(scrollX, scrollY);
    }
    @Override
    protected final int getOffsetX(View view) {
      // Content starts at the view's origin, so the bar needs no extra offset on either axis.
      return 0;
    }
    @Override
    protected final int getOffsetY(View view) {
      return 0;
    }
  };

  /** categories shown in the category list, or null */
  private CategoryItem[] categories = null;

  /**
   * all functions with their category flags, or null;
   * flags: 1 math, 2 logical, 4 statistical, 8 text, 16 reference, 32 date,
   * 64 financial, 128 information, 256 database, 32768 common
   */
  private FunctionItem[] allFunctions = {
    new FunctionItem("ABS", 1),
    new FunctionItem("ACOS", 1),
    new FunctionItem("ACOSH", 1),
    new FunctionItem("ADDRESS", 16),
    new FunctionItem("AND", 2),
    new FunctionItem("AREAS", 16),
    new FunctionItem("ASC", 8),
    new FunctionItem("ASIN", 1),
    new FunctionItem("ASINH", 1),
    new FunctionItem("ATAN", 1),
    new FunctionItem("ATAN2", 1),
    new FunctionItem("ATANH", 1),
    new FunctionItem("AVEDEV", 4),
    new FunctionItem("AVERAGE", 32772),
    new FunctionItem("AVERAGEA", 4),
    new FunctionItem("BETADIST", 4),
    new FunctionItem("BETAINV", 4),
    new FunctionItem("BINOMDIST", 4),
    new FunctionItem("CEILING", 1),
    new FunctionItem("CHAR", 8),
    new FunctionItem("CHIDIST", 4),
    new FunctionItem("CHIINV", 4),
    new FunctionItem("CHITEST", 4),
    new FunctionItem("CHOOSE", 16),
    new FunctionItem("CLEAN", 8),
    new FunctionItem("CODE", 8),
    new FunctionItem("COLUMN", 16),
    new FunctionItem("COLUMNS", 16),
    new FunctionItem("COMBIN", 1),
    new FunctionItem("CONCATENATE", 8),
    new FunctionItem("CONFIDENCE", 4),
    new FunctionItem("CORREL", 4),
    new FunctionItem("COS", 1),
    new FunctionItem("COSH", 1),
    new FunctionItem("COUNT", 32772),
    new FunctionItem("COUNTA", 4),
    new FunctionItem("COUNTBLANK", 4),
    new FunctionItem("COUNTIF", 4),
    new FunctionItem("COVAR", 4),
    new FunctionItem("CRITBINOM", 4),
    new FunctionItem("DATE", 32),
    new FunctionItem("DATEDIF", 32),
    new FunctionItem("DATEVALUE", 32),
    new FunctionItem("DAVERAGE", 256),
    new FunctionItem("DAY", 32),
    new FunctionItem("DAYS360", 32),
    new FunctionItem("DB", 64),
    new FunctionItem("DBCS", 8),
    new FunctionItem("DCOUNT", 256),
    new FunctionItem("DCOUNTA", 256),
    new FunctionItem("DDB", 64),
    new FunctionItem("DEGREES", 1),
    new FunctionItem("DEVSQ", 4),
    new FunctionItem("DGET", 256),
    new FunctionItem("DMAX", 256),
    new FunctionItem("DMIN", 256),
    new FunctionItem("DOLLAR", 8),
    new FunctionItem("DPRODUCT", 256),
    new FunctionItem("DSTDEV", 256),
    new FunctionItem("DSTDEVP", 256),
    new FunctionItem("DSUM", 256),
    new FunctionItem("DVAR", 256),
    new FunctionItem("DVARP", 256),
    new FunctionItem("ERROR.TYPE", 128),
    new FunctionItem("EVEN", 1),
    new FunctionItem("EXACT", 8),
    new FunctionItem("EXP", 1),
    new FunctionItem("EXPONDIST", 4),
    new FunctionItem("FACT", 1),
    new FunctionItem("FALSE", 2),
    new FunctionItem("FDIST", 4),
    new FunctionItem("FIND", 8),
    new FunctionItem("FINDB", 8),
    new FunctionItem("FINV", 4),
    new FunctionItem("FISHER", 4),
    new FunctionItem("FISHERINV", 4),
    new FunctionItem("FIXED", 8),
    new FunctionItem("FLOOR", 1),
    new FunctionItem("FORECAST", 4),
    new FunctionItem("FREQUENCY", 4),
    new FunctionItem("FTEST", 4),
    new FunctionItem("FV", 64),
    new FunctionItem("GAMMADIST", 4),
    new FunctionItem("GAMMAINV", 4),
    new FunctionItem("GAMMALN", 4),
    new FunctionItem("GEOMEAN", 4),
    new FunctionItem("GROWTH", 4),
    new FunctionItem("HARMEAN", 4),
    new FunctionItem("HLOOKUP", 16),
    new FunctionItem("HOUR", 32),
    new FunctionItem("HYPGEOMDIST", 4),
    new FunctionItem("IF", 32770),
    new FunctionItem("INDEX", 16),
    new FunctionItem("INDIRECT", 16),
    new FunctionItem("INT", 1),
    new FunctionItem("INTERCEPT", 4),
    new FunctionItem("IPMT", 64),
    new FunctionItem("IRR", 64),
    new FunctionItem("ISBLANK", 128),
    new FunctionItem("ISERR", 128),
    new FunctionItem("ISERROR", 128),
    new FunctionItem("ISLOGICAL", 128),
    new FunctionItem("ISNA", 128),
    new FunctionItem("ISNONTEXT", 128),
    new FunctionItem("ISNUMBER", 128),
    new FunctionItem("ISREF", 128),
    new FunctionItem("ISTEXT", 128),
    new FunctionItem("ISPMT", 64),
    new FunctionItem("KURT", 4),
    new FunctionItem("LARGE", 4),
    new FunctionItem("LEFT", 8),
    new FunctionItem("LEFTB", 8),
    new FunctionItem("LEN", 8),
    new FunctionItem("LENB", 8),
    new FunctionItem("LINEST", 4),
    new FunctionItem("LN", 1),
    new FunctionItem("LOG", 1),
    new FunctionItem("LOG10", 1),
    new FunctionItem("LOGEST", 4),
    new FunctionItem("LOGINV", 4),
    new FunctionItem("LOGNORMDIST", 4),
    new FunctionItem("LOOKUP", 16),
    new FunctionItem("LOWER", 8),
    new FunctionItem("MATCH", 16),
    new FunctionItem("MAX", 32772),
    new FunctionItem("MAXA", 4),
    new FunctionItem("MDETERM", 1),
    new FunctionItem("MEDIAN", 4),
    new FunctionItem("MID", 8),
    new FunctionItem("MIDB", 8),
    new FunctionItem("MIN", 32772),
    new FunctionItem("MINA", 4),
    new FunctionItem("MINUTE", 32),
    new FunctionItem("MINVERSE", 1),
    new FunctionItem("MIRR", 64),
    new FunctionItem("MMULT", 1),
    new FunctionItem("MOD", 1),
    new FunctionItem("MODE", 4),
    new FunctionItem("MONTH", 32),
    new FunctionItem("N", 128),
    new FunctionItem("NA", 128),
    new FunctionItem("NEGBINOMDIST", 4),
    new FunctionItem("NORMDIST", 4),
    new FunctionItem("NORMINV", 4),
    new FunctionItem("NORMSDIST", 4),
    new FunctionItem("NORMSINV", 4),
    new FunctionItem("NOT", 2),
    new FunctionItem("NOW", 32),
    new FunctionItem("NPER", 64),
    new FunctionItem("NPV", 64),
    new FunctionItem("ODD", 1),
    new FunctionItem("OFFSET", 16),
    new FunctionItem("OR", 2),
    new FunctionItem("PEARSON", 4),
    new FunctionItem("PERCENTILE", 4),
    new FunctionItem("PERCENTRANK", 4),
    new FunctionItem("PERMUT", 4),
    new FunctionItem("PI", 1),
    new FunctionItem("PMT", 64),
    new FunctionItem("POISSON", 4),
    new FunctionItem("POWER", 1),
    new FunctionItem("PPMT", 64),
    new FunctionItem("PROB", 4),
    new FunctionItem("PRODUCT", 32769),
    new FunctionItem("PROPER", 8),
    new FunctionItem("PV", 64),
    new FunctionItem("QUARTILE", 4),
    new FunctionItem("RADIANS", 1),
    new FunctionItem("RAND", 1),
    new FunctionItem("RANK", 4),
    new FunctionItem("RATE", 64),
    new FunctionItem("REPLACE", 8),
    new FunctionItem("REPLACEB", 8),
    new FunctionItem("REPT", 8),
    new FunctionItem("RIGHT", 8),
    new FunctionItem("RIGHTB", 8),
    new FunctionItem("ROMAN", 1),
    new FunctionItem("ROUND", 1),
    new FunctionItem("ROUNDDOWN", 1),
    new FunctionItem("ROUNDUP", 1),
    new FunctionItem("ROW", 16),
    new FunctionItem("ROWS", 16),
    new FunctionItem("RSQ", 4),
    new FunctionItem("SEARCH", 8),
    new FunctionItem("SEARCHB", 8),
    new FunctionItem("SECOND", 32),
    new FunctionItem("SIGN", 1),
    new FunctionItem("SIN", 1),
    new FunctionItem("SINH", 1),
    new FunctionItem("SKEW", 4),
    new FunctionItem("SLN", 64),
    new FunctionItem("SLOPE", 4),
    new FunctionItem("SMALL", 4),
    new FunctionItem("SQRT", 1),
    new FunctionItem("STANDARDIZE", 4),
    new FunctionItem("STDEV", 32772),
    new FunctionItem("STDEVA", 4),
    new FunctionItem("STDEVP", 4),
    new FunctionItem("STDEVPA", 4),
    new FunctionItem("STEYX", 4),
    new FunctionItem("SUBSTITUTE", 8),
    new FunctionItem("SUBTOTAL", 1),
    new FunctionItem("SUM", 32769),
    new FunctionItem("SUMIF", 1),
    new FunctionItem("SUMPRODUCT", 1),
    new FunctionItem("SUMSQ", 1),
    new FunctionItem("SUMX2MY2", 1),
    new FunctionItem("SUMX2PY2", 1),
    new FunctionItem("SUMXMY2", 1),
    new FunctionItem("SYD", 64),
    new FunctionItem("T", 8),
    new FunctionItem("TAN", 1),
    new FunctionItem("TANH", 1),
    new FunctionItem("TDIST", 4),
    new FunctionItem("TIME", 32),
    new FunctionItem("TIMEVALUE", 32),
    new FunctionItem("TINV", 4),
    new FunctionItem("TODAY", 32),
    new FunctionItem("TRANSPOSE", 16),
    new FunctionItem("TREND", 4),
    new FunctionItem("TRIM", 8),
    new FunctionItem("TRIMMEAN", 4),
    new FunctionItem("TRUE", 2),
    new FunctionItem("TRUNC", 1),
    new FunctionItem("TTEST", 4),
    new FunctionItem("TYPE", 128),
    new FunctionItem("UPPER", 8),
    new FunctionItem("USDOLLAR", 8),
    new FunctionItem("VALUE", 8),
    new FunctionItem("VAR", 4),
    new FunctionItem("VARA", 4),
    new FunctionItem("VARP", 4),
    new FunctionItem("VARPA", 4),
    new FunctionItem("VDB", 64),
    new FunctionItem("VLOOKUP", 16),
    new FunctionItem("WEEKDAY", 32),
    new FunctionItem("WEIBULL", 4),
    new FunctionItem("YEAR", 32),
    new FunctionItem("ZTEST", 4)
  };

  /** pointer to array that is currently in use, is one of {categories, allFunctions} or null */
  private ListItem[] visibleItems = null;

  /** called for selected function */
  private OnItemSelectedListener listener = null;

  /** current filter text, or null */
  private String filterText = null;

  /** current category flag; 0 shows the category list */
  private int categoryFlag = 0;

  /** one of STATE_* */
  private int touchState = 0;

  /** true if the selection was made by touch (darker highlight) */
  private boolean highlighted = false;

  /** index of currently selected item or -1 */
  private int selectedIndex = -1;

  /** handles scrolling */
  private ItemsListenerHolder scrollController = null;

  /** maximum scroll x-position (in pixel) */
  int maxScrollX = 0;

  /** maximum scroll y-position (in pixel) */
  int maxScrollY = 0;

  /** width and height of view excluding padding */
  private int contentWidth = 0, contentHeight = 0;

  /** paint object to draw on */
  private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /** paint object to draw on */
  private Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /** density of window */
  private float density = 1.0f;

/////////////////////////////////////
// import superclass constructor

  /** normal constructor for java-creation */
  public FunctionsListView(Context context) {
    // initView needs the context for string resources and scroll helpers, so it runs right after
    // the superclass is set up.
    super(context);
    initView(context);
  }

  /** normal constructor for java-creation */
  public FunctionsListView(Context context, AttributeSet attrs) {
    // This is the constructor used for inflation from XML; the attributes go only to the
    // superclass.
    super(context, attrs);
    initView(context);
  }

  /** finalizes members */
  @Override
  protected void finalize() throws Throwable {
    // Drops the view's references to its item arrays, listener, filter and paints before the
    // superclass finalizer runs.
    categories = null;
    allFunctions = null;
    visibleItems = null;
    listener = null;
    filterText = null;
    textPaint = null;
    highlightPaint = null;
    super.finalize();
  }

  /** called from all constructors */
  private void initView(Context context) {

    // set flags
    setClickable(true);
    // The view can take focus for D-pad navigation but does not grab focus on touch, so a tap
    // selects a row without a focus change. Long clicks are turned off.
    setFocusable(true);
    setFocusableInTouchMode(false);
    setLongClickable(false);

    // Category titles are read once here, in the same order as getCategoryName's indices.
    String name1 = context.getString(R.string.excel_function_cat_common);
    String name2 = context.getString(R.string.excel_function_cat_all);
    String name3 = context.getString(R.string.excel_function_cat_math);
    String name4 = context.getString(R.string.excel_function_cat_logical);
    String name5 = context.getString(R.string.excel_function_cat_stat);
    String name6 = context.getString(R.string.excel_function_cat_text);
    String name7 = context.getString(R.string.excel_function_cat_ref);
    String name8 = context.getString(R.string.excel_function_cat_date);
    String name9 = context.getString(R.string.excel_function_cat_finance);
    String name10 = context.getString(R.string.excel_function_cat_info);
    String name11 = context.getString(R.string.excel_function_cat_database);
    // Each category carries the bit its functions must share. 32768 is "common", 65535 sets all
    // low 16 bits so "all" matches every function, and the others are single bits 1 to 256.
    // Example: AVERAGE (32772) appears under common and statistical.
    categories = new CategoryItem[] {
      new CategoryItem(name1, 32768),
      new CategoryItem(name2, 65535),
      new CategoryItem(name3, 1),
      new CategoryItem(name4, 2),
      new CategoryItem(name5, 4),
      new CategoryItem(name6, 8),
      new CategoryItem(name7, 16),
      new CategoryItem(name8, 32),
      new CategoryItem(name9, 64),
      new CategoryItem(name10, 128),
      new CategoryItem(name11, 256)
    };

    // set initial items
    visibleItems = categories;

    // prepare scrolling
    density = ScrollBarDrawer.getDensity(this);
    // density is needed for every dp-to-pixel conversion in this class, and it is set before any
    // layout can be built.
    verticalScroller.init(context);
    verticalScroller.insetStart = 9.0f;
    verticalScroller.insetEnd = 9.0f;
    // This helper drives dragging and flinging, and moveSelection reads its scroller field for
    // animated scrolling. Its scroll limits come from the same fields as the other helpers.
    scrollController = new ItemsListenerHolder(context) {
      @Override
      protected final int getMaxScrollX(View view) {
        return maxScrollX;
      }
      @Override
      protected final int getMaxScrollY(View view) {
        return maxScrollY;
      }
      @Override
      protected final void setScrollPosition(View view, int scrollX, int scrollY) {
        // This calls the outer view's clamping scrollTo.
        scrollTo(scrollX, scrollY);
      }
    };
  }

/////////////////////////////////////
// public methods

  /** sets handler which is notified for selected function */
  public void setOnItemSelectedListener(OnItemSelectedListener newListener) {
    // Only one listener is kept, and null is allowed; every caller checks for null before
    // notifying.
    listener = newListener;
  }

  /** calculates width of view, returns needed height */
  private int measureContent(int totalWidth, int availableHeight) {
    // Scroll limits are recomputed from scratch; this method sets only maxScrollY, so maxScrollX
    // stays 0 here.
    maxScrollX = 0;
    maxScrollY = 0;
    final int paddingLeft = getPaddingLeft();
    final int paddingTop = getPaddingTop();
    final int paddingRight = getPaddingRight();
    final int paddingBottom = getPaddingBottom();

    // content size
    contentWidth = totalWidth;
    // The content width is the total width minus horizontal padding, clamped to 0. It must be set
    // before the heights are summed below, because layouts are built at this width.
    contentWidth -= paddingLeft;
    contentWidth -= paddingRight;
    if (contentWidth < 0)
      contentWidth = 0;
    // An availableHeight of 0, which onMeasure passes for UNSPECIFIED, leaves contentHeight at 0.
    contentHeight = availableHeight;
    contentHeight -= paddingTop;
    contentHeight -= paddingBottom;
    if (contentHeight < 0)
      contentHeight = 0;

    // return desired height
    int desiredHeight = sumItemHeights(visibleItems) + paddingTop + paddingBottom;
    // Scrolling is needed only when the list is taller than a known available height. Example:
    // items 900 px and padding 10 + 10 give desiredHeight 920; with 600 available, maxScrollY
    // becomes 320 and the view asks for 600.
    if ((desiredHeight > availableHeight) && (availableHeight > 0)) {
      maxScrollY = (desiredHeight - availableHeight);
      return availableHeight;
    }
    // With no limit, or when everything fits, the view asks for its full list height and cannot
    // scroll.
    return desiredHeight;
  }

  /** switch touchState to new state and invalidate again */
  final void setTouch(int newState) {
    // Repeating the current state does nothing, so highlighted is left as it was.
    if (touchState == newState)
      return;
    // A state change made here always uses the darker touch-style highlight; onFocusChanged sets
    // touchState directly to get the lighter one.
    highlighted = true;
    touchState = newState;
    // A zero-delay post schedules a redraw through the view's message queue.
    postInvalidateDelayed(0);
  }

  /** recalculate all items and scrolling */
  private void refreshItems() {

    // update items to be drawn
    if (categoryFlag == 0)
      visibleItems = categories;
    else
      visibleItems = allFunctions;

    // calculate desired scrolling
    int totalHeight = sumItemHeights(visibleItems);
    // Unlike measureContent, this uses the last contentHeight and leaves padding out of the sum.
    // Example: items 1200 px in a 500 px content area give maxScrollY 700.
    if (totalHeight > contentHeight)
      maxScrollY = (totalHeight - contentHeight);
    else
      maxScrollY = 0;
    // The list jumps back to the top, and because maxScrollY is updated first the clamp in
    // scrollTo uses the new range.
    scrollTo(0, 0);

    // repaint now
    if (touchState == STATE_IDLE) {
      // When idle, any running scroll animation is stopped and a redraw is posted; otherwise
      // setTouch resets the state to idle, which posts the redraw itself.
      scrollController.setScrolling(false);
      postInvalidateDelayed(0);
    } else
      setTouch(STATE_IDLE);
  }

  /** switches to another category */
  public void setCategoryFlag(int newFlag) {
    // Any Throwable, including one from the listener, is swallowed, so a failing callback cannot
    // break the caller.
    try {
      // Setting the current flag again rebuilds nothing and sends no callback.
      if (categoryFlag == newFlag)
        return;
      categoryFlag = newFlag;
      refreshItems();
      // The listener is called after refreshItems, so it sees the new list already in place.
      if (listener != null)
        listener.onCategoryChanged(categoryFlag);
    } catch (Throwable ex) {}
  }

  /** changes current filter text, or null */
  public void setFunctionName(String newFilterText) {
    // Exceptions while refreshing are swallowed; the filter text may already be stored by then.
    try {
      // refreshed filtered "all functions"-category
      int textLen = 0;
      if (newFilterText != null) {
        // The filter is stored upper-cased; matchesFilter converts it again as each branch needs.
        newFilterText = newFilterText.toUpperCase();
        textLen = newFilterText.length();
      }
      // When ValueFormatter.compare reports the new text equal to the stored one, nothing is
      // rebuilt or redrawn.
      if (ValueFormatter.compare(filterText, newFilterText) == 0)
        return;
      // The field is set before any refresh, because matchesFilter reads it while heights are
      // summed.
      filterText = newFilterText;

      // filter text set while the category list is shown: switch to "all functions"
      if ((textLen > 0) && (categoryFlag == 0)) {
        // Typing into the category list jumps to the all-functions list, whose flag 65535 matches
        // every function. setCategoryFlag refreshes and notifies the listener. Clearing the text
        // leaves the current category selected and only refreshes it.
        setCategoryFlag(65535);

      // otherwise: refresh currently selected category as normally
      } else
        refreshItems();
    } catch (Throwable ex) {}
  }

/////////////////////////////////////
// response to user input

  /** get item at given pixel position, or -1 */
  private int itemAt(float x, float y) {
    // -1 means no item at this point; all callers treat negative results as "nothing selected".
    if (visibleItems == null)
      return -1;

    // range check
    int totalY = getPaddingLeft();
    // The variable first holds the left padding for the x test; points outside the content box
    // return -1.
    if (x < totalY)
      return -1;
    if (x > totalY + contentWidth)
      return -1;
    // The variable is reused as the running top edge, starting at the top padding, while the rows
    // are walked.
    totalY = getPaddingTop();
    if (y < totalY)
      return -1;
    if (y > totalY + contentHeight)
      return -1;

    // search item now
    y += getScrollY();
    // y has been moved into content coordinates by adding the scroll offset, and rows are then
    // walked by cumulative height. Example: padding 0, scrollY 100, tap at y 50 gives 150; with 74
    // px rows the edges run 74, 148, 222, so index 2 is returned.
    int count = visibleItems.length;
    for (int index = 0; index < count; index++) {
      ListItem item = visibleItems[index];
      // Null entries take no space; hidden items add 0, so the test below can never pick them.
      if (item == null)
        continue;
      totalY += item.getHeight();
      if (y < totalY)
        return index;
    }

    // Points below the last row return -1.
    return -1;
  }

  /** select the item at the top (or bottom) edge of the view, return success */
  private boolean selectItem(boolean atBottom) {
    // The probe point lies on the content box's left edge, at its top or, when atBottom is set,
    // its bottom edge. itemAt adds the scroll offset, so the row visible there is chosen.
    float x = getPaddingLeft();
    float y = getPaddingTop();
    if (atBottom) {
      y += contentHeight;
    }
    selectedIndex = itemAt(x, y);
    // selectedIndex is overwritten even on failure, when it becomes -1.
    return (selectedIndex >= 0);
  }

  /** calls current-selected-item, return success */
  private boolean activateSelected() {
    if (visibleItems == null)
      return false;
    if (selectedIndex < 0)
      return false;
    if (selectedIndex > visibleItems.length)
      return false;
    // A category row switches the list through setCategoryFlag, and a function row hands its
    // internal name to the listener. The method reports success whenever a row was looked up, even
    // without a listener.
    ListItem item = visibleItems[selectedIndex];

    // clicked on category?
    if (item instanceof CategoryItem)
      setCategoryFlag(((CategoryItem)item).categoryValue);

    // clicked on function?
    else if (item instanceof FunctionItem) {
      FunctionItem func = (FunctionItem)item;
      if (listener != null)
        listener.onFunctionChosen(func.name);
    }

    return true;
  }

  /** attach the scroll bar */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The scroll bar is attached only while the view is in a window and detached again in
    // onDetachedFromWindow.
    verticalScroller.attach();
  }
  
  /** detach the scroll bar */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    verticalScroller.detach();
  }

  /** scroll, limited to the valid range */
  @Override
  public void scrollTo(int x, int y) {
    // Every scroll path in this class, including all three helpers, ends here, so each position
    // goes through ItemsListenerHolder.clamp with maxScrollX and maxScrollY.
    super.scrollTo(ItemsListenerHolder.clamp(x, maxScrollX), ItemsListenerHolder.clamp(y, maxScrollY));
  }

  @Override
  public void computeScroll() {
    // The framework calls this while drawing; the controller advances any fling or animated scroll
    // started by dragging or by moveSelection.
    scrollController.computeScroll(this);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldx, int oldy) {
    super.onScrollChanged(x, y, oldx, oldy);
    // The scroll bar is told about each position change so it can follow the scroll.
    verticalScroller.onScrollChanged(x, y, oldx, oldy);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width comes straight from the width spec; only the height depends on the content.
    int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int desiredHeight = 0;
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    switch (heightMode) {
      // In AT_MOST mode the list may be shorter than the limit, and scrolling is enabled when it
      // is taller.
      case MeasureSpec.AT_MOST:
        desiredHeight = measureContent(desiredWidth, MeasureSpec.getSize(heightMeasureSpec));
        break;
      // With no height limit, measureContent returns the full list height and leaves maxScrollY at
      // 0.
      case MeasureSpec.UNSPECIFIED:
        desiredHeight = measureContent(desiredWidth, 0);
        break;
      case MeasureSpec.EXACTLY:
        // In EXACTLY mode the given height is used as is, but measureContent still runs to set the
        // content size and maxScrollY.
        desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        measureContent(desiredWidth , desiredHeight);
        break;
    }
    // Any height mode other than the three handled leaves the height at 0.
    setMeasuredDimension(desiredWidth, desiredHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    try {
      // The final size replaces the values from measuring, and the selection state is reset to
      // idle; exceptions are swallowed.
      measureContent(w, h);
      setTouch(STATE_IDLE);
    } catch (Throwable ex) {}
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    // Gaining focus selects the row at the top edge, or the bottom edge when focus arrives moving
    // up. touchState is set directly so highlighted stays false and the lighter keyboard highlight
    // is drawn.
    if (gainFocus) {
      touchState = STATE_SELECTED;
      selectItem(direction == View.FOCUS_UP);
      highlighted = false;
      postInvalidateDelayed(0);
    } else
      setTouch(STATE_IDLE);
  }

  /** touch response */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A null event is not consumed; once past this check the method returns true even after an
    // exception.
    if (event == null)
      return false;
    try {

      // use touch-scroller now
      if (horizontalScroller.handleTouch(this, event)) {
        // The gesture handler gets the event first; when it scrolls, any fling run by
        // scrollController is stopped so only one source moves the list.
        scrollController.abortFling();
        return true;
      }
      // Dragging the scroll bar comes next, and it also stops a running fling.
      if (verticalScroller.handleTouch(this, event)) {
        scrollController.abortFling();
        return true;
      }
      // Only then does the drag and fling controller get the event, including drags begun in the
      // ACTION_DOWN branch below.
      if (scrollController.handleTouch(this, event))
        return true;

      boolean swallow = false;

      // pressed rows
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_UP:
          // A tap is a DOWN that selects a row followed by an UP that activates it; MOVE events in
          // between do not clear the selection.
          swallow = true;

          // released: activate the touched item
          switch (touchState) {
            case STATE_IDLE:
              break;

            case STATE_SELECTED:
              // The row is activated before the state returns to idle, so a category tap switches
              // the list and the highlight is cleared afterwards.
              activateSelected();
              setTouch(STATE_IDLE);
              break;

            // Any state other than idle or selected is also reset to idle.
            default:
              setTouch(STATE_IDLE);
              break;
          }
          break;

        case MotionEvent.ACTION_DOWN:
          // Any earlier selection is cleared before the new hit test.
          setTouch(STATE_IDLE);
          selectedIndex = itemAt(event.getX(0), event.getY(0));
          // A press on no row starts a drag in scrollController; a press on a row selects it with
          // the darker touch highlight.
          if (selectedIndex < 0)
            scrollController.startDrag(true, event);
          else
            setTouch(STATE_SELECTED);
          swallow = true;
          break;

        case MotionEvent.ACTION_MOVE:
        // These events are consumed without changing the selection.
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
          swallow = true;
          break;

      }
      if (swallow)
        return true;

      // default implementation
      if (super.onTouchEvent(event))
        return true;
    } catch (Throwable ex) {}
    // Even after an exception the event is reported as handled, so the view keeps receiving the
    // rest of the gesture.
    return true;
  }

  /** handles key navigation and activation; returns success */
  private boolean moveSelection(int dir, KeyEvent event) {

    // currently something selected?
    if (touchState != STATE_IDLE) {
      // dir is 0 to activate, -1 to move up and +1 to move down; this branch runs only while a row
      // is selected.
      boolean result = true;
      final boolean fire = (dir == 0);

      // get number of repeats
      int count = 0;
      // ACTION_MULTIPLE moves by its repeat count. Otherwise only the key's DOWN moves and only
      // the UP activates. For example, ENTER down just sets the darker highlight and is consumed,
      // and ENTER up then activates the row.
      final int actionMode = event.getAction();
      if (actionMode == KeyEvent.ACTION_MULTIPLE)
        count = event.getRepeatCount();
      else if (actionMode != (fire ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN)) {
        highlighted = fire;
        return true;
      } else
        count = 1;

      // fire selected?
      if (fire)
        result = activateSelected();

      // currently nothing selected? Use current default selection
      else if (selectedIndex < 0)
        result = selectItem(false);

      // search backward or forward for the next visible item; take care for null- and hidden items
      else {
        // With a count of 3, a down press becomes dir 3, which the loop below counts down once per
        // visible row. A repeat count of 0 makes dir 0, so nothing moves.
        dir *= count;
        if (dir != 0) {
          if ((visibleItems != null) && (selectedIndex >= 0)) {
            // step gives only the direction; the distance is kept in dir.
            final int step = (dir < 0) ? -1 : +1;
            int newIndex = selectedIndex + step;
            final int total = visibleItems.length;
            // Null rows and rows hidden by the filter are skipped and do not use up a step.
            // Example: selected 2, dir +2, row 3 hidden, rows 4 and 5 visible: row 4 brings dir to
            // 1 and row 5 to 0, so 5 is selected.
            for (; (newIndex >= 0) && (newIndex < total); newIndex += step) {
              ListItem item = visibleItems[newIndex];
              if (item == null)
                continue;
              if (item.getLayout() == null)
                continue;
              dir -= step;
              if (dir != 0)
                continue;

              // target found: select it
              selectedIndex = newIndex;

              // scroll the selected item into view
              if ((visibleItems != null) && (selectedIndex >= 0) && (selectedIndex < visibleItems.length)) {

                // count how many pixel we are lower with respect to the top
                int currentY = 0;
                // currentY becomes the top of the new row in content coordinates, the sum of the
                // heights above it; hidden rows add 0.
                for (int index = 0; index < selectedIndex; index++) {
                  ListItem previous = visibleItems[index];
                  if (previous == null)
                    continue;
                  currentY += previous.getHeight();
                }

                // item above the visible area: scroll up
                int dY = 0;
                final int scrollY = getScrollY();
                // A row starting above the scroll position gives a negative dY that scrolls up to
                // its top.
                if (currentY < scrollY)
                  dY = currentY - scrollY;

                // item below the visible area: scroll down
                else {
                  // A row entirely inside the visible area needs no scrolling, and the method
                  // returns at once.
                  ListItem selected = visibleItems[selectedIndex];
                  if (selected == null) {
                    highlighted = false;
                    return result;
                  }
                  currentY += selected.getHeight();
                  final int maxY = contentHeight + scrollY;
                  if (currentY <= maxY) {
                    highlighted = false;
                    return result;
                  }
                  // Otherwise the list scrolls down until the row's bottom meets the visible
                  // bottom. Example: top 600, height 74, so bottom 674; scrollY 100 and
                  // contentHeight 500 give maxY 600, so dY is 74.
                  dY = currentY - maxY;
                }

                // do a constant moving now
                Scroller scroller = scrollController.scroller;
                // An idle scroller starts a new animated scroll from the current position; a
                // running one only gets its end point moved, so quick repeated presses join into
                // one movement.
                if (scroller.isFinished()) {
                  // The controller is marked as scrolling before the animation starts; its
                  // computeScroll advances the animation while the view draws.
                  scrollController.setScrolling(true);
                  scroller.startScroll(0, scrollY, 0, dY);
                } else {
                  scroller.setFinalX(0);
                  scroller.setFinalY(scrollY + dY);
                }
              }
              highlighted = false;
              return result;
            }
            // The search ran past either end of the array before reaching the count. The selection
            // is left on the first or last index, which may be a hidden or null row, and false
            // lets the key go to default handling.
            selectedIndex = (newIndex - step);
          }
          result = false;
        }
      }
      highlighted = false;
      return result;
    }

    // otherwise: anything at selection?
    scrollController.setScrolling(false);
    // From idle, the first navigation or enter key only enters selection mode: it selects the row
    // at the top edge and neither moves nor activates.
    touchState = STATE_SELECTED;
    boolean ok = selectItem(false);
    highlighted = false;
    return ok;
  }

  /** consumes navigation and enter keys */
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Keys are taken before any input method sees them, so enter and D-pad keys drive the list
    // even while an editor has an input method open.
    try {
      boolean used = false;
      switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
          // The three enter-like keys all use dir 0, which activates on key-up.
          used = moveSelection(0, event);
          break;
        case KeyEvent.KEYCODE_DPAD_UP:
          used = moveSelection(-1, event);
          break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
          used = moveSelection(+1, event);
          break;
      }
      // A redraw is posted for every key, handled or not, so highlight changes made in
      // moveSelection show at once.
      postInvalidateDelayed(0);
      if (used)
        return true;

      // default processing
      if (super.onKeyPreIme(keyCode, event))
        return true;
    } catch (Throwable ex) {}
    // Unhandled keys, and any exception, leave the key to the rest of the dispatch.
    return false;
  }

  /** process mouse scroll wheel */
  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    if (event == null)
      return false;

    // scroll by generic motion (e.g. mouse wheel)
    if (horizontalScroller.handleGenericMotion(this, event)) {
      // Wheel or other generic scrolling stops any fling from scrollController so the two do not
      // both move the list.
      scrollController.abortFling();
      return true;
    }
    // Events the default handling consumes also stop the fling.
    if (super.onGenericMotionEvent(event)) {
      scrollController.abortFling();
      return true;
    }
    return false;
  }

/////////////////////////////////////
// drawing

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    try {
      canvas.drawARGB(0, 0, 0, 0);
      if (visibleItems == null)
        return;

      // set properties for drawing
      final int sideMargin = (int)(density * 6.0f);
      // These three sizes must match the 8 dp and 9 dp added in ListItem.getHeight and the 6 dp
      // margins taken off in createLayout, or hit testing and scrolling would drift from the drawn
      // rows.
      final int itemGap = (int)(density * 8.0f);
      final int itemPadding = (int)(density * 9.0f);

      // skip hidden children
      final int scrollY = getScrollY();
      final int total = visibleItems.length;
      // The loop finds the first row still visible at scrollY, and skip ends as the content y
      // where that row's block begins. Example: gap 16, 74 px rows, scrollY 100: after row 0 skip
      // is 90, not past 100; row 1 would reach 164, so skip goes back to 90 and drawing starts at
      // index 1.
      int skip = itemGap;
      int index = 0;
      for (; index < total; index++) {
        ListItem item = visibleItems[index];
        if (item == null)
          continue;
        StaticLayout layout = item.getLayout();
        if (layout == null)
          continue;
        final int size = layout.getHeight() + itemPadding + itemGap;
        skip += size;
        if (scrollY < skip) {
          // The size of the row that crosses scrollY is taken off again, so skip marks where that
          // row starts.
          skip -= size;
          break;
        }
      }

      // go to left-top
      final int left = getPaddingLeft() + sideMargin;
      final int paddingTop = getPaddingTop();
      // bottom is the lowest visible content y; drawing stops once a row would start below it.
      final int bottom = contentHeight + (scrollY + paddingTop);
      // The clip is the visible content box given in the translated coordinates: its top lands at
      // scrollY plus the top padding, and it spans the content height and width.
      final int clipTop = scrollY - skip;
      int top = skip + paddingTop;
      // Saving the canvas lets restore below undo the translation and clip before the scroll bar
      // is drawn.
      canvas.save();
      canvas.translate(left, top);
      canvas.clipRect(-sideMargin, clipTop, contentWidth - sideMargin, contentHeight + clipTop);

      // draw visible children
      for (; index < total; index++) {
        ListItem item = visibleItems[index];
        if (item == null)
          continue;
        StaticLayout layout = item.getLayout();
        if (layout == null)
          continue;

        // draw next item
        layout.draw(canvas);
        // itemHeight is the text plus padding; the gap above each row is drawn as empty space
        // before the row's text.
        final int itemHeight = layout.getHeight() + itemPadding;

        // highlight current item?
        if ((selectedIndex == index) && (touchState == STATE_SELECTED)) {
          highlightPaint.setStyle(Paint.Style.FILL);
          // A touch or held-enter selection gets the darker grey, and keyboard navigation gets the
          // lighter one; both colors share the 0x33 alpha.
          if (highlighted)
            highlightPaint.setColor(0x33999999);
          else
            highlightPaint.setColor(0x33cccccc);
          final int inset = (int)(density * 1.0f);
          final int rectLeft = inset - sideMargin;
          // The rectangle reaches up into the gap above the text and down to the padding below it,
          // each end pulled in by 1 dp; anything past the content box is cut off by the clip.
          canvas.drawRect(rectLeft, inset - itemGap, contentWidth - rectLeft, itemHeight - inset, highlightPaint);
        }

        // check pixel-bounds
        final int step = itemHeight + itemGap;
        // top tracks the next row's position in content coordinates, so the loop can stop before
        // translating past the visible bottom.
        top += step;
        if (bottom < top)
          break;
        canvas.translate(0.0f, step);
      }

      // draw scroll-bar if necessary
      canvas.restore();
      // The scroll bar is drawn after restore, so it ignores the row translation and clip.
      verticalScroller.draw(this, canvas);
    } catch (Throwable ex) {}
  }

}
