/*
 * Holds the drawing state that every content object shares: matrix, opacity, stroke and fill
 * colors, fill rule, line width, bounding box and an editing flag. It moves that state between
 * three forms: an XML string, PDF drawing operators, and page-space geometry. parseStream either
 * reads XML or builds an image. XML reading looks up the subclass by its name attribute in a
 * lazily built registry, attaches the new object to the page, then reads properties between
 * startEditing and stopEditing. Matrices combine up through the group chain and then through the
 * owning page's content matrix, which needs the page's bounds set. Writing and reading XML share
 * one tag order that subclasses extend after the common properties.
 */
package com.fenlerel.pdf.content;

import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Xml;

import com.errors.reporting.CrashReporter;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.content.ContentConstants.ContentProfileStreamType;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A piece of drawn content (a path, an image, a group of them) with its drawing properties.
 * _handle is the object's handle in the engine's table; finalize() drops it.
 */
public abstract class ContentObject {

	/**
	 * Parent group, or null for the root object. getPage and getCombinedMatrix walk this chain
	 * upward.
	 */
	protected ContentGroup group;
	/**
	 * Set only on the object a ContentPage holds as its content. Nested objects reach their page
	 * through getPage.
	 */
	protected ContentPage page;
	/**
	 * Maps the XML name attribute to a subclass with a public no-argument constructor. It is built
	 * on the first createObjectFromXml call, and each subclass adds itself through registerType.
	 */
	protected static HashMap<String,Class<? extends ContentObject>> contentClasses;
	protected Paint paint = new Paint();
	protected long _handle;
	
