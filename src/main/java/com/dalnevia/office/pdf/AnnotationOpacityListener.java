/*
 * Previews an opacity slider live and commits it to the properties adapter only when the drag
 * ends.
 */
package com.dalnevia.office.pdf;

import android.graphics.Color;
import android.widget.SeekBar;

import com.dalnevia.office.ui.OpacityPreviewView;

final class AnnotationOpacityListener
  implements SeekBar.OnSeekBarChangeListener
{
  final AnnotationPropertiesAdapter adapter;
  final OpacityPreviewView view;
  
  AnnotationOpacityListener(AnnotationPropertiesAdapter adapter, OpacityPreviewView view)
  {
    this.adapter = adapter;
    this.view = view;
  }
  
  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only the preview's alpha changes and its red, green and blue are kept, so a progress of 128
    // on opaque red previews as argb(128, 255, 0, 0).
    int color = view.getPreviewedColor();
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    
    // The progress value is used as the preview's alpha
    color = Color.argb(progress, red, green, blue);
    view.setPreviewedColor(color);
  }
  
  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {}
  
  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
    // An unchanged value leaves modifiedFlags untouched.
    if (adapter.opacity == seekBar.getProgress()) {
      return;
    }
    adapter.opacity = seekBar.getProgress();
    adapter.modifiedFlags |= 2;
  }
}
