/*
 * Context popup for a text editor that switches in place between four panels: edit operations,
 * spellcheck suggestions, language choice and spellcheck actions. switchMenuType leaves only the
 * container for the chosen type visible. show() wires the suggestion and language lists and
 * records the touch point. Switching panels or moving the popup recomputes the position from that
 * point, and a visible popup is dismissed and reshown there. Adapters are created or assigned by
 * the caller before show and are dropped by release.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.android.AppContext;
import com.dalnevia.android.ui.TextDrawable;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.spellcheck.SpellCheckLanguage;
import com.fenlerel.edittext.spellcheck.SpellCheckController;

import java.util.Arrays;

public class MSButtonsPopUp extends PopUpBase
{
    public enum ContextPopupMenuType
    {
        EDIT_OPERATIONS,
        SPELLCHECK_SUGGESTIONS,
        SPELLCHECK_LANGUAGE,
        SPELLCHECK_ACTION
    }

    private SpellCheckSuggestionAdapter suggestionAdapter;
    /**
     * Held until show, where it becomes the suggestion adapter's items container.
     */
    protected TextItemsAdapter.ItemsContainer suggestionListener;
    public SpellCheckLanguageRecyclerViewAdapter languageAdapter;
    /**
     * Reused [x, y] output of computePopupLocation.
     */
    private int[] popupLocation = new int[2];
    /**
     * Touch position from the last show or updatePosition call, used as the base for every
     * location computation.
     */
    private Point lastTouchPoint = new Point();
    private boolean suggestionsEnabled = true;
    private ContextPopupMenuType menuType = ContextPopupMenuType.EDIT_OPERATIONS;

    public SpellCheckController spellCheckSession;

    public MSButtonsPopUp(int layoutId, Context context)
    {
        super(layoutId, context);
    }

    @Override
    public final void setButtonsClickListener(View.OnClickListener listener)
    {
        setClickListenerRecursive(getContentView(), listener);
    }

    /**
     * Only leaf views get the listener. Groups are descended into, and RecyclerView subtrees are
     * skipped entirely, so their rows get no listener from here.
     */
    private void setClickListenerRecursive(View view, View.OnClickListener listener)
    {
        if (view == null)
            return;

        if (view instanceof RecyclerView)
            return;

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                setClickListenerRecursive(child, listener);
            }
        }
        else
            view.setOnClickListener(listener);
    }

    private void switchMenuType(ContextPopupMenuType type)
    {
        // The new location is computed while the popup is still shown and before any visibility
        // changes. The popup is then dismissed and, at the end, reshown at that location against
        // the anchor view.
        boolean isShowing = popupWindow.isShowing();
        if (isShowing)
        {
            computePopupLocation(type, popupLocation);
            popupWindow.dismiss();
        }

        this.menuType = type;

        // Each of the four containers is shown only for its own type and set to GONE otherwise.
        int selectedContainerVisibility = type == ContextPopupMenuType.EDIT_OPERATIONS ? View.VISIBLE : View.GONE;
        setChildVisibility(R.id.popup_common_operations_container, selectedContainerVisibility);

        selectedContainerVisibility = type == ContextPopupMenuType.SPELLCHECK_ACTION ? View.VISIBLE : View.GONE;
        setChildVisibility(R.id.popup_spellcheck_overflow_container, selectedContainerVisibility);

        selectedContainerVisibility = type == ContextPopupMenuType.SPELLCHECK_LANGUAGE ? View.VISIBLE : View.GONE;
        setChildVisibility(R.id.popup_spellcheck_language_container, selectedContainerVisibility);

        selectedContainerVisibility = type == ContextPopupMenuType.SPELLCHECK_SUGGESTIONS ? View.VISIBLE : View.GONE;
        setChildVisibility(R.id.popup_spellcheck_container, selectedContainerVisibility);

        if (type == ContextPopupMenuType.EDIT_OPERATIONS)
            onEditModeSelected();
        else
            onSpellcheckModeSelected();

        if (isShowing)
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupLocation[0], popupLocation[1]);
    }

    /**
     * Starts from the last touch point. For the action and language panels, x is shifted so that
     * the panel's right edge lines up with the suggestions panel's, and y is clamped to keep the
     * panel above the screen bottom. For example, touch (100, 1800), suggestions width 600,
     * language panel 400x500 and screen height 2000 give x = 100 + 600 - 400 = 300 and y =
     * min(1800, 1500) = 1500.
     */
    private void computePopupLocation(ContextPopupMenuType type, int[] result)
    {
        result[0] = lastTouchPoint.x;
        result[1] = lastTouchPoint.y;

        // Align the secondary menus with the suggestions container and keep them on screen
        if (type == ContextPopupMenuType.SPELLCHECK_ACTION || type == ContextPopupMenuType.SPELLCHECK_LANGUAGE)
        {
            Pair<Integer, Integer> selectedSizes = measureView(type == ContextPopupMenuType.SPELLCHECK_LANGUAGE ? R.id.popup_spellcheck_language_container : R.id.popup_spellcheck_overflow_container);
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            Pair<Integer, Integer> sizes = measureView(R.id.popup_spellcheck_container);

            result[0] = result[0] + sizes.first - selectedSizes.first;
            result[1] = Math.min(result[1], screenHeight - selectedSizes.second);
        }
    }

    public void showSuggestionsMenu()
    {
        switchMenuType(ContextPopupMenuType.SPELLCHECK_SUGGESTIONS);
    }

    public void showLanguageMenu()
    {
        switchMenuType(ContextPopupMenuType.SPELLCHECK_LANGUAGE);
    }

    public void showEditMenu()
    {
        switchMenuType(ContextPopupMenuType.EDIT_OPERATIONS);
    }



    public void showSpellcheckActions()
    {
        // Copies the selected suggestion, or an empty string when there is none, into the action
        // panel's header before switching to it.
        View mainView = getContentView();
        TextView selectedSuggestion = (TextView) mainView.findViewById(R.id.popup_spellcheck_selected_suggestion);
        if (selectedSuggestion != null)
        {
            CharSequence suggestionValue = getSelectedSuggestion();
            selectedSuggestion.setText(suggestionValue == null ? "" : suggestionValue);
        }

        switchMenuType(ContextPopupMenuType.SPELLCHECK_ACTION);
    }

    @Override
    public final void show(View anchor, int x, int y, int gravity)
    {
        // With suggestions disabled, the list and language setup is skipped and only the touch
        // point is stored before showing.
        if (suggestionsEnabled)
        {
            View mainView = getContentView();
            Context context = mainView.getContext();

        RecyclerView suggestionsRecyclerView = (RecyclerView) mainView.findViewById(R.id.popup_spellcheck_suggestions);
        suggestionsRecyclerView.setHorizontalFadingEdgeEnabled(true);

        LinearLayoutManager suggestionLayoutManager = new LinearLayoutManager(context);
        suggestionLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        suggestionsRecyclerView.setLayoutManager(suggestionLayoutManager);
        // The suggestion adapter must have been made by createSuggestionAdapter, and a set
        // suggestionListener is handed to it as its items container on each show.
        if (UiUtils.require(suggestionAdapter != null))
        {
            if (suggestionListener != null)
                suggestionAdapter.itemsContainer = suggestionListener;
            suggestionsRecyclerView.setAdapter(suggestionAdapter);
        }

        View langView = getContentView();
        Context langContext = langView.getContext();
        TextView languageTextView = (TextView) langView.findViewById(R.id.popup_spellcheck_langugage);
        RecyclerView langRecyclerView = (RecyclerView) langView.findViewById(R.id.popup_spellcheck_lang_options);

        LinearLayoutManager langlinearLayoutManager = new LinearLayoutManager(langContext);
        langlinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        langRecyclerView.setLayoutManager(langlinearLayoutManager);

        langRecyclerView.setVerticalFadingEdgeEnabled(true);

        if (languageAdapter != null)
        {
            // The language list takes the adapter's preferred width.
            langRecyclerView.getLayoutParams().width = languageAdapter.preferredWidth;
            langRecyclerView.setAdapter(languageAdapter);

            if (languageTextView != null)
            {

                // The language label gets a drawable above it showing the selected language's
                // short name, or two spaces when none is selected, bounded to a square of the
                // drawable_size_24dp dimension.
                Pair language = (Pair) languageAdapter.getSelectedLanguage();
                String icon = language != null ? ((SpellCheckLanguage) language.first).shortName : "  ";
                int textSizeIconNew = AppContext.get().getResources().getDimensionPixelSize(R.dimen.word_popup_spellcheck_lang_text_size);
                int textColor = AppContext.get().getResources().getColor(R.color.pop_text_color);
                int size = AppContext.get().getResources().getDimensionPixelSize(R.dimen.drawable_size_24dp);
                Drawable drawable = new TextDrawable(icon, textSizeIconNew);
                ((TextDrawable) drawable).setTextColor(textColor);
                ((TextDrawable) drawable).centerText();
                ((TextDrawable) drawable).setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                drawable.setBounds(0, 0, size, size);
                ((TextDrawable) drawable).updateTextLayout();
                languageTextView.setCompoundDrawables(null, drawable, null, null);
            }
        }
        }

        // Stored before showing so that later panel switches and updatePosition start from this
        // point.
        lastTouchPoint.set(x, y);
        super.show(anchor, x, y, gravity);
    }

    @Override
    public final void release()
    {
        // Adapters and the listener are dropped, and the suggestion list is detached from its
        // adapter, before the base release runs.
        suggestionAdapter = null;
        languageAdapter = null;
        suggestionListener = null;

        View mainView = getContentView();
        RecyclerView rtvSuggestionsView = (RecyclerView) mainView.findViewById(R.id.popup_spellcheck_suggestions);
        rtvSuggestionsView.setAdapter(null);

        if (spellCheckSession != null)
        {
            spellCheckSession = null;
        }

        super.release();
    }

    public final void setSuggestions(CharSequence[] suggestions)
    {
        // A null array leaves the adapter's items as they were, while a non-empty one selects its
        // first suggestion.
        if (suggestionAdapter != null)
        {
            if (suggestions != null)
            {
                suggestionAdapter.setItems(Arrays.asList(suggestions));
                if (suggestions.length > 0)
                    suggestionAdapter.setSelectedItem(suggestions[0]);
            }
        }

        // Change-all is enabled only when there is at least one suggestion, and it is drawn at
        // half opacity otherwise.
        boolean hasSuggestions = suggestions != null && suggestions.length != 0;
        View btnChangeAll = getContentView().findViewById(R.id.popup_spellcheck_change_all);
        if (btnChangeAll != null)
        {
            btnChangeAll.setEnabled(hasSuggestions);
            ViewUtils.setAlpha(btnChangeAll, hasSuggestions ? 1f : 0.5f);
        }
    }

    public final void setSuggestionListener(TextItemsAdapter.ItemsContainer suggestionListener)
    {
        this.suggestionListener = suggestionListener;
    }

    public final CharSequence getSelectedSuggestion()
    {
        // Reads the item at the adapter's selected position, or returns null when no adapter
        // exists.
        return suggestionAdapter != null ? (CharSequence) suggestionAdapter.getItem(suggestionAdapter.selectedPosition) : null;
    }

    public final void createSuggestionAdapter(int maxSuggestions)
    {
        this.suggestionAdapter = new SpellCheckSuggestionAdapter(maxSuggestions);
    }

    @Override
    public final void updatePosition(int x, int y)
    {
        lastTouchPoint.set(x, y);
        computePopupLocation(menuType, popupLocation);
        super.updatePosition(popupLocation[0], popupLocation[1]);
    }

    public void setSuggestionsEnabled(boolean isEnabled)
    {
        // Also read by show to decide whether to set up the lists.
        this.suggestionsEnabled = isEnabled;
        int selectedVisibility = isEnabled ? View.VISIBLE : View.GONE;
        setChildVisibility(R.id.popup_spellcheck_show_menu, selectedVisibility);
    }

    /**
     * Measures the view with no size constraint and adds the content view's padding on both axes.
     * For example, a 300x80 view inside padding of 8 on each side gives (316, 96); a missing view
     * gives (-1, -1).
     */
    public final Pair<Integer, Integer> measureView(int viewId)
    {
        View mainView = getContentView();
        View selectedView = mainView.findViewById(viewId);
        if (selectedView == null)
            return new Pair<>(-1, -1);

        selectedView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int paddingY = mainView.getPaddingTop() + mainView.getPaddingBottom();
        int paddingX = mainView.getPaddingLeft() + mainView.getPaddingRight();

        int width = selectedView.getMeasuredWidth() + paddingX;
        int height = selectedView.getMeasuredHeight() + paddingY;

        return new Pair<>(width, height);
    }
}
