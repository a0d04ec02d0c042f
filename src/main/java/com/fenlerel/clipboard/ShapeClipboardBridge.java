/*
 * Converts editor content to and from a clipboard format made of numbered properties. On copy,
 * slide shapes go to a ClipboardTarget: groups are flattened, pictures carry their image data, and
 * text shapes carry path geometry. Styled Spannable text goes to the target as paragraphs, runs
 * and hyperlink start/end calls. On paste, a ClipboardReader is turned back into Picture and
 * Freeform shapes plus a TextRun, with lengths converted back through ShapeBounds.UnitConverter
 * and LengthParser. Every writer and reader entry point opens the target or reader, emits or reads
 * everything, then closes it. No state is kept between calls.
 */
package com.fenlerel.clipboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.text.Spannable;
import android.util.SparseArray;
import android.view.View;

import com.fenlerel.android.AppContext;
import com.fenlerel.edittext.HyperlinkSpan;
import com.fenlerel.edittext.Layout;
import com.fenlerel.edittext.ParagraphSpan;
import com.fenlerel.edittext.RunSpan;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.TextLevelStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.ColorTransform;
import com.dalnevia.office.OOXML.drawing.PathGeometry;
import com.dalnevia.office.clipboard.ClipboardReader;
import com.dalnevia.office.clipboard.ClipboardTarget;
import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.clipboard.text.properties.CLevelDefinitionProperty;
import com.dalnevia.office.clipboard.text.properties.CLevelProperties;
import com.dalnevia.office.clipboard.text.properties.CParagraphProperties;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;
import com.dalnevia.office.powerpoint.ShapeBounds;
import com.dalnevia.office.powerpoint.commands.InsertTextShapeCommand;
import com.dalnevia.office.util.EmailUtils;
import com.dalnevia.office.util.LengthParser;
import com.dalnevia.office.word.documentModel.properties.BooleanProperty;
import com.dalnevia.office.word.documentModel.properties.ColorProperty;
import com.dalnevia.office.word.documentModel.properties.ContainerProperty;
import com.dalnevia.office.word.documentModel.properties.DashStyleProperty;
import com.dalnevia.office.word.documentModel.properties.DoubleProperty;
import com.dalnevia.office.word.documentModel.properties.ElementProperties;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;
import com.dalnevia.office.word.documentModel.properties.IntProperty;
import com.dalnevia.office.word.documentModel.properties.ListFormat;
import com.dalnevia.office.word.documentModel.properties.PathProperty;
import com.dalnevia.office.word.documentModel.properties.Property;
import com.dalnevia.office.word.documentModel.properties.StringProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.hslf.model.Freeform;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.util.MutableInt;

/**
 * Holds only static methods and has no fields, so each write or read call stands alone.
 */
public final class ShapeClipboardBridge {
	/**
	 * A null target is ignored. Otherwise the target is opened before any shape is written and
	 * closed after the whole tree, so every graphic lands inside one open/close pair.
	 */
	public static void writeShapes(ClipboardTarget target, List<Shape> shapes){
		if(target == null){
			return;
		}
		target.open();
		writeShapeTree(target, shapes);
		target.close();
	}

	/**
	 * Recursion writes a group's children in place of the group, so no group record reaches the
	 * clipboard. Shapes that are neither groups, pictures nor text shapes are skipped. A null list
	 * writes nothing.
	 */
	private static void writeShapeTree(ClipboardTarget target, List<Shape> shapes){
		if(shapes == null){
			return;
		}
		for(Shape s : shapes){
			if(s instanceof ShapeGroup){
				writeShapeTree(target, ((ShapeGroup) s)._shapes);
			} else if(s instanceof Picture){
				Picture picture = (Picture) s;
				CGraphicsProperties props = getGraphicsProperties(s);
				try {
					// A picture is written with its geometry properties plus the data fetched
					// through its F() object.
					target.addGraphic(props, picture.F().j(), Shape.j(picture.F().a()));
				} catch (IOException e) {
					// A picture whose data cannot be read is dropped alone; the loop goes on with
					// the next shape.
					continue;
				}
			} else if(s instanceof TextShape){
				CGraphicsProperties props = getGraphicsProperties(s);
				// A text shape's outline is stored under 3112, which loadGraphics reads back to
				// rebuild it as a Freeform.
				props.setProperty(3112, new PathProperty(((TextShape) s).aw()));
				target.addGraphic(props);
			}
		}
	}

