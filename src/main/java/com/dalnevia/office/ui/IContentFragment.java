package com.dalnevia.office.ui;

/**
 * The content fragment as LoginActivity hands it out: an EditorFragment that also hears login
 * events (see LoginActivity.LoginHost).
 */
public interface IContentFragment extends EditorFragment
{
}
