/*
 * Shows a one-field dialog for naming a new folder, a new zip archive, a renamed entry or a
 * renamed chat group, set up by the argument keys that the static factory methods build.
 * onCreateDialog builds the view and buttons, then posts a runnable that splits the initial name
 * into base and extension, fills the field and selects the part before the extension. Each edit
 * runs afterTextChanged, which validates the trimmed name, asks the listener whether it is free
 * and enables OK to match. A length filter shows its own error for a moment. The final name, or
 * null on cancel, goes to the NameDialogListener found through findListener.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.LengthLimitFilter;
import com.fenlerel.util.FileUtils;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.BookmarkListEntry;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.util.DialogUtils;

public class NameDialogFragment extends TransactionDialogFragment implements TextWatcher {

    /**
     * Text placed in the field when the dialog opens; afterTextChanged compares the current name
     * with it to spot an unchanged name. For zips it already ends in ".zip".
     */
    String baseName = "";
    /**
     * Extension including the dot, such as ".docx" for "report.docx". It stays null for folders
     * and for names with no dot after the first character, unless the dialog is for a zip; while
     * null, OK never asks about extension changes.
     */
    String extension = null;
    View rootView;
    EditText nameEdit;

    private AlertDialog dialog;

	/**
	 * Shown while the 255-character limit is hit; afterTextChanged compares it by reference to
	 * tell whether it is on screen now.
	 */
	private CharSequence maxLengthMessage;
	/**
	 * Last validation error from afterTextChanged, or null when the name is valid; the length
	 * filter puts it back after its own message expires.
	 */
	private CharSequence errorText;

	/**
	 * onNameEntered gets the trimmed name on OK or null on cancel; isNameAvailable is asked on
	 * each edit that passes the file-name check.
	 */
	public interface NameDialogListener {
        void onNameEntered(NameDlgType dlgType, String name);

        boolean isNameAvailable(String trim);
	}

    public enum NameDlgType {
        NewFolder(R.string.new_folder), Rename(R.string.rename), NewZip(R.string.menu_compress), RenameGroupName(R.string.chat_group_name_change_title);

        /**
         * String resource used as the dialog title.
         */
        public final int titleRid;

        private NameDlgType(int titleRid) {
            this.titleRid = titleRid;
        }
    }

    /**
     * Reads the type stored under "dlg-type" by the create*Args methods, so arguments must be set
     * before this is called.
     */
    public final NameDlgType getDlgType() {
        return (NameDlgType) getArguments().getSerializable("dlg-type");
    }

    @Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.dialog_name, null);
        nameEdit = (EditText) rootView.findViewById(R.id.new_name);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On OK for a file that cares about extensions, the extension of the trimmed name
                // is compared with the original one before committing.
                if (which == Dialog.BUTTON_POSITIVE) {
                    boolean shouldCare = getArguments().getBoolean("care_about_extension_change");
                    if (shouldCare && extension != null && !getArguments().getBoolean("is_folder")) {
                        String trimmedEnteredName = nameEdit.getText().toString().trim();

                        // newDot > 0 means a dot that is not the first character: "report.pdf"
                        // gives ".pdf", while ".bashrc" and "report" give null.
                        int newDot = trimmedEnteredName.lastIndexOf('.');
                        String newExt = null;
                        if (newDot > 0) {
                            newExt = trimmedEnteredName.substring(newDot);
                        }
                        // Example: with original ".docx", "Report.DOCX" matches ignoring case and
                        // commits at once; "report.pdf" or "report" opens the warning instead, and
                        // only its OK commits the name.
                        if (TextUtils.isEmpty(newExt) || !newExt.equalsIgnoreCase(extension)) {
                            AlertDialog.Builder extChangedAlertBuilder = new AlertDialog.Builder(getActivity());
                            extChangedAlertBuilder.setTitle(R.string.extension_changed_title);
                            extChangedAlertBuilder.setMessage(R.string.extension_changed_message);
                            extChangedAlertBuilder.setIcon(R.drawable.ic_warning_grey600_24dp);
                            extChangedAlertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    getListener().onNameEntered(getDlgType(),
                                            nameEdit.getText().toString().trim());
                                    dismiss();

                                }
                            });
                            extChangedAlertBuilder.setNegativeButton(R.string.cancel, null);
                            AlertDialog extChangedAlert = extChangedAlertBuilder.create();
                            DialogUtils.showDialog(extChangedAlert);

                            // Returning skips the commit below, so the listener hears from the
                            // warning's OK alone.
                            return;
                        }
                    }

                    getListener().onNameEntered(getDlgType(),
                                                nameEdit.getText().toString().trim());
                    dismiss();

                } else {
                    NameDialogFragment.this.getListener().onNameEntered(
                            getDlgType(), null);
                    dismiss();
                }

            }
        };

        // Both buttons share the listener above, which tells them apart by which.
        dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getDlgType().titleRid).setView(rootView)
                .setPositiveButton(getActivity().getString(R.string.ok), onClickListener)
                .setNegativeButton(getActivity().getString(R.string.cancel),
                    onClickListener)
				.create();

		// Deferred to the view's message queue; baseName and extension keep their defaults until
		// this runs.
		rootView.post(new Runnable() {
        @Override
        public void run() {
            Bundle args = getArguments();
                boolean isFolder = args.getBoolean("is_folder");
                String defaultName = args.getString("initial_name");
                boolean isZip = args.getBoolean("is_zip");
                NameDlgType dlgType = (NameDlgType) args.getSerializable("dlg-type");
                // After a restore, the saved edited text replaces the initial name, so baseName
                // and extension come from it.
                if (savedInstanceState != null) {
                    defaultName = savedInstanceState.getString("name");
                }

                // Folders get no split (i = -1). Example: "report.docx" gives i = 6, baseName
                // "report.docx" and extension ".docx".
                int i = isFolder ? -1 : defaultName.lastIndexOf('.');
                if (i > 0) {
                    baseName = defaultName;
                    extension = defaultName.substring(i);
                } else {
                    baseName = defaultName;
                }
                // Zips swap any extension for ".zip": the file "notes.txt" becomes "notes.zip" and
                // the folder "photos" becomes "photos.zip".
                if (isZip) {
                extension = ".zip";
                    if (i > 0) {
                        baseName = defaultName.substring(0, i) + ".zip";
                    } else {
                        baseName = defaultName + ".zip";
                    }
                }
                // The watcher is added before setText so the initial text is validated at once;
                // for Rename the unchanged name leaves OK disabled.
                nameEdit.addTextChangedListener(NameDialogFragment.this);
                nameEdit.setText(baseName);
                // Selects the base part, e.g. 0..6, "report" of "report.docx", so typing replaces
                // the name but keeps the extension; with no split the whole text is selected.
                if (i > 0) {
                    nameEdit.setSelection(0, i);
                } else {
                    nameEdit.selectAll();
                }

                if (isFolder && ! isZip) {
                ((TextView) rootView.findViewById(R.id.new_name_label))
                        .setText(R.string.enter_new_folder_name);
            }
            if (dlgType == NameDlgType.RenameGroupName) {
                ((TextView) rootView.findViewById(R.id.new_name_label))
                        .setText(R.string.chat_group_name_change_subtitle);
            }
        }
        });

		// The 255-character filter replaces any filters the layout set on the field.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new MaxLengthErrorFilter();
        nameEdit.setFilters(filters);

		maxLengthMessage = getActivity().getString(
				R.string.file_name_max_length_reached_popup_msg);
		// Shows the soft keyboard 100 ms after the field gains focus and hides it 100 ms after the
		// field loses focus, using the field's window token.
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
				if (v != null && v.equals(nameEdit)) {
					if (hasFocus) {
                        AppContext.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                        InputMethodManager imm = (InputMethodManager) AppContext
                                                .get()
													.getSystemService(
                                                            Context.INPUT_METHOD_SERVICE);
												imm.showSoftInput(v,
                                                        InputMethodManager.SHOW_IMPLICIT);
                                    }
								}, 100);
					} else {
                        AppContext.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
										InputMethodManager imm = (InputMethodManager) AppContext
                                                    .get().getSystemService(
                                                            Context.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(v.getWindowToken(),
                                                        0);
                                    }
								}, 100);
					}
				}
			}
		});

        // Also asks for the keyboard as soon as the dialog appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                InputMethodManager imm = (InputMethodManager) AppContext
                        .get().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameEdit,
                        InputMethodManager.SHOW_IMPLICIT);
			}
		});

		return dialog;
	}

    /**
     * Looked up again on each call rather than cached.
     */
    private NameDialogListener getListener() {
        return findListener(NameDialogListener.class, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "name" and read back by the runnable posted in onCreateDialog.
        outState.putString("name", nameEdit.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs on every edit, including the initial setText, and recomputes both errorText and whether
     * OK is enabled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean isFolder = getArguments().getBoolean("is_folder");
        boolean isZip = getArguments().getBoolean("is_zip");
        String name = nameEdit.getText().toString().trim();

        errorText = null;
        // Removes metric-affecting styling spans from the text before validation.
        CharacterStyle[] spans = s.getSpans(0, s.length(),
				MetricAffectingSpan.class);
        for (int index = 0; index < spans.length; index++) {
            s.removeSpan(spans[index]);
        }

        boolean valid;
        // A nonzero result from FileUtils.validateFileNameDefault marks the name invalid; group
        // renames get their own message.
        if (0 != FileUtils.validateFileNameDefault(name)) {
            valid = false;
            errorText = getActivity().getString(
                    isFolder ? R.string.invalid_folder_name : R.string.invalid_file_name);
            if (getDlgType() == NameDlgType.RenameGroupName) {
                errorText = getActivity().getString(
                        R.string.invalid_group_name);
            }
        } else {
            if (isZip) {
                valid = getListener().isNameAvailable(name);
            } else {
                // Except for new folders, a name equal to the initial one, ignoring case, counts as
                // available because it is the entry itself. For zips baseName already ends in ".zip" but names a new
                // archive, so availability is always checked.
                valid = (getDlgType() != NameDlgType.NewFolder && name.equalsIgnoreCase(baseName))
                        || getListener().isNameAvailable(name);
            }

            // A taken name gets a message chosen by whether the entry is a folder.
            if (!valid) {
                errorText = getActivity().getString(
                        isFolder ? R.string.folder_already_exists
                                : R.string.file_already_exists);
            }
        }

        // Group renames switch to a plain 28-character limit, which replaces the 255-character
        // error filter, so the max-length message is not shown for them.
        if (getDlgType() == NameDlgType.RenameGroupName) {
            nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
        }

        // Renames keep OK disabled while the untrimmed text equals baseName. "report.docx " with a
        // trailing space differs here, stays enabled and commits the trimmed "report.docx".
        if ((getDlgType() == NameDlgType.Rename || getDlgType() == NameDlgType.RenameGroupName) && s.toString().equals(baseName)) {
            valid = false;
        }
        // The max-length message stays until the filter's delayed run() replaces it
        if (nameEdit.getError() != maxLengthMessage) {
			nameEdit.setError(errorText);
		}
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(valid);
	}

    /**
     * The dialog for a menu command: a new folder (menu_new_folder), a new zip of the entry
     * (compress), renaming the entry (rename) or, with no entry, renaming a chat group named
     * groupName. extraArgs, when given, are added to the dialog's arguments.
     */
    public static NameDialogFragment newInstance(int commandId, IListEntry entry, String groupName, Bundle extraArgs) {
        Bundle args;
        // Compress with no entry falls through to a group rename, like any other command with no
        // entry.
        if (commandId == R.id.menu_new_folder)
            args = createNewFolderArgs();
        else if (commandId == R.id.compress && entry != null)
            args = createNewZipArgs(entry);
        else if (entry != null)
            args = createRenameArgs(entry);
        else
            args = createGroupRenameArgs(groupName);
        // Extra arguments are added last, so they override keys set above.
        if (extraArgs != null)
            args.putAll(extraArgs);
        NameDialogFragment fragment = new NameDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts from the default folder-name resource, with no extension check.
     */
    public static Bundle createNewFolderArgs() {
        Bundle args = new Bundle();
        args.putString("initial_name", AppContext.get().getString(R.string.default_new_folder_name));
        args.putBoolean("is_folder", true);
        args.putSerializable("dlg-type", NameDlgType.NewFolder);
        return args;
    }

    /**
     * Bookmark entries skip the extension warning; other entries get it when they are files.
     */
    static Bundle createRenameArgs(IListEntry fileEntry) {
        Bundle args = new Bundle();
        args.putString("initial_name", fileEntry.getName());
        args.putBoolean("is_folder", fileEntry.isDirectory());
        args.putBoolean("care_about_extension_change", !(fileEntry instanceof BookmarkListEntry));
        args.putSerializable("dlg-type", NameDlgType.Rename);
        return args;
    }

    /**
     * The care flag is false, so editing the ".zip" suffix never raises the warning.
     */
    static Bundle createNewZipArgs(IListEntry fileEntry) {
        Bundle args = new Bundle();
        args.putString("initial_name", fileEntry.getName());
        args.putBoolean("is_folder", fileEntry.isDirectory());
        args.putBoolean("care_about_extension_change", false);
        args.putBoolean("is_zip", true);
        args.putSerializable("dlg-type", NameDlgType.NewZip);
        return args;
    }

    /**
     * With no is_folder key, getBoolean yields false, so the group name is split and messaged like
     * a file name.
     */
    static Bundle createGroupRenameArgs(String name) {
        Bundle args = new Bundle();
        args.putString("initial_name", name);
        args.putSerializable("dlg-type", NameDlgType.RenameGroupName);
        return args;
    }

	/**
	 * Caps the field at 255 characters. When input is cut, it shows maxLengthMessage for 1.5 s and
	 * then runs itself to put errorText back.
	 */
	private final class MaxLengthErrorFilter extends LengthLimitFilter implements Runnable {

		MaxLengthErrorFilter() {
			super(255);
		}

		private MaxLengthErrorFilter(int maxlen) {
			super(255);
		}

		@Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
			// Cancels any pending restore, so each new cut restarts the 1.5 s timer.
			nameEdit.removeCallbacks(this);
			CharSequence ret = super.filter(source, start, end, dest, dstart,
                    dend);
			// A non-null result replaces the typed text and is taken here as the limit being
			// reached; null accepts the text and restores the validation error right away.
			if (ret != null) {
				nameEdit.setError(maxLengthMessage);
				nameEdit.postDelayed(this, 1500);
			} else {
				run();
			}
			return ret;
		}

		@Override
		public void run() {
			nameEdit.setError(errorText);
		}

	}
}