	/**
	 * Registers this object in PDFHandles so it gets a handle. ContentPage.setContent later looks
	 * the object up through that handle.
	 */
	public ContentObject() throws PDFError {
		PDFError.throwError(init(0));
	}
	/*
	 * Creates a ContentObject from a string serialized from another ContentObject.
	 */
	public static ContentObject parseStream(ContentPage page, ContentProfileStreamType stream_type, String content_stream) {
		ContentObject ret = null;
		if (stream_type == ContentProfileStreamType.XML) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(content_stream));
				ret = parseXmlObject(page, parser);
			} catch (Exception e) {
				PDFTrace.e("Error parsing ContentObject XML stream", e);
			}
		} else if (stream_type == ContentProfileStreamType.PNGB64) {
			ret = createImage(page, content_stream);
		}
		return ret;
	}
	private static ContentObject parseXmlObject(ContentPage page, XmlPullParser parser) throws PDFError, IOException, XmlPullParserException {
		// Moves past the start-document event so the loop begins at the first real element.
		parser.next();
		
		int eventType = parser.getEventType();
		ContentObject obj = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				// The outer content-stream element written by toXmlString is accepted without
				// reading its attributes.
				if ("content-stream".equals(tag)) {
					// the stream version is not checked
				} else if (ContentObject.CONTENT_OBJECT_TAG.equals(tag)) {
					// only the first content object is read
					if (obj == null)
						obj = createObjectFromXml(page, parser);
				}
				break;
			}
			eventType = parser.next();
		}
		
		return obj;
	}
	/**
	 * A PDFError goes to the crash reporter instead of propagating. The returned image is whatever
	 * was built by then, so it can be non-null even when setImageData failed.
	 */
	private static ContentObject createImage(ContentPage page, String data) {
		ContentImage ret = null;
		try {
			ret = new ContentImage();
			
			// Attaching to the page first mirrors createObjectFromXml, so the object is owned
			// before its data is set.
			if (page != null)
				page.setContent(ret);

			ret.startEditing();
			ret.setImageData(data);
			ret.stopEditing();
		} catch (PDFError e) {
			CrashReporter.report(e);
		}
		return ret;
	}
	protected static ContentObject createObjectFromXml(ContentPage page, XmlPullParser parser) throws PDFError, IOException, XmlPullParserException {
		ContentObject agr = null;
		String name = parser.getAttributeValue(null, XML_NAME);
		
		// The map must exist before registerType runs, because each subclass's registerType puts
		// into it directly.
		if (contentClasses == null) {
			contentClasses = new HashMap<String, Class<? extends ContentObject>>();
			ContentGroup.registerType();
			ContentPath.registerType();
		}
		
		Class<? extends ContentObject> clss = contentClasses.get(name);
		if (clss != null) {
			try {
				// Needs a public no-argument constructor. A missing one or a failing constructor
				// is logged, and the method returns null.
				Constructor<?> c = clss.getConstructor();
				agr = (ContentObject)c.newInstance();
			} catch (Exception e) {
				PDFTrace.e("Error creating ContentObject using reflection", e);
			}
		}
		if (agr != null) {
			if (page != null)
				page.setContent(agr);
			// Editing is switched on around the read because ContentPath.moveTo and addPoint throw
			// IllegalStateException outside editing.
			agr.startEditing();
			agr.readXmlProperties(parser);
			agr.stopEditing();
		}
		return agr;
	}
	protected final static String CONTENT_OBJECT_TAG = "content-object";
	protected final static String XML_NAME = "name";
	protected abstract void writeXml(XmlSerializer serializer) throws IOException;
	
	@Override
	protected void finalize() throws Throwable {
		// Gives the handle back to PDFHandles when the object is collected.
		destroy();
		super.finalize();
	}
	/**
	 * The object's own state, which the native object held.
	 */
	private int opacity = 255;
	/**
	 * A long so that a decoded 8-digit hex fill value, with its alpha byte and the sign-extension
	 * bits readXmlProperties sets, fits unchanged.
	 */
	private long fillColorARGB;
	private boolean nonzeroFillRule = true;
	/**
	 * Gates setFillColor and chooses fill-and-stroke in ContentPath.writePdf. Reading a fill-color
	 * tag from XML sets it to true.
	 */
	private boolean fillable;
	private float lineWidth = 1;
	private int strokeColorRGB;
	private final PDFMatrix matrix = new PDFMatrix();
	/**
	 * Toggled only by startEditing and stopEditing. ContentPath checks it before accepting points.
	 */
	private boolean editing;
	protected final PDFRect boundingBox = new PDFRect();

	private void destroy() {
		PDFHandles.release(this);
	}

	private int init(long handle) {
		// The handle argument is ignored; the handle always comes from PDFHandles for this
		// instance.
		_handle = PDFHandles.handleOf(null, this);
		return 0;
	}
	
	
	/**
	 * @return the native handle of this object
	 */
	public final long getHandle() {
		return _handle;
	}
	
	protected final void setGroup(ContentGroup new_group) {
		group = new_group;
	}
	
	protected final void setPage(ContentPage new_page) {
		page = new_page;
	}
	
	public final synchronized void setOpacity(int opacity) throws PDFError {
		PDFError.throwError(setOpacityNative(opacity));
	}
	private int setOpacityNative(int opacity) {
		// Keeps only the low byte, so 300 is stored as 44 and -1 as 255.
		this.opacity = opacity & 0xff;
		return 0;
	}
	public synchronized int getOpacity() {
		return opacity;
	}
	
	/**
	 * Sets the color for the filling of the object
	 * If the object doesn't support filling, nothing happens
	 */
	public synchronized void setFillColor(int value) throws PDFError {
		// fill only if object supports it
		if (isFillable())
			PDFError.throwError(setFillColorARGBNative(value));
	}
	private int setFillColorARGBNative(long value) {
		fillColorARGB = value;
		return 0;
	}
	public synchronized long getFillColorARGB() {
		return fillColorARGB;
	}
	
	public synchronized boolean isNonzeroFillRule() {
		return nonzeroFillRule;
	}
	private int setNonzeroFillRuleNative(boolean value) {
		nonzeroFillRule = value;
		return 0;
	}
	
	public synchronized boolean isFillable() {
		return fillable;
	}
	private int setFillableNative(boolean value) {
		fillable = value;
		return 0;
	}
	
	public synchronized void setLineWidth(float width) throws PDFError {
		PDFError.throwError(setLineWidthNative(width));
	}
	private int setLineWidthNative(float width) {
		lineWidth = width;
		return 0;
	}
	public synchronized float getLineWidth() {
		return lineWidth;
	}

	public synchronized void setStrokeColor(int color) throws PDFError {
		PDFError.throwError(setStrokeColorRGBNative(color));
	}
	private int setStrokeColorRGBNative(int color) {
		strokeColorRGB = color;
		return 0;
	}
	public synchronized int getStrokeColorRGB() {
		return strokeColorRGB;
	}
	
	/**
	 * Copies the six coefficients, so later changes to the caller's matrix do not affect this
	 * object.
	 */
	public final synchronized void setMatrix(PDFMatrix matrix) throws PDFError {
		PDFError.throwError(setMatrixNative(
				matrix.a,
				matrix.b,
				matrix.c,
				matrix.d,
				matrix.e,
				matrix.f));
	}
	private int setMatrixNative(float a, float b, float c, float d, float e, float f) {
		matrix.set(a, b, c, d, e, f);
		return 0;
	}
	
	/**
	 * Draws the given range of this object. The base implementation does nothing.
	 */
	public synchronized void drawRange(ContentRange range) throws PDFError {
	}

	/**
	 * Does nothing in this class.
	 */
	public final synchronized void refresh() {
	}

	public final ContentPage getPage() {
		// Walks up to the root group, because only the root carries a page reference.
		ContentObject o = this;
		
		while (o.group != null)
			o = o.group;
		
		return o.page;
	}
	
	public final synchronized void startEditing() throws PDFError {
		PDFError.throwError(startEditingNative());
	}
	private int startEditingNative() {
		editing = true;
		return 0;
	}

	public final synchronized void stopEditing() throws PDFError {
		PDFError.throwError(stopEditingNative());
	}
	private int stopEditingNative() {
		editing = false;
		return 0;
	}
	public synchronized boolean isEditing() {
		return editing;
	}
	
	/**
	 * Returns a new matrix that represents both this content object matrix concatenated with
	 * the content group matrix if any
	 * @return
	 */
	public final synchronized PDFMatrix getCombinedMatrix() {
		// Starts from a fresh copy of the local matrix and multiplies in each ancestor's combined
		// matrix, recursively. The stored matrix is never modified.
		PDFMatrix ret = getLocalMatrix();
		
		if (group != null) {
			PDFMatrix group_matrix = group.getCombinedMatrix();
			ret.multiply(group_matrix);
		}
		
		return ret;
	}

	private void getMatrixNative(PDFMatrix m) {
		m.set(matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f);
	}
	private synchronized PDFMatrix getLocalMatrix() {
		PDFMatrix ret = new PDFMatrix();
		getMatrixNative(ret);
		
		return ret;
	}

	/**
	 * Returns a new PDFMatrix made of the combined matrix of this object followed by
	 * the content matrix of the page containing it.
	 * @return
	 */
	private synchronized PDFMatrix getPageTransform() throws PDFError {
		// Requires the root to be attached to a page whose bounds are set, since getContentMatrix
		// reads them.
		ContentPage page = getPage();
		if (page == null)
			throw new IllegalStateException("Missing content page");
		PDFMatrix m = this.getCombinedMatrix();
		m.multiply(page.getContentMatrix());
		return m;
	}

	/**
	 * Gets the bounding rectangle taking into account the object's matrix and page transform
	 * @return
	 */
	public final synchronized RectF getBoundingRect() throws PDFError {
		PDFPoint min = new PDFPoint();
		PDFPoint max = new PDFPoint();
		
		// Only two opposite corners are mapped. The comparisons below then order them, because
		// rotation or a flip can swap min and max.
		this.getBoundingBoxPoints(min,max);
		PDFMatrix m = getPageTransform();
		min.convert(m);
		max.convert(m);
		
		RectF ret = new RectF();
		
		// Example: a transform that flips y can map min to (10, 300) and max to (50, 100). The
		// result is then left 10, right 50, top 100, bottom 300.
		if (min.x < max.x) {
			ret.left = min.x;
			ret.right = max.x;
		} else {
			ret.left = max.x;
			ret.right = min.x;
		}
		if (min.y < max.y) {
			ret.top = min.y;
			ret.bottom = max.y;
		} else {
			ret.top = max.y;
			ret.bottom = min.y;
		}
		return ret;
	}

	public synchronized void getBoundingBoxPoints(PDFPoint min, PDFPoint max) {
		PDFRect r = getBounds();
		// min is the left-bottom corner and max is the right-top corner of the stored box.
		min.set(r.left(), r.bottom());
		max.set(r.right(), r.top());
	}
	public final synchronized PDFRect getBounds() {
		PDFRect ret = new PDFRect();
		getBoundingBox(ret);
		return ret;
	}
	public synchronized void getBoundingBox(PDFRect ret) {
		ret.set(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom);
	}
	protected int setBoundingBoxNative(float left, float right, float top, float bottom) {
		// The parameter order (left, right, top, bottom) differs from PDFRect.set's (left, top,
		// right, bottom), so callers must pass values in this method's order.
		boundingBox.set(left, top, right, bottom);
		return 0;
	}

	/**
	 * The box of the content in its own space.
	 */
	public final synchronized PDFRect getContentBox() {
		return getBounds();
	}

	/**
	 * Writes the object as PDF drawing operators, in the object's space mapped by its matrix.
	 */
	protected void writePdf(PDPageContentStream cs, PDDocument doc) throws IOException {
	}

	final void writeObject(PDPageContentStream cs, PDDocument doc) throws IOException {
		// The save/restore pair around the subclass output keeps this object's matrix, alpha and
		// colors from leaking into later operators.
		cs.saveGraphicsState();
		cs.transform(new Matrix(matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f));
		PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
		// Opacity 128 gives an alpha of 128/255, about 0.502, for both stroking and filling.
		gs.setStrokingAlphaConstant(opacity / 255f);
		gs.setNonStrokingAlphaConstant(opacity / 255f);
		cs.setGraphicsStateParameters(gs);
		cs.setLineWidth(lineWidth);
		// Cap and join style 1 are the PDF round cap and round join, matching the Paint settings
		// ContentPath uses on screen.
		cs.setLineCapStyle(1);
		cs.setLineJoinStyle(1);
		cs.setStrokingColor(new java.awt.Color(strokeColorRGB & 0xffffff));
		// Only the RGB bytes of the fill reach the PDF. Transparency comes solely from the opacity
		// set above.
		cs.setNonStrokingColor(new java.awt.Color((int) (fillColorARGB & 0xffffff)));
		writePdf(cs, doc);
		cs.restoreGraphicsState();
	}
	
	public final synchronized void applyProperties(ContentTypeProperties new_props) throws PDFError {
		// A null properties object leaves every value unchanged.
		if (new_props == null)
			return;
		
		setStrokeColor(new_props.getStrokeColor());
		setOpacity(new_props.getOpacity());
		ContentPage p = this.getPage();
		// Line width is set only when the object is already attached to a page. For example, width
		// 2 with user unit 2 stores 1.
		if (p != null) {
			// divide by the page's user unit
			setLineWidth(new_props.getLineWidth() / p.getUserUnit());
		}
	}

	/**
	 * Converts all the information about the content object to string
	 * that is Xml-compliant
	 * @return
	 */
	public final synchronized String toXmlString() throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		
		// The content-stream wrapper with version 1 is the element parseXmlObject expects before
		// it finds the content-object element.
		serializer.startDocument("UTF-8", true);
		
		serializer.startTag(null, "content-stream");
		serializer.attribute(null, "version", "1");
		
		writeXml(serializer);
		
		serializer.endTag(null, "content-stream");
		serializer.endDocument();
		serializer.flush();
		return writer.getBuffer().toString();
	}

	protected synchronized void writeXmlProperties(XmlSerializer serializer) throws IOException {
		// add bounding box
		PDFRect rect = getBounds();
		serializer.startTag(null, "bounding-box");
		serializer.attribute(null, "left", String.valueOf(rect.left()));
		serializer.attribute(null, "right", String.valueOf(rect.right()));
		serializer.attribute(null, "top", String.valueOf(rect.top()));
		serializer.attribute(null, "bottom", String.valueOf(rect.bottom()));
		serializer.endTag(null, "bounding-box");
		
		PDFMatrix matrix = getLocalMatrix();
		serializer.startTag(null, "matrix");
		serializer.attribute(null, "a", String.valueOf(matrix.a));
		serializer.attribute(null, "b", String.valueOf(matrix.b));
		serializer.attribute(null, "c", String.valueOf(matrix.c));
		serializer.attribute(null, "d", String.valueOf(matrix.d));
		serializer.attribute(null, "e", String.valueOf(matrix.e));
		serializer.attribute(null, "f", String.valueOf(matrix.f));
		serializer.endTag(null, "matrix");
		
		serializer.startTag(null, ContentPath.OPACITY_TAG);
		// Opacity is written as two hex digits, for example 128 becomes 0x80. Integer.decode reads
		// it back as 128.
		serializer.attribute(null, ContentPath.VALUE_ATTR, String.format("0x%02X", (getOpacity() & 0xff)));
		serializer.endTag(null, ContentPath.OPACITY_TAG);
		
		// stroke color
		serializer.startTag(null, ContentPath.STROKE_COLOR_TAG);
		// Only the RGB part is written, padded to eight digits. For example, red is written as
		// 0x00FF0000.
		serializer.attribute(null, ContentPath.VALUE_ATTR, String.format("0x%08X", (getStrokeColorRGB() & 0x00ffffff)));
		serializer.endTag(null, ContentPath.STROKE_COLOR_TAG);
		
		long fillColor = getFillColorARGB();
		// A zero fill color writes neither the fill nor the rule. On reading, the object then
		// stays not fillable with the default nonzero rule.
		if (fillColor != 0) {
			serializer.startTag(null, ContentPath.FILL_COLOR_TAG);
			serializer.attribute(null, ContentPath.VALUE_ATTR, String.format("0x%08X", (fillColor & 0xffffffffL)));
			serializer.endTag(null, ContentPath.FILL_COLOR_TAG);
			
			serializer.startTag(null, ContentPath.FILL_RULE);
			serializer.attribute(null, ContentPath.VALUE_ATTR, isNonzeroFillRule() ? "Nonzero" : "EvenOdd");
			serializer.endTag(null, ContentPath.FILL_RULE);
		}
		
		serializer.startTag(null, ContentPath.LINE_WIDTH_TAG);
		serializer.attribute(null, ContentPath.VALUE_ATTR, String.valueOf((getLineWidth())));
		serializer.endTag(null, ContentPath.LINE_WIDTH_TAG);
	}
	protected synchronized void readXmlProperties(XmlPullParser parser) throws PDFError, IOException, XmlPullParserException {
		// Steps off the content-object start tag, which createObjectFromXml has already handled.
		parser.next();
		
		int eventType = parser.getEventType();
		boolean done = false;
		while ((eventType != XmlPullParser.END_DOCUMENT) && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if ("bounding-box".equals(tag)) {
					// the bounding box is not read back
				} else if ("matrix".equals(tag)) {
					// Each coefficient is parsed from the String.valueOf text writeXmlProperties
					// produced.
					float a = Float.valueOf(parser.getAttributeValue(null, "a"));
					float b = Float.valueOf(parser.getAttributeValue(null, "b"));
					float c = Float.valueOf(parser.getAttributeValue(null, "c"));
					float d = Float.valueOf(parser.getAttributeValue(null, "d"));
					float e = Float.valueOf(parser.getAttributeValue(null, "e"));
					float f = Float.valueOf(parser.getAttributeValue(null, "f"));
					PDFError.throwError(setMatrixNative(a,b,c,d,e,f));
				} else if (ContentPath.OPACITY_TAG.equals(tag)) {
					int opac = Integer.decode(parser.getAttributeValue(null, ContentPath.VALUE_ATTR));
					PDFError.throwError(setOpacityNative(opac));
				} else if (ContentPath.STROKE_COLOR_TAG.equals(tag)) {
					int col = Integer.decode(parser.getAttributeValue(null, ContentPath.VALUE_ATTR));
					PDFError.throwError(setStrokeColorRGBNative(col));
				} else if (ContentPath.FILL_COLOR_TAG.equals(tag)) {
					long col = Long.decode(parser.getAttributeValue(null,ContentPath.VALUE_ATTR));
					// Sets every bit from 24 upward, which forces the alpha byte to FF. For
					// example, 0x00FF0000 becomes 0xFFFFFFFFFFFF0000.
					col |= 0xffffffffff000000L;
					PDFError.throwError(setFillColorARGBNative(col));
					PDFError.throwError(setFillableNative(true));
				} else if (ContentPath.FILL_RULE.equals(tag)) {
					boolean fill_rule = "Nonzero".equals(parser.getAttributeValue(null,ContentPath.VALUE_ATTR));
					setNonzeroFillRuleNative(fill_rule);
					
				} else if (ContentPath.LINE_WIDTH_TAG.equals(tag)) {
					float lwval = Float.valueOf(parser.getAttributeValue(null,ContentPath.VALUE_ATTR));
					PDFError.throwError(setLineWidthNative(lwval));
				} else {
					// The first tag this class does not know ends the common section. The parser
					// is left on that tag so a subclass's readXmlProperties can continue from it.
					done = true;
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if (ContentObject.CONTENT_OBJECT_TAG.equals(tag))
					done = true;
				break;
			}
			// The parser is not advanced once done. The caller therefore sees the stopping event
			// through getEventType.
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Scales the content uniformly to fit the page crop box and centers it on the axis with spare
	 * room. Example: crop box 200x100 and content 100x100 give scales 2 and 1. The smaller scale,
	 * 1, is used and tx = (200-100)/2 = 50.
	 */
	public final synchronized PDFMatrix getFitMatrix() {
		ContentPage page = getPage();
		if (page == null)
			throw new IllegalStateException("Missing content page");
		PDFRect page_rect = page.getCropBoxRect();
		PDFRect content_rect = getBounds();
		float scale_factor_x = page_rect.width() / content_rect.width();
		float scale_factor_y = page_rect.height() / content_rect.height();
		float sfactor = 0, tx=0,ty=0;
		
		if (scale_factor_x > scale_factor_y) {
			// center horizontally
			sfactor = scale_factor_y;
			tx = (page_rect.width() - content_rect.width() * sfactor) / 2f;
		} else {
			// center vertically
			sfactor = scale_factor_x;
			ty = (page_rect.height() - content_rect.height() * sfactor) / 2f;
		}
		// First moves the content's left-bottom corner to the origin, then scales, then centers.
		PDFMatrix ret = new PDFMatrix(1,0,0,1, -content_rect.left(),-content_rect.bottom());
		ret.multiply(new PDFMatrix(sfactor,0,0,sfactor,0,0));
		ret.translate(tx, ty);
		return ret;
	}

}
