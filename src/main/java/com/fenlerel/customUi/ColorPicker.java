package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * The colour pickers' callbacks; and a palette of colours embedded in another view (the PDF
 * annotation properties), whose listener hears the colour tapped.
 */
public class ColorPicker
{
    /** A colour listener (ExcelViewer is one; nothing calls a member of it yet). */
    public interface ColorListener
    {
    }

    /** Hears the colour picked in a ColorPickerPopup, or that none was (automatic, no fill). */
    public interface OnColorSelectedListener
    {
        void setColor(int color);

        void reset();
    }

    /** Hears the colour tapped in an embedded palette; true keeps the palette open. */
    public interface OnColorSelectListener
    {
        boolean onColorSelected(int color);
    }

    private static final int[] PALETTE = {
            Color.BLACK, 0xFF424242, 0xFF9E9E9E, Color.WHITE, 0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50,
            0xFF00BCD4, 0xFF2196F3, 0xFF3F51B5, 0xFF9C27B0, 0xFF795548, 0xFFE91E63, 0xFF8BC34A, 0xFF009688 };

    /** The palette shows inside another view rather than as a dialog. */
    public boolean embedded;
    public OnColorSelectListener listener;
    private int color = Color.BLACK;
    private GridLayout view;

    public final void setColor(int color)
    {
        this.color = color;
        mark();
    }

    /** The palette's view: a swatch for each colour, the current one marked. */
    public final View createView(Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;
        view = new GridLayout(context);
        view.setColumnCount(8);
        for (final int swatch : PALETTE)
        {
            ColorPickerCheckBox box = new ColorPickerCheckBox(context);
            box.setBackgroundColor(swatch);
            box.setTag(swatch);
            box.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    color = swatch;
                    mark();
                    if (listener != null && !listener.onColorSelected(swatch) && !embedded)
                        close();
                }
            });
            view.addView(box, new ViewGroup.LayoutParams((int) (32 * density), (int) (32 * density)));
        }
        mark();
        return view;
    }

    private void mark()
    {
        if (view == null)
            return;
        for (int i = 0; i < view.getChildCount(); i++)
        {
            ColorPickerCheckBox box = (ColorPickerCheckBox) view.getChildAt(i);
            box.setChecked(((Integer) box.getTag() & 0xffffff) == (color & 0xffffff));
        }
    }

    /** The palette is no longer shown. */
    public final void close()
    {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }
}
