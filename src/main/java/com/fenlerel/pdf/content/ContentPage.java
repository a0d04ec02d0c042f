/*
 * Keeps the geometry of one content page: crop box, user unit, rotation, the screen rectangle it
 * is shown in, and the root content object. createPage builds it from a ContentProfile and saveTo
 * writes it back. The crop box and rotation feed PDFPage.contentToRect, which gives the matrices
 * that content objects use to draw into the bounds rectangle. serialize writes the root content
 * into the PDF document as a form object, optionally scaled to fit.
 */
package com.fenlerel.pdf.content;

import android.graphics.RectF;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.content.ContentConstants.ContentFitType;
import com.fenlerel.pdf.content.ContentConstants.ContentProfileStreamType;
import com.fenlerel.pdf.persistence.ContentProfile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;

/**
 * Represents the content part of a page: the root ContentObject, the crop box,
 * the user unit and the rotation.
 */

public class ContentPage {
	/**
	 * Handle from PDFHandles, released in finalize.
	 */
	protected long _handle;
	
	protected ContentObject content;
	
	/**
	 * Screen rectangle the page is shown in. It must be set before any content-matrix call,
	 * because those read its width and height.
	 */
	protected RectF bounds;
	
	public ContentPage() throws PDFError {
		PDFError.throwError(init(0));
	}
	
	/**
	 * The page's own state, which the native object held.
	 */
	private final PDFPoint cropMin = new PDFPoint();
	private final PDFPoint cropMax = new PDFPoint();
	private float userUnit = 1;
	private int rotation;

	private int init(long handle) {
		_handle = PDFHandles.handleOf(null, this);
		return 0;
	}

	private void destroy() {
		PDFHandles.release(this);
	}
	
	public static ContentPage createPage(ContentProfile profile) throws PDFError {
		return createPage(profile, 0, 0, null);
	}
	
	public static ContentPage createPage(ContentProfile profile, float pwidth, float pheight, ContentProperties props) throws PDFError {
		ContentPage page = new ContentPage();
		float uu = profile.userUnit;
		// The user unit and rotation are set before the crop box defaults, since the default size
		// depends on both.
		PDFError.throwError(page.setUserUnitNative(uu));
		int rot = profile.rotation;
		PDFError.throwError(page.setRotationNative(rot));
		// These are the profile's own point objects, so the defaults below also change the
		// profile's cropBoxLowerLeft and cropBoxUpperRight.
		PDFPoint min = profile.cropBoxLowerLeft;
		PDFPoint max = profile.cropBoxUpperRight;
		page.setCropBox(min, max);
		// A zero-width or zero-height crop box counts as unspecified.
		if (max.x - min.x == 0f
				|| max.y - min.y == 0f) {
			// no crop box specified; set defaults
			min.x = min.y = 0;
			// The default size is divided by the user unit. A requested pwidth x pheight replaces
			// it and is used as given.
			max.x = 419.52744f / uu;
			max.y = 297.63794f / uu;
			
			// use the requested page size, if any
			if (pheight > 0 && pwidth > 0) {
				max.x = pwidth;
				max.y = pheight;
			}
			
			// and handle rotation
			if (rot % 180 != 0) {
				float tmp = max.x;
				max.x = max.y;
				max.y = tmp;
			}
			// reset Crop box with new coordinates
			page.setCropBox(min,max);
		}
		
		// Add the contents for this page, if any
		ContentObject content = ContentObject.parseStream(page, profile.contentStreamType, profile.contentStream);
		// A null result covers an empty, unknown or failing stream. In each of those cases the
		// page gets an empty group instead.
		if (content== null) {
			// create empty content group
			content = new ContentGroup();
			
			if (props != null)
				content.applyProperties(props.getTypeProperties(null));
			
			page.setContent(content);
		}
		
		return page;
	}
	
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	
	public final void saveTo(ContentProfile profile) throws IOException {
		profile.userUnit = this.getUserUnit();
		profile.rotation = this.getRotation();
		PDFPoint min = new PDFPoint();
		PDFPoint max = new PDFPoint();
		this.getCropBoxPoints(min, max);
		profile.setCropBoxMin(min);
		profile.setCropBoxMax(max);
		if (content != null) {
			// Only XML profiles get their stream rewritten. Other stream types keep their stored
			// content.
			if (profile.contentStreamType == ContentProfileStreamType.XML) {
				profile.contentStreamType = ContentProfileStreamType.XML;
				profile.contentStream = content.toXmlString();
			}
		}
	}
	
	public void getCropBoxPoints(PDFPoint min, PDFPoint max) {
		min.set(cropMin.x, cropMin.y);
		max.set(cropMax.x, cropMax.y);
	}
	private int setCropBoxNative(float xmin, float ymin, float xmax, float ymax) {
		cropMin.set(xmin, ymin);
		cropMax.set(xmax, ymax);
		return 0;
	}
	private void setCropBox(PDFPoint min, PDFPoint max) throws PDFError {
		PDFError.throwError(setCropBoxNative(min.x, min.y, max.x, max.y));
	}

	public final void setContent(ContentObject obj) throws PDFError {
		// The old content is detached before the handle check. If the check fails, the error is
		// thrown with the old content still held but no longer linked to this page.
		if (content != null)
			content.setPage(null);

		PDFError.throwError(setContentNative(obj.getHandle()));
		this.content = obj;

		if (content != null)
			content.setPage(this);
	}

