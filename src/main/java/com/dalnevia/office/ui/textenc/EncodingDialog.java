/*
 * Shows the encoding preview layout in an alert dialog and links it to a TextPreviewSource, which
 * may be set before or after the dialog is created; contentCreated tells setSource whether the
 * views exist yet. Stopping the dialog unhooks the source, and OK writes the spinner's current
 * choice back into it.
 */
package com.dalnevia.office.ui.textenc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import com.fenlerel.office.common.R;

public final class EncodingDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	private CharSequence	title;
	public TextEncodingPreview.TextPreviewSource	source;
	private boolean contentCreated;
	
	
	public EncodingDialog(Context context, CharSequence title)
	{
		super(context);
		this.title = title;
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// The view, title and button are set before super.onCreate because AlertDialog builds its
		// content there.
		setView(inflater.inflate(R.layout.text_encoding_preview, null));
        setTitle(title);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), this);
					
        super.onCreate(savedInstanceState);
        
		TextEncodingPreview tep = (TextEncodingPreview) findViewById(R.id.tep);
        if (this.source != null)
		   	tep.setListener(this.source);
    	contentCreated = true;
	}
	
	public final void setSource(TextEncodingPreview.TextPreviewSource source)
	{
		this.source = source;
		
        // Before onCreate, findViewById would find nothing, so the source is only stored here and
        // onCreate attaches it later.
        if (this.contentCreated)
        {
    		TextEncodingPreview tep = (TextEncodingPreview) findViewById(R.id.tep);
        	tep.setListener(source);
        }
	}
	    
    @Override
    protected final void onStop()
	{
    	TextEncodingPreview textEncPreview = (TextEncodingPreview) findViewById(R.id.tep);
    	// A null listener also removes the spinner's selection listener, so no preview decoding
    	// runs after the dialog stops.
    	textEncPreview.setListener(null);
    	
    	super.onStop();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			TextEncodingView te = (TextEncodingView) findViewById(R.id.te);
			// The Default entry yields "", which the source then stores as its encoding.
			source.setEncoding(te.getSelectedEncoding());
		}
	}
}
