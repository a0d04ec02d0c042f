/*
 * Ties an encoding spinner (child te) to a text view (child text): when the spinner reports a new
 * encoding, the source decodes its bytes that way and the text view shows the result.
 */
package com.dalnevia.office.ui.textenc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.common.R;

public class TextEncodingPreview extends LinearLayout implements TextEncodingView.EncodingListener
{
	private TextPreviewSource	source;
	
	
	public TextEncodingPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setListener(TextPreviewSource textSource)
	{
		this.source = textSource;
		TextEncodingView textEncView = (TextEncodingView) findViewById(R.id.te);
		// Registering this view also makes the spinner select the source's default encoding; a
		// null source detaches the spinner instead.
		textEncView.setListener(textSource == null ? null : this);
	}
	
	@Override
	public String getInitialEncoding()
	{
		return source.getDefaultEncoding();
	}
	
	@Override
	public final void onEncodingSelected(String encoding)
	{
		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(source.decodeText(encoding));
	}
	
	
	public interface TextPreviewSource
	{
		String getDefaultEncoding();
		void setEncoding(String encoding);
		CharSequence decodeText(String encoding);
	}
}
