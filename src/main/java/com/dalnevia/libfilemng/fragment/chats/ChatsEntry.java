/*
 * Presents a ChatItem as a row in the files list and handles taps on it. bindView fills the row
 * from the ChatItem: unread styling, date, avatar through the photo loader, an optional nested
 * list of matching messages, italic text for removal events and a muted icon. unbindView marks the
 * pending photo callback cancelled. Tapping the row opens the chat, and tapping a search result
 * opens the message list at that message. File-style operations do nothing, since a chat can be
 * neither deleted nor read as a stream.
 */
package com.dalnevia.libfilemng.fragment.chats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.mb.login.ILogin;
import com.mb.login.LoginProvider;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.dalnevia.android.ui.Debug;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;
import com.dalnevia.office.chat.ItemListAdapter;
import com.dalnevia.office.chat.MessageItem;
import com.dalnevia.office.chat.MessagesListFragment;
import com.dalnevia.office.chat.SearchResultsAdapter;
import com.dalnevia.office.chat.contact.search.ContactPhotoLoader;
import com.dalnevia.office.chat.notifications.ChatNotificationService;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.util.CompareUtils;

import java.io.InputStream;

public class ChatsEntry extends BaseEntry implements View.OnClickListener, ItemListAdapter.ItemListener {

    final ChatItem _chatItem;
    /**
     * bindView dereferences this for every chat that is not just-you, so it has to be assigned
     * before such a row is bound.
     */
    ContactPhotoLoader _photoLoader;

    /**
     * Callback of the photo load started by the latest bind, held so unbindView can cancel it.
     */
    private ContactPhotoLoader.PhotoCallback _imageLoadedListener;

    @Override
    public final void onItemClick(Object holder, View view) {
        // The search-results adapter calls this with the tapped MessageItem; opening the list
        // needs an AppCompatActivity, which Debug.check tests before the cast.
        MessageItem data = (MessageItem) holder;
        Context context = view.getContext();
        if (Debug.check(context instanceof AppCompatActivity)) {
            MessagesListFragment.show((AppCompatActivity) context, _chatItem._groupId, data);
        }
    }

    public ChatsEntry(GroupProfile chat) {
        super(R.layout.chats_list_item);
        _chatItem = new ChatItem(chat);
    }

    public ChatsEntry(ChatItem chatItem) {
        super(R.layout.chats_list_item);
        _chatItem = chatItem;
    }

    @Override
    public final boolean isSameAs(IListEntry item) {
        // The cast relies on the base comparison having accepted item first. Every ChatItem field
        // the row shows is then compared, so any change in name, subtitle, count, date, flags,
        // avatar source or search results makes the entries differ.
        if (!super.isSameAs(item))
            return false;
        ChatItem a = _chatItem;
        ChatItem b = ((ChatsEntry) item)._chatItem;
        return CompareUtils.equal((Object) a._name, (Object) b._name) &&
                CompareUtils.equal((Object) a.getSubtitle(), (Object) b.getSubtitle()) &&
                a._groupId == b._groupId &&
                a._unseenMsgNum == b._unseenMsgNum &&
                CompareUtils.equal(a._lastMessageDate, b._lastMessageDate) &&
                a._isPersonal == b._isPersonal &&
                a._isLastEventRemove == b._isLastEventRemove &&
                CompareUtils.equal((Object) a._contactNativeId, (Object) b._contactNativeId) &&
                CompareUtils.equal((Object) a._photoUrl, (Object) b._photoUrl) &&
                a._isJustYou == b._isJustYou &&
                a._isMuted == b._isMuted &&
                CompareUtils.equal(a._searchResults, b._searchResults);
    }

    @Override
    public final boolean handlesClick() {
        return true;
    }

