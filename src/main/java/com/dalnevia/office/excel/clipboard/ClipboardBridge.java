package com.dalnevia.office.excel.clipboard;

import android.graphics.Rect;

import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.clipboard.ClipboardReader;
import com.dalnevia.office.clipboard.ClipboardTarget;
import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.clipboard.text.properties.CParagraphProperties;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.InsertImageCommand;
import com.dalnevia.office.excel.commands.ShapeTransformCommand;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.HyperlinkSpanInfo;
import com.dalnevia.office.excel.formattedText.ParagraphInfo;
import com.dalnevia.office.excel.formattedText.SpanInfo;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.UnitConverter;
import com.dalnevia.office.excel.tableView.VisibleRange;
import com.dalnevia.office.word.documentModel.properties.BooleanProperty;
import com.dalnevia.office.word.documentModel.properties.ColorProperty;
import com.dalnevia.office.word.documentModel.properties.DoubleProperty;
import com.dalnevia.office.word.documentModel.properties.ElementProperties;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;
import com.dalnevia.office.word.documentModel.properties.IntProperty;
import com.dalnevia.office.word.documentModel.properties.Property;
import com.dalnevia.office.word.documentModel.properties.StringProperty;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Moves formatted text and shapes between the spreadsheet editor and
 * {@link ClipboardTarget} / {@link ClipboardReader}.
 *
 * <p>Text is mapped span by span and paragraph by paragraph (bold, italic,
 * font, size, color, hyperlink, alignment, indent). The active image shape
 * can be exported as a graphic, and graphics from a reader can be placed as
 * shapes on the active sheet.</p>
 *
 * <p>Most failures are silently skipped rather than thrown.</p>
 */
public final class ClipboardBridge {

	// ------------------------------------------------------------------
	// Generic clipboard <-> editor round-trip
	// ------------------------------------------------------------------

	/** Writes the formatted text and the active shape into the target, then closes it. */
	public static void exportSelectionToClipboard(ExcelViewer viewer,
			ClipboardTarget target, FormattedText formattedText) {
		if (viewer == null || target == null || formattedText == null) {
			return;
		}
		try {
			target.open();
			writeFormattedText(target, formattedText);
			exportActiveShape(viewer, target);
		} catch (Throwable exc) {
		} finally {
			try {
				target.close();
			} catch (Throwable exc) {
			}
		}
	}

	/**
	 * Serialize a {@link FormattedText} into a {@link ClipboardTarget},
	 * walking span and paragraph boundaries together.
	 */
	public static void writeFormattedText(ClipboardTarget target, FormattedText formattedText) {
		CharSequence text = (formattedText == null) ? null : formattedText.getText();
		String plain = (text == null) ? null : text.toString();
		int len = (plain != null) ? plain.length() : 0;
		if (len <= 0) {
			return;
		}

		int nextSpanEnd = spanEndAfter(formattedText, 0, 0);
		int nextParEnd = paragraphEndAfter(formattedText, 0, 0);

		int spanStart = 0;
		int spanIdx = 0;
		int paraIdx = 0;
		int lastParEndSeen = 0;
		// next span or paragraph boundary, whichever comes first
		int nextBreak = (nextSpanEnd <= nextParEnd) ? nextSpanEnd : nextParEnd;
		for (int i = 0; i < len; ++i) {
			char chr = plain.charAt(i);
			if (chr == '\n') {
				writeSpanRun(target, formattedText, plain, spanStart, spanIdx, i);
				writeParagraphBreak(target, formattedText, paraIdx);
				spanStart = i + 1;
				if (spanStart >= len) {
					lastParEndSeen = spanStart;
					continue;
				}
				if (nextBreak <= spanStart) {
					spanIdx++;
					nextBreak = spanEndAfter(formattedText, spanStart, spanIdx);
				}
				if (nextParEnd <= spanStart) {
					paraIdx++;
					nextParEnd = paragraphEndAfter(formattedText, spanStart, paraIdx);
				}
				lastParEndSeen = spanStart;
			} else {
				if (nextBreak <= i) {
					writeSpanRun(target, formattedText, plain, spanStart, spanIdx, nextBreak);
					spanIdx++;
					nextBreak = spanEndAfter(formattedText, i, spanIdx);
					spanStart = i;
				}
				if (nextParEnd <= i) {
					writeParagraphBreak(target, formattedText, paraIdx);
					paraIdx++;
					nextParEnd = paragraphEndAfter(formattedText, i, paraIdx);
					lastParEndSeen = i;
				}
			}
			if (nextBreak > nextParEnd) {
				nextBreak = nextParEnd;
			}
		}
		if (spanStart < len) {
			writeSpanRun(target, formattedText, plain, spanStart, spanIdx, len);
		}
		if (lastParEndSeen < len) {
			writeParagraphBreak(target, formattedText, paraIdx);
		}
	}

