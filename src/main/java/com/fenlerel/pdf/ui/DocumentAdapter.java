/*
 * Maps pager positions to document pages by view mode and builds a fragment per position, passing
 * it the mode and the item's first page as arguments. setPrimaryItem records the fragment now
 * shown, and both the fragment getters and the nested SearchController rely on it.
 * SearchController runs a background task that scans pages one at a time, from the last match or
 * else the view's current page. On a hit it remembers the page and text offset, so the next start
 * continues after it.
 */
package com.fenlerel.pdf.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.ui.reflow.PDFReflowView;
import com.fenlerel.pdf.ui.reflow.ReflowFragment;

/**
 * The pages of the document pager in a view mode: one item showing all pages (continuous, reflow),
 * an item per page, or per two pages (with or without a title page alone first).
 */
public abstract class DocumentAdapter extends FragmentStatePagerAdapter
{
    /**
     * CONTINUOUS and REFLOW give a single item that starts at page 0; the other modes split the
     * pages into items.
     */
    public enum EViewMode
    {
        CONTINUOUS, SINGLE_PAGE, DOUBLE_PAGE, DOUBLE_PAGE_WITH_TITLE, REFLOW
    }

    protected final PDFDocument document;
    protected final EViewMode viewMode;
    private Fragment current;
    private SearchController searchController;

    public DocumentAdapter(FragmentManager fm, PDFDocument document, EViewMode viewMode)
    {
        super(fm);
        this.document = document;
        this.viewMode = viewMode;
    }

    /** A new fragment of the mode's kind (reflow or pages). */
    public abstract Fragment createFragment();

    public final EViewMode getViewMode()
    {
        return viewMode;
    }

    /** The first page of the item. */
    public final int getFirstPage(int position)
    {
        // With DOUBLE_PAGE, position 2 starts at page 4. DOUBLE_PAGE_WITH_TITLE keeps page 0 alone
        // and pairs pages 1 and 2 as position 1, so position 2 starts at page 3.
        switch (viewMode)
        {
            case SINGLE_PAGE:
                return position;
            case DOUBLE_PAGE:
                return position * 2;
            case DOUBLE_PAGE_WITH_TITLE:
                return position == 0 ? 0 : position * 2 - 1;
            default:
                return 0;
        }
    }

    @Override
    public int getCount()
    {
        if (document == null)
            return 0;
        int pages = document.pageCount();
        switch (viewMode)
        {
            case SINGLE_PAGE:
                return pages;
            case DOUBLE_PAGE:
                // Rounds up so an odd last page gets an item of its own: 5 pages give 3 items,
                // starting at 0, 2 and 4.
                return (pages + 1) / 2;
            case DOUBLE_PAGE_WITH_TITLE:
                // The title page plus the pairs after it: 4 pages give 3 items (0; 1-2; 3), and 5
                // pages also give 3 (0; 1-2; 3-4).
                return pages / 2 + 1;
            default:
                return 1;
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = createFragment();
        fragment.setArguments(PageFragment.arguments(viewMode, getFirstPage(position)));
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);
        // Recorded on every change of the shown item. Until the pager first calls this, current is
        // null, the getters below return null and start() does nothing.
        current = (Fragment) object;
    }

    public final PageFragment getPageFragment()
    {
        return current instanceof PageFragment ? (PageFragment) current : null;
    }

    public final ReflowFragment getReflowFragment()
    {
        return current instanceof ReflowFragment ? (ReflowFragment) current : null;
    }

    public final SearchController getSearchController()
    {
        // Made lazily, once per adapter, so the last match position survives between searches.
        if (searchController == null)
            searchController = new SearchController();
        return searchController;
    }

    /**
     * Finds the host's search text from the shown match on, page by page in the host's direction,
     * and shows the next match; the host is told whether one was found.
     */
    public final class SearchController
    {
        private SearchTask task;
        /**
         * Page and offset of the last match shown; -1 until one is found, and reset when the
         * search text changes.
         */
        private int page = -1;
        private int offset = -1;
        private String text;

