package com.dalnevia.office.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevia.office.pdf.R;

/**
 * A bar over the top of the screen while an older signed revision of the document shows: it
 * names the revision and closes it (back to the document as it is now).
 */
public class RevisionBanner
{
    public interface Listener
    {
        void onDismissed(RevisionBanner banner);
    }

    /** The user closed the revision (rather than the banner going with the document). */
    public boolean closeRevision;
    private final ViewGroup container;
    private final View view;
    private Listener listener;

    public RevisionBanner(Activity activity)
    {
        container = (ViewGroup) activity.findViewById(android.R.id.content);
        LinearLayout bar = new LinearLayout(activity);
        bar.setId(R.id.pdf_revision_banner);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(activity.getResources().getColor(R.color.pdf_revision_banner_background));
        TextView text = new TextView(activity);
        text.setText(R.string.pdf_revision_banner_text);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setId(R.id.pdf_revision_banner_close);
        close.setText(R.string.pdf_revision_banner_close);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeRevision = true;
                dismiss();
            }
        });
        bar.addView(close);
        view = bar;
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
    }

    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public final void dismiss()
    {
        if (view.getParent() == null)
            return;
        container.removeView(view);
        if (listener != null)
            listener.onDismissed(this);
    }
}
