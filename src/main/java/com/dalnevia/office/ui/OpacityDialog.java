/*
 * Dialog that lets the user change only the alpha of a color. The seek bar's progress is the
 * alpha; each change by the user rebuilds the preview color with the same RGB. Pressing OK reports
 * the preview's alpha to the listener, while cancel just closes the dialog. setBaseColor must be
 * called before the dialog is created, and a saved state overrides it.
 */
package com.dalnevia.office.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import com.dalnevia.office.officeCommon.R;

/**
 * Dialog for showing opacity slider to change.
 * Uses {@link OpacityPreviewView} to show preview and change opacity.
 */
public class OpacityDialog extends DialogFragment {
    private OpacityPreviewView previewView;
    private SeekBar opacitySeekBar;

    /**
     * Starting color including alpha; it is read only when the dialog is built and when state is
     * saved before a preview exists.
     */
    private int previewColor;

    private static final String KEY_PREVIEW_COLOR = "previewColor";

    /**
     * May be null, in which case OK just closes the dialog.
     */
    public OnOpacityChangedListener listener;

    public interface OnOpacityChangedListener {
        void onOpacityChanged(int alpha);
    }

    /**
     * Sets the base color for changing just the opacity.
     */
    public final void setBaseColor(int color, int alpha) {
        // Keeps the RGB of color and replaces its alpha. For example, 0xFF3366CC with alpha 128
        // becomes 0x803366CC.
        previewColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation, the color saved from the preview wins over the one set by
            // setBaseColor.
            previewColor = savedInstanceState.getInt(KEY_PREVIEW_COLOR, previewColor);
        }
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.opacity_preview_dialog, null);
        previewView = (OpacityPreviewView) contentView.findViewById(R.id.opacity_preview);
        previewView.setPreviewedColor(previewColor);
        opacitySeekBar = (SeekBar) contentView.findViewById(R.id.opacity_seekbar);
        opacitySeekBar.setProgress(Color.alpha(previewColor));
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes, including the initial setProgress above, must not rewrite
                // the preview.
                if (!fromUser) {
                    return;
                }

                int color = previewView.getPreviewedColor();
                color = Color.argb(progress, Color.red(color), Color.green(color), Color.blue(color));
                previewView.setPreviewedColor(color);

                opacitySeekBar.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_shape_opacity)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onOpacityChanged(Color.alpha(previewView.getPreviewedColor()));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the preview's current color so an alpha the user has dragged survives recreation;
        // before the dialog is built it saves the base color instead.
        outState.putInt(KEY_PREVIEW_COLOR, previewView != null ? previewView.getPreviewedColor() : previewColor);
    }

}
