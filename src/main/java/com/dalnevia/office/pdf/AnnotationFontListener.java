/*
 * Stores a newly chosen font on the properties adapter and keeps its style valid for that font.
 */
package com.dalnevia.office.pdf;

import com.dalnevia.office.ui.FontListFactory;
import com.dalnevia.office.ui.ValueChangeEvents;

final class AnnotationFontListener
  extends FontListFactory.ValueChangeListener
{
  final AnnotationPropertiesAdapter adapter;
  
  AnnotationFontListener(AnnotationPropertiesAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  @Override
  public final void onValueChanged(ValueChangeEvents.ValueChangeEvent event)
  {
    adapter.fontName = event.getValue();
    
    // Fall back to the first style when the new font lacks the selected one
    FontRegistry.FontEntry[] entries = FontRegistry.getFontEntries(adapter.fontName);
    // With no entries for the font at all, style 0 is chosen as well; flag 32 is shared with the
    // style listener.
    if ((entries == null) || (entries[adapter.fontStyle] == null)) {
      adapter.fontStyle = 0;
    }
    adapter.modifiedFlags |= 32;
  }
}
