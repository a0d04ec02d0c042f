/*
 * A dialog for editing the font part and background fill of a differential cell format, with a
 * live preview. onStart fills the size spinner, four three-state boxes and two colour selectors
 * from the working DifferentialFormat. Each control's listener writes its new state back into that
 * same object and refreshes the preview. OK reads every control into the object once more and
 * passes it to the callback; Cancel leaves the callback uncalled. onCreate must run before
 * onStart, because every control is looked up in the view that onCreate inflates.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.customUi.AdvancedColorSelectorWithNoFill;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.dalnevia.office.excel.R;

/**
 * The dialog is its own button listener, so onClick below handles both OK and Cancel.
 */
public class FontFormatDialog extends AlertDialog implements DialogInterface.OnClickListener {

   /**
    * Each getter calls findViewById again on every use, with no caching, so it works only after
    * onCreate has set the inflated layout as the dialog's view.
    */
   protected final ThreeStateCheckBox getItalicBox() {
      return (ThreeStateCheckBox) this.findViewById(R.id.font_italic);
   }

   protected final ThreeStateCheckBox getBoldBox() {
      return (ThreeStateCheckBox) this.findViewById(R.id.font_bold);
   }

   protected final ThreeStateCheckBox getStrikeBox() {
      return (ThreeStateCheckBox) this.findViewById(R.id.font_strike);
   }

   protected final ThreeStateCheckBox getUnderlineBox() {
      return (ThreeStateCheckBox) this.findViewById(R.id.font_underline);
   }

   /**
    * Font colour picker; it has no no-fill choice, unlike the background selector below.
    */
   protected final AdvancedColorSelector getColorSelector() {
      return (AdvancedColorSelector) this.findViewById(R.id.font_color);
   }

   /**
    * Background picker, which can also report that no fill is chosen; FillColorClickListener and
    * onClick treat that case by dropping dxf.a.
    */
   protected final AdvancedColorSelectorWithNoFill getBackColorSelector() {
      return (AdvancedColorSelectorWithNoFill) this
            .findViewById(R.id.font_backcolor);
   }

   /**
    * Preview control that shows the working dxf; every listener calls refreshPreview on it after
    * changing dxf.
    */
   protected final DXFPreviewExcel getPreview() {
      return (DXFPreviewExcel) findViewById(R.id.preview);
   }

   protected final Spinner getSizeSpinner() {
      return (Spinner) this.findViewById(R.id.font_size);
   }

   /**
    * Sizes offered in the spinner. The empty entry at index 0 means no size is set, and the size
    * listeners skip it by position. The numeric entries must stay in ascending order, because
    * onStart searches them for the first size not smaller than the stored one.
    */
   private static final String[] fontSizes = new String[] {
         "", "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20",
         "22", "24", "26", "28", "30", "36", "48", "72" };
   /**
    * Working format that every listener edits in place and that OK hands to the callback.
    */
   org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat dxf;
   /**
    * Receives the edited format on OK; null is allowed and then nothing is reported.
    */
   DxfCallback callback;

   /**
    * Takes the callback, the context and the format to edit; the argument itself is not kept, only
    * the object built from it.
    */
   public FontFormatDialog(DxfCallback callback, Context context,
         org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat dxf) {
      super(context);
      this.callback = callback;
      // Edits go to this newly built DifferentialFormat, so the caller's format is used only as
      // the starting point; Cancel simply drops it.
      this.dxf = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat(dxf);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Context context = getContext();
      LayoutInflater inflater = LayoutInflater.from(context);
      // Inflated with no parent and handed to setView, which makes the layout's controls reachable
      // through the dialog's findViewById.
      View view = inflater.inflate(R.layout.format_dxf_font_dialog, null);
      this.setView(view);

      this.setTitle(R.string.format_cell_font_title);
      this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
            this);
      this.setButton(DialogInterface.BUTTON_NEGATIVE,
            context.getString(R.string.cancel), this);

      // The view, title and buttons are set before super.onCreate, because AlertDialog builds its
      // content from them during that call; setting them afterwards would leave them out.
      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Every step below sits in one try, so a failure partway leaves the later controls at their
      // layout defaults and is only logged.
      try {
         final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
               this.getContext(), android.R.layout.simple_spinner_item,
               fontSizes);
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

         final Spinner sizeSpinner = this.getSizeSpinner();
         sizeSpinner.setAdapter(adapter);

