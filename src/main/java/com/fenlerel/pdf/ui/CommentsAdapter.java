/*
 * Reads the document's markup annotations page by page and flattens them into one list for a
 * ListView. Page indices wait in pending; at most one LoadPageTask, held in task, reads a page on
 * the BackgroundTasks worker, and its onRequestFinished, posted to the main thread, merges the
 * page and starts the next read. Merged pages are kept sorted in loaded and copied into items,
 * which backs the adapter's positions. Calling release stops the chain: the queue is cleared and a
 * finishing task is ignored.
 */
package com.fenlerel.pdf.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The comments (markup annotations) of a document, page by page. Pages are read in the
 * background, priority pages (the ones the user looks at) first; a page is read again when its
 * annotations change.
 */
public class CommentsAdapter extends BaseAdapter
{
    /** A page of the document as the list knows it. */
    public static final class Page
    {
        public final int pageIndex;
        /**
         * Filled by LoadPageTask on the worker thread, and only read once the page reaches
         * onPageLoaded on the main thread.
         */
        final List<CommentItem> comments = new ArrayList<CommentItem>();

        Page(int pageIndex)
        {
            this.pageIndex = pageIndex;
        }
    }

    /** One comment: its page, annotation id, kind and text. */
    public static final class CommentItem
    {
        public final Page page;
        public final PDFObjectIdentifier comment;
        public final Class<? extends Annotation> annotationClass;
        public final String text;
        public final String author;

        CommentItem(Page page, Annotation annotation)
        {
            this.page = page;
            this.comment = annotation.getId();
            this.annotationClass = annotation.getClass();
            this.text = annotation.getContents();
            // Values are copied while the page is open, so the list holds no Annotation; author is
            // the markup title, or null for other kinds.
            this.author = annotation instanceof MarkupAnnotation ? ((MarkupAnnotation) annotation).getTitle() : null;
        }
    }

    /**
     * Each call to addPriorityPage appends a new Page here, even for an index already listed.
     */
    public final ArrayList<Page> priorityPages = new ArrayList<Page>();
    private final PDFDocument document;
    private final List<Page> loaded = new ArrayList<Page>();
    private final List<Integer> pending = new ArrayList<Integer>();
    private final List<CommentItem> items = new ArrayList<CommentItem>();
    private LoadPageTask task;
    private boolean released;

    public CommentsAdapter(PDFDocument document)
    {
        this.document = document;
        // Every page index is queued in order and the first read starts at once; a document with
        // no pages queues nothing and starts no task.
        for (int i = 0; i < document.pageCount(); i++)
            pending.add(i);
        loadNext();
    }

    /** Reads this page before the others still waiting. */
    public final void addPriorityPage(int pageIndex)
    {
        priorityPages.add(new Page(pageIndex));
        // Integer.valueOf makes this remove(Object), which removes by value: with pending [5, 2,
        // 7], removing 2 leaves [5, 7], where remove(2) would drop 7. A page already read or being
        // read is not queued again, and no read starts here because, while pages wait, the running
        // read's end calls loadNext.
        if (pending.remove(Integer.valueOf(pageIndex)))
            pending.add(0, pageIndex);
    }

    /** The annotations of the page changed: it is read again. */
    public final void reloadPage(int pageIndex)
    {
        if (released)
            return;
        // The page goes to the front even if it is being read now, so a second read picks up the
        // change; a read only starts here when none is running.
        pending.remove(Integer.valueOf(pageIndex));
        pending.add(0, pageIndex);
        if (task == null)
            loadNext();
    }

    /** Stops reading; the adapter is no longer used. */
    public final void release()
    {
        released = true;
        pending.clear();
        // With task null, the cancelled task's onRequestFinished, which BackgroundTasks still
        // posts, returns at its first check, so nothing more is loaded.
        BackgroundTasks.cancel(task);
        task = null;
    }

    private void loadNext()
    {
        if (released || pending.isEmpty())
            return;
        // remove(int) takes the front index, which is unboxed for the task.
        task = new LoadPageTask(pending.remove(0));
        BackgroundTasks.execute(task);
    }

    private void onPageLoaded(Page page)
    {
        // A reread page replaces its earlier copy, and sorting keeps document order although
        // priority and reread pages arrive out of order: page 7 read before page 1 still lists 1
        // first. The flat items list is then rebuilt so positions match getComment.
        for (int i = loaded.size() - 1; i >= 0; i--)
            if (loaded.get(i).pageIndex == page.pageIndex)
                loaded.remove(i);
        loaded.add(page);
        Collections.sort(loaded, new Comparator<Page>()
        {
            @Override
            public int compare(Page a, Page b)
            {
                return a.pageIndex - b.pageIndex;
            }
        });
        items.clear();
        for (Page p : loaded)
            items.addAll(p.comments);
        notifyDataSetChanged();
    }

    private final class LoadPageTask extends BackgroundTasks.DocumentTask
    {
        final Page page;

        LoadPageTask(int pageIndex)
        {
            super(CommentsAdapter.this.document);
            page = new Page(pageIndex);
        }

        @Override
        public void doInBackground() throws Exception
        {
            PDFPage pdfPage = new PDFPage(document);
            // A page with no markup annotations gives an empty Page, which still replaces an older
            // copy when merged.
            pdfPage.open(page.pageIndex);
            for (int i = 0; i < pdfPage.getAnnotationsCount(); i++)
            {
                Annotation annotation = pdfPage.getAnnotation(i);
                if (annotation instanceof MarkupAnnotation)
                    page.comments.add(new CommentItem(page, annotation));
            }
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            // A task that is no longer current, such as one cancelled by release, is ignored and
            // starts nothing.
            if (task != this)
                return;
            task = null;
            if (error != null)
                Log.w("CommentsAdapter", "Could not read the annotations of page " + page.pageIndex, error);
            // A failed or cancelled read keeps the page's earlier comments, and the queue moves on
            // to the next page either way.
            if (!isCancelled() && error == null)
                onPageLoaded(page);
            loadNext();
        }
    }

    public final CommentItem getComment(int position)
    {
        return items.get(position);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change whenever a page is merged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_comments_list_item, parent, false);
        CommentItem item = items.get(position);
        // Missing or empty text shows the placeholder string; page numbers are shown one-based,
        // and a non-empty author goes before the page, as in "author, page".
        String text = item.text != null && item.text.length() > 0 ? item.text
                : parent.getContext().getString(R.string.pdf_comment_no_text);
        ((TextView) view.findViewById(R.id.text)).setText(text);
        String page = parent.getContext().getString(R.string.pdf_comment_page, item.page.pageIndex + 1);
        ((TextView) view.findViewById(R.id.details)).setText(item.author != null && item.author.length() > 0 ? item.author + ", " + page : page);
        return view;
    }
}
