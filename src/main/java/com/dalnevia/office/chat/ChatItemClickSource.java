package com.dalnevia.office.chat;

import android.view.View;

/**
 * A list of chat rows (people, chats, messages) that tells a listener of taps on its rows.
 */
public interface ChatItemClickSource {
    interface ChatItemClickListener<T> {
        void onItemClick(T model, View view);

        void onItemLongClick(T model, View view);
    }

    void setItemClickListener(ChatItemClickListener<?> listener);
}
