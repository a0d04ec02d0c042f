package com.dalnevia.office.chat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevia.office.chat.ContactPickerActivity;

/**
 * A page of the contact picker: it makes its view, is told when it can start loading (onReady),
 * and may take the back key.
 */
public abstract class BasePickerFragment extends Fragment {
    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    /** The view is there: the page can load. */
    protected abstract void onReady();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onReady();
    }

    /** True when the page took the back key. */
    public boolean onBackPressed() {
        return false;
    }

    public ContactPickerActivity getPickerActivity() {
        return (ContactPickerActivity) getActivity();
    }
}