	/**
	 * Text is grouped per ParagraphSpan before anything is written. That way writeParagraph
	 * receives, for each paragraph, the run spans starting inside it and their texts in matching
	 * order. A null target is ignored and the target is opened only after that check.
	 */
	public static void writeSpannable(ClipboardTarget target, Spannable s){
		if(target == null){
			return;
		}
		target.open();

		//runs
		final List<List<CharSequence>> runTexts = new ArrayList<List<CharSequence>>();
		final List<List<RunSpan>> cleanRss = new ArrayList<List<RunSpan>>();

		int len = s.length();
		ParagraphSpan[] pss = s.getSpans(0, len, ParagraphSpan.class);
		final RunSpan[] rss = s.getSpans(0, s.length(), RunSpan.class);

		//paragraphs
		final List<ParagraphSpan> toWrite = new ArrayList<ParagraphSpan>(pss.length);

		final String spaneblStr = s.toString();
		for(ParagraphSpan ps : pss){
			int start = s.getSpanStart(ps);
			int end = s.getSpanEnd(ps);
			List<CharSequence> lcs = new ArrayList<CharSequence>();
			final List<RunSpan> runsInParagraph = new ArrayList<RunSpan>();
			toWrite.add(ps);

			// A run belongs to a paragraph when its start lies in [start, end). A run spanning two
			// paragraphs is therefore written only with the first.
			for(RunSpan rs : rss){
				int startR = s.getSpanStart(rs);
				if(startR >= start && startR < end){
					CharSequence spanable;
					//drop a trailing newline from the text of the run span.
					int endR = s.getSpanEnd(rs);
					// The trim applies only when endR is before the end of the string. Example: in
					// "ab\ncd", a run 0..3 gives "ab", but in "ab\n" a run 0..3 keeps "ab\n"
					// because length 3 is not greater than endR 3.
					if (spaneblStr.length() > endR && endR - 1 >= 0) {
						if (spaneblStr.charAt(endR - 1) == "\n".charAt(0)) {
							endR--;
						}
					}
					spanable = spaneblStr.subSequence(startR, endR);
					lcs.add(spanable);
					runsInParagraph.add(rs);
				}
			}

			cleanRss.add(runsInParagraph);
			runTexts.add(lcs);
		}

		// Shared across all paragraphs; writeParagraph advances it by each written run's length
		// and uses it as the offset into the hyperlink mark table.
		final AtomicInteger counter = new AtomicInteger(0);
		SparseArray<String> hyperlinkmarks = getHyperlinkMarks(s);

		for(int i = 0; i < toWrite.size(); i++){
			List<RunSpan> lrs = cleanRss.get(i);
			List<CharSequence> lcs = runTexts.get(i);
			ParagraphSpan ps = toWrite.get(i);
			// Paragraph properties are written only when there are two or more paragraphs; a
			// single paragraph is written as bare runs.
			boolean all = toWrite.size() > 1;
			writeParagraph(target, lrs, lcs, ps, all, counter, hyperlinkmarks);
		}

		target.close();
	}

	/**
	 * Position goes through ShapeBounds.UnitConverter.toUnits and size through
	 * LengthParser.toSizeUnits, the inverses of what applyGraphicsProperties does on paste.
	 */
	private static CGraphicsProperties getGraphicsProperties(Shape s){
		CGraphicsProperties result = new CGraphicsProperties();
		RectF bounds = s.getAnchorInMasterUnits();
		result.setProperty(3102, IntProperty.valueOf(ShapeBounds.UnitConverter.toUnits(bounds.left)));
		result.setProperty(3103, IntProperty.valueOf(ShapeBounds.UnitConverter.toUnits(bounds.top)));
		result.setProperty(3100, IntProperty.valueOf(LengthParser.toSizeUnits(bounds.width())));
		result.setProperty(3101, IntProperty.valueOf(LengthParser.toSizeUnits(bounds.height())));
		result.setProperty(3104, DoubleProperty.valueOf(s.L()));

		if(s.E()){
			// Example: ah() = 0x80123456 keeps 0x00123456 and is stored as opaque 0xff123456; the
			// transparency travels separately under 3110.
			int id = 0x00ffffff & s.ah(); //get actual color
			int color = 0xff000000 | id; //set alpha
			result.setProperty(3106, new ColorProperty(color));
			// Alpha is stored as a fraction of 255, e.g. aj() = 128 gives about 0.502.
			double fillAlpha = s.aj() / 255.0f;
			result.setProperty(3110, DoubleProperty.valueOf(fillAlpha));
		}
		if(s.aa()){
			int lineColorId =  0x00ffffff & s.ac();
			result.setProperty(3107, new ColorProperty(0xff000000 | lineColorId));
			double lineAlpha = s.ai() / 255.0f;
			result.setProperty(3111, DoubleProperty.valueOf(lineAlpha));
			int style = s.ad();
			// A dash style of -1 is written as style 0, so the stored value is never negative.
			if(style == -1){
				style = 0;
			}
			result.setProperty(3108, new DashStyleProperty(style));
			result.setProperty(3109, IntProperty.valueOf(s.af()));
		}

		return result;
	}

