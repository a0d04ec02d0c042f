/*
 * Shows a popup list of eleven border choices anchored to a view and applies the chosen one
 * through the Excel viewer. show builds the labels and the menu wires them into a
 * BordersPopupWindow whose rows come from BordersMenuAdapter. A click first dismisses the popup,
 * then reaches BordersItemClickListener, which maps the row to a border style on the viewer's
 * borders button and calls applyBorders, or opens the color picker for the last row. The adapter
 * and the listener use the same row-to-style mapping, so each row's icon previews the style that
 * clicking it applies.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.customUi.BordersButton;
import com.dalnevia.office.excel.BorderColorPicker;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.ui.AnchoredPopupWindow;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class BordersMenu {
   /**
    * Identity table from row position to style code; its order must match the label order in show
    * and the position switch in BordersMenuAdapter.getView.
    */
   public static int[] borderStyleCodes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
   /**
    * Held weakly so an open menu does not keep the viewer alive; the click handler reads it again
    * on every click.
    */
   private WeakReference<ExcelViewer> viewerRef = null;
   private BordersMenu.BordersPopupWindow<String> popup;
   private int[] styleCodes;

   private BordersMenu(ExcelViewer viewer, View anchor, String[] labels, int[] codes, int borderColor) {
      this.viewerRef = new WeakReference(viewer);
      this.styleCodes = codes;
      View decorView = viewer.activity.getWindow().getDecorView();
      List items = Arrays.asList(labels);
      // The labels list becomes the adapter's data and sets the row count, while getView sets each
      // row's text again from resources by position.
      this.popup = new BordersMenu.BordersPopupWindow(anchor, decorView, items, new BordersMenu.BordersItemClickListener(), borderColor);
   }

   /**
    * Builds a new menu on each call and shows it at once; any exception while building or showing
    * is logged and no popup appears.
    */
   public static void show(ExcelViewer viewer, View anchor, int borderColor) {
      try {
         String[] labels = new String[]{viewer.getString(R.string.excel_borders_top), viewer.getString(R.string.excel_borders_bottom), viewer.getString(R.string.excel_borders_left), viewer.getString(R.string.excel_borders_right), viewer.getString(R.string.excel_borders_none), viewer.getString(R.string.excel_borders_all), viewer.getString(R.string.excel_borders_box), viewer.getString(R.string.excel_borders_thickbox), viewer.getString(R.string.excel_borders_topbottom), viewer.getString(R.string.excel_borders_topthickbottom), viewer.getString(R.string.excel_borders_color)};
         (new BordersMenu(viewer, anchor, labels, borderStyleCodes, borderColor)).popup.show(51);
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }

   }

   /**
    * Turns a clicked row into a border action on the viewer's borders button.
    */
   private final class BordersItemClickListener implements AdapterView.OnItemClickListener {
      private BordersItemClickListener() {
      }

      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         try {
            ExcelViewer viewer = null;
            if(BordersMenu.this.viewerRef != null) {
               viewer = BordersMenu.this.viewerRef.get();
            }

            // ArrayAdapter reports a row's position as its id, so with the identity table
            // styleCode equals the clicked row, e.g. row 2 gives code 2.
            int styleCode = BordersMenu.this.styleCodes[(int)id];
            BordersButton bordersButton = null;

            // Throwables from here on, including a call on a null viewer when the weak reference
            // was cleared, end the click without logging; failures before this point, such as the
            // table lookup, reach the outer catch and are logged.
            try {
               bordersButton = viewer.getBordersButton();
               if(bordersButton == null) {
                  return;
               }

               // Codes 0 to 3 are remapped for the button (0 to 1, 1 to 3, 2 to 2, 3 to 4), code 4
               // becomes style 0, and codes 5 to 9 pass through unchanged; each case sets the
               // style, then calls applyBorders, then redraws the button.
               switch(styleCode)
               {
	                case 0: bordersButton.setBordersStyle(1);
	             		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
               		 break;
	                case 1: bordersButton.setBordersStyle(3);
	            		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                case 2: bordersButton.setBordersStyle(2);
	            		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                case 3: bordersButton.setBordersStyle(4);
	            		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                case 4: bordersButton.setBordersStyle(0);
	            		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                case 5: bordersButton.setBordersStyle(5);
	             		 viewer.applyBorders();
	            		 bordersButton.postInvalidate();
	               	 return;
	                case 6: bordersButton.setBordersStyle(6);
	             		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                case 7: bordersButton.setBordersStyle(7);
	             		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                case 8: bordersButton.setBordersStyle(8);
	             		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                case 9: bordersButton.setBordersStyle(9);
	             		 viewer.applyBorders();
	           		 bordersButton.postInvalidate();
	               	 return;
	                // Row 10 changes no style; it opens the color picker seeded with the button's
	                // current border color.
	                case 10: BorderColorPicker.show(viewer, bordersButton.getBordersColor());
	               	 return;
               }
            } catch (Throwable t) {
               return;
            }
         } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
         }

      }
   }

   /**
    * List-backed popup anchored to a view; its width fits the widest row and its height is capped
    * at maxHeight each time it is shown.
    */
   public final class BordersPopupWindow<E> extends AnchoredPopupWindow {
      private BordersPopupWindow(View anchor, View decorView, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
         super(anchor, decorView, true);
         ListView listView = new ListView(this.getContext());
         listView.setAdapter(adapter);
         // Reads the theme's actionsDrawable for the row selector; the TypedArray must be recycled
         // after reading, and a missing value falls back to a transparent ColorDrawable.
         TypedArray attributes = this.getContext().obtainStyledAttributes(new int[]{R.attr.actionsDrawable});
         Drawable actionsDrawable = attributes.getDrawable(0);
         attributes.recycle();
         Drawable selector;
         if(actionsDrawable == null) {
            selector = new ColorDrawable(0);
         } else {
            selector = actionsDrawable;
         }

         listView.setSelector(selector);
         listView.setBackgroundColor(this.getContext().getResources().getColor(R.color.mstrt_spinnerDropDownBackgroundColor));
         // -2 is WRAP_CONTENT; the width is then replaced with the widest row plus 5 percent, e.g.
         // a widest row of 200 px gives 210 px, and that same width is set on the window.
         android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(-2, -2);
         layoutParams.width = (int)((double)measureMaxWidth(this.getContext(), adapter) * 1.05D);
         listView.setLayoutParams(layoutParams);
         this.setContentView(listView);
         this.setWidth(layoutParams.width);
         this.setHeight(-2);
         // Dismisses the popup before forwarding the click, so the menu closes even if the
         // listener fails; with a null listener the click only dismisses.
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	BordersPopupWindow.this.dismiss();
               if(listener != null) {
                  listener.onItemClick(parent, view, position, id);
               }

            }
         });
      }

      public BordersPopupWindow(View anchor, View decorView, List<E> items, AdapterView.OnItemClickListener listener, int borderColor) {
         // Wraps the items in a BordersMenuAdapter tinted with borderColor and built from the
         // anchor's context.
         this(anchor, decorView, new BordersMenu.BordersMenuAdapter(anchor.getContext(), items, borderColor), listener);
      }

      /**
       * Measures each row unconstrained (measure(0, 0) is an UNSPECIFIED spec) and returns the
       * largest width, taking an explicit layout width when it is wider; an empty adapter gives 0.
       */
      private int measureMaxWidth(Context context, Adapter adapter) {
         FrameLayout parent = new FrameLayout(context);
         int maxWidth = 0;
         int count = adapter.getCount();
         View itemView = null;

         for(int position = 0; position < count; ++position) {
            // Each pass hands the previous row back as convertView so the adapter can reuse one
            // view, and the throwaway FrameLayout serves as the parent for inflation.
            itemView = adapter.getView(position, itemView, parent);
            itemView.measure(0, 0);
            ViewGroup.LayoutParams itemParams = itemView.getLayoutParams();
            int width = itemView.getMeasuredWidth();
            if(itemParams != null && itemParams.width > width) {
               width = itemParams.width;
            }

            if(width > maxWidth) {
               maxWidth = width;
            }
         }

         return maxWidth;
      }

      @Override
      public final void showAtLocation(View parent, int gravity, int x, int y) {
         View contentView = this.getContentView();
         contentView.measure(0, 0);
         int height = contentView.getMeasuredHeight();
         contentView.getMeasuredWidth();
         if(contentView instanceof ListView) {
            ListView listView = (ListView)contentView;
            // The unconstrained measured height is taken as one row and multiplied by the count,
            // e.g. 48 px times 11 rows gives 528 px.
            height *= listView.getCount();
         }

         // Clamp the popup to the maximum height when the full list would not fit
         if(height > maxHeight) {
            height = maxHeight;
         } else {
            // When the estimate fits, WRAP_CONTENT lets the list size itself.
            height = -2;
         }

         this.setHeight(height);
         super.showAtLocation(parent, gravity, x, y);
      }
   }

   /**
    * Supplies each row's label and a non-interactive BordersButton preview drawn in the menu's
    * border color.
    */
   public static final class BordersMenuAdapter<E> extends ArrayAdapter<E> {
      /**
       * -16777216 is opaque black (0xFF000000); the constructor always replaces it with its
       * argument.
       */
      protected int borderColor = -16777216;

      public BordersMenuAdapter(Context context, List<E> items, int borderColor) {
         // Rows inflate border_menulist_item, and ArrayAdapter writes each item's string into
         // border_text.
         super(context, R.layout.border_menulist_item, R.id.border_text, items);
         this.borderColor = borderColor;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent)
      {
        try
        {
          View itemView = super.getView(position, convertView, parent);
          TextView textView = (TextView)itemView.findViewById(R.id.border_text);
          BordersButton bordersButton = (BordersButton)itemView.findViewById(R.id.border_image);
          // The preview button is made inert so taps reach the ListView's item click instead of
          // the button.
          bordersButton.setCanBechecked(false);
          bordersButton.setClickable(false);
          bordersButton.setFocusable(false);
          bordersButton.setFocusableInTouchMode(false);
          bordersButton.setBordersColor(this.borderColor);
          // Same position-to-style mapping as the click listener, so each icon previews what its
          // row applies; row 10 uses style 10 for the color entry, and the text is reset from
          // resources by position.
          switch (position)
          {
        	  case 0:
                textView.setText(R.string.excel_borders_top);
                bordersButton.setBordersStyle(1);
                bordersButton.postInvalidate();
                break;
              case 1:
                textView.setText(R.string.excel_borders_bottom);
                bordersButton.setBordersStyle(3);
                bordersButton.postInvalidate();
                break;
              case 2:
                textView.setText(R.string.excel_borders_left);
                bordersButton.setBordersStyle(2);
                bordersButton.postInvalidate();
                break;
              case 3:
                textView.setText(R.string.excel_borders_right);
                bordersButton.setBordersStyle(4);
                bordersButton.postInvalidate();
                break;
              case 4:
                textView.setText(R.string.excel_borders_none);
                bordersButton.setBordersStyle(0);
                bordersButton.postInvalidate();
                break;
              case 5:
                textView.setText(R.string.excel_borders_all);
                bordersButton.setBordersStyle(5);
                bordersButton.postInvalidate();
                break;
              case 6:
                textView.setText(R.string.excel_borders_box);
                bordersButton.setBordersStyle(6);
                bordersButton.postInvalidate();
                break;
              case 7:
                textView.setText(R.string.excel_borders_thickbox);
                bordersButton.setBordersStyle(7);
                bordersButton.postInvalidate();
                break;
              case 8:
                textView.setText(R.string.excel_borders_topbottom);
                bordersButton.setBordersStyle(8);
                bordersButton.postInvalidate();
                break;
              case 9:
                textView.setText(R.string.excel_borders_topthickbottom);
                bordersButton.setBordersStyle(9);
                bordersButton.postInvalidate();
                break;
              case 10:
                textView.setText(R.string.excel_borders_color);
                bordersButton.setBordersStyle(10);
                bordersButton.postInvalidate();
            }
          return itemView;
        }
        catch (Throwable t)
        {
          ThrowableExtension.printStackTrace(t);
        }
        // On any failure the row is returned as ArrayAdapter builds it, showing only the item
        // string without the styled preview.
        return super.getView(position, convertView, parent);
      }
   }
}
