/*
 * Shows one preferences screen inside a fullscreen dialog, chosen by the PreferencesMode stored in
 * the arguments under "PreferencesMode". onCreateDialog builds the dialog first, and onCreateView
 * then sets its title, reads the mode into the field and places the child fragment. Settings and
 * HelpFeedback replace the content, and closing them finishes the activity. The four spell-check
 * modes are added to the back stack, and closing them pops the outer manager instead.
 */
package com.dalnevia.office;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevia.libfilemng.fragment.dialog.BaseDialogFragment;
import com.dalnevia.office.OfficePreferences.PreferencesMode;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.spellcheck.ProofingOptionsPreferences;
import com.dalnevia.office.spellcheck.SpellCheckDictionariesFragment;
import com.dalnevia.office.spellcheck.SpellCheckPreferences;
import com.dalnevia.office.spellcheck.ude.UserDictionaryEditorFragment;
import com.dalnevia.office.ui.FullscreenDialog;
import com.dalnevia.office.util.DialogUtils;

public class OfficePreferencesDialogFragment extends BaseDialogFragment {
    /**
     * Null until onCreateView reads the arguments. onDismiss relies on it.
     */
    private PreferencesMode mode;
    protected FullscreenDialog dialog;

    @Override
    protected final String getDialogTag() {
        // Reads the mode straight from the arguments rather than the field, so it works before
        // onCreateView. Each mode's name becomes its own tag.
        PreferencesMode mode = (PreferencesMode) DialogUtils.getSerializable(getArguments(), "PreferencesMode");
        return mode.toString();
    }

    public static OfficePreferencesDialogFragment newInstance(PreferencesMode mode) {
        OfficePreferencesDialogFragment fragment = new OfficePreferencesDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("PreferencesMode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because onCreateView needs it for setTitle, and the getters below return
        // it.
        dialog = new FullscreenDialog(getActivity(), true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // For the four spell-check modes, dismissing pops the back stack of the manager holding
        // this fragment. The dismiss of a turn comes after the fragment left its manager.
        if ((mode == PreferencesMode.Spell || mode == PreferencesMode.Ude ||
            mode == PreferencesMode.Spell_dicts || mode == PreferencesMode.Proofing) && getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }

        DialogUtils.onDialogDismissed(getActivity());
        super.onDismiss(dialog);

        // The activity is finished only for modes outside the spell-check group, and only if it is
        // still present and not already finishing.
        if (getActivity() != null && !getActivity().isFinishing() && mode != PreferencesMode.Spell &&
            mode != PreferencesMode.Ude && mode != PreferencesMode.Spell_dicts && mode != PreferencesMode.Proofing) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.office_preferences_dialog_fragment, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mode = (PreferencesMode) arguments.getSerializable("PreferencesMode");
        }

        Fragment fragment = null;
        if (mode == PreferencesMode.HelpFeedback) {
            fragment = new OfficePreferences();
            dialog.setTitle(R.string.help_and_feedback);
        } else if (mode == PreferencesMode.Settings) {
            fragment = new OfficePreferences();
            dialog.setTitle(R.string.settings);
        } else if (mode == PreferencesMode.Spell) {
            fragment = new SpellCheckPreferences();
            dialog.setTitle(R.string.spell_check_setting);
        } else if (mode == PreferencesMode.Ude) {
            fragment = new UserDictionaryEditorFragment();
            dialog.setTitle(R.string.user_dictionary_editor);
        } else if (mode == PreferencesMode.Spell_dicts) {
            fragment = new SpellCheckDictionariesFragment();
            dialog.setTitle(R.string.pref_dictionaries);
        } else if (mode == PreferencesMode.Proofing) {
            fragment = new ProofingOptionsPreferences();
            dialog.setTitle(R.string.proofing_options);
        }

        // The child fragment gets a fresh Bundle that carries the same mode.
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable("PreferencesMode", mode);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mode == PreferencesMode.Spell || mode == PreferencesMode.Ude ||
            mode == PreferencesMode.Spell_dicts || mode == PreferencesMode.Proofing) {
            // The child is added only on first creation. After recreation the child manager
            // restores the added fragment itself, so adding it again would stack a duplicate.
            if (savedInstanceState == null) {
                transaction.addToBackStack(mode.name());
                transaction.add(R.id.office_preferences_dialog, fragment);
            }
        } else {
            // Replace runs on every creation, so it swaps out any restored child rather than
            // duplicating it.
            transaction.replace(R.id.office_preferences_dialog, fragment);
        }

        // commitAllowingStateLoss lets the commit go through after state has been saved.
        // executePendingTransactions attaches the child before the view is returned.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        return view;
    }

    public final FullscreenDialog getFullscreenDialog() {
        return dialog;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }
}
