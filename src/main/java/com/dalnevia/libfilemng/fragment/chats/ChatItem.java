/*
 * Captures what a chat list row needs from a GroupProfile at construction time: title, avatar
 * source, unread count, last activity and flags describing the last event. It is Serializable, but
 * the subtitle is transient, and getSubtitle rebuilds it from the stored last event on demand.
 * _searchResults starts empty.
 */
package com.dalnevia.libfilemng.fragment.chats;

import android.text.TextUtils;

import com.mb.login.LoginManager2;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.chat.MessageItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatItem implements Serializable {
    final String _name;
    private transient String subtitle;
    final boolean _isJustYou;
    final boolean _isPersonal;
    final boolean _isLastEventRemove;
    final String _contactNativeId;
    final String _photoUrl;
    public final long _groupId;
    public int _unseenMsgNum;
    final Date _lastMessageDate;
    final ArrayList<MessageItem> _searchResults;
    public boolean _isMuted;
    private final GroupEventInfo _event;

    ChatItem(GroupProfile groupProfile) {
        final List<AccountProfile> members = groupProfile.getMembers();
        _event = groupProfile.getLastEvent();
        _name = ChatActions.chatTitle(groupProfile);
        // True only for a one-member chat that is personal or has no group photo; ChatsEntry then
        // shows the user's default picture instead of loading a photo.
        _isJustYou = groupProfile.getTotalMembers() == 1 &&
                (groupProfile.isPersonal() || TextUtils.isEmpty(groupProfile.getPhotoUrl()));
        _isPersonal = groupProfile.isPersonal();
        // The avatar source depends on the case: no members gives empty strings, a personal chat
        // with an empty member list gives nulls, a personal chat otherwise uses one member's
        // native id and photo, and a group uses an empty native id with the group photo.
        if (groupProfile.getTotalMembers() == 0) {
            _contactNativeId = "";
            _photoUrl = "";
        } else if (groupProfile.isPersonal()) {
            if (members.isEmpty()) {
                _contactNativeId = null;
                _photoUrl = null;
            } else {
                // Example: with members [A, B] and A as the current user, B is picked; with only
                // [A], A is kept because there is no second member.
                final String user = LoginManager2.get(AppContext.get()).getUserId();
                AccountProfile p = members.get(0);
                // In a personal chat, show the other member rather than the current user.
                if (user != null && user.equals(p.getId()) && members.size() > 1) {
                    p = members.get(1);
                }
                _contactNativeId = p.getNativeId();
                _photoUrl = p.getPhotoUrl();
            }
        } else {
            _contactNativeId = "";
            _photoUrl = groupProfile.getPhotoUrl();
        }

        if (_event != null) {
            subtitle = ChatActions.eventText(_event);
            // && binds tighter than ||, so a message event counts only when getRemoved is
            // non-null, while files-removed and event-removed events always count.
            _isLastEventRemove = GroupEventType.filesRemoved.equals(_event.getType()) ||
                    GroupEventType.eventRemoved.equals(_event.getType()) ||
                    GroupEventType.message.equals(_event.getType()) && _event.getRemoved() != null;
        } else {
            subtitle = "";
            _isLastEventRemove = false;
        }

        _groupId = groupProfile.getId();
        _unseenMsgNum = groupProfile.getNumNewEvents();
        _lastMessageDate = groupProfile.getLastActive();
        _searchResults = new ArrayList<>();
        // A non-null mute value means muted.
        _isMuted = groupProfile.getMuted() != null;
    }

    public final String getSubtitle() {
        // The subtitle is transient and has to be rebuilt after deserialization.
        if (subtitle == null) {
            if (_event != null) {
                subtitle = ChatActions.eventText(_event);
            } else {
                subtitle = "";
            }
        }
        return subtitle;
    }
}