    @Override
    public final String getName() {
        return _chatItem._name;
    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    @Override
    public final boolean isWritable() {
        return false;
    }

    @Override
    public final boolean canDelete() {
        return false;
    }

    @Override
    public final void deleteSync() {

    }

    @Override
    public final InputStream openInputStream() {
        return null;
    }

    @Override
    public final boolean isShared() {
        return false;
    }

    @Override
    public final CharSequence getDescription() {
        return _chatItem.getSubtitle();
    }

    @Override
    public final Uri getUri() {
        return Uri.EMPTY.buildUpon().scheme("chats").authority("" + _chatItem._groupId).build();
    }

    @Override
    public final long getTimestamp() {
        return 0;
    }

    @Override
    public final void bindView(final EntryViewHolder holder) {
        super.bindView(holder);

        // Any unseen message switches the name and date to the unread styles; otherwise the
        // regular file-list styles are used.
        final boolean unread = _chatItem._unseenMsgNum > 0;
        final int nameTextAppearance, dateTextAppearance;
        nameTextAppearance = unread ? R.style.UnreadChatItemNameAppearance : R.style.FBFileTextAppearance;
        dateTextAppearance = unread ? R.style.UnreadChatItemDateAppearance : R.style.FBFileTextAppearance_Secondary;
        holder.getDateView().setText(MessageItem.formatMessageDate(holder.getDateView().getContext(), _chatItem._lastMessageDate));
        // setTextAppearance(int) exists only from API 23 (M); older releases need the overload
        // that takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            holder.getNameView().setTextAppearance(holder.getNameView().getContext(), nameTextAppearance);
            holder.getDateView().setTextAppearance(holder.getNameView().getContext(), dateTextAppearance);
        } else {
            holder.getNameView().setTextAppearance(nameTextAppearance);
            holder.getDateView().setTextAppearance(dateTextAppearance);
        }

        // INVISIBLE rather than GONE keeps the row layout steady; the count text is set even when
        // it is zero.
        holder.getUnreadCountView().setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
        holder.getUnreadCountView().setText(String.valueOf(_chatItem._unseenMsgNum));
        // Clears any avatar left from a recycled row before a new one is set or loaded.
        holder.getAvatarView().setImageDrawable(null);
        if (_chatItem._isPersonal)
            holder.getAvatarView().setContactName(getDisplayName());

        if (_chatItem._isJustYou) {
            ILogin login = LoginProvider.get((Context) null);
            holder.getAvatarView().setImageDrawable(login.getDrawable(
                    R.attr.mscDefaultUserPicSettings));
        } else {
            _imageLoadedListener = new ContactPhotoLoader.PhotoCallback() {
                @Override
                public void onPhotoLoaded(Bitmap bitmap) {
                    // A group with no bitmap falls back to the group icon; for a personal chat the
                    // bitmap is passed on even when it is null.
                    if (!_chatItem._isPersonal && bitmap == null) {
                        holder.getAvatarView().setImageResource(R.drawable.ic_group);
                        return;
                    }

                    holder.getAvatarView().setAvatarBitmap(bitmap);
                }
            };
            _photoLoader.load(_chatItem._contactNativeId,
                    _chatItem._photoUrl,
                    _imageLoadedListener);
        }

        // Each bind creates a new adapter and layout manager. Nested scrolling is turned off so
        // the inner list scrolls with the outer one, and taps on results come back through
        // onItemClick.
        if (_chatItem._searchResults.isEmpty()) {
            holder.getSearchResultsView().setVisibility(View.GONE);
        } else {
            holder.getSearchResultsView().setVisibility(View.VISIBLE);
            holder.getSearchResultsView().setNestedScrollingEnabled(false);
            SearchResultsAdapter adapter = new SearchResultsAdapter(holder.getSearchResultsView().getContext());
            adapter.setItems(_chatItem._searchResults);
            adapter.setItemListener(this);
            holder.getSearchResultsView().setAdapter(adapter);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(holder.getSearchResultsView().getContext());
            holder.getSearchResultsView().setLayoutManager(layoutManager);
        }

        // The typeface is built from the current one so its family is kept. The style is set in
        // both branches because a recycled view may still be italic.
        Typeface tf = holder.getDescriptionView().getTypeface();

        if (_chatItem._isLastEventRemove)
            holder.getDescriptionView().setTypeface(Typeface.create(tf, Typeface.ITALIC));
        else
            holder.getDescriptionView().setTypeface(Typeface.create(tf, Typeface.NORMAL));

        // The muted icon follows ChatNotificationService's current state for the group, not the
        // _isMuted value captured in ChatItem.
        ChatNotificationService chatNotificationService = ChatNotificationService.getInstance();
        if (chatNotificationService.isMuted(_chatItem._groupId))
            ViewUtils.show(holder.getMutedIcon());
        else
            ViewUtils.hide(holder.getMutedIcon());
    }

    @Override
    public final void unbindView(final EntryViewHolder holder) {
        super.unbindView(holder);
        // Keep a pending photo load from updating a recycled view.
        if (_imageLoadedListener != null) {
            _imageLoadedListener.cancelled = true;
            _imageLoadedListener = null;
        }
    }

    @Override
    public void onClick(View v) {
        // A group id of 0 is ignored and opens nothing.
        if (_chatItem._groupId != 0)
            ChatsFragment.openChat(v.getContext(), _chatItem._groupId, -1, false);
    }

    @Override
    public final void onItemLongClick(Object holder, View v) {
    }
}