	private static int spanEndAfter(FormattedText ft, int spanStart, int idx) {
		int end = ft.getSpanEnd(idx) + 1;
		return (end <= spanStart) ? spanStart + 1 : end;
	}

	private static int paragraphEndAfter(FormattedText ft, int spanStart, int idx) {
		int end = ft.getParagraphEnd(idx);
		return (end <= spanStart) ? spanStart + 1 : end;
	}

	private static void writeSpanRun(ClipboardTarget target, FormattedText formattedText,
			String plain, int from, int spanIdx, int to) {
		String runText = plain.substring(from, to);
		if (runText == null) {
			return;
		}
		SpanInfo span = formattedText.getSpanInfo(spanIdx);
		CSpanProperties spanProps = null;
		if (span != null) {
			spanProps = new CSpanProperties();
			spanProps.setProperty(2805, span.bold ? BooleanProperty.TRUE : BooleanProperty.FALSE);
			spanProps.setProperty(2804, span.italic ? BooleanProperty.TRUE : BooleanProperty.FALSE);
			spanProps.setProperty(2806, span.caps ? IntProperty.valueOf(1) : IntProperty.valueOf(0));
			spanProps.setProperty(2814, span.strike ? IntProperty.valueOf(1) : IntProperty.valueOf(0));
			String fontName = span.fontName;
			if (fontName != null) {
				spanProps.setProperty(2800, new StringProperty(fontName));
			}
			spanProps.setProperty(2807, IntProperty.valueOf((int)(span.fontSize * 2f)));
			int color = span.color;
			spanProps.setProperty(2808, new ColorProperty(color));
		}
		String hyperlinkAddr = null;
		SpanInfo spanInfo = formattedText.getSpanInfo(spanIdx);
		if (spanInfo instanceof HyperlinkSpanInfo) {
			hyperlinkAddr = ((HyperlinkSpanInfo)spanInfo).address;
		}
		if (hyperlinkAddr != null) {
			target.startHyperlink(hyperlinkAddr);
		}
		if (spanProps != null) {
			target.setSpanProperties(spanProps);
		}
		target.text(runText);
		target.endSpan();
		if (hyperlinkAddr != null) {
			target.endHyperlink();
		}
	}

	private static void writeParagraphBreak(ClipboardTarget target, FormattedText formattedText, int paraIdx) {
		ParagraphInfo para = formattedText.getParagraphInfo(paraIdx);
		CParagraphProperties paraProps = null;
		if (para != null) {
			paraProps = new CParagraphProperties();
			int align = 0;
			switch (para.alignment) {
			case 2:
				align = 1;
				break;
			case 3:
				align = 2;
				break;
			case 7:
				align = 4;
				break;
			case 5:
				align = 3;
				break;
			}
			paraProps.setProperty(2908, IntProperty.valueOf(align));
			int indt = para.indent * 720;
			paraProps.setProperty(2900, IntProperty.valueOf(indt));
		}
		target.text("\n");
		target.endSpan();
		if (paraProps != null) {
			target.setParagraphProperties(paraProps);
		}
		target.endParagraph();
	}

