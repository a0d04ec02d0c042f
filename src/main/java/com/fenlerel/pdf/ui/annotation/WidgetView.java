package com.fenlerel.pdf.ui.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.ui.Utils;

/**
 * The view of a form field being filled: its text (with a caret, through the text editor), a
 * list box's options, or a combo box with its button and drop-down list.
 */
public class WidgetView extends AnnotationView
{
    private Button expandButton;
    private WidgetScrollableContentView scrollView;
    private Annotation.AppearanceMode appearanceMode = Annotation.AppearanceMode.APPEARANCE_NORMAL;

    public WidgetView(Context context)
    {
        super(context);
    }

    public WidgetView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final WidgetAnnotation getWidget()
    {
        return (WidgetAnnotation) getAnnotation();
    }

    public final Button getExpandButton()
    {
        return expandButton;
    }

    public final WidgetScrollableContentView getScrollView()
    {
        return scrollView;
    }

    /**
     * Once the field's editor has laid the view out: a combo box gets its button (which opens its
     * list) and its list, both on the editor.
     */
    public final void initAfterLayout()
    {
        WidgetAnnotation widget = getWidget();
        if (!(getParent() instanceof ViewGroup) || expandButton != null)
            return;
        try
        {
            if (!widget.isComboBox())
                return;
            ViewGroup editor = (ViewGroup) getParent();
            scrollView = new WidgetScrollableContentView(getContext());
            scrollView.setVisibility(View.GONE);
            editor.addView(scrollView);
            scrollView.loadWidget(this);
            expandButton = new Button(getContext());
            expandButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    scrollView.setVisibility(scrollView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    ((View) getParent()).requestLayout();
                }
            });
            editor.addView(expandButton);
        }
        catch (PDFError e)
        {
            Utils.showError(getContext(), e);
        }
    }

    /** Whether the field's text is larger than the field, so that it scrolls. */
    public final boolean isScrollable()
    {
        WidgetAnnotation widget = getWidget();
        return getPage().pdfPage.getWidgetContentHeight(widget) > getPage().pdfPage.getWidgetClientHeight(widget)
                || getPage().pdfPage.getWidgetContentWidth(widget) > getPage().pdfPage.getWidgetClientWidth(widget);
    }

    /** A list box: picks the option at the point (page content space). */
    public final void selectAtPoint(PDFPoint point) throws PDFError
    {
        PDFFormField field = getWidget().getField();
        if (!(field instanceof PDFChoiceField))
            return;
        PDFChoiceField choice = (PDFChoiceField) field;
        PDFRect rect = getWidget().getBoundingBox(0);
        int count = Math.max(choice.getOptionsCount(), 1);
        float top = Math.max(rect.top(), rect.bottom());
        float lineHeight = getPage().pdfPage.getWidgetContentHeight(getWidget()) / count;
        int index = getWidget().getTopOption() + (int) ((top - point.y) / Math.max(lineHeight, 1));
        if (index < 0 || index >= choice.getOptionsCount())
            return;
        choice.toggleOption(index);
        PDFError.throwError(getWidget().reloadFieldValueNative());
        refreshEditor(true);
    }

    public final void setAppearanceMode(Annotation.AppearanceMode mode)
    {
        appearanceMode = mode;
    }

    @Override
    protected Annotation.AppearanceMode getAppearanceMode()
    {
        return appearanceMode;
    }
}
