package com.fenlerel.connect.common.beans;

import java.io.Serializable;

/**
 * A chat or cloud account as the server describes it: its id, shown name and, when the account
 * matches a contact on the device, that contact's native id.
 */
public class AccountProfile implements Serializable {

    /**
     * Stands for an account the server did not name (a member that left or was never known).
     */
    public static final AccountProfile unknown = new AccountProfile(null, "Unknown", null);

    private String id;
    private String name;
    private String nativeId;
    private String photoUrl;

    public AccountProfile() {
    }

    /**
     * Sample account built from a spec: the spec is both its id and its name.
     */
    public AccountProfile(String spec) {
        this(spec, spec, null);
    }

    public AccountProfile(String id, String name, String nativeId) {
        this.id = id;
        this.name = name;
        this.nativeId = nativeId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Accounts are the same when their ids are; sets of participants rely on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AccountProfile)) {
            return false;
        }
        String otherId = ((AccountProfile) obj).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