	/**
	 * Reconstruct a {@link FormattedText} from a {@link ClipboardReader}.
	 * Returns {@code null} when {@code word} or {@code reader} is null or
	 * reading fails, and a zero-length {@code FormattedText} when the reader
	 * has no text.
	 */
	public static FormattedText readFormattedText(HSSFWorkbook word, ClipboardReader reader) {
		if (word == null) {
			return null;
		}
		if (reader == null) {
			return null;
		}
		FormattedText rtn = null;
		try {
			int textLen = reader.getTextLength();
			String text = null;
			int len = 0;
			if (textLen > 0) {
				CharSequence charSeq = reader.getText(0, textLen);
				text = (charSeq == null) ? null : charSeq.toString();
				len = (text != null) ? text.length() : 0;
			}
			if (len <= 0) {
				rtn = new FormattedText("", 0, 0);
			} else {
				FormattedTextBuilder builder = new FormattedTextBuilder();
				ParagraphInfo paraInfo = builder.newParagraph();
				int spanStart = 0;
				int spanEnd = elementEndAfter(reader, 0, ElementPropertiesType.spanProperties);
				int paraStart = 0;
				int paraEnd = elementEndAfter(reader, 0, ElementPropertiesType.paragraphProperties);
				// next span or paragraph boundary, whichever comes first
				int spanOrParaEnd = (spanEnd > paraEnd) ? paraEnd : spanEnd;
				for (int i = 0; i < len; ++i) {
					int eolCount = 0;
					if (len > i) {
						char chr = text.charAt(i);
						if (chr == '\n') {
							eolCount = (len > i + 1 && text.charAt(i + 1) == '\r') ? 2 : 1;
						} else if (chr == '\r') {
							eolCount = (len > i + 1 && text.charAt(i + 1) == '\n') ? 2 : 1;
						} else if (chr == '\u2029' || chr == '\u2028' || chr == '\u000c' || chr == '\u000b') {
							eolCount = 1;
						}
					}
					if (eolCount > 0) {
						readSpanRun(reader, builder, text, spanStart, i);
						spanStart = i + eolCount;
						readParagraph(reader, builder, paraInfo, paraStart);
						if (spanStart < len) {
							spanOrParaEnd = elementEndAfter(reader, spanStart, ElementPropertiesType.spanProperties);
							paraEnd = elementEndAfter(reader, spanStart, ElementPropertiesType.paragraphProperties);
							paraInfo = builder.newParagraph();
							if (spanOrParaEnd > paraEnd) {
								spanOrParaEnd = paraEnd;
							}
						}
						paraStart = spanStart;
						// a two-character line break is consumed as one
						i += eolCount - 1;
						continue;
					}
					if (spanOrParaEnd <= i) {
						readSpanRun(reader, builder, text, spanStart, spanOrParaEnd);
						spanOrParaEnd = elementEndAfter(reader, i, ElementPropertiesType.spanProperties);
						spanStart = i;
					}
					if (paraEnd <= i) {
						readParagraph(reader, builder, paraInfo, paraStart);
						paraEnd = elementEndAfter(reader, i, ElementPropertiesType.paragraphProperties);
						paraInfo = builder.newParagraph();
						paraStart = i;
					}
					if (spanOrParaEnd > paraEnd) {
						spanOrParaEnd = paraEnd;
					}
				}
				if (spanStart < len) {
					readSpanRun(reader, builder, text, spanStart, len);
				}
				if (paraStart < len) {
					readParagraph(reader, builder, paraInfo, paraStart);
				}
				rtn = builder.build(word);
			}
		} catch (Throwable exc) {
		}
		return rtn;
	}

	private static int elementEndAfter(ClipboardReader reader, int at, ElementPropertiesType type) {
		int end = reader.howLongIsElementAt(at, type) + at;
		return (end < at) ? at : end;
	}

	private static void readSpanRun(ClipboardReader reader, FormattedTextBuilder builder,
			String text, int start, int end) {
		String runText = (start < end) ? text.substring(start, end) : null;
		if (runText == null) {
			return;
		}
		ElementProperties spanProps = reader.getPropertiesAt(start, ElementPropertiesType.spanProperties);
		SpanInfo spanInfo = null;
		if (spanProps != null) {
			if (reader.inHyperlinkRange(start)) {
				HyperlinkSpanInfo hyperlinkSpan = new HyperlinkSpanInfo();
				String address = reader.getHyperlinkAddress(start);
				hyperlinkSpan.address = address != null && (address.startsWith("www.")
						|| address.endsWith(".com")) ? "http://" + address : address;
				spanInfo = hyperlinkSpan;
			} else {
				spanInfo = new SpanInfo();
			}
			spanInfo.setBold(spanProps.getBoolean(2805));
			spanInfo.setItalic(spanProps.getBoolean(2804));
			spanInfo.setCaps(spanProps.getInt(2806, 0) != 0);
			spanInfo.strike = spanProps.getInt(2814, 0) != 0;
			spanInfo.setFontName(spanProps.getString(2800, null));
			int fsz = spanProps.getInt(2807, 22) >> 1;
			spanInfo.fontSize = fsz;
			Property colorProp = spanProps.getProperty(2808);
			if (colorProp instanceof ColorProperty) {
				ColorProperty prop = (ColorProperty) colorProp;
				spanInfo.color = (prop._autocolor) ? 0xFF000000 : prop._color;
			}
		}
		if (spanInfo == null) {
			return;
		}
		builder.addSpan(spanInfo, runText);
	}

