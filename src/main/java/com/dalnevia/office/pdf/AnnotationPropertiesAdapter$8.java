package com.dalnevia.office.pdf;

import android.view.View;
import android.widget.AdapterView;

import com.fenlerel.pdf.annotation.Annotation;

final class AnnotationPropertiesAdapter$8
  implements AdapterView.OnItemClickListener
{
  final AnnotationPropertiesAdapter adapter;
  
  AnnotationPropertiesAdapter$8(AnnotationPropertiesAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    adapter.justification = Annotation.Justification.values()[position];
    adapter.modifiedFlags |= 128;
  }
}
