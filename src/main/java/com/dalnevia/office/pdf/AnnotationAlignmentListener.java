/*
 * Records the alignment picked from a list into the annotation properties adapter.
 */
package com.dalnevia.office.pdf;

import android.view.View;
import android.widget.AdapterView;

import com.fenlerel.pdf.annotation.Annotation;

final class AnnotationAlignmentListener
  implements AdapterView.OnItemClickListener
{
  final AnnotationPropertiesAdapter adapter;
  
  AnnotationAlignmentListener(AnnotationPropertiesAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The list's order must match Justification.values(), which the position indexes directly; bit
    // 128 marks the change.
    adapter.justification = Annotation.Justification.values()[position];
    adapter.modifiedFlags |= 128;
  }
}
