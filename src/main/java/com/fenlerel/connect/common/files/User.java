/*
 * Serializable record of one account's share access. It holds the account, an access level given
 * as a string, and whether that access is inherited. toString prints the record under the label
 * Member.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Example;

import java.io.Serializable;

/**
 *  Represents a user
 */

@Example("user")
public class User implements Serializable {
    /**
     * Access levels are plain strings, so setShareAccess accepts any value; these three are the
     * levels the class itself names.
     */
    public static final String ACCESS_NONE = "none";
    public static final String ACCESS_READ = "read";
    public static final String ACCESS_WRITE = "write";

    private String account;
    private String shareAccess;
    private boolean isInherited;

    public User() {
        // This is intentional.
    }

    public User(String account, String shareAccess, boolean isInherited) {
        this.account = account;
        this.shareAccess = shareAccess;
        this.isInherited = isInherited;
    }

    /**
     * Builds a sample user. The argument "3" yields "user3" followed by a fixed test domain, with
     * read access and not inherited. A null argument becomes "usernull" through string
     * concatenation.
     */
    public User(String i) {
        account = "user" + i + "@test.com";
        shareAccess = ACCESS_READ;
        isInherited = false;
    }

    public String getShareAccess() {
        return shareAccess;
    }

    public void setShareAccess(String shareAccess) {
        this.shareAccess = shareAccess;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isInherited() {
        return isInherited;
    }

    public void setInherited(boolean inherited) {
        isInherited = inherited;
    }

    @Override
    public String toString() {
        return "Member{" +
                "account='" + account + '\'' +
                ", shareAccess='" + shareAccess + '\'' +
                ", isInherited=" + isInherited +
                '}';
    }
}
