/*
 * Holds two lists and a cursor string. One list pairs account ids with a Date and the other pairs
 * numeric group ids with a Date. The no-arg and String constructors start both lists empty and
 * leave the cursor null. The three-argument constructor and the setters keep whatever list
 * references they are given, including null.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupsConfiguration {

    private List<ItemBlocked> blocked = new ArrayList<>();
    private List<ItemMuted> muted = new ArrayList<>();

    private String cursor;

    public GroupsConfiguration() {
    }

    /**
     * The String argument is ignored, so the result is the same as the no-arg constructor: empty
     * lists and a null cursor.
     */
    public GroupsConfiguration (String v) {
    }

    /**
     * Stores the given list references without copying, so later changes the caller makes to those
     * lists show through the getters.
     */
    public GroupsConfiguration(List<ItemBlocked> blocked, List<ItemMuted> muted, String cursor) {
        this.blocked = blocked;
        this.muted = muted;
        this.cursor = cursor;
    }

    public List<ItemBlocked> getBlocked() {
        return blocked;
    }

    public void setBlocked(List<ItemBlocked> blocked) {
        this.blocked = blocked;
    }

    public List<ItemMuted> getMuted() {
        return muted;
    }

    public void setMuted(List<ItemMuted> muted) {
        this.muted = muted;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    /**
     * Entry type for the muted list: a numeric group id with a Date. With the no-arg constructor,
     * groupId is 0 and the date is null.
     */
    public static class ItemMuted {
        private long groupId;
        private Date muted;

        public ItemMuted() {
        }

        public ItemMuted(long groupId, Date muted) {
            this.groupId = groupId;
            this.muted = muted;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public Date getMuted() {
            return muted;
        }

        public void setMuted(Date muted) {
            this.muted = muted;
        }
    }

    /**
     * Entry type for the blocked list: an account id string with a Date.
     */
    public static class ItemBlocked {
        private String accountId;
        private Date blocked;

        public ItemBlocked() {
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public ItemBlocked(String accountId, Date blocked) {
            this.accountId = accountId;
            this.blocked = blocked;
        }

        public Date getBlocked() {
            return blocked;
        }

        public void setBlocked(Date blocked) {
            this.blocked = blocked;
        }
    }


}
