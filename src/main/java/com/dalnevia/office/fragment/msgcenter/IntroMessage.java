/*
 * A fixed introductory message-center entry whose title and subtitle come from string resources in
 * the current AppContext. It always reports itself as read and never counts toward the counter,
 * whatever markAsRead was given.
 */
package com.dalnevia.office.fragment.msgcenter;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;

public class IntroMessage extends BaseMessage {

    private static final long serialVersionUID = -7788019126883877182L;

    @Override
    public Type getType() {
        return Type.intro;
    }

    @Override
    public int getIconResource() {
        return R.drawable.icon;
    }

    @Override
    public String getTitle() {
        return AppContext.get().getString(R.string.message_center_intro_title);
    }

    @Override
    public String getSubtitle() {
        return AppContext.get().getString(R.string.message_center_intro_subtitle);
    }

    @Override
    protected String getTrackTagManagerKey() {
        return "message_center_into_track";
    }

    @Override
    public boolean incrementsCounter() {
        return false;
    }

    @Override
    public boolean isRead() {
        return true;
    }
}
