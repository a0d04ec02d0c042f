package com.fenlerel.pdf.ui;

import android.content.DialogInterface;

/**
 * Handles the OK button of the delete confirmation by running LoadProfileTask, which removes the
 * profile and reloads all lists.
 */
final class ContentProfilesListFragment$1 implements DialogInterface.OnClickListener {
	final ContentProfilesListFragment fragment;
	final long profileId;

	ContentProfilesListFragment$1(ContentProfilesListFragment fragment, long id) {
		this.fragment = fragment;
		profileId = id;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		BackgroundTasks.execute(new ContentProfilesListFragment.LoadProfileTask(fragment.getActivity(), profileId));
	}
}