	private static void readParagraph(ClipboardReader reader, FormattedTextBuilder builder,
			ParagraphInfo paraInfo, int paraStart) {
		if (paraInfo != null) {
			ElementProperties paraProps = reader.getPropertiesAt(paraStart, ElementPropertiesType.paragraphProperties);
			if (paraProps != null) {
				int paragraphAlign = paraProps.getInt(2908, 0);
				int alignmentCode = 1;
				switch (paragraphAlign) {
				case 2:
					alignmentCode = 3;
					break;
				case 1:
					alignmentCode = 2;
					break;
				case 3:
					alignmentCode = 5;
					break;
				case 4:
					alignmentCode = 7;
					break;
				}
				paraInfo.alignment = alignmentCode;
				paragraphAlign = paraProps.getInt(2900, 0);
				paraInfo.indent = paragraphAlign / 36 / 20;
			}
		}
		builder.endParagraph();
	}

	// ------------------------------------------------------------------
	// Shape / graphics
	// ------------------------------------------------------------------

	/**
	 * Export the viewer's currently-active shape, if any, into {@code target}
	 * as a graphic. A missing / unsupported shape or a missing backing image
	 * is silently skipped.
	 */
	public static void exportActiveShape(ExcelViewer viewer, ClipboardTarget target)
			throws FileNotFoundException {

		TableView tv = viewer.getTableView();
		if (tv == null) {
			return;
		}
		HSSFWorkbook wb = viewer.workbook;
		if (wb == null) {
			return;
		}
		DrawingObject activeObj = tv.getActiveShape();
		if (!(activeObj instanceof PictureShape)) {
			return;
		}
		PictureShape activeShape = (PictureShape)activeObj;
		ImageStore imageStore = wb.z;
		if (imageStore == null) {
			return;
		}
		ImageStore.ImageKey imageKey = activeShape.getImageKey();
		if (imageKey == null) {
			return;
		}
		File imageFile = imageStore.getFile(imageKey);
		if (imageFile == null) {
			return;
		}

		CGraphicsProperties graphicProps = null;
		if (tv.getUnitConverter() == null) {
			graphicProps = null;
		} else {
			int left = tv.getLastHeadingColumnWidth() + 1;
			int top = tv.getLastHeadingRowHeight() + 1;
			int scrollX = tv.getTableScrollX();
			int scrollY = tv.getTableScrollY();
			Rect bounds = DrawingManager.getPixelBounds(activeShape, tv);
			bounds.offset(left - scrollX, top - scrollY);
			graphicProps = new CGraphicsProperties();
			graphicProps.setProperty(3100, IntProperty.valueOf(tv.pixelsToEmu(bounds.width())));
			graphicProps.setProperty(3101, IntProperty.valueOf(tv.pixelsToEmu(bounds.height())));
			int rot = activeShape.getRotation();
			graphicProps.setProperty(3104, (rot == 0) ? DoubleProperty.ZERO : DoubleProperty.valueOf(rot));
		}
		if (graphicProps == null) {
			return;
		}
		target.addGraphic(graphicProps, new FileInputStream(imageFile), imageKey.getFileName());
	}

	// ------------------------------------------------------------------
	// Shapes from clipboard
	// ------------------------------------------------------------------

	private static boolean closeQuietly(Closeable target) {

		if (target == null) {
			return false;
		}
		
		try {
			target.close();
			return true;
		} catch (Throwable exc) {
			return false;
		}
	}

