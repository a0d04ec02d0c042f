/*
 * Displays a document as reflowed text pages stacked vertically in one scrolling column, with
 * zoom, text selection and search-hit highlighting. Each ReflowPage in pages is laid out at scale
 * times density for the current width, and totalHeight tracks the sum of page heights and margins
 * as the scroll range. Every scroll runs updateVisiblePages, which finds the pages that overlap
 * the view plus half a view height above and below. It loads their text, shows or hides their
 * tiles, and evicts the text of the least recently requested pages beyond 70. Pinch, double-tap
 * drag and Ctrl+scroll zoom only scale the drawn canvas by scaleGestureFactor until the gesture
 * ends. applyScale then reflows every page and scrolls so the line that was under the focus point
 * stays there.
 */
package com.fenlerel.pdf.ui.reflow;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextReflowPrint;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.DefaultAnnotationProperties;
import com.fenlerel.pdf.ui.SelectionOverlay;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionHandles;
import com.fenlerel.pdf.ui.text.SelectionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Registers itself as the SelectionListener of each SelectionCursors it creates, so idle and
 * action events from the selection come back to this view.
 */
public class PDFReflowView extends BasePDFView implements SelectionListener
{
	private PDFDocument document;
	/**
	 * Sum of all page heights plus one page margin per page, in pixels. refreshPages starts it at
	 * the margins alone and reflowPage adds each page's height change, and
	 * computeVerticalScrollRange reports it rounded.
	 */
	private float totalHeight;
	/**
	 * Distance from the top of firstVisiblePage down to the top of the preload window, which
	 * starts half a view height above the view.
	 */
	private int firstPageOffset;
	/**
	 * First and last pages overlapping the view extended by the preload height on both sides, so
	 * "visible" here includes preloaded pages.
	 */
	private int firstVisiblePage;
	private int lastVisiblePage;
	/**
	 * Device pixels per typographic point, densityDpi / 72; for example 480 dpi gives about 6.67.
	 * reflowPage multiplies it by scale to get the layout factor.
	 */
	private float density;
	/**
	 * Shorter side of the display in pixels, handed out through getMinPageHeight.
	 */
	private int minPageHeight;
	/**
	 * Committed zoom, where 1.0 means 100%; an in-progress gesture zoom is held separately in
	 * scaleGestureFactor.
	 */
	private float scale = 1.0f;
	/**
	 * Preset zoom steps read as percents and stored as fractions (150 becomes 1.5); double-tap
	 * cycles through them in array order.
	 */
	private float[] scalePercents;
	private final float minScale;
	private final float maxScale;
	private final int selectionColor;
	/**
	 * One ReflowPage per document page, added in page order, so list index equals page index.
	 */
	public ArrayList<ReflowPage> pages = new ArrayList<>();
	private Drawable pageBackground;
	private Drawable pageBackgroundNight;
	private int primaryHighlightColor;
	private int secondaryHighlightColor;
	private SelectionCursors selectionCursors;
	/**
	 * Page that the current selection belongs to; selectAt leaves it at pages.size() when the
	 * point lies below the last page.
	 */
	public int selectionPage;
	private BasePDFView.ScrollChangeListener scrollChangeListener;
	private BasePDFView.TextLoadedListener textLoadedListener;
	PDFReflowView.PageReflowListener pageReflowListener;
	private BasePDFView.ContextMenuListener contextMenuListener;
	/**
	 * Index of the active search hit, counted from the first hit on firstVisiblePage.
	 * updateVisiblePages shifts it when that first page changes, so it keeps pointing at the same
	 * hit.
	 */
	private int currentHighlight;
	private String highlightedText;
	/**
	 * Page to scroll to once the view has a size, or -1 when no scroll is waiting; applyScale also
	 * uses it as the anchor page.
	 */
	private int pendingScrollPage = -1;

	/**
	 * Shift of this view in its window caused by a nested-scrolling parent during the current
	 * gesture. It is added to touch coordinates before the gesture detectors see them, and reset
	 * on ACTION_DOWN.
	 */
	private int[] nestedScrollOffset = new int[2];

	/**
	 * Insertion-ordered set of page indices whose text was requested. loadPage moves an index to
	 * the end, so the first element is always the least recently requested one and is evicted
	 * first.
	 */
	private LinkedHashSet<Integer> loadedPages = new LinkedHashSet<>();

	/**
	 * Horizontal inset of page content, used as the x translation of highlight and selection paths
	 * and passed to the selection cursors.
	 */
	protected int bitmapPadding;
	private GestureDetectorCompat gestureDetector;
	protected ScaleGestureDetector scaleDetector;
	private Paint highlightPaint = new Paint();
	private Path selectionPath = new Path();
	private RectF pageRect = new RectF();
	private boolean contextMenuVisible;
	/**
	 * Mouse buttons pressed at ACTION_DOWN. ACTION_UP reports the buttons already released, so the
	 * saved state is used for it instead.
	 */
	private int buttonState;
	/**
	 * Set when a second pointer arrives from a mouse source with no button pressed, which enables
	 * Ctrl+scroll zoom; endScrollGesture clears it.
	 */
	private boolean scrollGestureActive;
	/**
	 * Set by the second tap's ACTION_DOWN and cleared on its ACTION_UP, or when a scale gesture
	 * begins before that.
	 */
	private boolean doubleTapPending;
	/**
	 * True while a scale gesture that started from a double-tap drag is running; long presses are
	 * ignored meanwhile.
	 */
	private boolean doubleTapScaling;
	/**
	 * True while a zoom preview is shown; onDraw then scales the canvas around focusX/focusY
	 * instead of reflowing.
	 */
	private boolean scaleAdjusting;
	private float focusX;
	private float focusY;


	public PDFReflowView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public PDFReflowView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Lets a nested-scrolling parent take part of each scroll and fling, which onScroll and
		// onFling report through the nested-scroll calls.
		setNestedScrollingEnabledCompat(true);
		// Without this flag, a view marked as not drawing would skip onDraw, and no pages would
		// appear.
		setWillNotDraw(false);
		Resources resources = context.getResources();
		bitmapPadding = resources.getDimensionPixelOffset(R.dimen.pdf_reflow_bitmap_padding);
		pageBackground = context.getResources().getDrawable(R.drawable.pdf_page_background);
		pageBackgroundNight = context.getResources().getDrawable(R.drawable.pdf_page_background_night_mode);

		setScroller(new Scroller(context));

		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		// Quick scale is the double-tap-and-drag zoom, which the platform offers from KitKat on.
		// onScaleBegin recognizes it through doubleTapPending.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			scaleDetector.setQuickScaleEnabled(true);

		// calculate page size
		{
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			density = metrics.densityDpi;
			// Converts dots per inch to pixels per point, since a point is 1/72 inch.
			density /= 72.0f;
			minPageHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		}

