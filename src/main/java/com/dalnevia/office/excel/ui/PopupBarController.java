/*
 * Shows and drives a floating action bar over an Excel viewer's text fields, with clipboard,
 * lookup, comment, auto-fill, phone and spell-check actions. buildPopup must run first: it
 * inflates the bar, creates the PopupWindow that showAtCursor later dereferences, and routes every
 * button click to onClick. Before each showing, updateButtons hides or reveals each button from
 * the table selection, the selected text, the requested sub-panel id and the SpellChecker, and
 * reports whether any visibility changed. showAtCursor then places the bar above or below the
 * caret. Clicks dismiss the bar and run an action, or re-show it on a spell-check sub-panel
 * through showSubPanel.
 */
package com.dalnevia.office.excel.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.util.ActivityUtils;
import com.fenlerel.widgets.TwoLineTextView;
import com.dalnevia.android.ui.recyclerview.MaxWidthRecyclerView;
import com.dalnevia.office.excel.ExcelFlags;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.spellcheck.SpellChecker;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.settings.FeatureFlags;
import com.dalnevia.office.ui.SpellCheckLanguageRecyclerViewAdapter;
import com.dalnevia.office.ui.SpellCheckSuggestionAdapter;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.ExternalLinkLauncher;

import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

/**
 * Holds the popup window, its inflated view, the last computed caret coordinates and the phone
 * number found for the touched cell; every method is meant for the UI thread.
 */