	private static File copyToTempFile(InputStream input, TempFileFactory tempFiles) throws IOException {

		File target = tempFiles.createTempFile();
		if (target == null) {
			return null;
		}
		
		FileOutputStream output = new FileOutputStream(target);
		try {
			byte[] buffer =  new byte[0x1000];
			int wroteBytes;
            do {
            	wroteBytes = input.read(buffer, 0, buffer.length);
                if (wroteBytes > 0) {
                    output.write(buffer, 0, wroteBytes);
                }
            } while (wroteBytes > 0);			
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
		
		return target;
	}
	
	/** Places the reader's graphics as shapes on the active sheet; returns whether any was inserted. */
	public static boolean pasteGraphics(ExcelViewer viewer, ClipboardReader reader) {

		if (viewer == null) {
			return false;
		}
		if (reader == null) {
			return false;
		}
		boolean embeddedMode = viewer.embeddedMode;
		boolean placed = false;
		try {
			viewer.embeddedMode = true;
			placed = placeGraphics(viewer, reader);
		} catch (Throwable exc) {
		}
		viewer.embeddedMode = embeddedMode;
		return placed;
	}

	private static boolean placeGraphics(ExcelViewer viewer, ClipboardReader reader) {

		boolean placed = false;
		int numGraphics = reader.getGraphicsCount();
		for (int i = 0; i < numGraphics; ++i) {
			try {
				if (!insertGraphic(viewer, reader, i)) {
					continue;
				}
				try {
					do {
						TableView tableView = viewer.getTableView();
						if (tableView == null) {
							break;
						}
						TableSheet sheet = tableView.getTableSheet();
						if (sheet == null) {
							break;
						}
						DrawingManager shapeManager = sheet.getShapeManager();
						if (shapeManager == null) {
							break;
						}
						DrawingObject shapeObj = shapeManager.getActiveObject();
						if (shapeObj == null) {
							break;
						}
						int shapeIdx = shapeManager.getActiveIndex();
						if (shapeIdx < 0) {
							break;
						}
						HSSFWorkbook wb = viewer.workbook;
						if (wb == null) {
							break;
						}
						int sheetIdx = tableView.getActiveSheetIdx();
						if (sheetIdx < 0) {
							break;
						}
						CGraphicsProperties graphicProps = reader.getGraphicProperties(i);
						if (graphicProps == null) {
							break;
						}
						Rect shapeBounds = null;
						UnitConverter unitCvs = tableView.getUnitConverter();
						if (unitCvs != null) {
							Selection selRng = tableView.getSelection();
							if (selRng != null) {
								int rectWidth = unitCvs.emuToPixels(graphicProps.getInt(3100, 0));
								if (rectWidth > 0) {
									int rectHeight = unitCvs.emuToPixels(graphicProps.getInt(3101, 0));
									if (rectHeight > 0) {
										int scrollX = tableView.getTableScrollX();
										int scrollY = tableView.getTableScrollY();
										int maxRight = scrollX + tableView.getWidth();
										int maxBottom = scrollY + tableView.getHeight();
										int rectLeft = tableView.computeColumnLeft(selRng.left);
										int rectTop = tableView.computeRowTop(selRng.top);
										if (rectLeft < scrollX) {
											rectLeft = 1 + scrollX;
										} else if (rectLeft > maxRight) {
											rectLeft = maxRight - 1;
										}
										if (rectTop < scrollY) {
											rectTop = 1 + scrollY;
										} else if (rectTop > maxBottom) {
											rectTop = maxBottom - 1;
										}
										shapeBounds = new Rect(rectLeft, rectTop,
												rectLeft + rectWidth, rectTop + rectHeight);
									}
								}
							}
						}
						if (shapeBounds == null) {
							break;
						}
						int shapeRot = 0;
						Property rotProp = graphicProps.getProperty(3104);
						if (rotProp instanceof DoubleProperty) {
							shapeRot = (int)((DoubleProperty)rotProp)._value % 360;
						}
						if (shapeRot < 0) {
							shapeRot += 360;
						}
						ShapeTransformCommand cmd = new ShapeTransformCommand();
						cmd.begin(viewer, wb, sheetIdx);
						cmd.setTarget(shapeObj, shapeIdx, tableView);
						DrawingManager.positionShape(shapeObj, tableView, shapeBounds);
						if (shapeObj instanceof PictureShape) {
							((PictureShape) shapeObj).setRotation(shapeRot);
						}
						cmd.record(shapeObj);
						cmd.finish();
						sheet.execute(cmd);
					} while (false);
				} catch (Throwable exc) {
				}
				placed = true;
			} catch (Throwable inner) {
			}
		}
		return placed;
	}

	private static boolean insertGraphic(ExcelViewer viewer, ClipboardReader reader, int i)
			throws IOException {

		TableView tableView = viewer.getTableView();
		if (tableView == null) {
			return false;
		}
		HSSFWorkbook wb = viewer.workbook;
		if (wb == null) {
			return false;
		}
		HSSFSheet sheet = tableView.getActiveSheet();
		if (sheet == null) {
			return false;
		}
		int sheetIdx = wb.a(sheet);
		if (sheetIdx < 0) {
			return false;
		}
		VisibleRange visRange = tableView.getVisibleRange();
		if (visRange == null) {
			return false;
		}
		if (reader.hasStream(i)) {
			InputStream iStream = reader.getGraphicStream(i);
			if (iStream == null) {
				return false;
			}
			TempFileFactory tempFactory = wb.o;
			if (tempFactory == null) {
				return false;
			}
			File imageFile = copyToTempFile(iStream, tempFactory);
			if (imageFile == null) {
				return false;
			}
			String filePath = imageFile.getAbsolutePath();
			if (filePath == null) {
				return false;
			}
			int flStart = filePath.lastIndexOf(47);
			String fileName = (flStart < 0) ? filePath : filePath.substring(flStart + 1);
			viewer.insertImage(filePath, InsertImageCommand.makeUniqueFileName(wb, fileName),
					reader.getMimeType(i), sheetIdx, visRange);
			return true;
		} else {
			return false;
		}
	}
}
