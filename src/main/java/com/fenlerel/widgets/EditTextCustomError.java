package com.fenlerel.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * A text field whose input error can show through an ErrorPopupHandler. The field's own error icon
 * replaces its end drawable while an error shows; the original drawable comes back when the error
 * is cleared. ignoreFocusLoss tells its owner to keep the value when the focus leaves.
 */
public class EditTextCustomError extends AppCompatEditText
{
    public boolean ignoreFocusLoss;
    private Drawable originalDrawable;
    private ErrorPopupHandler popupHandler;
    private CharSequence popupError;

    public EditTextCustomError(Context context)
    {
        super(context);
    }

    public EditTextCustomError(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextCustomError(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOriginalDrawable(Drawable drawable)
    {
        originalDrawable = drawable;
    }

    public void setIgnoreFocusLoss(boolean ignore)
    {
        ignoreFocusLoss = ignore;
    }

    public void setPopupHandler(ErrorPopupHandler handler)
    {
        popupHandler = handler;
    }

    @Override
    public void setError(CharSequence error)
    {
        if (popupHandler != null) {
            popupError = error;
            popupHandler.showError(this, error);
            return;
        }
        super.setError(error);
        if (error == null && originalDrawable != null) {
            Drawable[] drawables = getCompoundDrawables();
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], originalDrawable, drawables[3]);
        }
    }

    @Override
    public CharSequence getError()
    {
        return popupHandler != null ? popupError : super.getError();
    }
}
