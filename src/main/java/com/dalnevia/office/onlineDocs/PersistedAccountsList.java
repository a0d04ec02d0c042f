package com.dalnevia.office.onlineDocs;

import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The cloud accounts the user has added, kept in a file of the app (by its name, such as
 * ".accountSettings") as serialized accounts. The suite's own cloud is not among them: it is the
 * signed-in account.
 */
public class PersistedAccountsList {
    private final File file;
    private final ArrayList<BaseAccount> accounts;

    @SuppressWarnings("unchecked")
    public PersistedAccountsList(String name) {
        file = new File(AppContext.get().getFilesDir(), name);
        ArrayList<BaseAccount> read = new ArrayList<>();
        if (file.isFile()) {
            try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
                read = (ArrayList<BaseAccount>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                read = new ArrayList<>();
            }
        }
        accounts = read;
    }

    /** Nothing is cached between lists: each one reads the file. */
    public static void clearCache() {
    }

    public int getNumAccount() {
        return accounts.size();
    }

    public ArrayList<BaseAccount> getAccountsList() {
        return accounts;
    }

    public BaseAccount find(BaseAccount account) {
        int i = accounts.indexOf(account);
        return i < 0 ? null : accounts.get(i);
    }

    public boolean contains(BaseAccount account) {
        return accounts.contains(account);
    }

    /** The account whose root the uri lies in. */
    public BaseAccount findAccount(Uri uri) {
        for (BaseAccount account : accounts) {
            Uri root = account.toUri();
            if (root.getScheme().equals(uri.getScheme()) && root.getAuthority().equals(uri.getAuthority())
                    && !uri.getPathSegments().isEmpty() && root.getLastPathSegment().equals(uri.getPathSegments().get(0)))
                return account;
        }
        return null;
    }

    public void replace(BaseAccount account) {
        int i = accounts.indexOf(account);
        if (i >= 0)
            accounts.set(i, account);
        save();
    }

    public void addAccount(BaseAccount account) {
        accounts.add(account);
        save();
    }

    public boolean delete(BaseAccount account) {
        return accounts.remove(account);
    }

    public void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(accounts);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot keep the accounts in " + file, e);
        }
    }
}
