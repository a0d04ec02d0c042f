/*
 * A did_you_know message-center entry that shows the app icon, returns null for both title and
 * subtitle, and reports under its own tracking key.
 */
package com.dalnevia.office.fragment.msgcenter;

import com.dalnevia.libfilemng.R;

public class DidYouKnowMessage extends BaseMessage {

	private static final long serialVersionUID = 1258829373460382404L;

	@Override
	public Type getType() {
		return Type.did_you_know;
	}

	@Override
	public int getIconResource() {
		return R.drawable.icon;
	}


	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	protected String getTrackTagManagerKey() {
		return "message_center_did_you_know_track";
	}
}
