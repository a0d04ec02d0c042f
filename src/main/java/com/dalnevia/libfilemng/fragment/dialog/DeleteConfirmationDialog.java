package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;

/**
 * Alert dialog containing a message and an OK and a Cancel button.
 *
 */
public class DeleteConfirmationDialog extends DialogFragment
    implements DialogInterface.OnClickListener, View.OnKeyListener
    {
    public interface ConfirmationCallback
        {
        void onConfirmed();

        void onCancelled();
        }

    /**
     * Callback to trigger when a button is clicked in the dialog.
     */
    ConfirmationCallback callback;

    /**
     * The actual dialog containing the alert dialog.
     */
    protected Dialog dialog;

    /**
     * The view inflated as the dialog's view.
     */
    protected View view;

    /**
     * Available template placeholders in the dialog's message.
     */
    private String[] placeholders = new String[]{"%1$s", "%s"};

    /**
     * Constructor. When this method is called the dialog is inflated but
     * creation is yet not complete.
     *  @param context
     * The context in which to operate.
     * @param callback
 *            The callback used to notify the caller when the user cancels
 *            or confirms the action.
     */
    protected DeleteConfirmationDialog(Context context, ConfirmationCallback callback, String filename, int messageId)
        {
        this.callback = callback;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent. The builder attaches it later through setView.
        view = inflater.inflate(R.layout.delete_confirmation_material, null, false);

        CharSequence messageText = context.getText(messageId);

        if (filename != null)
            {
            SpannableString toSpan = new SpannableString(filename);
            toSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, filename.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Both the "%1$s" and "%s" forms in the message are replaced by the bold filename.
            // With a null filename the text is shown as it is, placeholders included.
            messageText = TextUtils.replace(messageText, placeholders, new CharSequence[]{toSpan, toSpan});
            }

        TextView textView = (TextView) view.findViewById(R.id.delete_conf_text);
        textView.setText(messageText);
        }

    public static Dialog createConfirmationDialog(Context context, ConfirmationCallback callback,
                                                  String filename, int messageId, int title)
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The builder's context is used so the view is inflated with the dialog theme.
        DeleteConfirmationDialog dialog = new DeleteConfirmationDialog(builder.getContext(), callback, filename, messageId);
        return buildConfirmationDialog(builder, dialog, title);
        }

    protected static Dialog buildConfirmationDialog(AlertDialog.Builder builder,
                                                    DeleteConfirmationDialog dialog, int titleId)
        {
        Context context = builder.getContext();

        // Set other dialog properties
        builder.setIcon(R.drawable.ic_warning_grey600_24dp);
        builder.setTitle(context.getString(titleId));
        builder.setView(dialog.view);
        builder.setPositiveButton(context.getString(R.string.ok), dialog);
        builder.setNegativeButton(context.getString(R.string.cancel), dialog);

        // Kept on the instance so onClick and onKey can dismiss it.
        dialog.dialog = builder.create();
        return dialog.dialog;
        }

    /**
     * The listener invoked when the positive or the negative button is clicked.
     *
     * @param which
     * The button that is clicked: {@link DialogInterface#BUTTON_POSITIVE}
     * for the OK button or
     * {@link DialogInterface#BUTTON_NEGATIVE} for Cancel.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
        {
        // OK notifies first and then dismisses. Cancel only reports, because the alert closes
        // itself after a button click.
        if (which == DialogInterface.BUTTON_POSITIVE)
            {
            notifyConfirmed();
            this.dialog.dismiss();
            }
        else if (which == DialogInterface.BUTTON_NEGATIVE)
            {
            callback.onCancelled();
            }
        }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
        {
        boolean result = false;
        // Neither callback method is called here, so the host hears neither confirm nor cancel.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
            // Enter on a hardware keyboard closes the dialog
            this.dialog.dismiss();
            result = true;
            }
        return result;
        }

    /**
     * Returns the dialog's view.
     *
     * @return The dialog's view.
     */
    @Override
    public View getView()
        {
        // Returns the inflated view rather than a fragment view, so it exists before any fragment
        // lifecycle. The checkbox subclass relies on this.
        return this.view;
        }

    /**
     * Subclasses override this to pass extra state along on confirm.
     */
    protected void notifyConfirmed()
        {
        callback.onConfirmed();
        }

    }
