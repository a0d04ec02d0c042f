package com.fenlerel.pdf.content;

import android.graphics.Bitmap;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serialised under the name "content-path", which createObjectFromXml resolves through
 * registerType.
 */
public class ContentPath extends ContentForm {
	protected static void registerType() {
		contentClasses.put("content-path", ContentPath.class);
	}
	
	protected static final String POINT_TAG = "point";
	protected static final String POINT_X_ATTR = "x";
	protected static final String POINT_Y_ATTR = "y";
	protected static final String PATH_TAG = "path";
	public static final String STROKE_COLOR_TAG = "stroke-color";
	public final static String FILL_COLOR_TAG = "fill-color";
	public final static String FILL_RULE = "fill-rule";
	public final static String VALUE_ATTR = "value";
	public final static String LINE_WIDTH_TAG = "line-width";
	public final static String OPACITY_TAG = "opacity";
	public static final String POINT_TYPE_ATTR = "type";
	public static final String LINE_SEGMENT_TYPE = "line-segment";
	public final static String POLY_LINE_SEGMENT_TYPE = "poly-line-segment";
	public final static String POLY_BEZIER_SEGMENT_TYPE = "poly-bezier-segment";
	public ContentPath() throws PDFError {
	}
	
	/**
	 * Ordinals are passed to native code, so reordering the constants changes the point types
	 * stored.
	 */
	public static enum ContentPointType {
		PolyLine,
		PolyBezier,
		Line
	};
	
	
	public synchronized native boolean hasValidPaths();
	/**
	 * Only valid between startEditing and stopEditing, otherwise IllegalStateException.
	 */
	public final synchronized void moveTo(float x, float y, ContentPointType type) throws PDFError {
		if (this.isEditing()) {
			PDFError.throwError(moveToNative(x,y,type.ordinal()));
		}
		else {
			throw new IllegalStateException("Invalid operation moveTo while not editing");
		}
	}
	
	private native int moveToNative(float x, float y, int type);
	
	public final synchronized void addPoint(float x, float y, ContentPointType type) throws PDFError {
		if (this.isEditing()) {
			PDFError.throwError(addPointNative(x,y,type.ordinal()));
		}
		else {
			throw new IllegalStateException("Invalid operation addPoint while not editing");
		}
	}
	
	/**
	 * Unlike moveTo and addPoint, this does not check the editing state.
	 */
	public final synchronized void finishPaths() throws PDFError {
		PDFError.throwError(finishPathsNative());
	}
	private native int addPointNative(float x, float y, int type);
	
	
	private native int finishPathsNative();
	
	private native int drawInPixelsNative(PDFMatrix ctm, 
			int[] color_components_argb, int width, int height);

	@Override
	public final synchronized void draw(ContentRange range) throws PDFError {
    	// get page
    	ContentPage page = getPage();
    	// Requires the root to be attached to a page. Drawing uses the bounds size placed at the
    	// origin.
    	if (page == null)
    		throw new IllegalStateException("Missing content page");
    	
    	// get page transform matrix
    	PDFError.throwError(drawInPixelsNative(page.getRectMatrix(),
    			range.indices, range.start, range.end));
    }

	private native int drawPointsBackwardsNative(PDFMatrix transform, Bitmap destination, int max_points, int style);
	
	public final synchronized void drawPoints(Bitmap destination) throws PDFError {
		// Passes -1 as max_points.
		drawPoints(destination, -1);
	}
	
	public final synchronized void drawPoints(Bitmap destination, int max_points) throws PDFError {
		ContentPage page = getPage();
    	if (page == null)
    		throw new IllegalStateException("Missing content page");
		PDFError.throwError(drawPointsBackwardsNative(page.getRectMatrix(),destination,max_points, 0));
	}

	@Override
	protected final synchronized void writeXml(XmlSerializer serializer) throws IOException {
		serializer.startTag(null, CONTENT_OBJECT_TAG);
		serializer.attribute(null, XML_NAME, "content-path");
		
		writeXmlProperties(serializer);
		
		serializer.endTag(null, CONTENT_OBJECT_TAG);
	}
	@Override
	protected final synchronized void writeXmlProperties(XmlSerializer serializer) throws IOException {
		super.writeXmlProperties(serializer);
		
		// Now write the paths we have
		ArrayList<PDFPoint> points = new ArrayList<PDFPoint>();
		
		int i = 0;
		// Paths are fetched by index until getPath returns false. The list is cleared so each call
		// starts empty.
		while (getPath(i++, points)) {
			writePath(serializer, points);
			points.clear();
		}
	}
	
	private synchronized void writePath(XmlSerializer serializer, ArrayList<PDFPoint> ax_path) throws IOException {
		// No point type attribute is written, so points read back default to PolyLine.
		serializer.startTag(null, PATH_TAG);
		for (PDFPoint point : ax_path) {
			serializer.startTag(null, POINT_TAG);
			serializer.attribute(null, POINT_X_ATTR, String.valueOf(point.x));
			serializer.attribute(null, POINT_Y_ATTR, String.valueOf(point.y));
			serializer.endTag(null, POINT_TAG);
		}
		
		serializer.endTag(null, PATH_TAG);
	}
	
	private native boolean getPath(int index, ArrayList<PDFPoint> ax_path);
	
	@Override
	protected final synchronized void readXmlProperties(XmlPullParser parser) throws PDFError, IOException, XmlPullParserException {
		// The base reader stops on the first path or point tag, so this loop continues from that
		// event. If it stopped on the content-object end tag, this returns at once.
		super.readXmlProperties(parser);
		
		int eventType = parser.getEventType();
		
		ContentPointType type = ContentPointType.PolyLine;
		boolean newPath = true;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (PATH_TAG.equals(tag)) {
					newPath = true;
				} else if (POINT_TAG.equals(tag)) {
					String pointType = parser.getAttributeValue(null,POINT_TYPE_ATTR);
					
					// The type is sticky: it applies to later points until another type attribute
					// appears, and unknown values mean PolyLine.
					if (pointType != null) {
						if (POLY_BEZIER_SEGMENT_TYPE.equals(pointType))
							type = ContentPointType.PolyBezier;
						else if (LINE_SEGMENT_TYPE.equals(pointType))
							type = ContentPointType.Line;
						else if (POLY_LINE_SEGMENT_TYPE.equals(pointType))
							type = ContentPointType.PolyLine;
						else
							type = ContentPointType.PolyLine;
					}
					
					float x = Float.valueOf(parser.getAttributeValue(null,POINT_X_ATTR));
					float y = Float.valueOf(parser.getAttributeValue(null,POINT_Y_ATTR));
	
					// The first point of each path element starts a new path with moveTo, and the
					// rest extend it.
					if (newPath) {
						moveTo(x,y, type);
						newPath = false;
					} else {
						addPoint(x,y,type);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if (ContentObject.CONTENT_OBJECT_TAG.equals(tag))
					return;
				break;
			}
			eventType = parser.next();
		}
	}
}
