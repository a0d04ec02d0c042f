/*
 * Shows a list of slide thumbnails through an inner adapter that reads the slide count and ids
 * from the SlideShow and the pictures from the ThumbnailCache given to setThumbnails. Each method
 * that changes what is shown calls notifyDataSetChanged so the list rebuilds its rows, and a tap
 * is passed to the registered listener as a list position. Until setThumbnails supplies a
 * document, the list is empty.
 */
package com.dalnevia.office.powerpoint.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalnevia.office.powerpoint.R;
import com.dalnevia.office.powerpoint.magnifier.SlideThumbnailView;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * The slides pane: a picture of each slide with its number, the slide shown marked; a tap shows a
 * slide.
 */
public class SlidesPane extends ListView
{
    /** Hears a tap on a slide. */
    public interface OnSlideClickListener
    {
        void onSlideClick(int index);
    }

    private SlideShow document;
    private ThumbnailCache thumbnails;
    private int current;
    private boolean editable = true;
    private OnSlideClickListener listener;
    private final BaseAdapter adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            // Zero rows while no document is set, so getItem and getItemId, which read document
            // without a check, are not reached.
            return document == null ? 0 : document._slides.size();
        }

        @Override
        public Object getItem(int position)
        {
            return document.getSlide(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Item ids are the slides' own ids, not their positions.
            return document.getSlide(position)._slideId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused when it is a thumbnail view; otherwise a new one is made
            // with a freshly generated view id.
            SlideThumbnailView view = convertView instanceof SlideThumbnailView ? (SlideThumbnailView) convertView
                    : new SlideThumbnailView(View.generateViewId(), getContext());
            Bitmap picture = thumbnails != null ? thumbnails.getThumbnail(position) : null;
            // A missing or recycled bitmap falls back to setSlideId, because a recycled Bitmap
            // cannot be drawn.
            if (picture != null && !picture.isRecycled())
                view.updateThumbnail(position, picture, 1f);
            else
                view.setSlideId(position);
            // The current slide's row gets the frame border colour and every other row the toolbar
            // colour; since setCurrent redraws all rows, the old mark is cleared.
            view.setBackground(position == current ? R.color.powerpointSlideFrameBorder : R.color.powerpointSlideShowToolbarColor);
            return view;
        }
    };

    public SlidesPane(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps made before a listener is set are dropped; the position passed on is the
                // same index getItem uses.
                if (listener != null)
                    listener.onSlideClick(position);
            }
        });
    }

    /**
     * Either value may be replaced at any time; a null cache leaves every row without a picture.
     */
    public void setThumbnails(SlideShow document, ThumbnailCache thumbnails)
    {
        this.document = document;
        this.thumbnails = thumbnails;
        adapter.notifyDataSetChanged();
    }

    public void setOnSlideClickListener(OnSlideClickListener listener)
    {
        this.listener = listener;
    }

    /** Marks the slide shown. */
    public void setCurrent(int index)
    {
        current = index;
        adapter.notifyDataSetChanged();
        // Math.max keeps a negative index, such as -1, out of the scroll call, while current still
        // keeps the value as given.
        smoothScrollToPosition(Math.max(0, index));
    }

    /** Whether slides can be moved or deleted from the pane. */
    public void setEditable(boolean value)
    {
        editable = value;
    }

    public boolean isEditable()
    {
        return editable;
    }

    /** The slides or their pictures changed. */
    public void refresh()
    {
        adapter.notifyDataSetChanged();
    }
}
