/*
 * Stores a stroked drawing as a list of sub-paths of points, filled through moveTo and addPoint
 * while editing. finishPaths then derives the bounding box from those points. The same points are
 * drawn three ways: onto Android bitmaps as straight line segments, through the page's rect
 * matrix; as PDF moveTo/lineTo operators; and as XML path and point elements. Those elements
 * follow the common properties written and read by ContentObject.
 */
package com.fenlerel.pdf.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ContentPath extends ContentForm {
	/**
	 * Must run after ContentObject.createObjectFromXml has created the registry map.
	 */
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
	 * A point's type is stored as the enum ordinal in the third slot of its float array.
	 */
	public static enum ContentPointType {
		PolyLine,
		PolyBezier,
		Line
	};
	
	
	/**
	 * The paths, each a list of points {x, y, point type ordinal}.
	 */
	private final ArrayList<ArrayList<float[]>> paths = new ArrayList<ArrayList<float[]>>();

	/**
	 * True when some path has a line: two points or more.
	 */
	public synchronized boolean hasValidPaths() {
		for (ArrayList<float[]> path : paths)
			if (path.size() > 1)
				return true;
		return false;
	}
	public final synchronized void moveTo(float x, float y, ContentPointType type) throws PDFError {
		if (this.isEditing()) {
			PDFError.throwError(moveToNative(x,y,type.ordinal()));
		}
		else {
			throw new IllegalStateException("Invalid operation moveTo while not editing");
		}
	}
	
	/**
	 * Opens a new sub-path, then adds the point to it.
	 */
	private int moveToNative(float x, float y, int type) {
		paths.add(new ArrayList<float[]>());
		return addPointNative(x, y, type);
	}
	
	public final synchronized void addPoint(float x, float y, ContentPointType type) throws PDFError {
		if (this.isEditing()) {
			PDFError.throwError(addPointNative(x,y,type.ordinal()));
		}
		else {
			throw new IllegalStateException("Invalid operation addPoint while not editing");
		}
	}
	
	public final synchronized void finishPaths() throws PDFError {
		PDFError.throwError(finishPathsNative());
	}
	private int addPointNative(float x, float y, int type) {
		// A point added before any moveTo gets a sub-path created for it.
		if (paths.isEmpty())
			paths.add(new ArrayList<float[]>());
		paths.get(paths.size() - 1).add(new float[]{x, y, type});
		return 0;
	}
	
	/**
	 * The box holds every point, widened by half the line width.
	 */
	private int finishPathsNative() {
		PDFRect box = null;
		for (ArrayList<float[]> path : paths)
			for (float[] p : path) {
				PDFRect r = new PDFRect(p[0], p[1], p[0], p[1]);
				if (box == null)
					box = r;
				else
					box.union(r);
			}
		if (box == null)
			return 0;
		float w = getLineWidth() / 2;
		return setBoundingBoxNative(box.left() - w, box.right() + w, box.top() + w, box.bottom() - w);
	}

	/**
	 * Draws only straight segments, whatever each point's type. With maxPoints >= 0 the earliest
	 * points are skipped. Example: three sub-paths of 4 points and maxPoints 5 give from = 7, so
	 * drawing starts at the last point of the second sub-path, and each sub-path's first drawn
	 * point starts with moveTo.
	 */
	private Path toPath(PDFMatrix ctm, int maxPoints) {
		PDFMatrix m = getCombinedMatrix();
		m.multiply(ctm);
		Path path = new Path();
		int from = 0;
		if (maxPoints >= 0) {
			int total = 0;
			for (ArrayList<float[]> p : paths)
				total += p.size();
			from = Math.max(0, total - maxPoints);
		}
		int index = 0;
		PDFPoint pt = new PDFPoint();
		for (ArrayList<float[]> p : paths) {
			boolean first = true;
			for (float[] xy : p) {
				if (index++ < from)
					continue;
				pt.set(xy[0], xy[1]);
				pt.convert(m);
				if (first)
					path.moveTo(pt.x, pt.y);
				else
					path.lineTo(pt.x, pt.y);
				first = false;
			}
		}
		return path;
	}

	private Paint strokePaint(PDFMatrix ctm) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
		// Opacity becomes the alpha byte above the RGB stroke color.
		p.setColor((getOpacity() << 24) | (getStrokeColorRGB() & 0xffffff));
		// The stroke width is scaled by the square root of the determinant. A uniform scale of 2
		// gives a factor of 2, so width 1.5 draws 3 pixels wide, never less than 1.
		float scale = (float) Math.sqrt(Math.abs(ctm.a * ctm.d - ctm.b * ctm.c));
		p.setStrokeWidth(Math.max(1, getLineWidth() * scale));
		return p;
	}

	/**
	 * Draws the paths through ctm over the width x height ARGB pixels.
	 */
	private int drawInPixelsNative(PDFMatrix ctm, 
			int[] color_components_argb, int width, int height) {
		// The caller's ARGB array is copied into a bitmap, drawn over, then copied back. It must
		// hold at least width*height values.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(color_components_argb, 0, width, 0, 0, width, height);
		new Canvas(bitmap).drawPath(toPath(ctm, -1), strokePaint(ctm));
		bitmap.getPixels(color_components_argb, 0, width, 0, 0, width, height);
		return 0;
	}

	@Override
	public final synchronized void draw(ContentRange range) throws PDFError {
    	// get page
    	ContentPage page = getPage();
    	if (page == null)
    		throw new IllegalStateException("Missing content page");
    	
    	// get page transform matrix
    	PDFError.throwError(drawInPixelsNative(page.getRectMatrix(),
    			range.indices, range.start, range.end));
    }

	/**
	 * Draws the last max_points points (all for -1) through transform onto the bitmap.
	 */
	private int drawPointsBackwardsNative(PDFMatrix transform, Bitmap destination, int max_points, int style) {
		// The style argument is not used.
		new Canvas(destination).drawPath(toPath(transform, max_points), strokePaint(transform));
		return 0;
	}
	
	public final synchronized void drawPoints(Bitmap destination) throws PDFError {
		// -1 draws every point.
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
		// getPath copies one sub-path per call and returns false once the index passes the last
		// one, which ends the loop. Point types are not written, so on reading every point gets
		// the PolyLine type.
		while (getPath(i++, points)) {
			writePath(serializer, points);
			points.clear();
		}
	}
	
	private synchronized void writePath(XmlSerializer serializer, ArrayList<PDFPoint> ax_path) throws IOException {
		serializer.startTag(null, PATH_TAG);
		for (PDFPoint point : ax_path) {
			serializer.startTag(null, POINT_TAG);
			serializer.attribute(null, POINT_X_ATTR, String.valueOf(point.x));
			serializer.attribute(null, POINT_Y_ATTR, String.valueOf(point.y));
			serializer.endTag(null, POINT_TAG);
		}
		
		serializer.endTag(null, PATH_TAG);
	}
	
	private boolean getPath(int index, ArrayList<PDFPoint> ax_path) {
		if (index < 0 || index >= paths.size())
			return false;
		for (float[] p : paths.get(index))
			ax_path.add(new PDFPoint(p[0], p[1]));
		return true;
	}

	@Override
	protected void writePdf(PDPageContentStream cs, PDDocument doc) throws IOException {
		// Coordinates stay in object space, because writeObject has already applied the object's
		// matrix. All sub-paths are built first and then painted together with a single
		// fill-and-stroke or stroke.
		for (ArrayList<float[]> path : paths) {
			boolean first = true;
			for (float[] p : path) {
				if (first)
					cs.moveTo(p[0], p[1]);
				else
					cs.lineTo(p[0], p[1]);
				first = false;
			}
		}
		if (isFillable())
			cs.fillAndStroke();
		else
			cs.stroke();
	}
	
	@Override
	protected final synchronized void readXmlProperties(XmlPullParser parser) throws PDFError, IOException, XmlPullParserException {
		// The parent stops on the first path tag, or on the content-object end tag when there are
		// no paths. This loop continues from that current event.
		super.readXmlProperties(parser);
		
		int eventType = parser.getEventType();
		
		ContentPointType type = ContentPointType.PolyLine;
		boolean newPath = true;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (PATH_TAG.equals(tag)) {
					// The next point after a path tag starts a new sub-path through moveTo.
					newPath = true;
				} else if (POINT_TAG.equals(tag)) {
					String pointType = parser.getAttributeValue(null,POINT_TYPE_ATTR);
					
					// A point without a type attribute keeps the previous point's type, starting
					// from PolyLine. An unknown value falls back to PolyLine.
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
	
					if (newPath) {
						// moveTo and addPoint need editing on, which createObjectFromXml provides.
						// The bounding box is not recomputed here.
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
