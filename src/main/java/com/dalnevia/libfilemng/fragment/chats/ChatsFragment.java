package com.dalnevia.libfilemng.fragment.chats;

import android.content.Context;
import android.content.Intent;

import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;

/**
 * The chats screen of the home screen (its Chats tab).
 */
public final class ChatsFragment
{
    private ChatsFragment()
    {
    }

    /**
     * Opens the chat with the group in the chats screen; a back there returns to the task
     * backTaskId (the document it was opened from).
     */
    public static void openChat(Context context, long groupId, int backTaskId, boolean newTask)
    {
        Intent intent = HomeBrowserActivity.createBrowseIntent(IListEntry.CHATS_URI, null);
        intent.putExtra("chat_group_id", groupId);
        intent.putExtra("on_back_task_id", backTaskId);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
