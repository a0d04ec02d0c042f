/*
 * Presents the editable properties of the annotation being edited as rows in a property panel, and
 * records each edit in public fields. The constructor reads the current values from the editor, or
 * from a stamp's custom fields, and adds only the rows that fit the annotation's type. getView
 * draws each row: its title, plus either a small preview (color dot, opacity dot, line-ending
 * icon, font text) or a number picker. createExpandedView builds the editor shown when a row
 * expands: a color picker, an opacity seek bar, or a choice list. Every edit writes the new value
 * into a field and ORs a bit into changedFlags, and updateStamp writes one custom field into a
 * stamp and rebuilds its content.
 */
package com.dalnevia.office.pdf;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.ShapeAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.content.ContentObject;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.annotation.editor.StampEditor;
import com.fenlerel.widgets.NumberPicker;
import com.fenlerel.widgets.NumberPickerFormatterChanger;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.ui.FontListFactory;
import com.dalnevia.office.ui.MSFontPreview;
import com.dalnevia.office.ui.OpacityPreviewView;
import com.dalnevia.office.ui.PropertyPanel;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for common Annotation attributes (color, opacity, line endings, style)
 */
public final class AnnotationPropertiesAdapter implements PropertyPanel.PropertyItemProvider {
	/**
	 * One kind of property row. The number passed in is the row's view type: 0 inflates the
	 * expandable layout with a preview area, and 1 inflates the number-picker layout; only
	 * THICKNESS and TEXT_SIZE use 1.
	 */
	static enum Item {
		COLOR(0),
		OPACITY(0),
		LINE_ENDING_1(0),
		LINE_ENDING_2(0),
		THICKNESS(1),
		FONT(0),
		FONT_STYLE(0),
		TEXT_SIZE(1),
		TEXT_ALIGNMENT(0);
		final int mViewType;
		Item(int viewType) {
			mViewType = viewType;
		}
		final int getViewType() {
			return mViewType;
		}
	}

	/**
	 * Rows in display order, as the constructor appends them; every position argument in this
	 * class indexes this list. The full order is COLOR, OPACITY, THICKNESS, LINE_ENDING_1,
	 * LINE_ENDING_2, FONT, FONT_STYLE, TEXT_SIZE, TEXT_ALIGNMENT, and absent rows are skipped.
	 */
	ArrayList<Item> items = new ArrayList<>();
	public PdfDocumentController controller;
	public LineAnnotation.LineEnding lineEnding1;
	public LineAnnotation.LineEnding lineEnding2;
	public Annotation.Justification alignment;
	/**
	 * Bit mask of edited properties, set by the listeners: 1 color, 2 opacity, 4 start ending, 8
	 * end ending, 0x10 thickness, 0x20 font or font style, 0x40 text size, 0x80 alignment. Bits
	 * are only ever added in this class, never cleared.
	 */
	public int changedFlags;
	public float fontSize;
	public float thickness;
	/**
	 * Opaque RGB; the constructor drops any alpha, and opacity is kept apart in the next field and
	 * joined back only for previews.
	 */
	public int color;
	/**
	 * Alpha value used with Color.argb, so 0 is transparent and 255 is opaque.
	 */
	public int opacity;
	public String fontName;
	/**
	 * Style index into fontStyleNames and into the FontRegistry entries of fontName.
	 */
	public int fontStyleIndex;
	/**
	 * Four display names, taken out of order from the font_styles_array resource, so slot i names
	 * style index i; the resource must have at least five entries.
	 */
	String[] fontStyleNames;
	/**
	 * Slot i holds the label for the Justification with ordinal i, so lookups by
	 * alignment.ordinal() and by list position both line up.
	 */
	String[] alignmentNames;

	public AnnotationPropertiesAdapter(PdfDocumentController controller) {
		// Edits whatever the current view's annotation editor holds, so a view must be current.
		this(controller, controller.getCurrentView().getAnnotationEditor());
	}

