/*
 * Shows a strip summing up the signature status of the open document, and follows the document
 * through a listener registered with the hosting document activity while the strip is attached. On
 * each document or content change it re-reads whether signatures exist, their combined status and
 * whether a revision is pending. The strip shows, colored and labelled by status, only when
 * signatures exist, no change is pending and the user has not dismissed it. A dismissal lasts
 * until a different document object arrives. On API 11 and later an overflow popup offers the
 * signature list or hiding the strip; below that, tapping the strip opens the list.
 */
package com.fenlerel.pdf.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigStatus;

/**
 * Expects children with the ids text_sig_status, image_view_sig_status and container_overflow_menu
 * in its layout.
 */
public class SignaturePanel extends LinearLayout implements View.OnClickListener,
        DocumentActivity.DocumentListener {

    protected SigStatus status;
    protected PDFDocument document;
    protected ImageView statusIcon;
    protected TextView statusText;
    /**
     * Set by hidePanel and disable; updateStatus clears it only when the document object changes,
     * so a hidden strip stays hidden through content changes.
     */
    protected boolean dismissed;

    /**
     * Each popup reads this field when it opens, so a listener passed to
     * setOnMenuItemClickListener applies from the next popup on.
     */
    OnMenuItemClickListener menuItemClickListener = new OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.sig_panel_show_signatures) {
                showSignaturesList();
                return true;
            }

            if (item.getItemId() == R.id.sig_panel_hide) {
                hidePanel();
                return true;
            }

            return false;
        }
    };

    public SignaturePanel(Context context) {
        super(context);
    }

    public SignaturePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SignaturePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        // If the context leads to no document activity, no listener is added and the visibility
        // from the layout stays.
        DocumentActivity activity = getDocumentActivity();
        if (activity != null) {
            activity.addDocumentListener(this);
            updateStatus(activity.getDocument());
        }

        View dropMenuContainer = findViewById(R.id.container_overflow_menu);

        // PopupMenu needs API 11, so older versions hide the overflow button and open the list
        // from onClick instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dropMenuContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.pdf_sig_panel_popup, popup.getMenu());

                    popup.setOnMenuItemClickListener(menuItemClickListener);
                    popup.show();
                }
            });
        } else
            dropMenuContainer.setVisibility(GONE);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        DocumentActivity activity = getDocumentActivity();
        // Unregisters so a detached strip gets no more document events.
        if (activity != null)
            activity.removeDocumentListener(this);

        super.onDetachedFromWindow();
    }

    protected DocumentActivity getDocumentActivity() {
        return Utils.getDocumentActivity(getContext());
    }

    public final void refresh() {
        DocumentActivity activity = getDocumentActivity();
        if (activity != null)
            updateStatus(activity.getDocument());
    }

    /**
     * Makes the strip visible and maps the status to a color and an icon; NOT_TRUSTED,
     * NOT_VALIDATED, NOT_SIGNED and any status not listed share the unknown look. The strip also
     * becomes its own click listener here.
     */
    private void setGeneralStatus(SigStatus status) {
        this.status = status;
        setVisibility(View.VISIBLE);
        setOnClickListener(this);

        int bgColor = R.color.sig_panel_background_unknown;
        int image_resource = R.drawable.sig_status_unknown;

        switch (this.status) {
            case NOT_TRUSTED:
            case NOT_VALIDATED:
            case NOT_SIGNED:
                bgColor = R.color.sig_panel_background_unknown;
                image_resource = R.drawable.sig_status_unknown;
                break;
            case VALID:
                bgColor = R.color.sig_panel_background_valid;
                image_resource = R.drawable.sig_status_valid;
                break;
            case INVALID:
                bgColor = R.color.sig_panel_background_invalid;
                image_resource = R.drawable.sig_status_invalid;
                break;

        }

        setBackgroundColor(getContext().getResources().getColor(bgColor));
        getTextViewStatus().setText(this.status.getDisplayStringLong(getContext()));
        getImageViewStatus().setImageResource(image_resource);
    }

    private TextView getTextViewStatus() {
        // Looked up once and cached, so repeated status updates skip findViewById.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.text_sig_status);

        return statusText;
    }

    private ImageView getImageViewStatus() {
        if (statusIcon == null)
            statusIcon = (ImageView) findViewById(R.id.image_view_sig_status);

        return statusIcon;
    }

    public void onClick(View v) {
        // On API 11 and later the popup opens the list, so a tap on the strip itself does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && v == this)
            showSignaturesList();
    }

    @Override
    public void onDocumentChanged(PDFDocument document) {
        // Reads the activity's current document rather than the argument, the same source
        // onContentChanged uses.
        updateStatus(getDocumentActivity().getDocument());
    }

    @Override
    public void onContentChanged() {
        updateStatus(getDocumentActivity().getDocument());
    }

    /** The panel no longer shows (signatures are a feature the user does not have). */
    public void disable() {
        dismissed = true;
        setVisibility(GONE);
    }

    /**
     * A null document counts as unsigned and hides the strip. For example, a signed document the
     * user hid stays hidden on content changes until another document object is set, which resets
     * dismissal.
     */
    private void updateStatus(PDFDocument doc) {
        boolean hasSignature = false;
        SigStatus status = SigStatus.NOT_SIGNED;
        boolean changePending = false;

        if (this.document != doc) {
            this.document = doc;
            dismissed = false;
        }

        if (doc != null) {
            hasSignature = doc.hasSignatures();
            status = doc.getSignaturesStatus();
            changePending = doc.isDocRevision();
        }

        if (hasSignature && !changePending && !dismissed)
            setGeneralStatus(status);
        else
            setVisibility(GONE);

    }

    @Override
    public void onPageChanged(int page) {
        // no op
    }

    @Override
    public void onContentModeChanged(DocumentActivity.ContentMode mode, boolean nightMode) {
        // no op
    }

    protected final void showSignaturesList() {
        // The context must lead to an AppCompatActivity, since it is cast before the support
        // fragment manager is used.
        Activity mainActivity = Utils.getActivity(getContext());
        SignaturesListFragment sigPropsFragment = new SignaturesListFragment();
        sigPropsFragment.show(((AppCompatActivity)
                mainActivity).getSupportFragmentManager(), "SIGNATURES_LIST_DIALOG");
    }

    public final void hidePanel() {
        // Setting dismissed as well as GONE stops updateStatus from showing the strip again for
        // this document.
        dismissed = true;
        setVisibility(View.GONE);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }
}