        public void start()
        {
            // Any running task is cancelled first, so only one search runs and a late result from
            // an older one is dropped in onRequestFinished.
            stop();
            DocumentActivity host = null;
            Fragment shown = current;
            if (shown != null)
                host = Utils.getDocumentActivity(shown.getActivity());
            if (host == null || host.getSearchText() == null || document == null)
                return;
            BasePDFView view = shown instanceof PageFragment ? ((PageFragment) shown).pdfView
                    : shown instanceof ReflowFragment ? ((ReflowFragment) shown).reflowView : null;
            if (view == null)
                return;
            // A new text restarts from the view's current page and highlights the new matches; the
            // same text continues from the last match.
            if (!host.getSearchText().equals(text))
            {
                text = host.getSearchText();
                page = -1;
                offset = -1;
                view.setHighlightedText(text);
            }
            boolean forward = host.getSearchDirection() != DocumentActivity.SearchDirection.BACKWORD;
            // Continues on the page of the last match; with none, starts from the page the view
            // shows.
            int fromPage = page >= 0 ? page : view instanceof PDFView ? ((PDFView) view).getCurrentPage() : ((PDFReflowView) view).getCurrentPage();
            task = new SearchTask(host, view, text, forward, fromPage, page >= 0 ? offset : -1);
            BackgroundTasks.execute(task);
        }

        public void stop()
        {
            BackgroundTasks.cancel(task);
            task = null;
        }

        private final class SearchTask extends BackgroundTasks.DocumentTask
        {
            final DocumentActivity host;
            final BasePDFView view;
            final String query;
            final boolean forward;
            final int fromPage;
            final int fromOffset;
            int foundPage = -1;
            int foundOffset = -1;

            SearchTask(DocumentActivity host, BasePDFView view, String query, boolean forward, int fromPage, int fromOffset)
            {
                super(DocumentAdapter.this.document);
                this.host = host;
                this.view = view;
                this.query = query;
                this.forward = forward;
                this.fromPage = fromPage;
                this.fromOffset = fromOffset;
            }

            @Override
            public void doInBackground() throws Exception
            {
                // Goes one page at a time and stops at either end of the document or when
                // cancelled. There is no wrap-around, so reaching an end leaves foundPage at -1.
                for (int p = fromPage; p >= 0 && p < document.pageCount() && !isCancelled(); p += forward ? 1 : -1)
                {
                    PDFPage pdfPage = new PDFPage(document);
                    pdfPage.open(p);
                    PDFText text = new PDFText();
                    PDFError.throwError(pdfPage.loadContent(new PDFMatrix(), null, 0, text, 81));
                    PDFPoint min = new PDFPoint(), max = new PDFPoint();
                    pdfPage.getCropBox(min, max);
                    // Text outside the crop box is dropped and the rest is ordered by its position
                    // on the page before searching, so offsets refer to this ordering.
                    text.cullSequences(new PDFRect(min, max));
                    text.reorderSequencesGeographically(new PDFMatrix());
                    int found = -1;
                    // On the starting page a forward search begins one character after the last
                    // match, so that match isn't found again.
                    if (forward)
                        found = text.indexOf(query, p == fromPage && fromOffset >= 0 ? fromOffset + 1 : 0);
                    else
                    {
                        // Backward, the last match that starts before the previous one is kept.
                        // With matches at 10, 40 and 70 and fromOffset 40, the limit is 39 and 10
                        // is found; on other pages the page's last match wins.
                        int limit = p == fromPage && fromOffset >= 0 ? fromOffset - 1 : text.length();
                        for (int at = text.indexOf(query, 0); at >= 0 && at <= limit; at = text.indexOf(query, at + 1))
                            found = at;
                    }
                    if (found >= 0)
                    {
                        foundPage = p;
                        foundOffset = found;
                        return;
                    }
                }
            }

            @Override
            public void onRequestFinished(Throwable error)
            {
                // A task that was stopped, or replaced by a newer start(), reports nothing.
                if (task != this || isCancelled())
                    return;
                task = null;
                if (error != null)
                {
                    host.showError(error);
                    return;
                }
                if (foundPage >= 0)
                {
                    // Stored so the next start() with the same text continues from here. A search
                    // that finds nothing leaves the previous position as it was.
                    page = foundPage;
                    offset = foundOffset;
                    host.goToPage(foundPage);
                    if (view instanceof PDFView)
                        ((PDFView) view).showMatch(foundPage, foundOffset);
                }
                host.onSearchFinished(foundPage >= 0);
            }
        }
    }
}