	public AnnotationPropertiesAdapter(PdfDocumentController controller,
			AnnotationEditor editor) {
		this.controller = controller;
		// Loads the font families before getFontEntry is called for free-text annotations further
		// down.
		FontRegistry.loadFontFamilies();

		Annotation annot = editor.getAnnotation();
		items.add(Item.COLOR);

		// parse color
		if (StampAnnotation.class.isAssignableFrom(
				editor.getPDFView().getAnnotationEditor()
						.getAnnotationClass())) {
			// For stamps, color comes from the "color" custom field, stored as a decimal int
			// string; without that field color stays 0. Color.rgb keeps only RGB, so 0x80FF0000
			// becomes 0xFFFF0000.
			StampAnnotation tempStamp = (StampAnnotation) editor.getPDFView()
					.getAnnotationEditor().getAnnotation();
			if (tempStamp.findCustomField("color")) {
				color = Integer.valueOf(tempStamp.getCustomField("color"));
				color = Color.rgb(Color.red(color), Color.green(color),
						Color.blue(color));
			}
		} else {
			// Alpha is stripped here too, since opacity has its own row.
			int annColor = editor.getColor();
			color = Color.rgb(Color.red(annColor), Color.green(annColor),
					Color.blue(annColor));
		}

		// parse opacity and thickness
		if (annot instanceof ShapeAnnotation
				|| annot instanceof InkAnnotation
				|| QuickSign
						.isStampWithId(annot)) {
			// Opacity and thickness rows appear only for shapes, ink, and stamps that
			// QuickSign.isStampWithId accepts; other annotation types show neither.
			items.add(Item.OPACITY);

			if (StampAnnotation.class.isAssignableFrom(
					editor.getPDFView().getAnnotationEditor()
							.getAnnotationClass())) {
				StampAnnotation tempStamp = (StampAnnotation) editor
						.getPDFView().getAnnotationEditor().getAnnotation();
				// A stamp without an "opacity" field is treated as fully opaque.
				opacity = 255;
				if (tempStamp.findCustomField("opacity"))
					opacity = Integer.valueOf(tempStamp
							.getCustomField("opacity"));
			} else
				opacity = editor.getOpacity();

			items.add(Item.THICKNESS);

			if (editor.getAnnotation() instanceof StampAnnotation) {
				// Default stamp thickness is 2. A stored value is parsed as a float and truncated,
				// so "3.7" gives 3.
				thickness = 2;
				StampAnnotation tempStamp = (StampAnnotation) editor
						.getAnnotation();
				if (tempStamp.findCustomField("thickness"))
					thickness = Float.valueOf(
							tempStamp.getCustomField("thickness")).intValue();
			} else
				thickness = editor.getBorderWidth();
		}

		// parse line ends
		if (annot instanceof LineAnnotation) {
			items.add(Item.LINE_ENDING_1);
			items.add(Item.LINE_ENDING_2);
			// Both endings are read here because getView calls ordinal() on them for the
			// line-ending rows.
			lineEnding1 = editor.getLineEnding1();
			lineEnding2 = editor.getLineEnding2();
		}

		// parse font
		if (annot instanceof FreeTextAnnotation) {
			items.add(Item.FONT);
			items.add(Item.FONT_STYLE);

			String typeFace = editor.getFontTypeface();

			// Splits the editor's typeface into a family name and a style index, so the font and
			// style rows can be edited separately.
			FontRegistry.FontEntry fontEntry = FontRegistry
					.getFontEntry(typeFace);

			if (fontEntry != null) {
				fontName = fontEntry.familyName;
				fontStyleIndex = fontEntry.styleIndex;
			} else {
				// A typeface the registry doesn't know is used as the family name as is, with
				// style 0.
				fontName = typeFace;
				fontStyleIndex = 0;
			}

			items.add(Item.TEXT_SIZE);
			fontSize = editor.getFontSize();
			items.add(Item.TEXT_ALIGNMENT);
			alignment = editor.getFreeTextAlignment();
		}

		// create names for font style
		String[] styleIds = controller.getResources().getStringArray(
				R.array.font_styles_array);
		// The reorder below is what maps style indices to labels; changing it changes the name
		// shown for every style.
		this.fontStyleNames = new String[4];
		this.fontStyleNames[0] = styleIds[1];
		this.fontStyleNames[1] = styleIds[3];
		this.fontStyleNames[2] = styleIds[2];
		this.fontStyleNames[3] = styleIds[4];

		// create names for alignment
		this.alignmentNames = new String[Annotation.Justification.values().length];

		// Only the three named justifications receive labels, taken from the first three entries
		// of the resource array.
		String[] names = controller.getResources().getStringArray(
				R.array.horizontal_alignment_array);
		this.alignmentNames[Annotation.Justification.ELeft.ordinal()] = names[0];
		this.alignmentNames[Annotation.Justification.ECentered.ordinal()] = names[1];
		this.alignmentNames[Annotation.Justification.ERight.ordinal()] = names[2];
	}