         // A stored size is shown only when dxf.b exists and dxf.b.k is true; otherwise the blank
         // entry is selected.
         if (this.dxf.b != null && this.dxf.b.k) {
            // The search starts at 1 so the empty entry is never passed to parseInt. If dxf.b.b is
            // 13, indexes 1 to 7 ("4" to "12") are smaller and the loop stops at index 8, "14". A
            // stored size above 72 runs i to 20, the array length.
            int i = 1;
            while (i < fontSizes.length
                  && !(Integer.parseInt(fontSizes[i]) >= this.dxf.b.b)) {
               ++i;
            }

            // When no entry is large enough, the blank entry is shown, so the size appears unset.
            if (i >= fontSizes.length) {
               sizeSpinner.setSelection(0);
            } else {
               sizeSpinner.setSelection(i);
            }

            // The listener is attached only after the starting selection has been made.
            sizeSpinner.setOnItemSelectedListener(new FontSizeSelectListener());
         } else {
            sizeSpinner.setSelection(0);
            sizeSpinner.setOnItemSelectedListener(new FontSizeSelectListener());
         }

         // Check box states: 1 = checked, 0 = unchecked, 2 = undefined
         ThreeStateCheckBox checkbox = this.getBoldBox();
         // Each box maps to a pair of fields on dxf.b: a flag that says whether the value is set,
         // and the value itself. If dxf.b is null or the flag is false, the box shows state 2.
         // Here that pair is g and c for bold, then h and d, j and f, i and e for the three boxes
         // below.
         checkbox.setThreeState(true);
         if (this.dxf.b != null && this.dxf.b.g) {
            if (this.dxf.b.c) {
               checkbox.setState(1);
            } else {
               checkbox.setState(0);
            }
         } else {
            checkbox.setState(2);
         }
         checkbox.setOnCheckedChangeListener(new BoldCheckListener());
         checkbox.invalidate();

         checkbox = this.getItalicBox();
         checkbox.setThreeState(true);
         if (this.dxf.b != null && this.dxf.b.h) {
            if (this.dxf.b.d) {
               checkbox.setState(1);
            } else {
               checkbox.setState(0);
            }
         } else {
            checkbox.setState(2);
         }
         checkbox.setOnCheckedChangeListener(new ItalicCheckListener());
         checkbox.invalidate();

         checkbox = this.getStrikeBox();
         checkbox.setThreeState(true);
         if (this.dxf.b != null && this.dxf.b.j) {
            if (this.dxf.b.f) {
               checkbox.setState(1);
            } else {
               checkbox.setState(0);
            }
         } else {
            checkbox.setState(2);
         }
         checkbox.setOnCheckedChangeListener(new StrikeCheckListener());
         checkbox.invalidate();

         checkbox = this.getUnderlineBox();
         this.getUnderlineBox().setThreeState(true);
         if (this.dxf.b != null && this.dxf.b.i) {
            if (this.dxf.b.e) {
               checkbox.setState(1);
            } else {
               checkbox.setState(0);
            }
         } else {
            checkbox.setState(2);
         }
         checkbox.setOnCheckedChangeListener(new UnderlineCheckListener());
         checkbox.invalidate();

         final AdvancedColorSelector colorSelector = this.getColorSelector();
         // Without dxf.b or with dxf.b.l false, the selector starts on black. That black is not
         // written into dxf unless the user picks a colour.
         if (this.dxf.b != null && this.dxf.b.l) {
            colorSelector.setColor(this.dxf.b.a);
         } else {
            colorSelector.setColor(Color.BLACK);
         }
         colorSelector.setOnClickListener(new FontColorClickListener());
         colorSelector.invalidate();

         final AdvancedColorSelectorWithNoFill backSelector = this.getBackColorSelector();
         // A null dxf.a shows as no fill; FillColorClickListener and onClick set dxf.a to null
         // when no fill is picked.
         if (this.dxf.a != null) {
            backSelector.setColor(this.dxf.a.a);
         } else {
            backSelector.setNoFill();
         }
         backSelector.setOnClickListener(new FillColorClickListener());
         backSelector.invalidate();

