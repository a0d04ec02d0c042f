package com.dalnevia.libfilemng.fragment;

/**
 * Hears where a location fragment navigates to.
 */
public interface NavigationListener {
}
