package com.dalnevia.libfilemng;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the office settings screens. The rows come from buildPreferenceList() and are built anew
 * by refreshFontsState(); a tap on a dialog row goes to handleSettingClick(), and each resume or
 * licence change to checkFontsChanged(). The screens open over any activity.
 */
public abstract class OfficePreferencesBase extends PreferencesFragment {
    protected RecyclerView recyclerView;

    /**
     * The rows are added by populatePreferences(), not from a preferences resource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    protected List<Preference> createPreferences() {
        return buildPreferenceList();
    }

    protected List<Preference> buildPreferenceList() {
        return new ArrayList<>();
    }

    @Override
    public void onPreferenceClicked(int index) {
        handleSettingClick(index);
    }

    protected void handleSettingClick(int settingId) {
    }

    @Override
    public void updateState() {
        checkFontsChanged();
    }

    protected void checkFontsChanged() {
    }

    protected void refreshFontsState() {
        populatePreferences();
    }

    @Override
    protected boolean requiresContainer() {
        return false;
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = super.onCreateRecyclerView(inflater, container, savedInstanceState);
        return recyclerView;
    }

    protected Preference createCategoryHeader(int titleResId) {
        MyCustomPreferenceCategory category = new MyCustomPreferenceCategory(getPreferenceManager().getContext());
        category.setTitle(titleResId);
        return category;
    }
}
