package com.dalnevia.libfilemng.fragment;

import android.support.v4.app.Fragment;

/**
 * Stands for a location that starts another screen instead of showing content; it is never
 * pushed.
 */
public class DummyFragment extends Fragment {
}