         DXFPreviewExcel preview = this.getPreview();
         preview.setText(getContext()
               .getString(R.string.conditional_formatting_format_preview));
         // The preview gets the same dxf object the listeners modify, so refreshPreview shows
         // their edits without passing the object again.
         preview.setDXF(this.dxf);
      } catch (Throwable t) {
         Log.w(FontFormatDialog.class.getName(), t);
      }
   }

   /**
    * Writes the bold box's state into dxf.b as soon as it changes, so the preview follows the box
    * before OK is pressed.
    */
   final class BoldCheckListener implements CompoundButton.OnCheckedChangeListener {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean arg1) {
         try {
            ThreeStateCheckBox checkBox = getBoldBox();
            switch (checkBox.getState()) {
            // default falls into case 2, so any state other than 0 or 1 counts as undefined: the
            // set flag is cleared and dxf.b is not created just for that.
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.g = false;
               }
               break;
            case 1:
               // States 1 and 0 both need a font part, so one is created on demand before the flag
               // and value are written.
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.g = true;
               dxf.b.c = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.g = true;
               dxf.b.c = false;
               break;
            }

            // The preview is refreshed after every state, including undefined, so a cleared flag
            // also shows at once.
            final DXFPreviewExcel preview = getPreview();
            preview.refreshPreview();
         } catch (Throwable t) {
            Log.w(FontFormatDialog.class.getName(), t);
         }
      }
   }

   /**
    * Same mapping as BoldCheckListener, using the italic box and the h and d pair on dxf.b.
    */
   final class ItalicCheckListener implements CompoundButton.OnCheckedChangeListener {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean arg1) {
         try {
            ThreeStateCheckBox checkBox = getItalicBox();
            switch (checkBox.getState()) {
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.h = false;
               }
               break;
            case 1:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.h = true;
               dxf.b.d = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.h = true;
               dxf.b.d = false;
               break;
            }

            final DXFPreviewExcel preview = getPreview();
            preview.refreshPreview();
         } catch (Throwable t) {
            Log.w(FontFormatDialog.class.getName(), t);
         }
      }
   }

   /**
    * Same mapping as BoldCheckListener, using the strike box and the j and f pair on dxf.b.
    */
   final class StrikeCheckListener implements CompoundButton.OnCheckedChangeListener {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean arg1) {
         try {
            ThreeStateCheckBox checkBox = getStrikeBox();
            switch (checkBox.getState()) {
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.j = false;
               }
               break;
            case 1:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.j = true;
               dxf.b.f = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.j = true;
               dxf.b.f = false;
               break;
            }

            final DXFPreviewExcel preview = getPreview();
            preview.refreshPreview();
         } catch (Throwable t) {
            Log.w(FontFormatDialog.class.getName(), t);
         }
      }
   }

   /**
    * Same mapping as BoldCheckListener, using the underline box and the i and e pair on dxf.b.
    */
   final class UnderlineCheckListener implements CompoundButton.OnCheckedChangeListener {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean arg1) {
         try {
            ThreeStateCheckBox checkBox = getUnderlineBox();
            switch (checkBox.getState()) {
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.i = false;
               }
               break;
            case 1:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.i = true;
               dxf.b.e = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.i = true;
               dxf.b.e = false;
               break;
            }

            final DXFPreviewExcel preview = getPreview();
            preview.refreshPreview();
         } catch (Throwable t) {
            Log.w(FontFormatDialog.class.getName(), t);
         }
      }
   }

   /**
    * Copies the picked font colour into dxf.b.a and sets dxf.b.l.
    */
   final class FontColorClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View arg0) {
         // A null view returns at once, before dxf or the preview is touched.
         if (arg0 == null) {
            return;
         }

         try {
            final AdvancedColorSelector colorSelector = getColorSelector();
            // Only a selector that reports a selected colour changes dxf, so a click that ends
            // without a choice leaves the format and preview as they were.
            if (colorSelector.isColorSelected()) {
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.l = true;
               dxf.b.a = colorSelector.getColor();

               final DXFPreviewExcel preview = getPreview();
               preview.refreshPreview();
            }
         } catch (Throwable t) {
            Log.w(FontFormatDialog.class.getName(), t);
         }
      }
   }

   /**
    * Copies the picked background into dxf.a, or removes the fill part when no fill is chosen.
    */
   final class FillColorClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View arg0) {
         if (arg0 == null) {
            return;
         }

         try {
            final AdvancedColorSelectorWithNoFill colorSelector = getBackColorSelector();
            // Nothing changes unless the selector reports a selection; after that, hasFill decides
            // between setting a colour and removing the fill.
            if (colorSelector.isColorSelected()) {
               if (colorSelector.hasFill()) {
                  if (dxf.a == null) {
                     dxf.a = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FillPart();
                  }
                  dxf.a.a = colorSelector.getColor();
               } else {
                  // Setting dxf.a to null removes the fill; on the next onStart it shows as no
                  // fill again.
                  dxf.a = null;
               }

               final DXFPreviewExcel preview = getPreview();
               preview.refreshPreview();
            }
         } catch (Throwable t) {
            Log.w(FontFormatDialog.class.getName(), t);
         }
      }
   }

   /**
    * Keeps dxf.b.k and dxf.b.b in step with the spinner while the dialog is open.
    */
   final class FontSizeSelectListener implements AdapterView.OnItemSelectedListener {
      @Override
      public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
            long arg3) {
         try {
            final Spinner sizeSpinner = getSizeSpinner();
            // Position and text are read from the spinner itself rather than from the callback
            // arguments; both refer to the same selection.
            final int position = sizeSpinner.getSelectedItemPosition();
            final String text = (String) sizeSpinner.getSelectedItem();
            if (text == null || text.length() < 0) {
               if (dxf.b != null) {
                  dxf.b.k = false;
               }
            } else if (position > 0 && text.length() > 0) {
               try {
                  // Every entry fits in a short; if parsing still fails, the catch clears the flag
                  // instead of keeping an old size.
                  final short size = Short.parseShort(text);

                  if (dxf.b == null) {
                     dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
                  }
                  dxf.b.k = true;
                  dxf.b.b = size;
               } catch (Throwable t) {
                  if (dxf.b != null) {
                     dxf.b.k = false;
                  }
               }
            } else {
               // The blank entry turns the size off but keeps dxf.b.b, which onStart ignores while
               // dxf.b.k is false.
               if (dxf.b != null) {
                  dxf.b.k = false;
               }
            }

            // Refreshed on every branch, so clearing the size is also shown at once.
            final DXFPreviewExcel preview = getPreview();
            preview.refreshPreview();
         } catch (Throwable t) {
            Log.w(FontFormatDialog.class.getName(), t);
         }
      }

      /**
       * Losing the selection leaves dxf unchanged.
       */
      @Override
      public final void onNothingSelected(AdapterView<?> arg0) {
      }
   }

   /**
    * On OK, every control is read into dxf again, whether or not its listener already did so, and
    * the result goes to the callback. Cancel or any other button does nothing here, so the
    * callback is never told of the edits.
    */
   @Override
   public void onClick(DialogInterface instance, int which) {
      if (which == BUTTON_POSITIVE) {
         try {
            final Spinner sizeSpinner = this.getSizeSpinner();
            final int position = sizeSpinner.getSelectedItemPosition();
            final String text = (String) sizeSpinner.getSelectedItem();
            // Same size rules as FontSizeSelectListener: position 0, empty text or a parse failure
            // clears dxf.b.k; a number sets dxf.b.k and dxf.b.b.
            if (text == null || text.length() < 0) {
               if (dxf.b != null) {
                  dxf.b.k = false;
               }
            } else if (position > 0 && text.length() > 0) {
               try {
                  final short size = Short.parseShort(text);

                  if (dxf.b == null) {
                     dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
                  }
                  dxf.b.k = true;
                  dxf.b.b = size;
               } catch (Throwable t) {
                  if (dxf.b != null) {
                     dxf.b.k = false;
                  }
               }
            } else {
               if (dxf.b != null) {
                  dxf.b.k = false;
               }
            }

            // The four boxes are handled as in their listeners; state 2 clears the set flag, and
            // states 1 and 0 create dxf.b if needed and write flag and value.
            ThreeStateCheckBox checkBox = getBoldBox();
            switch (checkBox.getState()) {
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.g = false;
               }
               break;
            case 1:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.g = true;
               dxf.b.c = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.g = true;
               dxf.b.c = false;
               break;
            }

            checkBox = getItalicBox();
            switch (checkBox.getState()) {
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.h = false;
               }
               break;
            case 1:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.h = true;
               dxf.b.d = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.h = true;
               dxf.b.d = false;
               break;
            }

            checkBox = this.getStrikeBox();
            switch (checkBox.getState()) {
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.j = false;
               }
               break;
            case 1:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.j = true;
               dxf.b.f = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.j = true;
               dxf.b.f = false;
               break;
            }

            checkBox = this.getUnderlineBox();
            switch (checkBox.getState()) {
            default:
            case 2:
               if (dxf.b != null) {
                  dxf.b.i = false;
               }
               break;
            case 1:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.i = true;
               dxf.b.e = true;
               break;
            case 0:
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.i = true;
               dxf.b.e = false;
               break;
            }

            // As in FontColorClickListener, the font colour is written only when the selector
            // reports a selection; otherwise dxf keeps what it had.
            final AdvancedColorSelector colorSelector = this.getColorSelector();
            if (colorSelector.isColorSelected()) {
               if (dxf.b == null) {
                  dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
               }
               dxf.b.l = true;
               dxf.b.a = colorSelector.getColor();
            }

            final AdvancedColorSelectorWithNoFill bkColorSelector = this.getBackColorSelector();
            // As in FillColorClickListener: a chosen colour creates or updates dxf.a, and no fill
            // sets it to null.
            if (bkColorSelector.isColorSelected()) {
               if (bkColorSelector.hasFill()) {
                  if (dxf.a == null) {
                     dxf.a = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FillPart();
                  }
                  dxf.a.a = bkColorSelector.getColor();
               } else {
                  dxf.a = null;
               }
            }

            // The callback runs last, after all controls have been read. An exception thrown
            // earlier skips it, and the dialog closes without reporting.
            if (callback != null) {
               callback.onDxfChanged(dxf);
            }
         } catch (Throwable t) {
            // errors are ignored; the dialog just closes
         }
      }
   }
}