	private int setContentNative(long content) {
		// Succeeds only if the handle resolves to a registered ContentObject.
		return PDFHandles.get(content, ContentObject.class) == null ? PDFError.PDF_ERR_NOT_FOUND : 0;
	}
	public final ContentObject getContent() {
		return content;
	}
	
	private ContentObject getContentNative() {
		return content;
	}
	

	public final void setBounds(RectF rect) {
		bounds = rect;
	}

	public final RectF getBounds() {
		return bounds;
	}

	public final PDFMatrix getContentMatrix() throws PDFError {
		PDFMatrix m = new PDFMatrix();
		// Maps content space into the bounds rectangle at its screen position. getRectMatrix does
		// the same with the rectangle at the origin.
		PDFError.throwError(makeTransformMappingContentToRect(m, bounds.left, bounds.top, bounds.width(), bounds.height()));
		return m;
	}

	public final void toContentSpace(PDFPoint point) throws PDFError {
		PDFMatrix m = getContentMatrix();
		// A matrix that cannot be inverted, such as one from zero-sized bounds, raises error -999.
		if (!m.invert())
			PDFError.throwError(-999);
		point.convert(m);
	}

	public final PDFMatrix getRectMatrix() throws PDFError {
		PDFMatrix m = new PDFMatrix();
		PDFError.throwError(makeTransformMappingContentToRect(m, 0, 0, bounds.width(), bounds.height()));
		return m;
	}

	private int makeTransformMappingContentToRect(PDFMatrix transform, float x, float y, float width, float height) {
		PDFMatrix m = PDFPage.contentToRect(cropMin.x, cropMin.y, cropMax.x, cropMax.y, rotation, x, y, width, height);
		transform.set(m.a, m.b, m.c, m.d, m.e, m.f);
		return 0;
	}

	public float getUserUnit() {
		return userUnit;
	}

	private int setUserUnitNative(float user_unit) {
		userUnit = user_unit;
		return 0;
	}

	public int getRotation() {
		return rotation;
	}

	private int setRotationNative(int rotation) {
		// Normalizes to 0..359, so -90 is stored as 270 and 450 as 90.
		this.rotation = ((rotation % 360) + 360) % 360;
		return 0;
	}

	public final PDFRect getCropBoxRect() {
		PDFRect ret = new PDFRect();
		getCropBox(ret);
		return ret;
	}

	public void getCropBox(PDFRect ret) {
		// In PDF's upward y axis, top is the larger y (cropMax.y) and bottom is the smaller
		// (cropMin.y).
		ret.set(cropMin.x, cropMax.y, cropMax.x, cropMin.y);
	}

	public final PDFMatrix getRotationMatrix() throws PDFError {
		PDFMatrix rot = new PDFMatrix();
		PDFError.throwError(getRotationMatrixNative(rot));
		return rot;
	}

	private int getRotationMatrixNative(PDFMatrix matrix) {
		double r = Math.toRadians(rotation);
		float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
		// For rotation 90, cos is 0 and sin is 1, giving the coefficients (0, -1, 1, 0, 0, 0).
		matrix.set(cos, -sin, sin, cos, 0, 0);
		return 0;
	}

	public final void serialize(float page_width, float page_height, int flags, ContentFitType fit_type, PDFDocument doc, PDFObjectIdentifier page_id) throws PDFError {
		PDFError.throwError(serializeNative(page_width,page_height,flags,fit_type.toLib(),doc,page_id));
	}

	/**
	 * Writes the content into the document as a form object of width x height (an appearance for
	 * a stamp or a signature field), fitted by fit_type, and puts its id into page_id.
	 */
	private int serializeNative(float width, float height, int flags, int fit_type, PDFDocument doc, PDFObjectIdentifier page_id) {
		if (content == null || doc.getPDDocument() == null)
			return PDFError.PDF_ERR_NOT_FOUND;
		try {
			PDDocument pd = doc.getPDDocument();
			PDAppearanceStream form = new PDAppearanceStream(pd);
			form.setBBox(new PDRectangle(width, height));
			form.setResources(new PDResources());
			PDPageContentStream cs = new PDPageContentStream(pd, form);
			PDFRect box = content.getBounds();
			// Fit-center scales uniformly to the smaller ratio and centers the result. Example: a
			// box 0..100 wide and 0..50 high in a 200x200 form gives scale min(2, 4) = 2, tx = 0
			// and ty = (200-100)/2 = 50. Other fit types write the content untransformed.
			if (fit_type == ContentFitType.FIT_CENTER.toLib() && box.width() > 0 && box.height() != 0) {
				// The absolute value allows boxes whose top is below their bottom.
				float bh = Math.abs(box.height());
				float scale = Math.min(width / box.width(), height / bh);
				float tx = (width - box.width() * scale) / 2 - Math.min(box.left(), box.right()) * scale;
				float ty = (height - bh * scale) / 2 - Math.min(box.top(), box.bottom()) * scale;
				cs.transform(new Matrix(scale, 0, 0, scale, tx, ty));
			}
			content.writeObject(cs, pd);
			cs.close();
			// The new form's object number and generation are copied into the caller's page_id,
			// and the document is marked modified.
			PDFObjectIdentifier id = doc.objectId(form.getCOSObject());
			page_id.set(id.getObject(), id.getGeneration());
			doc.setModified();
			return 0;
		} catch (IOException e) {
			return PDFError.PDF_ERR_IO;
		}
	}

}
