package com.fenlerel.connect.server;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cloud server stand-in: everything the server keeps, saved as JSON (state.json) in its data
 * folder after each change. Files' bytes lie beside it (blobs/).
 */
public class CloudData {
    public long nextId = 1000;
    /** Accounts by id. */
    public Map<String, Account> accounts = new LinkedHashMap<>();
    /** Sign-in sessions by their token. */
    public Map<String, Session> sessions = new HashMap<>();

    public static class Account {
        public String id;
        public String name;
        public String email;
        public Map<String, String> meta = new HashMap<>();
    }

    public static class Session {
        public String accountId;
        public Date validTo;
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    Account findByEmail(String email) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }
}
