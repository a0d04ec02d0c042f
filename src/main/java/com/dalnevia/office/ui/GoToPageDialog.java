/*
 * Shows a dialog where the user types a page number, or a page label when usePageLabels is set,
 * and reports the chosen zero-based page to the editor fragment of the hosting FileOpenActivity.
 * onAttach takes the listener and the optional label provider from that fragment, onCreate reads
 * the page count and starting page from the arguments, and onCreateDialog builds the view
 * prefilled with the current page. In number mode a TextWatcher checks each edit and enables or
 * disables the Go button. onStart replaces that button's click handler so bad input shows a toast
 * instead of closing the dialog, and Enter triggers the same click.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevia.office.officeCommon.R;

public class GoToPageDialog extends DialogFragment implements DialogInterface.OnKeyListener {
    EditText pageEdit;
    int pageCount, currentPage;
    OnPageSelectedListener pageListener;
    public boolean usePageLabels = false;
    PageLabelProvider labelProvider;

    /**
     * pageNum is the zero-based current page and pages is the total count.
     */
    public static GoToPageDialog newInstance(int pageNum, int pages) {
        Bundle arzgs = new Bundle();
        arzgs.putInt("pages", pages);
        arzgs.putInt("currentPage", pageNum);
        GoToPageDialog fragment = new GoToPageDialog();
        fragment.setArguments(arzgs);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run by this point, so without a listener the dialog closes itself
        // at once.
        pageCount = getArguments().getInt("pages");
        currentPage = getArguments().getInt("currentPage");
        
        if(pageListener == null)
            dismissAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a FileOpenActivity, since it is cast without a check.
        EditorFragment fragment = ((FileOpenActivity)getActivity()).getContentFragment();

        if(fragment == null)
            dismiss();

        if(fragment instanceof OnPageSelectedListener)
            pageListener = (OnPageSelectedListener) fragment;

        if(fragment instanceof PageLabelProvider)
            labelProvider = (PageLabelProvider) fragment;
    }

    @Override
    public void onStart() {
        // After super.onStart the dialog is showing, so getButton returns the real Go button.
        // Replacing its click handler keeps the dialog open on bad input.
        super.onStart();

        ((AlertDialog)getDialog()).setOnKeyListener(this);
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = 0;

                // In label mode, the provider's zero-based result plus one gives a one-based page,
                // so a label it maps to index 3 gives page 4. A label it cannot map falls through
                // to parsing the text as a number.
                if (usePageLabels && labelProvider != null)
                    page = labelProvider.pageForLabel(pageEdit.getText().toString()) + 1;
                if (page <= 0 || page > pageCount) {
                    try {
                        page = Integer.parseInt(pageEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        page = 0;
                    }
                }
                // The accepted range is 1 to pageCount; the page is made zero-based before the
                // listener sees it.
                if (page <= 0 || page > pageCount)
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_go_to_invalid_page), Toast.LENGTH_SHORT).show();
                else {
                    page = page - 1;
                    getDialog().dismiss();

                    if (pageListener != null)
                        pageListener.onPageSelected(page);
                }
            }
        });
    }

    /**
     * Turns one-based text into a zero-based page, or -1 when the text is not an integer; for
     * example, "5" gives 4 and "abc" gives -1.
     */
    private static int parsePage(CharSequence text) {
        int pageNum;

        try {
            pageNum = Integer.parseInt(text.toString()) - 1;
        } catch (NumberFormatException e) {
            pageNum = -1;
        }

        return pageNum;
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This can fire before the dialog exists, such as from setText in onCreateDialog,
            // where getDialog is still null.
            if (getDialog() == null)
                return;

            Button goToButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            int pageNum = parsePage(s.toString());

            // Valid input also updates currentPage.
            if (pageNum >= 0 && pageNum < pageCount) {
                pageEdit.setError(null);
                goToButton.setEnabled(true);
                currentPage = pageNum;
            } else {
                pageEdit.setError(getResources().getString(R.string.toast_go_to_invalid_page));
                goToButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes the watcher so the field no longer calls back after dismissal.
        pageEdit.removeTextChangedListener(textWatcher);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.go_to_page_dialog,null);
        pageEdit = (EditText) layout.findViewById(R.id.go_to_page_edit);

        // The watcher and the number keyboard apply only in number mode, so usePageLabels must be
        // set before the dialog is created.
        if(!usePageLabels) {
            pageEdit.addTextChangedListener(textWatcher);
            pageEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        //set dialog prompt text
        TextView pagePrompt = (TextView) layout.findViewById(R.id.go_to_page_static_text);
        pagePrompt.setText(!usePageLabels ? getString(R.string.pdf_enter_page_number, pageCount) : getString(R.string.pdf_enter_page_label));

        //set dialog edit text
        String pageText = labelProvider != null ? labelProvider.labelForPage(currentPage) : ""+(currentPage+1);
        pageEdit.setText(pageText);
        pageEdit.setSelection(0, pageText.length());

        AlertDialog goToDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.go_to_page_title)
                .setView(layout)
                .setPositiveButton(R.string.go_to_page_go_button, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Opens the soft keyboard together with the dialog.
        goToDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return goToDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Enter submits only for a valid number. Otherwise it returns false and the key is handled
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            int pageNum = parsePage(pageEdit.getText().toString());

            if (pageNum >= 0 && pageNum < pageCount) {
                ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            }
        }

        return false;
    }

    /**
     * labelForPage takes a zero-based page and pageForLabel returns one; the click handler treats
     * a result below zero as no match.
     */
    public interface PageLabelProvider {
        String labelForPage(int page);
        int pageForLabel(String label);
    }

    public interface OnPageSelectedListener {
        /**
         * page is zero-based.
         */
        void onPageSelected(int page);
    }
}
