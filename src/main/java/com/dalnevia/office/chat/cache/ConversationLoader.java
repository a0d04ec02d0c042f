package com.dalnevia.office.chat.cache;

import com.fenlerel.android.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a chat's conversation (serialized) in the app's cache folder, so it shows before the
 * server answers again.
 */
public class ConversationLoader {
    private final File file;

    public ConversationLoader(long chatId) {
        file = new File(new File(AppContext.get().getCacheDir(), "conversations"), String.valueOf(chatId));
    }

    /** The kept conversation, or null when there is none (or it can't be read). */
    public Object load() {
        if (!file.isFile())
            return null;
        try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public void save(Object conversation) {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(conversation);
        } catch (IOException e) {
            file.delete();
        }
    }
}