	/**
	 * Lists one row per alignmentNames slot, so a row's position equals a Justification ordinal;
	 * the click handler in createExpandedView depends on that.
	 */
	private final class TextAlignmentAdapter extends BaseListAdapter {

		@Override
		public int getCount() {
			return alignmentNames.length;
		}

		@Override
		public Object getItem(int position) {
			return alignmentNames[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();

			// A recycled view is kept only if it is already a CheckedTextView, because the cast
			// below needs the inflated root to be one.
			if (convertView == null || !(convertView instanceof CheckedTextView)) {
				convertView = View.inflate(context, R.layout.pdf_expandable_list_item, null);
			}

			CheckedTextView text = (CheckedTextView) convertView;
			text.setText(alignmentNames[position]);
			return convertView;
		}
	}

	/**
	 * Subclass for list of font styles.
	 */
	final class FontStyleAdapter extends BaseListAdapter {

		/**
		 * Style indices that the registry has for fontName. A list position can differ from the
		 * style index: entries [A, null, C, D] give [0, 2, 3], so position 1 means style 2.
		 */
		ArrayList<Integer> styleIndices;

		/**
		 * fontName is read once, here; a new adapter is built every time the style row expands, so
		 * it follows the latest font choice.
		 */
		FontStyleAdapter() {
			styleIndices = new ArrayList<>();
			FontRegistry.FontEntry[] entries = FontRegistry
					.getFontEntries(fontName);
			// A family with no registry entries still offers style 0, so the list is never empty.
			if (entries == null)
				styleIndices.add(Integer.valueOf(0));
			else {
				for (int i = 0; i < entries.length; i++)
					if (entries[i] != null)
						styleIndices.add(Integer.valueOf(i));
			}
		}

		@Override
		public int getCount() {
			return styleIndices.size();
		}

		@Override
		public Object getItem(int position) {
			return styleIndices.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Context context = parent.getContext();

			if (convertView == null || !(convertView instanceof CheckedTextView)) {
				convertView = View.inflate(context, R.layout.pdf_expandable_list_item, null);
			}

			CheckedTextView text = (CheckedTextView) convertView;

			// Each row is drawn in its own style, and its label is looked up by style index, not
			// by list position.
			Integer styleIndex = styleIndices.get(position);
			Typeface typeface = FontsManager.getTypeface(
					fontName.toUpperCase(Locale.ENGLISH),
					styleIndex.intValue());
			text.setText(fontStyleNames[styleIndex.intValue()].toString());
			text.setTypeface(typeface);

			return convertView;
		}

	}

	/**
	 * Shared behavior for the fixed lists below: no observers are kept, ids are positions, there
	 * is one view type, and the list never reports itself empty.
	 */
	private static abstract class BaseListAdapter implements ListAdapter {
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
	}

	/**
	 * Adapter for list of line ends.
	 */
	final class LineEndingAdapter extends BaseListAdapter {
		/**
		 * Labels come from pdf_line_endings_strings, and a label's position is the LineEnding
		 * ordinal chosen on click. One level-list drawable supplies the icon for every row.
		 */
		CharSequence[] labels;
		LevelListDrawable icon;
		/**
		 * True for the start ending, which uses the first half of the icon levels; false for the
		 * end ending, which uses the second half.
		 */
		boolean start;
		LineEndingAdapter(Context ctx, boolean start) {
			labels = ctx.getResources().getStringArray(
					R.array.pdf_line_endings_strings);
			icon = (LevelListDrawable) DialogUtils.getDrawable(R.drawable.pdf_line_ending_icon);
			this.start = start;
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			return labels[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();

			// Any recycled view is reused as is, since this adapter has a single view type.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.pdf_expandable_list_item, null);
			}

			TextView text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(labels[position]);

			// end icons follow the start icons in the level list
			int level = position;
			// With n labels, end-ending row p uses level p + n; for example, row 2 of 5 uses level
			// 7.
			if (!start)
				level += getCount();
			// The shared drawable is switched to this row's level, and getCurrent then returns the
			// child drawable for that level.
			icon.setLevel(level);
			// The icon goes on the start side, so it moves to the right in right-to-left layouts.
			android.support.v4.widget.TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(text,
					icon.getCurrent(), null, null, null);

			return convertView;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, which matches hasStableIds returning true while the items list
		// stays fixed.
		return position;
	}

