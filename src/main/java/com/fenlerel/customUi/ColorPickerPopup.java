/*
 * Builds a colour dialog with a vertical layout holding an optional "automatic"/"no fill" box, an
 * eight-column grid of sixteen swatches and a colour wheel. A tapped swatch and the wheel both go
 * through select, which records the colour in the color field and brings the swatch checks and the
 * wheel into line. The updating flag stops the check-change callbacks that select itself causes
 * from acting again. OK reports the result to the listener, either reset or the stored colour;
 * Cancel only closes the dialog.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.dalnevia.office.officeCommon.R;

/**
 * Picks a colour for a ColorSelectorBase: a palette of common colours and a colour wheel for any
 * other; mode 1 also offers "automatic" and mode 2 "no fill" (automaticCheckBox), which picks no
 * colour. OK hands the choice to the listener.
 */
public class ColorPickerPopup extends AlertDialog implements CompoundButton.OnCheckedChangeListener
{
    private static final int[] PALETTE = {
            Color.BLACK, 0xFF424242, 0xFF9E9E9E, Color.WHITE, 0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50,
            0xFF00BCD4, 0xFF2196F3, 0xFF3F51B5, 0xFF9C27B0, 0xFF795548, 0xFFE91E63, 0xFF8BC34A, 0xFF009688 };

    public final ColorPickerCheckBox automaticCheckBox;
    private final ColorPickerCheckBox[] swatches = new ColorPickerCheckBox[PALETTE.length];
    private final CustomColorPickerView wheel;
    private ColorPicker.OnColorSelectedListener listener;
    private int color = Color.BLACK;
    /**
     * True while the code is changing check states itself, so onCheckedChanged ignores those
     * changes.
     */
    private boolean updating;

    public ColorPickerPopup(Context context)
    {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), 0);

        automaticCheckBox = new ColorPickerCheckBox(context);
        automaticCheckBox.setVisibility(View.GONE);
        automaticCheckBox.setOnCheckedChangeListener(this);
        content.addView(automaticCheckBox);

        GridLayout palette = new GridLayout(context);
        palette.setColumnCount(8);
        for (int i = 0; i < PALETTE.length; i++) {
            ColorPickerCheckBox swatch = new ColorPickerCheckBox(context);
            swatch.setBackgroundColor(PALETTE[i]);
            swatch.setTag(PALETTE[i]);
            swatch.setOnCheckedChangeListener(this);
            swatches[i] = swatch;
            palette.addView(swatch, new ViewGroup.LayoutParams((int) (32 * density), (int) (32 * density)));
        }
        content.addView(palette);

        CustomColorPickerLayout wheelLayout = new CustomColorPickerLayout(context);
        wheel = new CustomColorPickerView(context);
        wheel.setId(R.id.custom_color_picker);
        wheel.setListener(new CustomColorPickerView.ColorChangeListener()
        {
            @Override
            public void onColorChanged(int newColor)
            {
                select(newColor);
            }
        });
        wheelLayout.addView(wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * density)));
        content.addView(wheelLayout);
        setView(content);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener == null)
                    return;
                // The box only counts while it is shown: in mode 0 it stays hidden, so even a
                // checked box gives setColor rather than reset.
                if (automaticCheckBox.getVisibility() == View.VISIBLE && automaticCheckBox.isChecked())
                    listener.reset();
                else
                    listener.setColor(color);
            }
        });
        // A null listener means Cancel only dismisses the dialog and the listener hears nothing.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /** 0: colours only, 1: with "automatic", 2: with "no fill". */
    public void setMode(int mode)
    {
        // The box is created hidden, so without a call here the dialog offers colours only.
        automaticCheckBox.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        automaticCheckBox.setText(mode == 2 ? R.string.color_no_fill : R.string.color_automatic);
    }

    public void setColor(int color)
    {
        select(color);
    }

    public void setListener(ColorPicker.OnColorSelectedListener listener)
    {
        this.listener = listener;
    }

    /** The colour becomes the choice: its swatch (if any) is checked, the wheel shows it. */
    private void select(int newColor)
    {
        // Set before any check changes, because swatch.setChecked(true) calls onCheckedChanged,
        // which would otherwise call select again.
        updating = true;
        color = newColor;
        automaticCheckBox.uncheck();
        for (ColorPickerCheckBox swatch : swatches) {
            // Compares the whole ARGB value after unboxing the tag, so alpha counts. For example,
            // 0xFF2196F3 checks the tenth swatch, while 0x802196F3 or any wheel colour outside the
            // palette leaves every swatch unchecked.
            if ((Integer) swatch.getTag() == newColor)
                swatch.setChecked(true);
            else
                swatch.uncheck();
        }
        wheel.setColor(newColor);
        updating = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked)
    {
        // Only an item that has just become checked acts; unchecking events are ignored.
        if (updating || !checked)
            return;
        // Choosing "automatic" clears the swatches but leaves color and the wheel as they were, so
        // OK then gives reset because the box is checked.
        if (button == automaticCheckBox) {
            updating = true;
            for (ColorPickerCheckBox swatch : swatches)
                swatch.uncheck();
            updating = false;
        } else {
            select((Integer) button.getTag());
        }
    }
}
