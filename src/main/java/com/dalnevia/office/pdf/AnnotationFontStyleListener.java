/*
 * Turns a click in the font style list into the adapter's style value.
 */
package com.dalnevia.office.pdf;

import android.view.View;
import android.widget.AdapterView;

final class AnnotationFontStyleListener
  implements AdapterView.OnItemClickListener
{
  final AnnotationPropertiesAdapter adapter;
  final AnnotationPropertiesAdapter.FontStyleAdapter styleAdapter;
  
  AnnotationFontStyleListener(AnnotationPropertiesAdapter adapter, AnnotationPropertiesAdapter.FontStyleAdapter styleAdapter)
  {
    this.adapter = adapter;
    this.styleAdapter = styleAdapter;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The position goes through styleValues, so list rows need not follow style numbers; bit 32
    // matches the font listener's.
    adapter.fontStyle = ((Integer)styleAdapter.styleValues.get(position)).intValue();
    adapter.modifiedFlags |= 32;
  }
}
