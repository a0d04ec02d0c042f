/*
 * Keeps the picked color on the properties adapter.
 */
package com.dalnevia.office.pdf;

final class AnnotationColorListener
  implements com.fenlerel.customUi.color.ColorChangeListener
{
  final AnnotationPropertiesAdapter adapter;
  
  AnnotationColorListener(AnnotationPropertiesAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  @Override
  public final void onColorChanged(int color)
  {
    // Each change is stored at once and flagged with 0x1; dismissing changes nothing.
    adapter.modifiedFlags |= 0x1;
    adapter.color = color;
  }
  
  @Override
  public final void onDismiss() {}
}
