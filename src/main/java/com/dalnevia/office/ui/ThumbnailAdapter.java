/*
 * Fills a RecyclerView with page thumbnails: each row shows the page label and a bitmap from a
 * ThumbnailLoader, which renders in the background and pushes each finished bitmap to the holder
 * set as the item's target. Binding registers the holder as that target and recycling unregisters
 * it, so a late render does not land on a row now showing another page. selectedPosition marks the
 * current page's row. A row tap moves the controller to that page and redraws the old and new
 * rows.
 */
package com.dalnevia.office.ui;

import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevia.office.pdf.PdfDocumentController;
import com.dalnevia.office.pdf.R;
import com.fenlerel.pdf.ui.VisiblePage;

/**
 * The pages' thumbnails in the thumbnails panel, the current page marked; a tap goes to the page.
 */
public final class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder>
{
    /** Thumbnails in night mode: light and dark swapped. */
    public static final ColorMatrixColorFilter NIGHT_MODE_FILTER = VisiblePage.grayscaleFilter;

    public final PdfDocumentController controller;
    public final ThumbnailLoader loader;
    public boolean nightMode;
    public Drawable placeholder;
    /**
     * Kept equal to currentPage; both start at the page given to the constructor.
     */
    public int selectedPosition;
    public int currentPage;
    /**
     * Read only when a row is bound, so a change shows once rows are rebound.
     */
    public boolean hasFocus;

    public ThumbnailAdapter(PdfDocumentController controller, int currentPage)
    {
        this.controller = controller;
        this.currentPage = currentPage;
        selectedPosition = currentPage;
        nightMode = controller.isNightMode();
        placeholder = controller.getResources().getDrawable(R.drawable.pdf_thumbnail_placeholder);
        int width = controller.getResources().getDimensionPixelSize(R.dimen.pdf_thumbnail_width);
        // The loader renders each thumbnail at this pixel width; the height follows the page's
        // proportions.
        loader = new ThumbnailLoader(controller, this, width);
    }

    public final class ThumbnailHolder extends RecyclerView.ViewHolder implements ThumbnailLoader.Target, View.OnClickListener
    {
        final ImageView image;
        final TextView label;
        int page;

        ThumbnailHolder(View view)
        {
            super(view);
            image = (ImageView) view.findViewById(R.id.pdf_thumbnail_image);
            label = (TextView) view.findViewById(R.id.pdf_thumbnail_label);
            view.setOnClickListener(this);
        }

        @Override
        public void update(Bitmap bitmap)
        {
            if (bitmap != null)
                image.setImageBitmap(bitmap);
            else
                image.setImageDrawable(placeholder);
            // Set on every update, the placeholder included, so a reused row never keeps the
            // filter of the night mode state it was bound with before.
            image.setColorFilter(nightMode ? NIGHT_MODE_FILTER : null);
        }

        /** Marks the page as the current one (focused: the list has the keyboard's focus). */
        public void setSelected(boolean selected, boolean focused)
        {
            itemView.setSelected(selected);
            // A selected row is also activated only while the list has focus; otherwise it is just
            // selected.
            itemView.setActivated(selected && focused);
        }

        @Override
        public void onClick(View v)
        {
            controller.goToPage(page);
            // The rows are redrawn without scrolling; the tapped row is already on screen.
            setCurrentPage(page, false);
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_thumbnail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position)
    {
        // onClick and onViewRecycled use this page number later.
        holder.page = position;
        holder.label.setText(controller.getPageLabel(position));
        // get makes the item and starts its render when needed, so the bitmap may still be null.
        // The placeholder shows until the finished render calls update on this holder.
        ThumbnailLoader.Item item = loader.get(position);
        item.target = holder;
        holder.update(item.bitmap);
        holder.setSelected(position == selectedPosition, hasFocus);
    }

    @Override
    public void onViewRecycled(ThumbnailHolder holder)
    {
        // Read straight from the map, not through get, so recycling never makes an item or starts
        // a render. The item may already be trimmed (null) or aimed at another holder bound to the
        // same page.
        ThumbnailLoader.Item item = loader.items.get(holder.page);
        if (item != null && item.target == holder)
            item.target = null;
    }

    @Override
    public int getItemCount()
    {
        // No document gives zero rows.
        return loader.getPageCount();
    }

    /** Marks the page as current (scroll: brings it into the list's view too). */
    public void setCurrentPage(int page, boolean scroll)
    {
        int old = selectedPosition;
        currentPage = page;
        selectedPosition = page;
        // Old and new rows are both rebound; when they are the same page it is notified twice.
        notifyItemChanged(old);
        notifyItemChanged(page);
    }

    /** Marks the page as current and scrolls the list to it. */
    public void scrollToPage(int page, RecyclerView list)
    {
        setCurrentPage(page, true);
        // Offset of a third of the list's height: page 12 in a 900 px list lands 300 px below the
        // top. Layouts other than LinearLayoutManager only get the row marked.
        if (list.getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(page, list.getHeight() / 3);
    }
}
