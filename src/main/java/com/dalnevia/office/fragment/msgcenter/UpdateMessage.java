package com.dalnevia.office.fragment.msgcenter;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;

/**
 * "A new version is available": a single message of its kind; a click opens the update URI.
 */
public class UpdateMessage extends BaseMessage {

    private static final long serialVersionUID = 2L;

    String mUpdateUri;

    /** Stores the message for the update at the URI, replacing an earlier one. */
    public static void saveUpdate(String updateUri) {
        UpdateMessage message = new UpdateMessage();
        message.mUpdateUri = updateUri;
        message.setTimestamp(System.currentTimeMillis());
        MessageCenterController.getInstance().addMessage(message);
    }

    @Override
    public Type getType() {
        return Type.update;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_mc_info;
    }

    @Override
    public String getTitle() {
        return AppContext.get().getString(R.string.message_center_update_title);
    }

    @Override
    public String getSubtitle() {
        return AppContext.get().getString(R.string.message_center_update_subtitle);
    }

    @Override
    protected String getTrackTagManagerKey() {
        return "message_center_update_track";
    }
}