		{
			int[] ia = context.getResources().getIntArray(R.array.pdf_reflow_scales_percents);
			scalePercents = new float[ia.length];
			for (int i = 0; i < ia.length; i++)
				scalePercents[i] = ia[i] * 0.01f;
		}
		minScale = context.getResources().getInteger(R.integer.pdf_reflow_min_scale_percents) * 0.01f;
		maxScale = context.getResources().getInteger(R.integer.pdf_reflow_max_scale_percents) * 0.01f;

		selectionColor = context.getResources().getColor(R.color.pdf_selection_color);

		primaryHighlightColor = context.getResources().getColor(R.color.pdf_view_highlight_primary);
		secondaryHighlightColor = context.getResources().getColor(R.color.pdf_view_highlight_secondary);
	}


	public PDFReflowView(Context context)
	{
		this(context, null);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (selectionCursors != null)
		{
			// Selection handles are placed relative to the selected page's top in content
			// coordinates, within the currently shown rectangle from scrollY to scrollY plus the
			// height.
			int pageTop = getPageTop(selectionPage);
			selectionCursors.setOffset(0, 0);
			selectionCursors.layout(0, getScrollY(), r - l, b - t + getScrollY(), bitmapPadding, pageTop, contextMenuVisible);
		}
	}


	@Override
	public String getPageText(int pageIndex)
	{
		ReflowPage page = pages.get(pageIndex);
		if (page.pdfText == null)
			return null;
		// Returns the whole page text; null means the text is not loaded yet or was evicted by
		// updateVisiblePages.
		return page.pdfText.extractText(0, page.pdfText.length(), null);
	}


	public final int getPageTop(int pageIndex)
	{
		// The sum starts at firstVisiblePage's top in content coordinates: scrollY -
		// firstPageOffset - preload. Example: scrollY 1000, preload 400 and page top 500 give
		// firstPageOffset 100, so 1000 - 100 - 400 = 500. Indices past lastVisiblePage are
		// clamped, so they yield that page's top.
		int finalPage = Math.min(pageIndex, lastVisiblePage);
		int pageTop = getScrollY() - firstPageOffset - getPreloadedScrollHeight();
		for (int i = firstVisiblePage; i < finalPage; ++i)
			pageTop += pages.get(i).getHeight() + getPageMargin();
		return pageTop;
	}


	/**
	 * y is in content coordinates. context true comes from a mouse click and creates cursors
	 * without a hit test or menu; false comes from a long press, which needs a hit on text and
	 * opens the menu.
	 */
	private void selectAt(float x, float y, boolean context)
	{
		clearSelection();

		int pageTop = 0;
		// Walks from page 0 adding heights and margins. A point inside the margin under a page
		// falls to the next page and gets a negative page-relative y.
		for (selectionPage = 0; selectionPage < pages.size(); ++selectionPage)
		{
			int pageHeight = pages.get(selectionPage).getHeight();
			if (pageTop + pageHeight > y)
				break;
			pageTop += pageHeight + getPageMargin();
		}

		y -= pageTop;
		if (selectionPage < pages.size())
		{
			final PDFText pdfText = pages.get(selectionPage).pdfText;
			if (pdfText != null)
			{
				SelectionHandles selection = new SelectionHandles(pdfText);
				if (context || selection.hitTest(x, y))
				{
					selectionCursors = new SelectionCursors(selection);
					selectionCursors.setSelectionListener(this);
					selectionCursors.setOffset(0, 0);
					selectionCursors.attach(this);

					if (!context)
						setContextMenuVisibility(true);

					// Passed to the cursor layout in onLayout, so the handles are placed with the
					// menu when it is open.
					contextMenuVisible = !context;

					// Triggers onLayout, which positions the new cursors.
					requestLayout();
				}
			}
		}
	}


	@Override
	public final void clearSelection()
	{
		if (selectionCursors != null)
		{
			// The menu is hidden while the cursors still exist, because setContextMenuVisibility
			// does nothing once they are null.
			setContextMenuVisibility(false);
			selectionCursors.setSelectionListener(null);
			selectionCursors.detach(this);
			selectionCursors = null;

			requestLayout();
		}
	}


	public int getSelectionPage()
	{
		return selectionPage;
	}


	public void setDocument(final PDFDocument document)
	{
		this.document = document;
		refreshPages();
	}


	@Override
	public PDFDocument getDocument()
	{
		return document;
	}


	@Override
	public float getScale()
	{
		return scale;
	}


	/**
	 * Ratio of the zoom shown by an in-progress gesture to the committed scale; it is 1 when no
	 * gesture is running.
	 */
	public float getScaleGestureFactor()
	{
		return scaleGestureFactor;
	}


	public void setScale(float scale)
	{
		// Anchors the zoom at the vertical center of the view.
		applyScale(scale, getHeight() / 2);
	}

	/** Where the last touch went down (the start of a scroll or double-tap drag). */
	private float lastTouchY;
	/**
	 * NaN never equals focusY, so the first Ctrl+scroll step always starts a new gesture
	 * reference.
	 */
	private float scrollZoomStartY = Float.NaN;
	/**
	 * Y of the previous step, so each step multiplies in only the movement since the last one.
	 */
	private float scrollZoomLastY;

	/**
	 * A Ctrl+scroll zoom step of the gesture that started at focusY: the zoom percent that the
	 * move to y gives (each 400 px up doubles it).
	 */
	private float applyScaleFactorForScroll(float percent, float y)
	{
		// A different focus point means a new gesture, so the reference restarts at its own start.
		if (scrollZoomStartY != focusY)
		{
			scrollZoomStartY = focusY;
			scrollZoomLastY = focusY;
		}
		// Example: percent 100, previous y 500 and y 300 give 100 * 2^(200/400), about 141.4.
		float result = percent * (float) Math.pow(2, (scrollZoomLastY - y) / 400f);
		scrollZoomLastY = y;
		return result;
	}


	private void applyScale(float scale, int offset)
	{
		// The negated comparison also rejects NaN, along with zero and negative values; an
		// unchanged scale does nothing.
		if (!(scale > 0) || this.scale == scale)
			return;

		// Selection geometry belongs to the old layout, so it is dropped before reflowing.
		clearSelection();

		int page;
		int line = -1;
		if (pendingScrollPage >= 0)
		{
			page = pendingScrollPage;
		}
		else
		{
			page = getCurrentPage();
			if (page >= 0 && page < pages.size())
			{
				// calculate page and line
				int y = getScrollY() + offset - getPageTop(page);
				PDFTextReflowPrint reflowPrint = pages.get(page).reflowPrint;
				if (reflowPrint != null)
				{
					int lineIndex = reflowPrint.getLineIndexByOffset(y);
					// Keeps the character offset of the line start rather than the line index,
					// because the index changes after reflow but the character offset does not.
					int ln = reflowPrint.getLineStart(lineIndex);
					line = ln;
					StringBuilder sb = new StringBuilder();
					sb.append("setScale ");
					sb.append(y);
					sb.append(" ");
					sb.append(lineIndex);
					sb.append(" ");
					sb.append(ln);
				}
			}
		}

		this.scale = scale;
		reflowAllPages();
		// Puts the line that starts at that character back offset pixels below the view top, so
		// the anchored text stays put.
		scrollToPosition(page, line, offset);
		invalidate();

		if (zoomListener != null)
			zoomListener.onZoomChanged();
	}


	@Override
	public final void refreshPages()
	{
		pages.clear();
		if (document != null)
		{
			int pageCount = document.pageCount();
			for (int i = 0; i < pageCount; ++i)
				pages.add(new ReflowPage(this, i));

			// Pages start with margins only; their heights are added as each page gets reflowed.
			totalHeight = pageCount * getPageMargin();
		}

		// updateVisiblePages calls refreshPages when the list is empty, so this guard keeps the
		// two from recursing.
		if (!pages.isEmpty())
			updateVisiblePages();
	}


	private void reflowAllPages()
	{
		// A PDFError on one page stops the rest of the pages and the visible-range update, and is
		// shown to the user.
		try
		{
			for (ReflowPage page : pages)
				reflowPage(page);

			updateVisiblePages();
		}
		catch (PDFError ex)
		{
			Utils.showError(getContext(), ex);
		}
	}


	private int getPreloadedScrollHeight()
	{
		// Pages are loaded and drawn this far above and below the view, so the working window is
		// twice the view height.
		return getHeight() / 2;
	}


	public final void updateVisiblePages()
	{
		// Before measurement there is no window to compute.
		if (getWidth() == 0 || getHeight() == 0)
			return;

		if (pages.isEmpty())
		{
			firstVisiblePage = 0;
			lastVisiblePage = 0;
			firstPageOffset = 0;

			// Retries building pages, since a document may have been set since the list was last
			// filled.
			refreshPages();
			return;
		}

		firstPageOffset = 0;
		int oldFirstVisiblePage = firstVisiblePage;
		int oldLastVisiblePage = lastVisiblePage;

		// Example: height 1000 at scrollY 3000 gives a window from 2500 to 4500.
		int visibleHeight = getHeight() + getPreloadedScrollHeight() * 2;

		int y = 0;
		int scrollY = getScrollY() - getPreloadedScrollHeight();

		firstVisiblePage = 0;
		while (firstVisiblePage < pages.size())
		{
			int pageHeight = pages.get(firstVisiblePage).getHeight();
			// Stops at the first page whose bottom reaches below the window top; firstPageOffset
			// is how far into that page the window starts.
			if (y + pageHeight > scrollY)
			{
				firstPageOffset = scrollY - y;
				break;
			}
			y += pageHeight + getPageMargin();
			++firstVisiblePage;
		}

		for (lastVisiblePage = firstVisiblePage; lastVisiblePage < pages.size(); ++lastVisiblePage)
		{
			ReflowPage page = pages.get(lastVisiblePage);
			// Margins count toward y, and each page in the window gets its text requested.
			y += page.getHeight() + getPageMargin();
			loadPage(lastVisiblePage);
			if (y > scrollY + visibleHeight)
				break;
		}
		// If the loop ran past the last page, the index is clamped back into the list.
		lastVisiblePage = Math.min(lastVisiblePage, pages.size() - 1);
		// Preloads one page past the window and up to three pages before it; loadPage ignores
		// indices outside the list.
		loadPage(lastVisiblePage + 1);
		for (int i = firstVisiblePage - 1; i >= 0 && i > firstVisiblePage - 4; --i)
			loadPage(i);

		// Hides the tiles of pages that left the range. Hits on pages that dropped off the top are
		// subtracted from currentHighlight, and the next loop adds hits for pages that newly
		// entered at the top. Example: currentHighlight 5, and page 3 with 2 hits scrolls away,
		// leaving 3.
		for (int i = oldFirstVisiblePage; i <= oldLastVisiblePage && i < pages.size(); ++i)
		{
			if (i < firstVisiblePage || i > lastVisiblePage)
			{
				ReflowPage page = pages.get(i);
				if (page.tiles != null)
				{
					for (int j = 0; j < page.tiles.length; ++j)
					{
						page.tiles[j].hide();
					}
				}
			}

			if (i < firstVisiblePage)
				currentHighlight -= pages.get(i).highlights.size();
		}

		for (int i = firstVisiblePage; i < oldFirstVisiblePage && i < pages.size(); ++i)
			currentHighlight += pages.get(i).highlights.size();

		int cp = getCurrentPage();
		// The current page is notified first when it newly entered the range; the loop below skips
		// it so it is not notified twice.
		if (cp >= 0 && cp < pages.size() && (cp < oldFirstVisiblePage || cp > oldLastVisiblePage))
		{
			ReflowPage page = pages.get(cp);
			if (page.isLoaded())
				notifyTextLoaded(page);
		}

		for (int i = firstVisiblePage; i <= lastVisiblePage; ++i)
		{
			if ((i < oldFirstVisiblePage || i > oldLastVisiblePage) && i != cp)
			{
				ReflowPage page = pages.get(i);
				if (page.isLoaded())
					notifyTextLoaded(page);
			}
		}

		// keep the text of at most 70 pages loaded, dropping the least recently used ones
		while (loadedPages.size() > 70)
		{
			Iterator<Integer> iterator = loadedPages.iterator();
			Integer pageIndex = iterator.next();
			iterator.remove();
			if (pageIndex >= 0 && pageIndex < pages.size())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("removing text ");
				sb.append(pageIndex);
				ReflowPage page = pages.get(pageIndex);
				// Cancels a pending load so it cannot fill the evicted page again.
				if (page.loadTask != null)
				{
					BackgroundTasks.cancel(page.loadTask);
					page.loadTask = null;
				}
				page.cachedText = null;
				page.pdfText = null;
				page.highlights.clear();
			}
		}

		updateTileStates();
	}


	private void loadPage(int index)
	{
		// Out-of-range indices are ignored, which lets callers pass neighbors of the range without
		// checking.
		if (index < 0 || index >= pages.size())
			return;
		ReflowPage page = pages.get(index);
		page.load();
		// Removing and re-adding moves the index to the end of the insertion order, marking it as
		// most recently used.
		if (!loadedPages.remove(page.pageIndex))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("loading text ");
			sb.append(page.pageIndex);
		}
		loadedPages.add(page.pageIndex);
	}


	private void updateTileStates()
	{
		int top = getScrollY() - getPreloadedScrollHeight();
		int bottom = top + getHeight() + getPreloadedScrollHeight() * 2;
		for (int index = firstVisiblePage; index <= lastVisiblePage; ++index)
		{
			ReflowPage page = pages.get(index);
			int y = 0;
			// y is the page-relative top of the window: firstPageOffset on the first page and 0 on
			// every later page.
			if (index == firstVisiblePage)
				y = firstPageOffset;
			if (page.reflowPrint != null)
			{
				if (page.tiles != null)
				{
					int firstVisible = y / page.tileHeight;
					// Example: tileHeight 512, y 1300 and a window 2000 tall give firstVisible 2
					// and lastVisible 7, so tiles 2 to 6 are shown and the rest hidden.
					int lastVisible = (y + bottom - top) / page.tileHeight + 1;

					int i = 0;
					for (; i < firstVisible && i < page.tiles.length; ++i)
						page.tiles[i].hide();

					for (i = Math.max(firstVisible, 0); i < lastVisible && i < page.tiles.length; ++i)
						page.tiles[i].show();

					for(; i < page.tiles.length; ++i)
						page.tiles[i].hide();
				}
			}
		}
	}

	private void reflowPage(ReflowPage page)
		throws PDFError
	{
		// Read before layout, since the current page depends on the heights that layout changes.
		int currentPage = getCurrentPage();
		float oldPageHeight = page.height;
		// Lays out at pixels per point, scale * density, for the full view width.
		page.layout(scale * density, getWidth());

		// When a page above the current one changes height, scroll moves by the rounded difference
		// so the current page does not jump. Example: a growth of 300.4 moves it 300.
		int scrollDelta = (int) (page.height - oldPageHeight + 0.5f);
		if (scrollDelta != 0 && page.pageIndex < currentPage)
		{
			setScrollY(getScrollY() + scrollDelta);
		}

		// Uses the exact float difference, so rounding does not build up in the scroll range.
		totalHeight += page.height - oldPageHeight;
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateVisiblePages();
		// Line breaks depend on width, so only a width change, or a waiting scroll whose pages
		// were never laid out, reflows; a height-only change does not.
		if (pendingScrollPage >= 0 || w != oldw)
			reflowAllPages();
		if (pendingScrollPage >= 0)
		{
			scrollToPage(pendingScrollPage);
			pendingScrollPage = -1;
		}
	}


	@Override
	public final void scrollToPage(int index)
	{
		getScroller().abortAnimation();
		// Line -1 targets the page top; the offset only matters when a line is given.
		scrollToPosition(index, -1, getHeight() / 2);
	}


	private void scrollToPosition(int page, int ln, int offset)
	{
		// Without a size, the page is remembered and onSizeChanged performs the scroll later.
		if (getWidth() == 0 || getHeight() == 0)
		{
			pendingScrollPage = page;
			return;
		}
		if (pages.isEmpty())
			return;

		// Content shorter than the view stays pinned at the top.
		if (computeVerticalScrollRange() < getHeight())
		{
			scrollTo(0, 0);
			return;
		}

		int x = getScrollX();

		// Page indices past the end target the last page.
		int lastPage = page >= pages.size() ? pages.size() - 1 : page;

		float y = 0;
		for (int i = 0; i < lastPage; ++i)
		{
			ReflowPage p = pages.get(i);
			y += p.height + getPageMargin();
		}
		int y0 = (int) (y + 0.5f);
		// Turns the character offset into its line in the new layout and places that line offset
		// pixels below the view top.
		if (ln >= 0 && page < pages.size())
		{
			ReflowPage p = pages.get(page);
			int lni = p.reflowPrint.getLineIndexByChar(ln);
			y = p.reflowPrint.getLineY(lni);
			StringBuilder sb = new StringBuilder();
			sb.append("line ");
			sb.append(lni);
			sb.append(" ");
			sb.append(y);
			y0 += y - offset;
		}
		{
			StringBuilder sb = new StringBuilder();
			sb.append("scrollToPage ");
			sb.append(page);
			sb.append(" ");
			sb.append(y0);
		}

		// Clamps into the scroll range. Example: range 10000, height 1000 and y0 9500 scroll to
		// 9000.
		int minY = 0;
		int y1 = computeVerticalScrollRange() - getHeight();
		if (y1 < 0)
			y1 = minY = getScrollY();
		scrollTo(x, Math.max(minY, Math.min(y0, y1)));
	}


	/**
	 * @return The currently visible page.
	 */
	public int getCurrentPage()
	{
		int pageIndex = firstVisiblePage;
		// y starts at firstVisiblePage's top relative to the view top and advances through page
		// bottoms. The result is the first page whose bottom reaches the view's vertical middle,
		// or the one after when the middle falls in a margin. It can be past lastVisiblePage, so
		// callers check bounds.
		float y = -firstPageOffset - getPreloadedScrollHeight();
		while (pageIndex <= lastVisiblePage && pageIndex < pages.size())
		{
			y += pages.get(pageIndex).getHeight();
			if (y >= getHeight() / 2)
				break;

			y += getPageMargin();
			++pageIndex;
		}
		return pageIndex;
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		int preloadedScrollHeight = getPreloadedScrollHeight();
		int drawBottom = getHeight() + (preloadedScrollHeight << 1);

		int scrollY = getScrollY();
		canvas.save();
		// The canvas arrives shifted by -scrollY; shifting back makes view-relative coordinates,
		// with pageTop starting at the preload window top.
		canvas.translate(0, scrollY);

		viewBounds.set(0, 0, getWidth(), getHeight());
		drawHighlights(canvas, viewBounds);

		// During a zoom gesture the current bitmaps are drawn scaled around the focus; reflow
		// waits until the gesture is committed.
		if (scaleAdjusting)
		{
			canvas.scale(scaleGestureFactor, scaleGestureFactor, focusX, focusY);
		}

		int pageTop = -preloadedScrollHeight;
		// Hit index relative to the current page, reduced by each page's hit count. Example:
		// currentHighlight 3, and a first page with 2 hits makes the second hit on the next page
		// primary.
		int index = currentHighlight;
		for (int i = firstVisiblePage; i <= lastVisiblePage; ++i)
		{
			ReflowPage page = pages.get(i);

			int firstY = 0;
			if (i == firstVisiblePage)
				firstY = firstPageOffset;
			int pageHeight = page.draw(canvas, firstY, pageTop, drawBottom);

			/////highlight////
			pageRect.set(0, 0, getWidth(), getHeight());
			pageMatrix.identity();
			// Maps page text coordinates to view coordinates: x shifted by the padding, y by the
			// page's drawn top minus the part cut off above.
			pageMatrix.translate(bitmapPadding, pageTop - firstY);
			if (!page.highlights.isEmpty())
			{
				Paint paint = new Paint();
				int highlightIndex = 0;
				for (int start : page.highlights)
				{
					if (highlightIndex == index)
						paint.setColor(page.reflowView.getPrimaryHighlightColor());
					else
						paint.setColor(page.reflowView.getSecondaryHighlightColor());
					// Moves the text cursor over the hit so its quadrilaterals give the hit's
					// boxes. This overwrites the cursor, which is why the selection below restores
					// its own text selection first.
					page.pdfText.setCursor(start, false);
					page.pdfText.setCursor(start + page.highlightLength, true);
					Path path = new Path();
					for (int k = 0; k < page.pdfText.quadrilaterals(); ++k)
						Utils.addQuadrilateralToPath(path, page.pdfText.getQuadrilateral(k), pageMatrix, pageRect);
					canvas.drawPath(path, paint);
					++highlightIndex;
				}
			}
			index -= page.highlights.size();

			/////selection////
			if (i == selectionPage && selectionCursors != null)
			{
				highlightPaint.setColor(selectionColor);
				selectionPath.reset();
				selectionCursors.selection.restoreTextSelection();
				for (int j = 0; j < page.pdfText.quadrilaterals(); ++j)
				{
					PDFQuadrilateral quad = page.pdfText.getQuadrilateral(j);
					Utils.addQuadrilateralToPath(selectionPath, quad, pageMatrix, pageRect);
				}
				canvas.drawPath(selectionPath, highlightPaint);
			}

			// Stops once a page starts below the draw area.
			pageTop += pageHeight + getPageMargin();
			if (pageTop >= drawBottom)
				break;
		}
		canvas.restore();
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		// The visible range and tiles are recomputed on every scroll change.
		updateVisiblePages();
		if (scrollChangeListener != null)
			scrollChangeListener.onViewChanged(this);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean click = false;
		boolean contextClick = false;
		int action = event.getActionMasked();
		boolean mouse = Utils.isMouseEvent(event);
		// Mouse clicks are judged by buttons; touch input leaves both flags false.
		int buttons = (action == MotionEvent.ACTION_UP ? buttonState : event.getButtonState());
		if (mouse)
		{
			click = (buttons & MotionEvent.BUTTON_PRIMARY) != 0;
			contextClick = (buttons & MotionEvent.BUTTON_SECONDARY) != 0;
		}

		// A primary mouse press with no selection starts one at the pointer in context mode, with
		// no hit test or menu.
		if (click && action == MotionEvent.ACTION_DOWN && selectionCursors == null)
			selectAt(event.getX(), event.getY() + getScrollY(), true);

		if (selectionCursors != null)
		{
			float pageTop = getPageTop(selectionPage);
			selectionCursors.setOffset(0, 0);
			// Selection handles get the event first. Touch events they use, and every event while
			// a handle is being dragged, end here.
			if (selectionCursors.onTouch(event, bitmapPadding, getScrollY() - pageTop, this, this, false, -1) && !mouse)
				return true;
			if (selectionCursors.activeId != -1)
				return true;
		}

		if (action == MotionEvent.ACTION_DOWN)
			buttonState = event.getButtonState();
		// Mouse clicks are not passed on to the scroll and tap detectors.
		if (contextClick || click)
			return true;

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				nestedScrollOffset[0] = 0;
				nestedScrollOffset[1] = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endScrollGesture();
				stopNestedScroll();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second pointer on a mouse source with no button pressed marks a scroll
				// gesture, which Ctrl turns into zoom in onScroll.
				if (mouse && buttons == 0)
					scrollGestureActive = true;
				stopNestedScroll();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				endScrollGesture();
				// One pointer is left after a two-pointer gesture, so ordinary nested scrolling
				// resumes.
				if (event.getPointerCount() == 2)
					startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				break;
		}

		// Compensates for the view moving under the finger during nested scrolling, so the
		// detectors see steady coordinates; the shift is undone before super.
		event.offsetLocation(nestedScrollOffset[0], nestedScrollOffset[1]);
		scaleDetector.onTouchEvent(event);
		// While pinch-zooming, scroll and tap detection are skipped.
		if (scaleDetector.isInProgress())
			return true;
		// Any touch reaching this point stops a running fling.
		getScroller().abortAnimation();
		if (gestureDetector.onTouchEvent(event))
			return true;
		event.offsetLocation(-nestedScrollOffset[0], -nestedScrollOffset[1]);

		return super.onTouchEvent(event);
	}


	private void endScrollGesture()
	{
		// Ending a Ctrl+scroll gesture that changed the zoom commits its preview.
		if (scrollGestureActive)
		{
			scrollGestureActive = false;
			if (scaleAdjusting)
			{
				finishScaleGesture();
			}
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Asks every parent not to intercept this gesture, so parents scroll only through the
		// nested-scroll calls.
		getParent().requestDisallowInterceptTouchEvent(true);
		boolean r = super.dispatchTouchEvent(ev);
		return r;
	}


	public final void onPageTextLoaded(ReflowPage page, Throwable error)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("onPageTextLoaded ");
		sb.append(page.pageIndex);
		if (error != null)
		{
			// A load error is shown and the page keeps its old layout.
			Utils.showError(getContext(), error);
		}
		else
		{
			try
			{
				// recalculate stuff
				reflowPage(page);
				updateVisiblePages();
				notifyTextLoaded(page);
			}
			catch (PDFError ex)
			{
				Utils.showError(getContext(), ex);
			}
		}
	}


	private void notifyTextLoaded(ReflowPage page)
	{
		// Pages outside the range get their search hits and notification later, when
		// updateVisiblePages brings them into view.
		if (page != null && page.pageIndex >= firstVisiblePage && page.pageIndex <= lastVisiblePage)
		{
			page.highlight(highlightedText);
			if (textLoadedListener != null)
				textLoadedListener.onTextLoaded(this, page.pageIndex);
		}
	}


	@Override
	public int computeHorizontalScrollRange()
	{
		// Range equals extent, so there is no horizontal scrolling; onScroll never changes x.
		return getWidth();
	}


	@Override
	public int computeHorizontalScrollExtent()
	{
		return getWidth();
	}


	@Override
	public int computeHorizontalScrollOffset()
	{
		return getScrollX();
	}


	@Override
	public int computeVerticalScrollRange()
	{
		return (int) (totalHeight + 0.5f);
	}


	@Override
	public int computeVerticalScrollExtent()
	{
		return getHeight();
	}


	@Override
	public int computeVerticalScrollOffset()
	{
		return getScrollY();
	}


	@Override
	public final int getCurrentPageNumber()
	{
		return getCurrentPage();
	}


	@Override
	public final void setScaleValue(float scale)
	{
		setScale(scale);
	}


	@Override
	public void setHighlightedText(String text)
	{
		// Repeating the same text does nothing, and empty text is stored as null, which clears the
		// hits.
		if (text != null && text.equals(highlightedText))
			return;

		highlightedText = text;
		if (text != null && text.length() == 0)
			highlightedText = null;

		// Only pages in range are searched now; others are searched when notifyTextLoaded runs for
		// them. currentHighlight is not reset.
		for (int i = firstVisiblePage; i <= lastVisiblePage; ++i)
		{
			ReflowPage page = pages.get(i);
			page.highlight(highlightedText);
		}

		invalidate();
	}


	@Override
	public String getHighlightedText()
	{
		return highlightedText;
	}


	@Override
	public int getHighlightsCount()
	{
		int highlightCount = 0;
		// Counts only pages in range, matching what currentHighlight indexes.
		for (int i = firstVisiblePage; i <= lastVisiblePage; ++i)
		{
			ReflowPage page = pages.get(i);
			highlightCount += page.highlights.size();
		}
		return highlightCount;
	}


	@Override
	public void setCurrentHighlight(int index)
	{
		currentHighlight = index;
		invalidate();
		// A negative index removes the emphasis without scrolling.
		if (currentHighlight < 0)
			return;

		// y is each page's top relative to the view top as the loop advances.
		int y = -firstPageOffset - getPreloadedScrollHeight();

		for (int i = firstVisiblePage; i <= lastVisiblePage; ++i)
		{
			ReflowPage page = pages.get(i);

			if (index < page.highlights.size())
			{
				int ln = page.highlights.get(index);
				page.pdfText.setCursor(ln, false);
				page.pdfText.setCursor(ln + highlightedText.length(), true);
				PDFRect rect = new PDFRect();
				for (int j = 0; j < page.pdfText.quadrilaterals(); ++j)
				{
					PDFQuadrilateral q = page.pdfText.getQuadrilateral(j);
					rect.union(q.getBoundingBox());
				}
				// Hits above the view scroll so their bottom meets the top edge; hits below scroll
				// so their top meets the bottom edge. Example: top 1300 in a 1000-tall view
				// scrolls by 300.
				rect.offset(0, y);
				if (rect.bottom() < 0)
					scrollBy(0, (int) (rect.bottom() + 0.5f));
				else if (rect.top() > getHeight())
					scrollBy(0, (int) (rect.top() - getHeight() + 0.5f));
				break;
			}
			y += page.getHeight() + getPageMargin();
			index -= page.highlights.size();
		}
	}


	@Override
	public final void selectText(int from, int to, int pageIndex, boolean showMenu)
	{
		clearSelection();

		// The page's text must be loaded; the selection is built over it.
		PDFText pdfText = pages.get(pageIndex).pdfText;
		selectionPage = pageIndex;
		SelectionHandles selection = new SelectionHandles(pdfText);
		selection.select(from, to);
		selectionCursors = new SelectionCursors(selection);
		selectionCursors.setSelectionListener(this);
		selectionCursors.attach(this);

		// Sets the text cursor to the selection so the quadrilaterals drawn and measured later
		// cover it.
		pdfText.setCursor(from, false);
		pdfText.setCursor(to, true);

		contextMenuVisible = showMenu;
		if (showMenu)
			setContextMenuVisibility(true);

		requestLayout();
	}


	/**
	 * Finds the text offset right after the line break preceding the text at the top of the view
	 * on the same line, or else right after the next line break.
	 */
	@Override
	public final int getPageOffsetInHighlights(int pageIndex)
	{
		// y becomes the target page's top in content coordinates, so scrollY - y is the view top
		// in page coordinates.
		int y = 0;
		for (int i = 0; i < pageIndex; ++i)
			y += pages.get(i).height + getPageMargin();

		PDFText pdfText = pages.get(pageIndex).pdfText;

		int point = pdfText.getTextOffset(0, 0 + getScrollY() - y, false);
		String fullText = pdfText.extractText(0, pdfText.length(), null);
		int line = pdfText.getLineIndex(point);
		if (point == 0)
			return 0;
		// Walks back along the same line looking for a line break. Example: if index 2 holds '\n'
		// and is on the same line as point 4, the result is 3. Reaching index 0 returns 0.
		for (int i = point; i >= 0 && line == pdfText.getLineIndex(i); --i)
		{
			if (fullText.charAt(i) == '\n')
				return i + 1;
			if (i == 0)
				return 0;
		}

		// When the line has no break before the point, the result is the character after the next
		// break, or the last index if none follows.
		for (; point < fullText.length() - 1; ++point)
		{
			if (fullText.charAt(point) == '\n')
			{
				++point;
				break;
			}
		}
		return point;
	}


	@Override
	public int getCurrentlyVisiblePage()
	{
		// Unlike getCurrentPage, this returns the page whose bottom plus margin first reaches the
		// view top, or pages.size() when none does.
		int y = 0;
		int i = 0;
		for (; i < pages.size(); ++i)
		{
			y += pages.get(i).height + getPageMargin();
			if (y >= getScrollY())
				break;
		}
		return i;
	}


	@Override
	public int getSelectionViewPage()
	{
		return selectionPage;
	}


	@Override
	public final void scrollToSelectionEnd(int bottomMargin)
	{
		PDFRect rect = new PDFRect();
		// y is the selected page's top relative to the view top; the quadrilaterals are those of
		// the text cursor, which covers the selection.
		int y = -firstPageOffset - getPreloadedScrollHeight();
		for (int i = firstVisiblePage; i < selectionPage; ++i)
			y += pages.get(i).getHeight() + getPageMargin();

		ReflowPage page = pages.get(selectionPage);
		for (int j = 0; j < page.pdfText.quadrilaterals(); ++j)
		{
			PDFQuadrilateral q = page.pdfText.getQuadrilateral(j);
			rect.union(q.getBoundingBox());
		}
		rect.offset(0, y);
		// bottomMargin reserves space at the bottom. Example: height 1000, margin 200 and top 900
		// scroll by 100, leaving the top at 800.
		if (rect.bottom() < 0)
			scrollBy(0, (int) (rect.bottom() + 0.5f));
		else if (rect.top() > getHeight() - bottomMargin)
			scrollBy(0, (int) (rect.top() - getHeight() + 0.5f + bottomMargin));
	}


	@Override
	public final int getCurrentHighlight()
	{
		return currentHighlight;
	}


	@Override
	public final int getVisiblePageIndex()
	{
		return getCurrentPage();
	}


	@Override
	public final int getVisiblePageCount()
	{
		// Counts the preloaded pages as well as those on screen.
		return lastVisiblePage - firstVisiblePage + 1;
	}


	@Override
	public final int getFirstVisiblePage()
	{
		return firstVisiblePage;
	}


	@Override
	public final int getPageHighlightCount(int page)
	{
		// Pages outside the range report 0 even if they still hold hits.
		if (page >= firstVisiblePage && page <= lastVisiblePage)
			return pages.get(page).highlights.size();
		return 0;
	}


	public int getPrimaryHighlightColor()
	{
		return primaryHighlightColor;
	}


	public int getSecondaryHighlightColor()
	{
		return secondaryHighlightColor;
	}


	public void setOnTextLoadedListener(TextLoadedListener listener)
	{
		textLoadedListener = listener;
	}


	public void setOnPageReflowTextLoadedListener(PageReflowListener listener)
	{
		pageReflowListener = listener;
	}


	public void setOnContextMenuListener(ContextMenuListener listener)
	{
		contextMenuListener = listener;
	}


	@Override
	public void setOnScrollChangeListener(ScrollChangeListener listener)
	{
		scrollChangeListener = listener;
	}


	private void setContextMenuVisibility(boolean visible)
	{
		// Does nothing when there is no selection.
		if (selectionCursors != null)
			selectionCursors.showMenu(this, null, visible);
	}


	@Override
	public final void hideSelectionMenu()
	{
		setContextMenuVisibility(false);
	}


	@Override
	public final void onSelectionIdle()
	{
		// Reopens the menu after handle movement stops when the cursors ask for it.
		if (selectionCursors.showMenuOnIdle)
			setContextMenuVisibility(true);
	}


	@Override
	public final boolean onSelectionAction(boolean copy, Point pos)
	{
		final ContextMenuListener listener = contextMenuListener;
		// Returns false when no listener is set, so the action goes unhandled.
		if (listener != null)
			return listener.onShowContextMenu(ContextMenuType.REFLOW_SELECTION, copy, pos);
		return false;
	}


	public SelectionCursors getSelectionCursors()
	{
		return selectionCursors;
	}


	public int getMinPageHeight()
	{
		return minPageHeight;
	}


	public Drawable getPageBackground()
	{
		return nightMode ? pageBackgroundNight : pageBackground;
	}


	protected final void finishScaleGesture()
	{
		doubleTapScaling = false;
		scaleAdjusting = false;
		// Commits the preview: committed scale times gesture factor, for example 1.0 * 1.5 = 1.5.
		// The factor is reset first so drawing after the reflow is unscaled, and the zoom is
		// anchored at the gesture focus.
		float scale = this.scale * scaleGestureFactor;
		scaleGestureFactor = 1;
		applyScale(scale, (int) focusY);
	}


	public interface PageReflowListener
	{
		void onPageReflowed(BasePDFView pdfView, int page);
	}


	/////////////////////////// unsupported //////////////////////////////

	@Override
	public void setScaleMode(ScaleMode scaleMode)
	{
		// Editing, annotation, form and page-geometry calls of the base view throw here, so
		// callers have to avoid them on this view.
		throw new UnsupportedOperationException();
	}


	@Override
	public void setNightMode(boolean nightMode)
	{
		// Redraws only on an actual change; getPageBackground picks the drawable by this flag.
		if (this.nightMode != nightMode)
		{
			this.nightMode = nightMode;
			invalidate();
		}
	}


	@Override
	public final boolean isNightMode()
	{
		return nightMode;
	}


	@Override
	public final void setEditingEnabled(boolean enabled)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void setEditorState(EditorState state)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public EditorState getEditorState()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void setPageSizeProvider(PageSizeProvider pageSizeProvider)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void setAnnotationMode(boolean annotationMode)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void insertPages(PDFDocument src, int srcFromPage, int srcToPage)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final boolean deleteAnnotation(int pageIndex, PDFObjectIdentifier annotationId)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void editAnnotation(VisiblePage page, Annotation annotation, boolean editable)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void setFormField(PDFFormField field, boolean value)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void onSelectionCleared()
	{

	}


	@Override
	public void setOnStateChangeListener(StateChangeListener listener)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void resetSelection()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public SelectionHandles getSelection()
	{
		// Null when nothing is selected.
		return selectionCursors != null ? selectionCursors.selection : null;
	}


	@Override
	public final void setJsEngine(JSEngine engine)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public SelectionOverlay getTextSelectionView()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final PageInfo getPageInfo(int pageIndex)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void goToDestination(PDFDestination dest)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public BasePDFView.PageSizeProvider getPageSizeProvider()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final boolean hasAnnotationEditor()
	{
		return false;
	}


	@Override
	public final void cancelAnnotationEdit()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final boolean addAnnotation(Class<? extends Annotation> annotationType, int pageIndex, int flags, String text)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final boolean addMarkupAnnotation(Class<? extends Annotation> annotationType, String contents)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void refresh()
	{

	}


	@Override
	public final void onSelectionStarted()
	{

	}


	@Override
	public final void onSelectionFinished()
	{

	}


	@Override
	public final int getPageCount()
	{
		// Throws even though pages holds one entry per page; the count has to come from the
		// document.
		throw new UnsupportedOperationException();
	}


	@Override
	public final float getPageWidth(int pageIndex)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final float getPageHeight(int pageIndex)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final float getPageScale(int pageIndex)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final void setAnnotationSelected(Annotation annotation, boolean selected)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public EditParams getRequestedEditParams()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void setOnSizeChangedListener(SizeChangedListener listener)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public DefaultAnnotationProperties getAnnotProps()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public AnnotationEditor getAnnotationEditor()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void setAnnotPropsProvider(DefaultAnnotationProperties.AnnotPropsProvider annotPropsProvider)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public final boolean isEditable()
	{
		return false;
	}


	protected GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		// Reused output arrays for the nested-scroll calls on every scroll step.
		private int[] consumed = new int[2];
		private int[] offsetInWindow = new int[2];


		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public final boolean onDown(MotionEvent event)
		{
			lastTouchY = event.getY();
			// A new gesture starts from the committed scale. Returning true makes the detector
			// follow the rest of the gesture.
			scaleGestureFactor = 1.0f;
			return true;
		}


		@Override
		public final boolean onSingleTapConfirmed(MotionEvent event)
		{
			// Only a tap that is not part of a double tap clears the selection and performs the
			// click.
			clearSelection();

			return performClick();
		}


		@Override
		public final boolean onDoubleTapEvent(MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Returns false so a drag after this down can become a quick-scale gesture, which
				// clears the flag in onScaleBegin.
				doubleTapPending = true;
				return false;
			}

			if (event.getAction() == MotionEvent.ACTION_UP && doubleTapPending)
			{
				doubleTapPending = false;
				int focusY = (int) event.getY();

				getScroller().stop();

				// Finds the first preset above the current scale and then the nearer of it and its
				// predecessor; the next preset in the array becomes the new scale. Example with
				// presets 1.0, 1.5, 2.0, 3.0: scale 1.6 picks 1.5 and moves to 2.0, scale 3.0
				// wraps to 1.0, and scale 0.8 goes to 1.5.
				int scalePercentIndex = 0;
				for (; scalePercentIndex < scalePercents.length; ++scalePercentIndex)
				{
					if (scale < scalePercents[scalePercentIndex])
						break;
				}
				if (scalePercentIndex >= scalePercents.length)
				{
					scalePercentIndex = scalePercents.length - 1;
				}
				else if (scalePercentIndex > 0)
				{
					float d1 = Math.abs(scale - scalePercents[scalePercentIndex - 1]);
					float d2 = Math.abs(scale - scalePercents[scalePercentIndex]);
					scalePercentIndex = d1 < d2 ? scalePercentIndex - 1 : scalePercentIndex;
				}
				int next = (scalePercentIndex + 1) % scalePercents.length;
				applyScale(scalePercents[next], focusY);
				return true;
			}
			return false;
		}


		@Override
		public final void onLongPress(MotionEvent event)
		{
			// A long press during a double tap or quick scale must not start a selection.
			if (doubleTapPending || doubleTapScaling)
				return;

			float x = event.getX();
			// Converted to content coordinates, as selectAt expects.
			float y = event.getY() + getScrollY();
			selectAt(x, y, false);
		}


		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
		{
			// With Ctrl held during a mouse-source scroll gesture, vertical movement zooms instead
			// of scrolling, anchored at where the gesture began.
			if (scrollGestureActive && (event2.getMetaState() & KeyEvent.META_CTRL_MASK) != 0)
			{
				focusX = event1.getX();
				focusY = event1.getY();

				float sf = applyScaleFactorForScroll(scale * scaleGestureFactor * 100, event2.getY());
				StringBuilder sb = new StringBuilder();
				sb.append("chrome scale ");
				sb.append(sf);
				sb.append(" ");
				sb.append(scaleGestureFactor);

				if (sf >= 0)
				{
					// The target percent is clamped to the zoom limits and stored as a factor over
					// the committed scale. Example: scale 1.0, max 4 and sf 500 give factor 4.
					scaleGestureFactor = Math.max(minScale, Math.min(sf / 100, maxScale)) / scale;
					scaleAdjusting = true;

					if (scrollChangeListener != null)
						scrollChangeListener.onViewChanged(PDFReflowView.this);
					invalidate();
				}
				return true;
			}
			int dx = Math.round(distanceX);
			int dy = Math.round(distanceY);
			// The parent scrolls first; only what it leaves is applied here, and its move of this
			// view is added to the touch offset.
			if (dispatchNestedPreScrollCompat(dx, dy, consumed, offsetInWindow))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("dispatchNestedPreScroll(");
				sb.append(dx);
				sb.append(", ");
				sb.append(dy);
				sb.append(") dxConummed= ");
				sb.append(consumed[0]);
				sb.append(" dyConummed= ");
				sb.append(consumed[1]);

				sb = new StringBuilder();
				sb.append("offsetInWidow[ ");
				sb.append(offsetInWindow[0]).append(", ").append(offsetInWindow[1]).append("]");
				dx -= consumed[0];
				dy -= consumed[1];

				nestedScrollOffset[0] += offsetInWindow[0];
				nestedScrollOffset[1] += offsetInWindow[1];
			}
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			int x = getScrollX();
			int maxX = computeHorizontalScrollRange() - getWidth();
			// Each axis moves only when it has scroll range; the horizontal range is always zero
			// here.
			if (maxX > 0)
				x = UtilsSE.getUnsigned(x + dx, maxX);
			int y = getScrollY();
			int maxY = computeVerticalScrollRange() - getHeight();
			if (maxY > 0)
				y = UtilsSE.getUnsigned(y + dy, maxY);
			if (x != getScrollX() || y != getScrollY())
			{
				scrollTo(x, y);
			}
			// The part that did not move this view, such as dy 50 at the bottom edge, goes to the
			// parent as unconsumed.
			int consumedX = x - scrollX;
			int consumedY = y - scrollY;
			int unconsumedX = scrollX + dx - x;
			int unconsumedY = scrollY + dy - y;
			dispatchNestedScrollCompat(consumedX, consumedY, unconsumedX, unconsumedY, offsetInWindow);

			nestedScrollOffset[0] += offsetInWindow[0];
			nestedScrollOffset[1] += offsetInWindow[1];
			return true;
		}


		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent event2, float velocityX, float velocityY)
		{
			// Nested-fling velocities point in scroll direction, opposite to the finger velocity,
			// hence the negation. The parent may take the whole fling first.
			if (dispatchNestedPreFling(-velocityX, -velocityY))
				return true;
			getScroller().fling(velocityX, velocityY);
			dispatchNestedFling(-velocityX, -velocityY, true);
			return true;
		}
	};
	protected ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
	{
		@Override
		public final boolean onScale(ScaleGestureDetector detector)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("on scale ");
			sb.append(detector.getScaleFactor());
			sb.append(" ");
			sb.append(detector.getPreviousSpan());
			sb.append(" ");
			sb.append(detector.getCurrentSpan());

			// The accumulated factor is clamped so the combined zoom stays within the limits.
			// Example: scale 2, max 4 and a factor reaching 2.5 becomes 2.
			scaleGestureFactor *= detector.getScaleFactor();
			float scale = Math.min(Math.max(scaleGestureFactor * PDFReflowView.this.scale, minScale), maxScale);

			scaleGestureFactor = scale / PDFReflowView.this.scale;
			PDFReflowView.this.focusX = detector.getFocusX();
			PDFReflowView.this.focusY = detector.getFocusY();

			if (scrollChangeListener != null)
				scrollChangeListener.onViewChanged(PDFReflowView.this);

			if (zoomListener != null)
				zoomListener.onZoomChanged();

			// Redraws the scaled preview; reflow waits for onScaleEnd.
			invalidate();

			return true;
		}


		@Override
		public final boolean onScaleBegin(ScaleGestureDetector detector)
		{
			getScroller().stop();
			clearSelection();
			// A scale that starts right after a second tap is a quick scale, so the double-tap
			// preset step is cancelled and long presses are suppressed.
			if (doubleTapPending)
			{
				doubleTapPending = false;
				doubleTapScaling = true;
			}
			else
				doubleTapScaling = false;
			scaleAdjusting = true;

			return true;
		}


		@Override
		public final void onScaleEnd(ScaleGestureDetector detector)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("onScaleEnd ");
			sb.append(scaleGestureFactor);
			PDFReflowView.this.focusX = detector.getFocusX();
			PDFReflowView.this.focusY = detector.getFocusY();

			// Commits the zoom at the final focus point.
			finishScaleGesture();
		}
	};
	/**
	 * Reused in onDraw for each page, to map text quadrilaterals to view coordinates.
	 */
	private PDFMatrix pageMatrix = new PDFMatrix();
	/**
	 * Zoom preview multiplier over scale. It is reset to 1 at the start of every gesture and after
	 * each commit.
	 */
	private float scaleGestureFactor = 1.0f;
	boolean nightMode;

	/**
	 * Reused rectangle of view bounds passed to drawHighlights on each draw.
	 */
	RectF viewBounds = new RectF();
}