	/**
	 * Builds a table from character offsets to hyperlink marks, which writeParagraph walks run by
	 * run.
	 */
	private static SparseArray<String> getHyperlinkMarks(Spannable s){
		HyperlinkSpan[] res = s.getSpans(0, s.length(), HyperlinkSpan.class);
		SparseArray<String> result = new SparseArray<String>();
		for(HyperlinkSpan span : res){
			// Only type 8 links are kept, the same type readText assigns. The start offset maps to
			// the URL and the last character maps to "" as the end mark. When the last character
			// is also the start, the end mark is kept under -(offset + 1) instead.
			if(span.type == 8){
				result.put(s.getSpanStart(span), span.url);
				int endMark = s.getSpanEnd(span) - 1;
				// Example: a link spanning 4..7 stores 4 → url and 6 → "". A link spanning 5..6
				// stores 5 → url and -6 → "". Two links starting at the same offset leave only the
				// later one, since put replaces.
				result.put(endMark == s.getSpanStart(span) ? -endMark - 1 : endMark, "");
			}
		}
		return result;
	}

	/**
	 * Writes one paragraph: optional paragraph and bullet properties first, then each run's text
	 * with hyperlink calls interleaved, span properties and endSpan, and finally endParagraph.
	 */
	private static void writeParagraph(ClipboardTarget target, List<RunSpan> lrs, List<CharSequence> lcs, ParagraphSpan ps, boolean all, final AtomicInteger counter, SparseArray<String> hyperlinkmarks) {
		if(all){
			CParagraphProperties props = new CParagraphProperties();

			Layout.Alignment alignment = ps.getAlignment();
			final RichTextRun runStyles = ps.getRun();
			Context context = AppContext.get();

			Configuration config = context.getResources().getConfiguration();
			// NORMAL and OPPOSITE are resolved with the app's configured layout direction, not the
			// direction of the text itself.
			boolean rtl = VersionCompatibilityUtils.get().getLayoutDirection(config) == View.LAYOUT_DIRECTION_RTL;
			int align = -1;
			if (alignment == Layout.Alignment.ALIGN_LEFT) {
				align = 0;
			} else if (alignment == Layout.Alignment.ALIGN_CENTER) {
				align = 1;
			} else if (alignment == Layout.Alignment.ALIGN_RIGHT) {
				align = 2;
			} else if (alignment == Layout.Alignment.ALIGN_NORMAL) {
				align = rtl ? 2 : 0;
			} else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
				align = rtl ? 0 : 2;
			}
			// An alignment outside the five handled values leaves 2908 unset rather than writing
			// -1.
			if (align != -1) {
				props.setProperty(2908, IntProperty.valueOf(align));
			}

			props.setProperty(2900, IntProperty.valueOf(LengthParser.toLengthUnits(runStyles.o())));
			props.setProperty(2903, getIndent(runStyles.y(), runStyles));
			props.setProperty(2904, getIndent(runStyles.z(), runStyles));
			// Integer arithmetic, e.g. 100 becomes 240; readText rounds it back.
			props.setProperty(2906, IntProperty.valueOf(runStyles.x() * 24 / 10));
			props.setProperty(2902, IntProperty.valueOf(LengthParser.toLengthUnits(runStyles.n())));

			if(ps.hasBullet()){
				CLevelProperties level = new CLevelProperties();
				props.setProperty(2909, new CLevelDefinitionProperty(level));

				CSpanProperties ecmaProps = new CSpanProperties();
				level.setProperty(3010, new ContainerProperty(ecmaProps));
				level.setProperty(3011, IntProperty.valueOf(ps.getLevel()));

				if(ps.isNumbered()){
					int bulletType = NumberingFormat.getFormat(runStyles.k());
					level.setProperty(3002, IntProperty.valueOf(bulletType));
					// The level text is the numbering prefix followed by the 1-based level, so
					// level 0 gives LEVEL_PREFIX + "1".
					String bulletStart = String.valueOf(NumberingFormat.LEVEL_PREFIX) + (ps.getLevel() + 1);
					level.setProperty(3007, new StringProperty(NumberingFormat.getLevelText(bulletStart, runStyles.k())));
				} else {
					// Type 23 marks a character bullet; readText treats 23 the same way and takes
					// the bullet character from the end of 3007.
					level.setProperty(3002, IntProperty.valueOf(23));
					level.setProperty(3007, new StringProperty(String.valueOf(runStyles.m())));
				}

				if(runStyles.v().a() && runStyles.r()){
					ecmaProps.setProperty(2800, new StringProperty(runStyles.s()));
				}
				if(runStyles.t().a() && runStyles.q()){
					ecmaProps.setProperty(2808, new ColorProperty(runStyles.w()));
				}
				if(runStyles.u().a()){
					// Points to half-points, e.g. 12 becomes 24; readText divides by 2.
					ecmaProps.setProperty(2807, IntProperty.valueOf(runStyles.p() << 1));

				}

				if(runStyles.d().a()){
					ecmaProps.setProperty(2804, BooleanProperty.TRUE);
				}
				if(runStyles.c().a()){
					ecmaProps.setProperty(2805, BooleanProperty.TRUE);
				}
				if(runStyles.e().a()){
					ecmaProps.setProperty(2806, IntProperty.valueOf(1));
				}
				if(runStyles.f().a()){
					ecmaProps.setProperty(2814, IntProperty.valueOf(1));
				}
			}
			target.setParagraphProperties(props);
		}
		// lcs and lrs were filled in step, so index i picks a run's text and its span together.
		for(int i = 0; i < lcs.size(); i++){
			CharSequence cs = lcs.get(i);
			// An empty run text produces no text, no span properties and no endSpan, and does not
			// advance the counter.
			if (cs.toString().equals("")){
				continue;
			}
			// j walks the global offsets of this run, from counter to counter + length, while idx
			// is the matching position inside cs and pj the first character not yet sent.
			int hli = counter.get() + cs.length();
			boolean sh = false;
			int pj = 0;
			int idx = 0;
			// Example: run "abcdef" at counter 10 with marks 12 → url and 14 → "": at idx 2 "ab"
			// is sent and the link starts; at idx 4 "cde" is sent and the link ends; after the
			// loop "f" is sent.
			for (int j = counter.get(); j < hli; j++){
				String val = hyperlinkmarks.get(j);
				if(val != null){
					if (val.equals("")) {
						//the end mark sits on the last character of the link
						int next = idx + 1;
						CharSequence shidx = cs.subSequence(pj, next);
						if(!shidx.equals("")) {
							target.text(shidx.toString());
						}
						target.endHyperlink();
						pj = next;
					} else {
						if(pj != idx){
							CharSequence shidxh = cs.subSequence(pj, idx);
							target.text(shidxh.toString());
							pj = idx;
						}
						// sh stays true for the rest of this run, which later colors the whole
						// run.
						target.startHyperlink(val);
						sh = true;
						// A one-character link has its end mark under -j - 1.
						if(hyperlinkmarks.get(-j - 1) != null){
							target.text(cs.subSequence(idx, idx + 1).toString());
							target.endHyperlink();
							pj = idx + 1;
						}
					}
				}
				idx++;
			}
			// Sends whatever follows the last mark, or the whole text when the run holds no marks.
			if(pj != idx){
				CharSequence shidxh = cs.subSequence(pj, cs.length());
				target.text(shidxh.toString());
			}
			counter.set(counter.get() + cs.length());
			RunSpan span = lrs.get(i);
			CSpanProperties props = new CSpanProperties();
			props.setProperty(2800, new StringProperty(span.fontName));
			if(span.isBold()){
				props.setProperty(2804, BooleanProperty.TRUE);
			}
			if(span.isItalic()){
				props.setProperty(2805, BooleanProperty.TRUE);
			}
			if(span.isUnderline()){
				props.setProperty(2806, IntProperty.valueOf(1));
			}
			// Points become half-points with truncation, e.g. 10.75 becomes 21.
			props.setProperty(2807, IntProperty.valueOf((int)(span.getFontSize() * 2)));
			// Any run that opens a hyperlink is forced to opaque blue, replacing its own color.
			int id = sh ? 0xff0000ff : span.getColor();
			props.setProperty(2808, new ColorProperty(id));
			boolean superscript = span.isSuperscript();
			// Superscript wins when both flags are set. The 2 / 1 / 0 codes are the ones
			// readSpanRun maps back.
			boolean subscript = !superscript && span.isSubscript();
			props.setProperty(2812, IntProperty.valueOf(superscript ? 2 : (subscript ? 1 : 0)));
			if(span.isSmallCaps()){
				props.setProperty(2814, IntProperty.valueOf(1));
			}
			String lang = span.getLanguage();
			if(lang != null){
				props.setProperty(2835, IntProperty.valueOf(ListFormat.getLanguageId(lang)));
			}
			target.setSpanProperties(props);
			target.endSpan();
		}
		target.endParagraph();	
	}
	
	/**
	 * A positive indent is rescaled by the Integer held in runStyles.a(9) when that value is
	 * present, otherwise used as is. A zero or negative indent is negated, so the result is never
	 * below zero before conversion through ShapeBounds.UnitConverter.toUnits and
	 * LengthParser.toLengthUnits.
	 */
	private static IntProperty getIndent(int indentUnits, RichTextRun runStyles) {
		int indent = indentUnits;
		if (indent > 0) {
			Integer lineSpacing = (Integer) runStyles.a(9)._value;
			if (lineSpacing != null) {
				// Example with fromUnits left aside: lineSpacing 100 and indentUnits 5 give 6000
				// before conversion, then a division by 1000.
				indent = ShapeBounds.UnitConverter.fromUnits(lineSpacing * indentUnits * 12) / 1000;
			}
		} else {
			indent = -indent;			
		}
		
		indent = ShapeBounds.UnitConverter.toUnits(indent);
	
		return IntProperty.valueOf(LengthParser.toLengthUnits(indent));
	}

	/**
	 * Returns null for a null reader. When the clipboard holds graphics, the result is a unit of
	 * kind 2 holding the loaded shapes, plus a text box when text is present. Otherwise the result
	 * is built from the text alone through ClipboardUnitFactory.
	 */
	public static ClipboardUnit toClipboardUnit(ClipboardReader reader, Sheet sheet, TempFileFactory tempFileFactory){
		if(reader == null){
			return null;
		}
		ClipboardUnit result;
		reader.open();

		if(reader.getGraphicsCount() > 0){
			List<Shape> shapes = loadGraphics(reader, tempFileFactory);
			for(Shape s : shapes){
				// Each loaded shape is tied to the target sheet's g() value with both scale
				// arguments at 1.
				s.a(sheet.g(), 1.0F, 1.0F);
			}
			TextRun textRun = readText(reader);
			if (textRun != null) {

				// readText returns non-null only for non-empty source text. Text whose first
				// character is one of these two private-use characters is not given a text box.
				char firstChar = textRun._textBuilder.toString().charAt(0);
				if (firstChar != '\ue00c' && 
						firstChar != '\ue005') {
					//create a TextBox shape object
					TextShape textBox = new TextBox((ShapeGroup) null);
					textBox.b(sheet);
					textBox._editable = true;
					InsertTextShapeCommand.layoutTextRun(textBox, textRun);
					shapes.add(textBox);
				}
			}
			result = new ClipboardUnit<>(shapes, 2);
		} else {
			result = ClipboardUnitFactory.fromTextRun(readText(reader));
		}

		reader.close();
		return result;
	}

	/**
	 * Loads every graphic in reader order. A streamed graphic is copied to a temp file named from
	 * its MIME type and wrapped in a Picture. A non-streamed one is rebuilt as a Freeform from the
	 * path under 3112. A graphic whose copy fails, or that lacks 3112, is dropped.
	 */
	static private List<Shape> loadGraphics(ClipboardReader reader, TempFileFactory tempFileFactory) {
		int nbGraphics = reader.getGraphicsCount();
		List<Shape> result = new ArrayList<Shape>(nbGraphics);
		for(int i = 0; i < nbGraphics; ++i){
			if(reader.hasStream(i)){
				String mime = reader.getMimeType(i);
				File temp = null;
				String filePath = null;
				try {
					InputStream in = reader.getGraphicStream(i);
					String ext = "." + EmailUtils.getExtensionFromMime(mime);
					temp = tempFileFactory.createTempFile("clip" + ext);
					filePath = temp.getPath();
					StreamUtils2.copy(in, new FileOutputStream(filePath));
				} catch (IOException e) {
					// Clearing temp makes the check below skip a graphic whose data could not be
					// copied.
					temp = null;
				}

				if(temp != null){
					Picture picture = new Picture(-1, null);
					picture.a((short) 3031, filePath);
					CGraphicsProperties graphicsProperties = reader.getGraphicProperties(i);
					if(graphicsProperties != null){
						applyGraphicsProperties(graphicsProperties, picture);
					}
					result.add(picture);
				}
			} else {
				CGraphicsProperties gp = reader.getGraphicProperties(i);
				if(gp == null){
					// Missing properties for a non-streamed graphic end the whole load, so
					// graphics after it are not returned.
					return result;
				}
				PathProperty prop = (PathProperty) gp.getProperty(3112);
				if (prop != null) {
					PathGeometry geometry = prop._descriptor;
					Freeform freeform = new Freeform(null);
					freeform.a(geometry);
					applyGraphicsProperties(gp, freeform);
					ColorProperty fill = (ColorProperty) gp.getProperty(3106);
					boolean useFill = false;
					// Missing alpha defaults to 1, so a color without 3110 is applied fully
					// opaque.
					double fillAlpha = getDoubleOrDefault(gp.getProperty(3110), 1);
					// Fill is used only for an explicit color; an auto color leaves fill off.
					if (fill != null && !fill._autocolor) {
						useFill = true;
						freeform.b(new PPTXRGBColor(withAlpha(fillAlpha, fill._color)));
					}
					ColorProperty line = (ColorProperty) gp.getProperty(3107);
					double lineAlpha = getDoubleOrDefault(gp.getProperty(3111), 1);
					boolean useLine = false;
					if (line != null && !line._autocolor) {
						useLine = true;
						freeform.c(new PPTXRGBColor(withAlpha(lineAlpha, line._color)));
					}
					DashStyleProperty lineDash =  (DashStyleProperty) gp.getProperty(3108);
					if (lineDash != null) {
						// A dash style alone turns the line on, even without a line color.
						useLine = true;
						freeform.i(lineDash._predefinedStyle.intValue());
					}
					// Width defaults to 1 when 3109 is absent.
					int lineWidth = gp.getInt(3109, 1);
					freeform.h(lineWidth);
					freeform.d(useFill);
					freeform.g(useLine);
					result.add(freeform);
				}
			}
		}

		return result;
	}

	/**
	 * Sets a shape's anchor and rotation from clipboard properties; absent values default to 0.
	 */
	private static void applyGraphicsProperties(CGraphicsProperties graphicsProperties, Shape shape) {
		int x = graphicsProperties.getInt(3102, 0);
		int y = graphicsProperties.getInt(3103, 0);
		int cx = LengthParser.fromSizeUnits(graphicsProperties.getInt(3100, 0));
		int cy = LengthParser.fromSizeUnits(graphicsProperties.getInt(3101, 0));
		// The far edges are taken as x + cx and y + cy and converted the same way as the origin.
		RectF bounds = new RectF(ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(x)), ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(y)), 
				ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(x + cx)), ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(y + cy)));
		shape.e(bounds);

		double rotation = getDoubleOrDefault(graphicsProperties.getProperty(3104), 0);
		// The fraction is dropped before shifting, e.g. 45.7 becomes 45 << 16 = 2949120.
		shape.f((int)rotation << 16); //convert to fixed point math: 16.16
	}

	/**
	 * A present property is cast to DoubleProperty, so another property type under the key would
	 * throw ClassCastException.
	 */
	private static double getDoubleOrDefault(Property prop, double def) {
		if (prop == null) {
			return def;
		}
		return ((DoubleProperty)prop)._value;
	}

	private static int withAlpha(double alpha, int color) {
		int alphaComp = ColorTransform.toAlpha(alpha);
		// The alpha from ColorTransform.toAlpha replaces the top eight bits, and the color's own
		// RGB bits are kept.
		return alphaComp << 24 | (0x00ffffff & color);
	}

	/**
	 * Rebuilds the clipboard text as one TextRun. Paragraph and run extents come from
	 * howLongIsElementAt, bullet numbers from a per-level counter, and hyperlinks from a final
	 * scan of address ranges. Returns null when the clipboard text is empty.
	 */
	static private TextRun readText(ClipboardReader reader){
		TextRun result = new TextRun((TextShape) null);
		int textLength = reader.getTextLength();
		String source = reader.getText(0, textLength).toString();
		if (source.isEmpty()) {
			return null;
		}
		
		// Swaps one private-use character for the Unicode line separator before the text is split
		// into runs.
		source = source.replace((char) 0xe002, (char) 0x2028);
		
		int currentPosition = 0;

		MutableInt levelCounter = new MutableInt(0);
		MutableInt prevLevel = new MutableInt(0);
		while(currentPosition < textLength){
			int paragraphEnd = currentPosition + reader.howLongIsElementAt(currentPosition, ElementPropertiesType.paragraphProperties);

			ElementProperties pprops = reader.getPropertiesAt(currentPosition, ElementPropertiesType.paragraphProperties);
			if (pprops == null)
				pprops = new CParagraphProperties();

			// Create text properties
			TextLevelStyle styleLevel = new TextLevelStyle();
			int alignment = pprops.getInt(2908, -1);
			if (alignment == 0) { 
				alignment = 0;
			} else if (alignment == 1) {
				alignment = 1;
			} else if (alignment == 2) {
				alignment = 2;
			}
			int indentLeft = pprops.getInt(2903, 0);
			int indentRight = pprops.getInt(2904, 0);
			int lineSpaceSpecial = pprops.getInt(2906, 0);

			styleLevel.alignment = alignment;
			styleLevel.indentLeft = ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(indentLeft));
			styleLevel.indentRight = ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(indentRight));

			// Rounded, so this is the inverse of the truncating "* 24 / 10" used on copy: 204
			// becomes 85 again, and 208 (from 87) becomes 87.
			styleLevel.lineSpacing = Math.round(lineSpaceSpecial * 10 / 24f);

			// bullet: 0 - no bullet, 1 - numbered, 2 - character
			styleLevel.bulletType = 0;
			
			int levelNumber = -1;
			CLevelDefinitionProperty levelProp = (CLevelDefinitionProperty) pprops.getProperty(2909);
			if (levelProp != null) {
				ElementProperties level = levelProp.getLevelProperties();
				levelNumber = level.getInt(3011, 0);
				int levelBulletType = level.getInt(3002, 0);
				String levelBulletContent = level.getString(3007, null);
				// The counter restarts whenever the level changes. Example: three level-0 numbered
				// paragraphs get 1, 2, 3; a level-1 paragraph then gets 1; back at level 0
				// numbering restarts at 1. Paragraphs without a level definition neither reset nor
				// advance it.
				if (prevLevel.a != levelNumber) {
					levelCounter.a = 0;
				}
				prevLevel.a = levelNumber;

				if (levelBulletContent !=  null) {
					if (levelBulletType == 23) {
						styleLevel.bulletType = 2; //custom bullet
						// The bullet is the last character of the level text.
						styleLevel.bulletChar = levelBulletContent.charAt(levelBulletContent.length() - 1);
					} else {
						styleLevel.bulletType = 1; //bullet with number
						String textNumber = NumberingFormat.formatLevelText(levelBulletContent, levelCounter.a + 1, levelBulletType);
						styleLevel.bulletText = textNumber;
					}
				}

				ContainerProperty ecmaProp = (ContainerProperty) level.getProperty(3010);
				if (ecmaProp != null) {
					CSpanProperties ecmaBullet = (CSpanProperties) ecmaProp.getProperties();
					String fontName = ecmaBullet.getString(2800, (String) null);
					if (fontName != null) {
						styleLevel.bulletFont = fontName;
					}
					ColorProperty color = (ColorProperty) ecmaBullet.getProperty(2808);
					if (color != null) {
						if (color._autocolor == false) {
							styleLevel.bulletColor = new PPTXRGBColor(color._color);
						}
					}
					int fontSize = ecmaBullet.getInt(2807, -1);
					if (fontSize != -1) {
						// Integer division, so 25 half-points give 12 points.
						styleLevel.bulletSize = fontSize / 2; //half points to points
					}
				}

				levelCounter.a++;
			} else {
				// no level definition: take the offsets from the paragraph itself
				int textOffset = pprops.getInt(2900, -1);	
				if (textOffset != -1) {
					styleLevel.textOffset = ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(textOffset));
				}
				styleLevel.bulletOffset = ShapeBounds.UnitConverter.fromUnits(LengthParser.fromLengthUnits(pprops.getInt(2902, 0)));
			}

			TextProps props = org.apache.poi.hslf.model.TextPropsConverter.a(styleLevel);
			// Only paragraphs with a level definition override the level in props.
			if (levelNumber >= 0) {
				props._level = levelNumber;
			}

			while (currentPosition < paragraphEnd) {
				int runEnd = currentPosition + reader.howLongIsElementAt(currentPosition, ElementPropertiesType.spanProperties);

				//a run that stops right before the paragraph's closing '\n' takes it in
				boolean includeNewline = runEnd == paragraphEnd - 1 && source.charAt(runEnd) == '\n';
				RichTextRun run = readSpanRun(reader, currentPosition, result, includeNewline);
				run.a(props);
				int runStart = run._start;
				int runStop = run.a();
				// The position moves by the length the run actually got, including any absorbed
				// newline.
				currentPosition += runStop - runStart;
				result.a(source.substring(runStart, runStop), run);
			}
		}

		//parse hyperlinks
		List<Hyperlink> links = new ArrayList<Hyperlink>();
		// Each hyperlink covers a maximal stretch of offsets with the same address. Example:
		// offsets 3..5 with address A and 6 with B give [3, 6) and [6, 7). Offsets outside any
		// link are stepped over one at a time.
		for(int start = 0, end; start < textLength; start = Math.max(end, start + 1)){
			for(end = start; end < textLength && reader.inHyperlinkRange(end)
					&& reader.getHyperlinkAddress(end).equals(reader.getHyperlinkAddress(start)); end++);
			if(end == start)
				continue;
			Hyperlink hl = new Hyperlink();
			// Type 8 is the only link type getHyperlinkMarks keeps, so links survive a paste and
			// copy cycle.
			hl.a(8);
			hl._title = "";
			hl._address = reader.getHyperlinkAddress(start);
			hl._startIndex = start;
			hl._endIndex = end;				
			links.add(hl);
		}
		Hyperlink[] convert = new Hyperlink[links.size()];
		for(int i = 0; i < convert.length; ++i){
			convert[i] = links.get(i);
		}
		result._hyperlinks = convert;

		return result;
	}

	/**
	 * The run starts at pos with the span's length, plus one when includeNewline is set. Each
	 * property absent from the span leaves the run's default.
	 */
	static private RichTextRun readSpanRun(ClipboardReader reader, int pos, TextRun parentTextRun, boolean includeNewline) {
		ElementProperties spanProperties = reader.getPropertiesAt(pos, ElementPropertiesType.spanProperties);
		if (spanProperties == null)
			spanProperties = new CSpanProperties();
		int runLength = reader.howLongIsElementAt(pos, ElementPropertiesType.spanProperties);
		runLength = includeNewline ? runLength + 1 : runLength;
		RichTextRun run = new RichTextRun(parentTextRun, pos, runLength);
		String valFontName = spanProperties.getString(2800, (String) null);
		if(valFontName != null){
			run.b(8, valFontName);
		}
		run.b(spanProperties.getBoolean(2804));
		run.a(spanProperties.getBoolean(2805));
		int valIntUnderline = spanProperties.getInt(2806, 0);
		if(valIntUnderline > 0){
			run.c(true);
		}
		int valIntFontSize = spanProperties.getInt(2807, -1);
		if(valIntFontSize != -1){
			// Half-points back to points with integer division, e.g. 21 gives 10.
			run.g(valIntFontSize / 2);
		}
		ColorProperty valColor = (ColorProperty) spanProperties.getProperty(2808);
		if(valColor != null){
			// An auto color is left unset so the run keeps its inherited color.
			if(!valColor._autocolor){
				run.b(10, new PPTRGBColor(valColor._color));
			}
		}
		int valIntSubSuper = spanProperties.getInt(2812, 0);
		// Reverses the 2812 codes from writeParagraph: 2 sets h(true), 1 sets g(true), and any
		// other value sets neither.
		if(valIntSubSuper == 2){
			run.h(true);
		} else if(valIntSubSuper == 1){
			run.g(true);
		}

		int valIntCaps = spanProperties.getInt(2814, 0);
		if(valIntCaps > 0){
			run.d(true);
		}
		int valIntLanguage = spanProperties.getInt(2835, 1033); //default is en-US
		run.b(24, ListFormat.getLanguageTag(valIntLanguage));

		return run;
	}
	
}