	/**
	 * Builds or refreshes one row. A fresh view is inflated by view type and leaves changed false.
	 * A recycled view sets changed true, which skips re-setting the picker's range, listener and
	 * formatter, so only the shown value is refreshed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View previewView = null;
		boolean changed = false;
		if (convertView == null) {
			if (items.get(position).getViewType() == 0) {
				convertView = View.inflate(parent.getContext(),
						R.layout.expandable_list_item, null);
				ImageView view = (ImageView) convertView
						.findViewById(R.id.pdf_expand_image_view);
				// Mirrors the expand arrow in right-to-left layouts.
				DrawableCompat.setAutoMirrored(
						view.getDrawable(), true);
			} else if (items.get(position).getViewType() == 1) {
				convertView = View.inflate(parent.getContext(),
						R.layout.number_picker_list_item, null);
			}
			changed = false;
		} else {
			changed = true;
		}
		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		text.setText(getItemTitle(position));
		if (items.get(position).getViewType() == 0) {
			ViewGroup previewContainer;
			// Color, opacity and line-ending rows put their preview in container1 and empty
			// container2. The three text rows hide container1, use container2, and add start
			// padding to the title.
			if (items.get(position) != Item.FONT
					&& items.get(position) != Item.FONT_STYLE
					&& items.get(position) != Item.TEXT_ALIGNMENT) {
				previewContainer = (ViewGroup) convertView
						.findViewById(R.id.pdf_property_preview_container2);
				previewContainer.removeAllViews();
				previewContainer = (ViewGroup) convertView
						.findViewById(R.id.pdf_property_preview_container1);
				previewContainer.setVisibility(View.VISIBLE);
			} else {
				previewContainer = (ViewGroup) convertView.findViewById(R.id.pdf_property_preview_container1);
				previewContainer.removeAllViews();
				previewContainer.setVisibility(View.GONE);
				previewContainer = (ViewGroup) convertView
						.findViewById(R.id.pdf_property_preview_container2);
				int padding = controller.getResources()
						.getDimensionPixelSize(
								R.dimen.annotation_properties_item_padding);
				ViewCompat.setPaddingRelative(text, padding,
						text.getPaddingTop(), ViewCompat.getPaddingEnd(text),
						text.getPaddingBottom());
				text.setPadding(padding, text.getPaddingTop(),
						text.getPaddingRight(), text.getPaddingBottom());
			}

			// The container's layout height sets the preview size in pixels. A container with
			// height 0 gets no preview, although it is still cleared below.
			if (previewContainer.getLayoutParams().height != 0) {
				Item item = items.get(position);

				if (item.getViewType() == 0) {
					switch (item) {
					case COLOR:
						previewView = createColorView(controller, color,
								previewContainer.getLayoutParams().height);
						break;
					case OPACITY:
						previewView = createOpacityView(controller, color,
								opacity, previewContainer.getLayoutParams().height);
						break;
					case LINE_ENDING_1:
						previewView = createArrowView(controller,
								lineEnding1.ordinal(),
								previewContainer.getLayoutParams().height);
						break;
					case LINE_ENDING_2:
						// End-ending icons come after all start icons in the level list, so the
						// offset is the label count; this matches LineEndingAdapter when start is
						// false.
						int offset = controller.getResources().getStringArray(
								R.array.pdf_line_endings_strings).length;
						previewView = createArrowView(controller,
								lineEnding2.ordinal() + offset,
								previewContainer.getLayoutParams().height);
						break;
					case FONT:
						// The registry family name is uppercased for the typeface lookup, and
						// shown unchanged as the text.
						Typeface tf = FontsManager.getTypeface(
								fontName.toUpperCase(Locale.ENGLISH),
								fontStyleIndex);
						MSFontPreview tv = (MSFontPreview) controller.activity.getLayoutInflater()
								.inflate(R.layout.expandable_list_item_adapter_preview, null);
						previewView = tv;
						tv.setText(fontName);
						tv.setTypeface(tf);
						break;
					case FONT_STYLE:
						tf = FontsManager.getTypeface(
								fontName.toUpperCase(Locale.ENGLISH),
								fontStyleIndex);
						tv = (MSFontPreview) controller.activity.getLayoutInflater().inflate(
								R.layout.expandable_list_item_adapter_preview,
								null);
						previewView = tv;
						tv.setText(fontStyleNames[fontStyleIndex].toString());
						tv.setTypeface(tf);
						break;
					case TEXT_ALIGNMENT:
						tv = (MSFontPreview) controller.activity.getLayoutInflater()
								.inflate(R.layout.expandable_list_item_adapter_preview, null);
						previewView = tv;
						tv.setText(alignmentNames[alignment.ordinal()]);
						break;
					default:
						break;
					}
				}
			}

			// Clearing again before adding keeps a recycled row from showing the old preview next
			// to the new one.
			previewContainer.removeAllViews();
			if (previewView != null) {
				previewContainer.addView(previewView);
			}
		}

		// Only view-type-1 layouts contain a number picker; for other rows the lookup returns null
		// and this block is skipped.
		NumberPicker thicknessPicker = (NumberPicker) convertView
				.findViewById(R.id.number_picker);
		if (thicknessPicker != null) {
			if (items.get(position) == Item.TEXT_SIZE) {
				if (!changed) {
					// Text size runs from 4 to 72 and thickness from 1 to 20. The stored float is
					// rounded half up by adding 0.5 and truncating, so 11.6 shows as 12 and 11.4
					// as 11.
					thicknessPicker.setRange(4, 72);
				}
				thicknessPicker
						.setCurrentWONotify((int) (fontSize + 0.5));
				if (!changed) {
					thicknessPicker.setOnChangeListener(textSizeListener);
				}
			} else {
				if (!changed) {
					thicknessPicker.setRange(1, 20);
				}
				thicknessPicker
						.setCurrentWONotify((int) (thickness + 0.5));
				if (!changed) {
					thicknessPicker.setOnChangeListener(thicknessListener);
				}
			}
			if (!changed) {
				thicknessPicker.setFormatter(NumberPickerFormatterChanger
						.getFormatter(10));
			}
		}
		return (convertView);
	}

	/**
	 * Builds the editor that appears under an expanded row. It returns null for rows without one
	 * (THICKNESS, TEXT_SIZE), and for COLOR when there is no parent or context.
	 */
	@Override
	public View createExpandedView(final int position, ViewGroup parent) {
		if (getItem(position) == Item.COLOR) {

			if (parent == null) {
				return null;
			}
			Context context = parent.getContext();
			if (context == null) {
				return null;
			}
			// Kept in a field so onExpandChanged can close it when the row collapses; each
			// expansion replaces it.
			colorPicker = new ColorPicker();
			colorPicker.setColor(color);
			colorPicker.embedded = true;
			colorPicker.listener = new ColorPicker.OnColorSelectListener() {
				@Override
				public boolean onColorSelected(int color) {

					// The outer color is updated here; the local parameter shadows the field name.
					AnnotationPropertiesAdapter.this.color = color;
					AnnotationPropertiesAdapter.this.changedFlags |= 1;

					return false;
				}
			};
			View v = colorPicker.createView(context);
			if (v == null) {
				return null;
			}
			v.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			return v;
		} else if (getItem(position) == Item.OPACITY) {
			View opacityPickerULayout = View.inflate(parent.getContext(),
					R.layout.opacity_picker, null);
			// The preview shows the current color at the current opacity.
			final OpacityPreviewView preview = opacityPickerULayout.findViewById(R.id.opacity_preview);
			preview.setPreviewedColor(Color.argb(opacity, Color.red(color),
					Color.green(color), Color.blue(color)));
			SeekBar seekBar = opacityPickerULayout.findViewById(R.id.opacity_seekbar);
			// Progress is stored directly as alpha, so the bar's range is the opacity range. The
			// listener is attached after this call, so setting the starting value does not set bit
			// 2.
			seekBar.setProgress(opacity);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					opacity = progress;
					changedFlags |= 2;

					// The preview uses the color as it is at each change, so a color picked
					// earlier is reflected here.
					preview.setPreviewedColor(Color.argb(opacity,
							Color.red(color), Color.green(color),
							Color.blue(color)));
				}
			});
			return opacityPickerULayout;
		}
		else if (getItem(position) == Item.LINE_ENDING_1) {
			return createLineEndingList(parent, true);
		}
		else if (getItem(position) == Item.LINE_ENDING_2) {
			return createLineEndingList(parent, false);
		} else if (getItem(position) == Item.FONT) {
			// The font list is built from the viewer's font selection, with the current fontName
			// passed in.
			FontsBizLogic.FontSelection fs = controller.getViewer().fontSelection;
			ListAdapter adapter = FontListFactory.createFontListAdapter(controller.getViewer(), fontName, fs);
			ListView lv = new ListView(controller);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The row view's text is taken as the new family name.
					MSFontPreview fcv = (MSFontPreview) view;
					if (fcv != null) {
						changedFlags |= 0x20;
						fontName = fcv.getText().toString();
						// The style resets to 0 so the index can't point at a style from the
						// previous family; 0 is also the only style offered for an unknown family.
						fontStyleIndex = 0;
					}
				}
			});

			return lv;
		}
		else if (getItem(position) == Item.FONT_STYLE) {
			ListView lv = new ListView(parent.getContext());
			final ListAdapter adapter = new FontStyleAdapter();
			lv.setAdapter(adapter);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					// Converts the clicked list position into a style index through the adapter,
					// as positions and indices may differ.
					Integer index = (Integer) adapter.getItem(position);
					if (index != null) {
						changedFlags |= 0x20;
						fontStyleIndex = index;
					}
				}
			});
			// The check goes by list position, using the row that holds fontStyleIndex.
			int checkedRow = ((FontStyleAdapter) adapter).styleIndices.indexOf(Integer.valueOf(fontStyleIndex));
			if (checkedRow >= 0)
				lv.setItemChecked(checkedRow, true);
			return lv;
		} else if (getItem(position) == Item.TEXT_ALIGNMENT) {
			ListView lv = new ListView(parent.getContext());
			ListAdapter adapter = new TextAlignmentAdapter();
			lv.setAdapter(adapter);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					changedFlags |= 0x80;
					// The position maps straight to a Justification, because TextAlignmentAdapter
					// orders its rows by ordinal.
					alignment = Annotation.Justification.values()[position];

				}
			});
			// setItemChecked does not fire the click listener, so marking the current alignment
			// leaves changedFlags untouched.
			lv.setItemChecked(alignment.ordinal(), true);
			return lv;
		}

		return null;
	}

	/**
	 * Builds the choice list for one line ending. start selects which field and bit a click
	 * updates, and a clicked position becomes a LineEnding ordinal, so the label resource must
	 * follow the enum's order.
	 */
	private View createLineEndingList(ViewGroup parent, final boolean start) {
		ListView lv = new ListView(parent.getContext());
		LineEndingAdapter adapter2 = new LineEndingAdapter(parent.getContext(), start);
		lv.setAdapter(adapter2);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (start) {
					lineEnding1 = LineAnnotation.LineEnding.values()[position];
					changedFlags |= 4;
				} else {
					lineEnding2 = LineAnnotation.LineEnding.values()[position];
					changedFlags |= 8;
				}
			}
		});
		// The current ending is checked by ordinal, which is the same mapping as the click
		// handler.
		if (start) {
			lv.setItemChecked(lineEnding1.ordinal(), true);
		} else {
			lv.setItemChecked(lineEnding2.ordinal(), true);
		}
		return lv;
	}

	@Override
	public void onExpandChanged(boolean isExpanded) {
		// The picker is closed on every collapse; the field is not cleared, so later collapses
		// call close on the same picker again.
		if (!isExpanded) {
			if (colorPicker != null) {
				colorPicker.close();
			}
		}
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	/**
	 * Shows the line-ending icon for the given level as a square ImageView of size pixels.
	 */
	private static View createArrowView(final PdfDocumentController ctx,
			int level, int size) {
		LevelListDrawable icon = (LevelListDrawable) DialogUtils.getDrawable(R.drawable.pdf_line_ending_icon);
		icon.setLevel(level);
		ImageView iv = new ImageView(ctx);
		iv.setLayoutParams(new FrameLayout.LayoutParams(size, size));
		iv.setImageDrawable(icon.getCurrent());
		return iv;
	}

	private static View createOpacityView(final PdfDocumentController ctx,
										  int color, int opacity, int size) {
        // Combines RGB and opacity so the oval shows the result as it would look with that alpha.
        int opacityColor = Color.argb(opacity, Color.red(color),
                Color.green(color), Color.blue(color));
		OpacityPreviewView v = new OpacityPreviewView(ctx);
		FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
				size, size);
		v.setLayoutParams(backgroundParams);
		v.setShape(new OvalShape());
		v.setPreviewedColor(opacityColor);
		v.setBorder(true);
		return v;
	}

	private static View createColorView(final PdfDocumentController ctx,
			int color, int size) {
		// white gets a thin black outline so it stays visible
		int borderWidth = color == Color.WHITE ? 1 : 0;
		// Draws an oval of the color into a size-by-size bitmap and shows it in an ImageView.
		ImageView iv = new ImageView(ctx);
		FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
				size, size);
		iv.setLayoutParams(backgroundParams);
		ShapeDrawable shape = new ShapeDrawable();
		// The oval is inset by the border on each side: size 40 in white gives 38; other colors
		// keep 40.
		shape.setIntrinsicHeight(size - borderWidth * 2);
		shape.setIntrinsicWidth(size - borderWidth * 2);
		shape.setShape(new OvalShape());
		shape.getPaint().setStyle(Paint.Style.FILL);
		shape.getPaint().setColor(color);
		shape.getPaint().setAntiAlias(true);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// Adds the anti-alias flag to every paint drawn on this canvas.
		PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG);
		canvas.setDrawFilter(drawFilter);

		// Bounds are inset the same way: size 40 in white gives (1, 1, 39, 39).
		shape.setBounds(borderWidth, borderWidth, canvas.getWidth()
				- borderWidth, canvas.getHeight() - borderWidth);
		shape.draw(canvas);
		if (color == Color.WHITE) {
			// A second pass reuses the shape as a 1-pixel black stroke over the white fill, on the
			// same bounds.
			shape.getPaint().setStyle(Paint.Style.STROKE);
			shape.getPaint().setColor(Color.BLACK);
			shape.getPaint().setStrokeWidth(1);
			shape.getPaint().setAntiAlias(true);
			shape.setBounds(borderWidth, borderWidth, canvas.getWidth()
					- borderWidth, canvas.getHeight() - borderWidth);
			shape.draw(canvas);
		}
		iv.setImageBitmap(b);
		return iv;
	}

	@Override
	public CharSequence getItemTitle(int item) {
		// Each Item case returns its own localized title string.
		switch (items.get(item)) {
		case COLOR:
			return controller.getString(R.string.pdf_menuitem_edit_color);
		case OPACITY:
			return controller.getString(R.string.pdf_menuitem_edit_opacity);
		case LINE_ENDING_1:
			return controller.getString(R.string.pdf_annotation_line_start);
		case LINE_ENDING_2:
			return controller.getString(R.string.pdf_annotation_line_end);
		case THICKNESS:
			return controller.getString(R.string.pdf_menuitem_edit_thickness);
		case FONT:
			return controller.getString(R.string.format_font_menu);
		case FONT_STYLE:
			return controller.getString(R.string.pdf_menuitem_edit_font_style);
		case TEXT_SIZE:
			return controller.getString(R.string.pdf_menuitem_edit_font_size);
		case TEXT_ALIGNMENT:
			return controller.getString(R.string.format_alignment_menu);
		default:
		}
		return null;
	}

	/**
	 * Null until the color row is expanded for the first time.
	 */
	public ColorPicker colorPicker;
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, matching the 0 and 1 values in Item.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Skips calls where the value did not change; otherwise stores the new size and sets bit 0x40.
	 */
	NumberPicker.ValueChangeListener textSizeListener = new NumberPicker.ValueChangeListener() {
		@Override
		public void onValueChanged(NumberPicker picker, int oldVal,
				boolean oldWO, int newVal, boolean newWO) {
			if (newVal == oldVal) {
				return;
			}
			new StringBuilder(
                         "onChanged ").append(fontSize).append(" ").append(oldVal).append("->").append(newVal);
			changedFlags |= 0x40;
			fontSize = newVal;
		}
	};

	/**
	 * Same as the text-size listener, but for thickness and bit 0x10.
	 */
	NumberPicker.ValueChangeListener thicknessListener = new NumberPicker.ValueChangeListener() {
		@Override
		public void onValueChanged(NumberPicker picker, int oldVal,
				boolean oldWO, int newVal, boolean newWO) {
			if (newVal == oldVal) {
				return;
			}
			thickness = newVal;
			changedFlags |= 0x10;
		}
	};

	/**
	 * Sets a custom field of the edited stamp and rebuilds its content.
	 *
	 * @param annotationEditor The editor whose annotation must be a stamp
	 * @param key The key of the entry to be updated
	 * @param value The new value for the entry
	 */
	public void updateStamp(AnnotationEditor annotationEditor, String key, String value) {
		// Returns without changes when the editor has no annotation, or when it is not a stamp.
		if (annotationEditor.getAnnotation() == null) {
			return;
		}
		if (!(annotationEditor.getAnnotation() instanceof StampAnnotation)) {
			return;
		}
		try {
			// From here on, the current view's editor is used and must be a StampEditor; the
			// passed editor only decides whether to go on.
			StampEditor stampEditor = (StampEditor) controller.getCurrentView()
					.getAnnotationEditor();
			MarkupAnnotation tempStamp = (MarkupAnnotation) stampEditor
                     .getAnnotation();
			PDFPersistenceMgr persistenceMgr = new PDFPersistenceMgr(controller);
			// A stamp without an "id" field looks up content profile -1.
			long stampId = -1;
			if (tempStamp.findCustomField("id")) {
				stampId = Long.parseLong(tempStamp.getCustomField("id"));
			}
			// The bounding box is saved before placeStamp and set back afterwards, so the rebuilt
			// stamp keeps its position and size.
			PDFRect selection = stampEditor.getAnnotation().getBoundingBox(0);
			PDFPoint topLeft = new PDFPoint(selection.left(), selection.bottom());
			PDFPoint bottomRight = new PDFPoint(selection.right(), selection.top());
			ContentPage contentPage = ContentPage.createPage(persistenceMgr
					.getContentProfile(stampId));
			// The key is written only when the profile has content; without content, placeStamp
			// still runs with the fields unchanged.
			if (contentPage.getContent() != null) {
				tempStamp.setCustomField(key, value);
				ContentObject obj = contentPage.getContent();
				// Every stored field is applied again, not just the changed key, so the content
				// reflects the stamp's whole state. Values are parsed as decimal numbers.
				if (tempStamp.findCustomField("color")) {
					obj.setStrokeColor(Integer.valueOf(tempStamp.getCustomField("color")));
				}
				if (tempStamp.findCustomField("thickness")) {
					obj.setLineWidth(Float.valueOf(tempStamp.getCustomField("thickness")));
				}
				if (tempStamp.findCustomField("opacity")) {
					obj.setOpacity(Integer.valueOf(tempStamp.getCustomField("opacity")));
				}
				if (tempStamp.findCustomField("fillColor")) {
					obj.setFillColor(Integer.valueOf(tempStamp.getCustomField("fillColor")));
				}
			}
			stampEditor.placeStamp(contentPage, false);
			stampEditor.getAnnotation().setBoundingBox(0, topLeft, bottomRight);
			// Lets the editor react to the rebuilt stamp after its box is restored.
			stampEditor.onAnnotationUpdated();
		} catch (PDFError e) {
			// PDF and persistence errors are shown to the user; other exceptions, such as a failed
			// cast or number parse, are not caught here.
			Utils.showError(controller, e);
		} catch (PDFPersistenceExceptions.DBException e) {
			Utils.showError(controller, e);
		}
	}

}
