/*
 * Shows one chat as text lines on the screen that opens it, and lets the user send a text, mute or
 * unmute the chat, or leave it. Each action goes to the server through ChatActions, and reload
 * then reads the chat again. The state shared by these steps is chatId (taken from the fragment's
 * arguments), the conversation loaded by reload, and two lists kept in the same order: the
 * MessageItem list and the adapter's display lines.
 */
package com.dalnevia.office.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevia.libfilemng.R;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.ApiCallback;
import com.mb.login.LoginManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat: its messages and shared files, oldest first, a text to send, and muting or leaving the
 * chat. It is shown over the screen that opens it (the chats list), and read again from the server
 * after each change.
 */
public class MessagesListFragment extends Fragment {
    private long chatId;
    private Conversation conversation;
    private final List<MessageItem> messages = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /** Opens the chat of a message found by a search (the chat the result is listed under). */
    public static void show(FragmentActivity activity, long chatId, MessageItem message) {
        show(activity, chatId);
    }

    /** Opens the chat over the activity's screen. */
    public static void show(FragmentActivity activity, long chatId) {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle args = new Bundle();
        args.putLong("chatId", chatId);
        fragment.setArguments(args);
        // The fragment is added with the tag "chat" and put on the back stack, so Back removes it.
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "chat").addToBackStack("chat").commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are always set by show(), so getArguments() is taken to be non-null here.
        chatId = getArguments().getLong("chatId");
        View view = inflater.inflate(R.layout.chat_messages, container, false);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.chat_messages)).setAdapter(adapter);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        view.findViewById(R.id.chat_mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
        view.findViewById(R.id.chat_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        // The chat is read from the server each time the view is created, not only the first time.
        reload();
        return view;
    }

    /** The chat's text for a message: "Name: text", "Name shared file.docx", or the event's own text. */
    static String describe(MessageItem item, GroupEventInfo event) {
        // A message with no sender still gets a prefix, so a message with the body "hi" and no
        // sender reads ": hi".
        String sender = item.sender != null ? ChatActions.displayName(item.sender) : "";
        if (item.eventType == GroupEventType.message)
            return sender + ": " + item.body;
        // A file event that has fileInfo uses the chat_shared_file string, which is filled with
        // the sender and then the body (the file name).
        if (item.fileInfo != null && GroupEventType.containsAddedFiles(item.eventType))
            return AppContext.get().getString(R.string.chat_shared_file, sender, item.body);
        return ChatActions.eventText(event);
    }

    /** Reads the chat and its events from the server, then shows them. */
    void reload() {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    Conversation c = Conversation.loadOrCreate(chatId);
                    c.loadGroupProfile();
                    List<GroupEventInfo> events = LoginManager2.get(AppContext.get()).getChatApi().listEvents(chatId, null).execute().getItems();
                    List<String> lines = new ArrayList<>();
                    List<MessageItem> items = new ArrayList<>();
                    // The loop walks the events from the last to the first, so the screen shows
                    // them in reverse of the server's order. For events [e3, e2, e1], the lines
                    // read e1, e2, e3.
                    for (int i = events.size() - 1; i >= 0; i--) {
                        MessageItem item = ChatActions.toMessageItem(events.get(i));
                        // Null and removed items are left out of both lists together, so index i
                        // of messages always matches line i of the adapter.
                        if (item == null || item.removed)
                            continue;
                        items.add(item);
                        lines.add(describe(item, events.get(i)));
                    }
                    // The conversation's first page is given the items reversed back into the
                    // server's order before the messages it keeps are restored.
                    List<MessageItem> newestFirst = new ArrayList<>(items);
                    java.util.Collections.reverse(newestFirst);
                    c.setFirstPage(newestFirst);
                    c.restoreMessages();
                    // The loaded values are packed as {conversation, items, lines}. The
                    // ApiException below is returned instead of thrown, so onPostExecute can tell
                    // a failure by its type.
                    return new Object[]{c, items, lines};
                } catch (ApiException e) {
                    return e;
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object result) {
                // The fragment may have been removed while the load ran; without this check
                // getActivity() and the view could be null.
                if (!isAdded())
                    return;
                if (result instanceof ApiException) {
                    Toast.makeText(getActivity(), R.string.error_no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                Object[] loaded = (Object[]) result;
                conversation = (Conversation) loaded[0];
                messages.clear();
                messages.addAll((List<MessageItem>) loaded[1]);
                adapter.clear();
                adapter.addAll((List<String>) loaded[2]);
                GroupProfile group = conversation.groupProfile;
                // The title and the mute button are updated only once the chat's profile has
                // loaded. A non-null getMuted() means the chat is muted, so the button then offers
                // unmute.
                if (group != null && getView() != null) {
                    ((TextView) getView().findViewById(R.id.chat_title)).setText(ChatActions.chatTitle(group));
                    ((TextView) getView().findViewById(R.id.chat_mute)).setText(group.getMuted() != null ? R.string.chat_unmute : R.string.chat_mute);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void send() {
        final EditText text = (EditText) getView().findViewById(R.id.chat_message_text);
        // The text is trimmed, so input made only of spaces sends nothing and leaves the field as
        // it was.
        final String body = text.getText().toString().trim();
        if (TextUtils.isEmpty(body))
            return;
        // The field is cleared before the send finishes; if the send fails, the text is put back.
        text.setText(null);
        final MessageItem.Builder message = new MessageItem.Builder();
        message.body = body;
        message.timestamp = System.currentTimeMillis();
        message.eventType = GroupEventType.message;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The send counts as done only when a non-null result comes back; an
                    // ApiException counts as a failure.
                    return ChatActions.sendTextMessage(chatId, message.build()) != null;
                } catch (ApiException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (!isAdded())
                    return;
                if (!sent) {
                    text.setText(body);
                    Toast.makeText(getActivity(), R.string.error_no_network, Toast.LENGTH_SHORT).show();
                }
                // The chat is read again whether or not the send worked.
                reload();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void toggleMute() {
        // The current state comes from the last loaded profile. If nothing has loaded yet, the
        // chat counts as unmuted, so a tap asks the server to mute it.
        boolean muted = conversation != null && conversation.groupProfile != null && conversation.groupProfile.getMuted() != null;
        ChatActions.setChatMuted(chatId, !muted, getActivity(), new ApiCallback<GroupProfile>() {
            @Override
            public void onSuccess(GroupProfile result) {
                if (isAdded())
                    reload();
            }

            @Override
            public void onError(ApiException exception) {
                if (isAdded())
                    Toast.makeText(getActivity(), R.string.error_no_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void leave() {
        ChatActions.leaveChatRemote(chatId, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Once the server confirms the leave, popping the back stack closes this chat.
                if (isAdded() && getFragmentManager() != null)
                    getFragmentManager().popBackStack();
            }

            @Override
            public void onError(ApiException exception) {
                if (isAdded())
                    Toast.makeText(getActivity(), R.string.error_no_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The screens listening for chat-list changes are told each time this view goes, so they
        // can refresh after the user returns.
        ItemsListenerHolder.notifyListeners();
    }
}