public final class PopupBarController
        implements View.OnClickListener {

    /**
     * The viewer is held weakly, so it can be collected while this controller still exists; every
     * path that needs it goes through getViewer and stops on null.
     */
    public WeakReference<ExcelViewer> listener = null;

    /**
     * Stores only the weak reference; no views exist until buildPopup is called.
     */
    public PopupBarController(final ExcelViewer viewer) {
        this.listener = new WeakReference<>(viewer);
    }

    /**
     * Returns null both when the reference field was cleared and when the viewer has already been
     * collected.
     */
    @UiThread
    @Nullable
    public final ExcelViewer getViewer() {
        if (this.listener == null) {
            return null;
        }
        return this.listener.get();
    }

    /**
     * Created by buildPopup; showAtCursor calls methods on it with no null check, so it must not
     * run before buildPopup.
     */
    public PopupWindow popupWindow = null;

    /**
     * Reusable output buffer for measureCaretPosition: index 0 holds the screen x and index 1 the
     * screen y of the caret line used last.
     */
    @NonNull
    public int[] location = new int[2];

    /**
     * Root of the inflated bar layout; findPopupView returns null for every id while this is null.
     */
    private View popupView = null;

    /**
     * Set to true by showAtCursor and back to false by dismissPopup; nothing in this class reads
     * it.
     */
    public boolean showing = false;

    /**
     * Drops the viewer SpellChecker's current candidate; a missing viewer or checker is a silent
     * no-op, and any throwable is swallowed so click handling can call this from its own catch
     * block.
     */
    private void clearSpellState() {
        try {
            final ExcelViewer viewer = this.getViewer();
            if (viewer == null) {
                return;
            }

            final SpellChecker contextMenuController =
                    viewer.contextMenuController;
            if (contextMenuController == null) {
                return;
            }

            // Only the candidate reference is cleared; the checker itself stays attached to the
            // viewer.
            contextMenuController.candidate = null;
        } catch (final Throwable e) {
        }
    }

    /**
     * The window is dismissed but kept, so showAtCursor can show it again without another
     * buildPopup. onClick passes false so that sub-panel actions keep the spell-check candidate.
     */
    @UiThread
    public final void dismissPopup(final boolean clearSpellCheckCandidate) {
        try {
            if (this.popupWindow != null) {
                this.popupWindow.dismiss();
            }

            // Reset even when no window was built, so the flag never stays true after a dismiss
            // request.
            this.showing = false;

            if (clearSpellCheckCandidate) {
                this.clearSpellState();
            }
        } catch (final Throwable error) {
        }
    }

    /**
     * Running it again replaces both popupView and popupWindow, and a window that is currently
     * shown is not dismissed first. It stops quietly when the viewer or its activity is gone.
     */
    @UiThread
    public final void buildPopup() {
        final ExcelViewer viewer = this.getViewer();
        if (viewer == null) {
            return;
        }

        final Activity activity = viewer.activity;
        if (activity == null) {
            return;
        }

        // Inflated with no parent, so the PopupWindow supplies the only container and the layout
        // keeps its wrap-content size.
        this.popupView = activity.getLayoutInflater()
                .inflate(R.layout.excel_popup_bar, null, false);

        // The last argument makes the window non-focusable, so the EditText under it keeps focus
        // and the soft keyboard while the bar is visible.
        final PopupWindow pw = new PopupWindow(this.popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        this.popupWindow = pw;

        // An UNSPECIFIED spec of size 0 lets the content take its natural size, so the view has
        // measured dimensions before its first layout pass.
        final int widthPopupWindowMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED);
        final int heightPopupWindowMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED);
        this.popupView.measure(widthPopupWindowMeasureSpec,
                heightPopupWindowMeasureSpec);

        // With outside touches disabled, taps on the sheet pass through to the views below instead
        // of going to the window.
        pw.setOutsideTouchable(false);

        // Each button is looked up separately and skipped when the layout lacks it, so a layout
        // without some of these ids still builds.
        final View cutPopupView = this.findPopupView(R.id.popup_cut);
        if (cutPopupView != null) {
            cutPopupView.setOnClickListener(this);
        }

        final View copyPopupView = this.findPopupView(R.id.popup_copy);
        if (copyPopupView != null) {
            copyPopupView.setOnClickListener(this);
        }

        final View pastePopupView = this.findPopupView(R.id.popup_paste);
        if (pastePopupView != null) {
            pastePopupView.setOnClickListener(this);
        }

        final View lookupDictionaryPopupView =
                this.findPopupView(R.id.popup_lookup_dictionary);
        if (lookupDictionaryPopupView != null) {
            lookupDictionaryPopupView.setOnClickListener(this);
        }

        final View lookupInternetPopupView =
                this.findPopupView(R.id.popup_lookup_web);
        if (lookupInternetPopupView != null) {
            lookupInternetPopupView.setOnClickListener(this);
        }

        final View commentPopupView = this.findPopupView(R.id.popup_comment);
        if (commentPopupView != null) {
            commentPopupView.setOnClickListener(this);
        }

        final View autoFillPopupView = this.findPopupView(R.id.popup_auto_fill);
        if (autoFillPopupView != null) {
            autoFillPopupView.setOnClickListener(this);
        }

        final View openLinkPopup = this.findPopupView(R.id.popup_open_link);
        if (openLinkPopup != null) {
            openLinkPopup.setOnClickListener(this);
        }

        final View callPhonePopup = this.findPopupView(R.id.popup_call_phone);
        if (callPhonePopup != null) {
            callPhonePopup.setOnClickListener(this);
        }

        final View spellCheckPopup =
                this.findPopupView(R.id.popup_spell_check);
        if (spellCheckPopup != null) {
            spellCheckPopup.setOnClickListener(this);
        }

        // Suggestions scroll sideways in one row; the fading edge marks that more entries lie off
        // screen.
        final RecyclerView suggestionsView = this.getSuggestionsList();
        if (suggestionsView != null) {
            suggestionsView.setHorizontalFadingEdgeEnabled(true);
            final LinearLayoutManager suggestionsViewLayoutManager =
                    new LinearLayoutManager(activity);
            suggestionsViewLayoutManager.setOrientation(
                    LinearLayoutManager.HORIZONTAL);
            suggestionsView.setLayoutManager(suggestionsViewLayoutManager);
        }

        final View addToDictionaryPopup =
                this.findPopupView(R.id.popup_spell_check_add_to_dictionary);
        if (addToDictionaryPopup != null) {
            addToDictionaryPopup.setOnClickListener(this);
        }

        final View ignoreAllPopup =
                this.findPopupView(R.id.popup_spell_check_ignore_all);
        if (ignoreAllPopup != null) {
            ignoreAllPopup.setOnClickListener(this);
        }

        final View overflowPopup =
                this.findPopupView(R.id.popup_spell_check_overflow);
        if (overflowPopup != null) {
            overflowPopup.setOnClickListener(this);
        }

        final View overflowReturnPopup =
                this.findPopupView(R.id.popup_spell_check_overflow_return);
        if (overflowReturnPopup != null) {
            overflowReturnPopup.setOnClickListener(this);
        }

        final View changeAllPopup =
                this.findPopupView(R.id.popup_spell_check_change_all);
        if (changeAllPopup != null) {
            changeAllPopup.setOnClickListener(this);
        }

        final View languagePopup =
                this.findPopupView(R.id.popup_spell_check_language);
        if (languagePopup != null) {
            languagePopup.setOnClickListener(this);
        }

        final View languageTitle = this.findPopupView(
                R.id.popup_spell_check_language_title);
        if (languageTitle != null) {
            languageTitle.setOnClickListener(this);
        }

        // Languages are listed vertically in their own panel; the adapter is attached later by
        // updateButtons.
        final RecyclerView languageView = this.getLanguageList();
        if (languageView != null) {
            languageView.setVerticalFadingEdgeEnabled(true);
            final LinearLayoutManager languageViewLayoutManager =
                    new LinearLayoutManager(activity);
            languageViewLayoutManager.setOrientation(
                    LinearLayoutManager.VERTICAL);

            languageView.setLayoutManager(languageViewLayoutManager);
        }
    }

    /**
     * Plain lookup in the inflated bar; returns null before buildPopup or when the id is not in
     * the layout.
     */
    @UiThread
    private View findPopupView(@IdRes final int id) {
        if (this.popupView == null) {
            return null;
        }

        return this.popupView.findViewById(id);
    }

    /**
     * Returns null unless the view with this id is a MaxWidthRecyclerView, so a layout using a
     * plain RecyclerView here gets no layout manager and no adapter.
     */
    @UiThread
    @Nullable
    private MaxWidthRecyclerView getSuggestionsList() {
        final View resultView = this.findPopupView(
                R.id.popup_spell_check_suggestions);
        if (!(resultView instanceof MaxWidthRecyclerView)) {
            return null;
        }

        return (MaxWidthRecyclerView) resultView;
    }

    /**
     * Accepts any RecyclerView subclass for the language list, unlike the stricter check used for
     * suggestions.
     */
    @UiThread
    @Nullable
    private RecyclerView getLanguageList() {
        final View resultView = this.findPopupView(
                R.id.popup_spell_check_language_options);
        if (!(resultView instanceof RecyclerView)) {
            return null;
        }

        return (RecyclerView) resultView;
    }

    /**
     * Sets the checker's language icon as the top compound drawable and makes the button visible;
     * a null checker clears the icon. The icon is applied only when the view is a TwoLineTextView.
     */
    @UiThread
    private boolean updateLanguageButton(@Nullable final SpellChecker contextMenuController) {
        final View languagePopup = this.findPopupView(
                R.id.popup_spell_check_language);
        if (languagePopup != null) {
            if (languagePopup instanceof TwoLineTextView) {
                final TwoLineTextView languagePopupTv =
                        (TwoLineTextView) languagePopup;
                languagePopupTv.setCompoundDrawables(null,
                        contextMenuController != null
                                ? contextMenuController.getLanguageIcon()
                                : null,
                        null, null);
            }

            // Checked first so that setVisibility runs only when the value really changes.
            if (languagePopup.getVisibility() != View.VISIBLE) {
                languagePopup.setVisibility(View.VISIBLE);
            }
        }

        // Returns true unconditionally, so every caller that adds this result to its own flag
        // reports a layout change whenever this method runs.
        return true;
    }

    /**
     * Computes each button's visibility from the flags and arguments, writes it only when it
     * differs from the current value, and returns true if any write happened. showSubPanel passes
     * that result as the remeasure flag of showAtCursor. A nonzero showSubMenuId hides the main
     * buttons and reveals only the sub-panel whose id it equals. Null tableView, null text and
     * null checker are all accepted.
     */
    public final boolean updateButtons(
            @Nullable final TableView tableView,
            @Nullable final String selectedText,
            @IdRes int showSubMenuId,
            @Nullable final SpellChecker contextMenuController) {

        // With no table view there is no touch selection, so every button gated on a selection
        // stays hidden.
        Selection touchSelection = null;
        if (tableView != null) {
            touchSelection = tableView.getActiveTouchSelection();
        }

        // A null text counts as length 0, which hides the text-based lookup buttons.
        int selectedTextLength = 0;
        if (selectedText != null) {
            selectedTextLength = selectedText.length();
        }

        // Collects the result across every button; the reusable updated flag only carries the
        // check for one button at a time.
        boolean updatedLayout = false;
        boolean updated;

        // update cut button
        final View cutPopupView = this.findPopupView(R.id.popup_cut);
        if (cutPopupView != null) {
            final View popupView2 = cutPopupView;
            final int visibility;

            // Cut needs an editable document, the main panel, and either a touch selection or at
            // least one selected character.
            if (ExcelFlags.viewOnly ||
                    showSubMenuId != 0) {
                visibility = View.GONE;
            } else if (touchSelection == null &&
                    selectedTextLength <= 0) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            // Comparing first avoids a setVisibility call and a false layout-change report when
            // nothing differs.
            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update copy button
        final View copyPopupView = this.findPopupView(R.id.popup_copy);
        if (copyPopupView != null) {
            final View popupView2 = copyPopupView;
            final int visibility;

            // Copy uses the cut rule but also applies in view-only mode.
            if (showSubMenuId != 0) {
                visibility = View.GONE;
            } else if (touchSelection == null &&
                    selectedTextLength <= 0) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update paste button
        final View pastePopupView = this.findPopupView(R.id.popup_paste);
        if (pastePopupView != null) {
            final View popupView2 = pastePopupView;
            final int visibility;

            // Paste does not depend on a selection; it shows on the main panel whenever editing is
            // allowed.
            if (ExcelFlags.viewOnly ||
                    showSubMenuId != 0) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update dictionary lookup button
        final View lookupDictionaryPopupView =
                this.findPopupView(R.id.popup_lookup_dictionary);
        if (lookupDictionaryPopupView != null) {
            final View popupView2 = lookupDictionaryPopupView;
            final int visibility;

            // Text of 1 to 149 characters shows the button; 150 or more hides it, as does an
            // unavailable dictionary feature.
            if (!FeatureFlags.isDictionaryAvailable() ||
                    showSubMenuId != 0 ||
                    selectedTextLength <= 0 ||
                    selectedTextLength > 149) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update web lookup button
        final View lookupInternetPopupButton =
                this.findPopupView(R.id.popup_lookup_web);
        if (lookupInternetPopupButton != null) {
            final View popupView2 = lookupInternetPopupButton;
            final int visibility;

            // Same length window as the dictionary button, without the feature check.
            if (showSubMenuId != 0 ||
                    selectedTextLength <= 0 ||
                    selectedTextLength > 149) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update comment button
        final View commentPopupView = this.findPopupView(R.id.popup_comment);
        if (commentPopupView != null) {
            final View popupView2 = commentPopupView;
            final int visibility;

            // The condition is negated: the comment button shows only when ExcelFlags.viewOnly is
            // true, on the main panel, and with a touch selection.
            if (!ExcelFlags.viewOnly ||
                    showSubMenuId != 0 ||
                    touchSelection == null) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update auto fill button
        final View autoFillPopupView = this.findPopupView(R.id.popup_auto_fill);
        if (autoFillPopupView != null) {
            final View popupView2 = autoFillPopupView;
            final int visibility;

            // Auto-fill needs an editable document and a touch selection that covers neither
            // entire rows nor entire columns.
            if (ExcelFlags.viewOnly ||
                    showSubMenuId != 0 ||
                    touchSelection == null ||
                    touchSelection.isEntireRows() ||
                    touchSelection.isEntireColumns()) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update link button
        final View openLinkPopupButton = this.findPopupView(R.id.popup_open_link);
        if (openLinkPopupButton != null) {
            final View popupView2 = openLinkPopupButton;
            // The open-link button is hidden on every call, whatever the selection.
            final int visibility = View.GONE;

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update phone button
        final View callPhonePopupButton = this.findPopupView(R.id.popup_call_phone);
        if (callPhonePopupButton != null) {

            // Without a touch selection or on a sub-panel the phone button is simply hidden;
            // otherwise updatePhoneButton reads the touched cell and also fills phoneNumber and
            // useDialog for onClick.
            if (showSubMenuId != 0 ||
                    touchSelection == null) {

                final View popupView2 = callPhonePopupButton;
                final int visibility = View.GONE;

                updated = visibility != popupView2.getVisibility();
                if (updated) {
                    popupView2.setVisibility(visibility);
                    updatedLayout = true;
                }
            } else {
                // This branch also refreshes phoneNumber and useDialog, which the call-phone click
                // reads later.
                updated = this.updatePhoneButton(
                        tableView,
                        touchSelection,
                        callPhonePopupButton);
                if (updated) {
                    updatedLayout = true;
                }
            }
        }

        // update spell check button
        final View spellCheckPopup = this.findPopupView(R.id.popup_spell_check);
        if (spellCheckPopup != null) {
            final View popupView2 = spellCheckPopup;
            final int visibility;

            // Shown only when a checker exists, is not locked and reports a misspelled word;
            // isLocked is checked before getMisspelledWord is called.
            if (showSubMenuId != 0 ||
                    contextMenuController == null ||
                    contextMenuController.isLocked() ||
                    contextMenuController.getMisspelledWord() == null) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update spell check layout header
        final View spellCheckLayout = this.findPopupView(R.id.popup_spell_check_layout);
        if (spellCheckLayout != null) {
            final View popupView2 = spellCheckLayout;
            final int visibility;

            // Children of this panel are refreshed only when the panel is requested; otherwise
            // only the panel itself is hidden and the children keep their last state.
            if (showSubMenuId ==
                    R.id.popup_spell_check_layout) {

                visibility = View.VISIBLE;

                // update suggestions
                final RecyclerView suggestionsView = this.getSuggestionsList();
                if (suggestionsView != null) {
                    final View suggestionsView2 = suggestionsView;
                    final int suggestionsViewVisibility;

                    if (contextMenuController != null) {
                        final SpellCheckSuggestionAdapter candidatesTv2 =
                                contextMenuController.getSuggestionAdapter();
                        if (candidatesTv2 != null) {
                            suggestionsViewVisibility = View.VISIBLE;

                            // The adapter is reattached on every refresh, so the list shows the
                            // checker's current suggestion adapter.
                            suggestionsView.setAdapter(candidatesTv2);

                        } else {
                            suggestionsViewVisibility = View.GONE;
                        }
                    } else {
                        suggestionsViewVisibility = View.GONE;
                    }

                    updated = suggestionsViewVisibility != suggestionsView2.getVisibility();
                    if (updated) {
                        suggestionsView2.setVisibility(suggestionsViewVisibility);
                        updatedLayout = true;
                    }
                }

                // update change all button
                final View changeAllPopup = this.findPopupView(R.id.popup_spell_check_change_all);
                if (changeAllPopup != null) {
                    final View popupView3 = changeAllPopup;
                    final int visibility3;

                    // Change all shows only when the checker's replacements report a positive
                    // count.
                    if (contextMenuController != null &&
                            contextMenuController.getReplacements().getCount() > 0) {
                        visibility3 = View.VISIBLE;
                    } else {
                        visibility3 = View.GONE;
                    }

                    updated = visibility3 != popupView3.getVisibility();
                    if (updated) {
                        popupView3.setVisibility(visibility3);
                        updatedLayout = true;
                    }
                }

                // Because updateLanguageButton returns true, opening this panel always reports a
                // layout change, and showAtCursor then remeasures.
                updated = this.updateLanguageButton(contextMenuController);
                if (updated) {
                    updatedLayout = true;
                }
            } else {
                visibility = View.GONE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update spell check overflow layout header
        final View overflowLayout = this.findPopupView(R.id.popup_spell_check_overflow_layout);
        if (overflowLayout != null) {
            final View popupView2 = overflowLayout;
            final int visibility;

            if (showSubMenuId ==
                    R.id.popup_spell_check_overflow_layout) {

                visibility = View.VISIBLE;

                // The label shows the selected suggestion, falls back to the misspelled word, and
                // shows an empty string when both are null or there is no checker.
                TextView selectedSuggestionTv2 = null;
                final View selectedSuggestionTv =
                        this.findPopupView(R.id.popup_spell_check_selected_suggestion);
                if (selectedSuggestionTv instanceof TextView) {
                    selectedSuggestionTv2 = (TextView) selectedSuggestionTv;
                }

                if (selectedSuggestionTv2 != null) {
                    // Starts empty so a missing checker still writes a defined, empty label.
                    CharSequence selectedSuggestion = "";
                    if (contextMenuController != null) {
                        selectedSuggestion = contextMenuController.getSelectedSuggestion();
                        if (selectedSuggestion == null) {
                            selectedSuggestion = contextMenuController.getMisspelledWord();
                            if (selectedSuggestion == null) {
                                selectedSuggestion = "";
                            }
                        }
                    }

                    final TextView selectedSuggestionTv3 =
                            selectedSuggestionTv2;
                    selectedSuggestionTv3.setText(selectedSuggestion);

                    if (selectedSuggestionTv2.getVisibility() != View.VISIBLE) {
                        selectedSuggestionTv2.setVisibility(View.VISIBLE);
                    }
                }

                // update language button
                this.updateLanguageButton(contextMenuController);
                // Set without checking what changed, so the overflow panel always reports a layout
                // change when requested.
                updatedLayout = true;
            } else {
                visibility = View.GONE;
            }

            updated = visibility != popupView2.getVisibility();
            if (updated) {
                popupView2.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // update spell check language layout header
        final View languageLayout = this.findPopupView(R.id.popup_spell_check_language_layout);
        if (languageLayout != null) {
            final int visibility;

            // Unlike the other panels, this one calls the languageLayout view directly rather than
            // through a local copy.
            if (showSubMenuId ==
                    R.id.popup_spell_check_language_layout) {

                visibility = View.VISIBLE;

                // update languages
                final RecyclerView languageView2 = this.getLanguageList();
                if (languageView2 != null) {
                    final int languageViewVisibility;

                    SpellCheckLanguageRecyclerViewAdapter languages2 = null;
                    if (contextMenuController != null) {
                        languages2 = contextMenuController.getLanguageAdapter();
                        if (languages2 != null) {
                            languageViewVisibility = View.VISIBLE;

                            // size the list to the adapter's preferred width
                            languageView2.setAdapter(languages2);
                            // The width is written into the existing layout params on every
                            // refresh; it takes effect when the list is next laid out.
                            languageView2.getLayoutParams().width =
                                    languages2.preferredWidth;

                        } else {
                            languageViewVisibility = View.GONE;
                        }
                    } else {
                        languageViewVisibility = View.GONE;
                    }

                    updated = languageViewVisibility != languageView2.getVisibility();
                    if (updated) {
                        languageView2.setVisibility(languageViewVisibility);
                        updatedLayout = true;
                    }
                }
            } else {
                visibility = View.GONE;
            }

            updated = visibility != languageLayout.getVisibility();
            if (updated) {
                languageLayout.setVisibility(visibility);
                updatedLayout = true;
            }
        }

        // False means no visibility changed in this call, so callers may reuse the bar's current
        // size.
        return updatedLayout;
    }


    /**
     * UI-thread hooks for a spell-check manager, dismissal and replacing a word in a cell editor.
     */
    public interface PopupCallback {

        @UiThread
        @Nullable
        SpellChecker getSpellCheckManager();

        @UiThread
        void onDismiss();

        @UiThread
        void replaceWord(
                @NonNull EditText cellTextView,
                @NonNull String word
        );
    }


    /**
     * Returns false only for a selection that reports both entire columns and entire rows and
     * whose span is too large or inverted; any other selection returns true. Bottom is capped at
     * the sheet's last row and right at 255, and the spans are multiplied. Example: top 0, bottom
     * capped to 99, left 0, right 300 capped to 255 gives 255 * 99 = 25245, which exceeds 20000,
     * so false.
     */
    @UiThread
    public static boolean isSelectionSmall(@NonNull final TableView tableView) {
        final Selection selection = tableView.getSelection();

        // Selections that are not flagged both ways skip every bound and count check below.
        if (selection.isEntireColumns() && selection.isEntireRows()) {
            int sTop = selection.top;
            int sBottom = selection.bottom;
            final int maxRowIndex =
                    tableView.getTableSheet().getSheetBounds().lastRow;
            // Capping at the sheet's last row keeps the count to the used rows rather than every
            // row the selection claims.
            if (sBottom > maxRowIndex) {
                sBottom = maxRowIndex;
            }

            int sLeft = selection.left;
            int sRight = selection.right;

            // The column end is capped at 255 before the span is taken.
            if (sRight > 255) {
                sRight = 255;
            }

            // After capping, an end before its start, for example a top below the sheet's last
            // row, yields false here.
            if (sTop > sBottom ||
                    sLeft > sRight) {
                // its not a normal selection
                return false;
            }

            // Uses end minus start for each span, so a single row or column counts as 0 and the
            // product is 0.
            final int countOfCells = (sRight - sLeft) * (sBottom - sTop);
            if (countOfCells > 20000) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the bar over the EditText's selection: above the selection start when there is room,
     * otherwise just below the line holding the selection end, centred on the caret x and clamped
     * at the left edge. A header height is added to the offsets only for the two sub-panels that
     * have a back header.
     */
    @UiThread
    public final void showAtCursor(
            @NonNull final ExcelViewer viewer,
            @NonNull final EditText editText,
            final boolean remeasure,
            @IdRes final int showSubMenuId) {

        int measuredWidth = 0;
        int measuredHeight = 0;

        final PopupWindow pw = this.popupWindow;
        final View pv = pw.getContentView();
        if (pv == null) {
            return;
        }

        // Without remeasure the current laid-out size is reused; a size of 0, as before the first
        // layout, still forces a fresh measure.
        if (!remeasure) {
            measuredWidth = pv.getWidth();
            measuredHeight = pv.getHeight();

            // measure(0, 0) equals an UNSPECIFIED spec of size 0 on both axes, matching the
            // natural-size measure in buildPopup.
            if (measuredWidth <= 0 || measuredHeight <= 0) {
                pv.measure(0, 0);
                measuredWidth = pv.getMeasuredWidth();
                measuredHeight = pv.getMeasuredHeight();
            }
        } else {
            pv.measure(0, 0);
            measuredWidth = pv.getMeasuredWidth();
            measuredHeight = pv.getMeasuredHeight();
        }

        // check inverse
        int selectionStart = editText.getSelectionStart();
        int selectionEnd =
                editText.getSelectionEnd();

        // Start and end are swapped when the selection was made backwards, so start is always the
        // earlier offset.
        if (selectionStart > selectionEnd) {
            final int s2 = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = s2;
        }

        final View anchorPopupHeader;

        // Only the overflow and language panels have a header to compensate; every other id keeps
        // headerHeightToMove at -1, which selects the plain offsets below.
        if (showSubMenuId == R.id.popup_spell_check_overflow_layout) {
            anchorPopupHeader = this.findPopupView(
                    R.id.popup_spell_check_overflow_return);
        } else if (showSubMenuId == R.id.popup_spell_check_language_layout) {
            anchorPopupHeader = this.findPopupView(
                    R.id.popup_spell_check_language_title);
        } else {
            anchorPopupHeader = null;
        }

        // -1 means no header; 0 or more is a header height in pixels, taken from the laid-out
        // height, or else from the measured height clamped to 0.
        int headerHeightToMove = -1;
        if (anchorPopupHeader != null) {
            int headerPopupViewHeight =
                    anchorPopupHeader.getHeight();
            if (headerPopupViewHeight <= 0) {
                headerPopupViewHeight = anchorPopupHeader.getMeasuredHeight();
                if (headerPopupViewHeight < 0) {
                    headerPopupViewHeight = 0;
                }
            }

            headerHeightToMove = headerPopupViewHeight;
        }

        int measuredY = -1;
        // A quarter of the bar height is the smallest y at which the bar may sit above the text.
        // Example: height 200 gives 50; a caret line top at y 180 gives 180 - 200 * 1.1 = -40
        // without a header, which is below 50, so the bar moves down.
        final int ARROW_THRESHOLD = measuredHeight >> 2;

        // try to place the bar above the selection start
        if (editText != viewer.getCellText()) {

            // lineModifier 0 returns the top of the line holding the selection start.
            measureCaretPosition(editText, selectionStart, 0, this.location);

            if (headerHeightToMove >= 0) {
                final float HEADER_OVERLAY_PERCENTAGE = 0.13f;
                // With a header the bar sits one full height plus 13% of the header height above
                // the line; for height 200 and header 40 that is y - 205.2, truncated to an int.
                measuredY = (int) (this.location[1] - (measuredHeight + HEADER_OVERLAY_PERCENTAGE * headerHeightToMove));
            } else {
                final float OVERLAY_PERCENTAGE = 1.1f;
                // Without a header the bar is lifted 110% of its height, leaving a gap of 10% of
                // that height above the line.
                measuredY = (int) (this.location[1] - measuredHeight * OVERLAY_PERCENTAGE);
            }
        }

        // not enough room above: place it below the line of the selection end
        if (measuredY < ARROW_THRESHOLD) {
            // The cell editor never takes the upper branch, so measuredY stays -1, which is below
            // any threshold of 0 or more; for it the bar is always placed below. lineModifier 1
            // returns the top of the next line, meaning the bottom of the line holding the
            // selection end.
            measureCaretPosition(editText, selectionEnd, 1, this.location);

            if (headerHeightToMove >= 0) {
                // Below the line the bar moves down half the header height, or 40% of its own
                // height when there is no header; for height 200 that is 80 pixels.
                measuredY = (int) (this.location[1] + headerHeightToMove * 0.5f);
            } else {
                measuredY = (int) (this.location[1] + measuredHeight * 0.4f);
            }
        }

        // Centres the bar on the caret x; only the left edge is clamped, so a caret near the right
        // edge can push the bar past the screen side.
        int measuredX = this.location[0] - (measuredWidth >> 1);
        if (measuredX < 0) {
            measuredX = 0;
        }

        final RelativeLayout containerView = viewer.getExcelLayout();

        // Coordinates are passed with NO_GRAVITY, so they are used as screen offsets of the bar's
        // top-left corner.
        pw.showAtLocation(containerView, Gravity.NO_GRAVITY, measuredX, measuredY);

        this.showing = true;
    }

    /**
     * Writes screen coordinates of a caret offset into output: the view's screen position minus
     * its scroll, plus the caret's horizontal position and the top of the line found from the
     * offset plus lineModifier. It exits early, leaving zeros or only the view position, when
     * output is too short, the EditText is null or it has no layout yet.
     */
    private static void measureCaretPosition(
            @NonNull final EditText editText,
            final int selectionPointer,
            final int lineModifier,
            @NonNull final int[] output) {
        // Arrays shorter than two slots are left untouched; otherwise both slots are zeroed before
        // any early return.
        if (output == null) return;

        final int outputLength = output.length;
        if (outputLength < 2) return;

        output[0] = 0;
        output[1] = 0;

        if (editText == null) return;

        // getLocationOnScreen fills both slots with the view's own screen position before any
        // adjustment.
        editText.getLocationOnScreen(output);

        final int scrollX = editText.getScrollX();
        final int scrollY = editText.getScrollY();

        // Subtracting the scroll moves the position into the coordinate space of the text layout,
        // which starts at the top of the full, unscrolled text.
        output[0] -= scrollX;
        output[1] -= scrollY;

        final Layout layout = editText.getLayout();

        if (layout == null) return;

        // Line and x come from the same offset, so the x matches the line whose top is read below.
        final float caretX = layout.getPrimaryHorizontal(selectionPointer);

        final int caretLine = layout.getLineForOffset(selectionPointer);
        // With lineModifier 1 on the last line the index equals the line count, and getLineTop
        // then returns the bottom of the text.
        final int caretTop = layout.getLineTop(caretLine + lineModifier);

        // Compound assignment truncates the float caret x to an int.
        output[0] += caretX;
        output[1] += caretTop;
    }

    /**
     * Re-shows the bar on a sub-panel over whichever text field has focus: the text box while one
     * is being edited, otherwise the cell text or the inline cell text if focused. With no focused
     * field it returns without showing; any throwable is swallowed.
     */
    @UiThread
    private void showSubPanel(@IdRes final int showSubPanelId) {
        try {
            final ExcelViewer viewer = this.getViewer();
            if (viewer == null) return;

            final TableView tableView = viewer.getTableView();
            if (tableView == null) return;

            EditText focusedText = null;

            // When the text box is in editing mode it is used without a focus check; the two cell
            // fields are used only while focused.
            if (tableView.isTextBoxEditing()) {
                focusedText = viewer.getTextBox();
            } else {
                focusedText = viewer.getCellText();

                if (focusedText == null || !focusedText.isFocused()) {
                    focusedText = viewer.getInlineCellText();
                    if (focusedText == null || !focusedText.isFocused()) {
                        focusedText = null;
                    }
                }
            }

            if (focusedText == null) {
                return;
            }

            // Null table view and null text hide every selection-based button, leaving only the
            // requested sub-panel's content to refresh.
            final boolean layoutUpdated =
                    this.updateButtons(null, null, showSubPanelId,
                            viewer.contextMenuController);

            // A reported visibility change triggers a fresh measure, since the bar's old size no
            // longer matches its content.
            this.showAtCursor(viewer, focusedText, layoutUpdated, showSubPanelId);
        } catch (final Throwable e) {
        }
    }

    // phone number of the touched cell
    @Nullable
    private String phoneNumber;

    /**
     * Paired with phoneNumber, both written by updatePhoneButton: true means the call action
     * offers a dialog of number variants, false means it dials phoneNumber directly.
     */
    private boolean useDialog;

    /**
     * Shows the phone button only for a single-cell selection whose cell exists, whose format code
     * passes NumberFormatDialog.isSpecialFormat, and from whose value a non-empty string is
     * produced. Returns whether visibility changed; any throwable returns false and leaves the
     * view's visibility as it is.
     */
    private boolean updatePhoneButton(
            @Nullable final TableView tableView,
            @NonNull final Selection selection,
            @NonNull final View view) {

        try {
            boolean updatedLayout = false;

            // Reset before any check, so a previous cell's number or dial mode never carries into
            // a click on a different cell.
            this.phoneNumber = null;
            this.useDialog = true;

            final org.apache.poi.hssf.usermodel.HSSFCell activeCell =
                    tableView.getCellAt(
                            selection.top, selection.left);
            // The cell at the selection's top-left is fetched before the single-cell test, so it
            // is read even when the result is then ignored.
            if (!selection.isSingleCell() ||
                    activeCell == null) {

                if (View.GONE != view.getVisibility()) {
                    view.setVisibility(View.GONE);
                    updatedLayout = true;
                }
            } else {
                final String formatCode =
                        org.apache.poi.hssf.usermodel.StyleReader.b(activeCell.m());

                // The number is extracted only for a special format; for any other format
                // phoneNumber stays null and the button is hidden.
                if (NumberFormatDialog.isSpecialFormat(formatCode)) {
                    final HSSFDataFormatter formatter =
                            new HSSFDataFormatter();
                    this.phoneNumber =
                            formatter.a(activeCell);
                }

                if (this.phoneNumber == null ||
                        this.phoneNumber.length() <= 0) {
                    if (View.GONE != view.getVisibility()) {
                        view.setVisibility(View.GONE);
                        updatedLayout = true;
                    }
                } else {
                    // A default-format number turns off the dialog, so a click dials it directly.
                    if (NumberFormatDialog.isDefaultFormat(formatCode)) {
                        this.useDialog = false;
                    }

                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                        updatedLayout = true;
                    }
                }
            }

            return updatedLayout;
        } catch (final Throwable e) {
            return false;
        }
    }

    /**
     * Dismisses the bar, then runs the action for the clicked id. The spell-check, overflow,
     * overflow-return, language and language-title ids re-show the bar on a sub-panel and keep the
     * spell-check candidate; every other id, a missing viewer or table view, and any throwable
     * clear it.
     */
    @Override
    @UiThread
    public final void onClick(@NonNull final View view) {
        if (view == null) {
            return;
        }
        try {
            // clear freed memory
            System.gc();

            // hide bar
            this.dismissPopup(false);

            // Each early return clears the candidate, since no sub-panel will be shown.
            final ExcelViewer viewer = this.getViewer();
            if (viewer == null) {
                this.clearSpellState();
                return;
            }

            final TableView tableView = viewer.getTableView();
            if (tableView == null) {
                this.clearSpellState();
                return;
            }

            final SpellChecker contextMenuController =
                    viewer.contextMenuController;

            // Sub-panel branches set this to false so the checker's candidate survives the
            // re-show.
            boolean updateClearSpellCheckWord = true;

            final int viewId = view.getId();

            // The edit actions leave selection mode on the table first, then run the viewer
            // action.
            if (viewId == R.id.popup_cut) {

                tableView.setSelectionMode(false);
                viewer.onEditAction();

            } else if (viewId == R.id.popup_copy) {

                tableView.setSelectionMode(false);
                viewer.copySelectionToClipboard();

            } else if (viewId == R.id.popup_paste) {

                tableView.setSelectionMode(false);
                viewer.paste(false);

            } else if (viewId == R.id.popup_lookup_dictionary) {

                ExternalLinkLauncher.lookupInDictionary(viewer, viewer.getSelectedText());

            } else if (viewId == R.id.popup_lookup_web) {

                ExternalLinkLauncher.searchWeb(viewer, viewer.getSelectedText());

            } else if (viewId == R.id.popup_comment) {

                viewer.showInputBar();

            } else if (viewId == R.id.popup_auto_fill) {

                tableView.startAutoFill();

            } else if (viewId == R.id.popup_call_phone) {
                // useDialog and phoneNumber were filled by updatePhoneButton when the bar was last
                // refreshed for this cell.
                if (this.useDialog) {
                    final String number = this.phoneNumber;
                    if (number != null &&
                            number.length() != 0) {

                        // create dialog builder
                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(viewer.activity);
                        // The dialog offers three variants of the number; for 12345 the items are
                        // 12345, 012345 and 0012345, and the listener receives the same array.
                        builder.setTitle(R.string.call_phone_dialog_title);

                        // create dialog items list
                        final String[] items = {
                                number,
                                "0" + number,
                                "00" + number
                        };

                        // set callback
                        builder.setItems(items,
                                new PhoneLinkActions.DialPhoneClickListener(viewer,
                                        items));

                        // create and show dialog
                        final AlertDialog dlg = builder.create();
                        DialogUtils.showDialog(dlg);
                    }

                } else {

                    // dial directly
                    final Intent intent =
                            new Intent(Intent.ACTION_VIEW);
                    // Direct dialing uses an ACTION_VIEW intent on a tel: URI, which opens a
                    // dialer rather than placing the call.
                    intent.setData(Uri.parse("tel:" + this.phoneNumber));

                    ActivityUtils.startActivity(viewer.activity, intent);
                }

            } else if (viewId == R.id.popup_spell_check) {
                if (contextMenuController != null) {
                    if (!contextMenuController.isLocked()) {
                        // An unlocked checker opens the main spell-check panel; a locked one is
                        // unlocked instead, and the candidate is then cleared like any other
                        // action.
                        this.showSubPanel(R.id.popup_spell_check_layout);

                        updateClearSpellCheckWord = false;
                    } else {
                        // In this branch updateClearSpellCheckWord stays true, so the candidate is
                        // dropped after unlocking.
                        contextMenuController.unlock();
                    }
                }

            } else if (viewId == R.id.popup_spell_check_add_to_dictionary) {
                if (contextMenuController != null) {
                    contextMenuController.addToDictionary();
                }

            } else if (viewId == R.id.popup_spell_check_ignore_all) {

                if (contextMenuController != null) {
                    contextMenuController.ignoreAll();
                }

            } else if (viewId == R.id.popup_spell_check_overflow) {

                // The overflow and language-title ids both navigate among sub-panels, so each
                // keeps the candidate for the panel it opens.
                this.showSubPanel(R.id.popup_spell_check_overflow_layout);

                updateClearSpellCheckWord = false;

            } else if (viewId == R.id.popup_spell_check_overflow_return) {

                this.showSubPanel(R.id.popup_spell_check_layout);

                updateClearSpellCheckWord = false;

            } else if (viewId == R.id.popup_spell_check_change_all) {

                if (contextMenuController != null) {
                    contextMenuController.changeAll();
                }

            } else if (viewId == R.id.popup_spell_check_language) {

                this.showSubPanel(R.id.popup_spell_check_language_layout);

                updateClearSpellCheckWord = false;

            } else if (viewId == R.id.popup_spell_check_language_title) {

                this.showSubPanel(R.id.popup_spell_check_layout);

                updateClearSpellCheckWord = false;
            }

            // clear spelling candidate
            if (updateClearSpellCheckWord) {
                // Reached after every action that did not open a sub-panel.
                this.clearSpellState();
            }
        } catch (final Throwable e) {
            // On any failure the candidate is cleared as well, so a failed action never leaves one
            // set.
            this.clearSpellState();
        }
    }
}
