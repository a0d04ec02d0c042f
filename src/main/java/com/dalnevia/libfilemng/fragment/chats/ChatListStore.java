package com.dalnevia.libfilemng.fragment.chats;

import com.fenlerel.android.AppContext;
import com.mb.login.LoginManager2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The chat list of an account as last loaded, kept in a file so the list shows before the service
 * answers. The account is given, or null for the signed-in one; with no account there is no list.
 */
public final class ChatListStore {

    private static final ChatListStore INSTANCE = new ChatListStore();

    private ChatListStore() {
    }

    public static ChatListStore getInstance() {
        return INSTANCE;
    }

    /** The stored list, or null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<ChatItem> getChats(String accountId) {
        File file = fileOf(accountId);
        if (file == null || !file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            return (ArrayList<ChatItem>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        } finally {
            close(in);
            close(fileIn);
        }
    }

    public synchronized void saveChats(String accountId, ArrayList<ChatItem> chats) {
        File file = fileOf(accountId);
        if (file == null) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(chats);
        } catch (IOException e) {
            file.delete();
        } finally {
            close(out);
        }
    }

    private static File fileOf(String accountId) {
        if (accountId == null) {
            accountId = LoginManager2.getInstance(AppContext.get()).getAccountId();
        }
        if (accountId == null) {
            return null;
        }
        return new File(AppContext.get().getFilesDir(), "chats_" + Integer.toHexString(accountId.hashCode()));
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
