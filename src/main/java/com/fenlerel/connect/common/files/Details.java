/*
 * Extends FileResult with a map of metadata names to values, a list of permission entries and an
 * owner profile. Details and its nested PermissionsTableItem are both Serializable. Each
 * PermissionsTableItem links an account and a group to an access string and a flag saying whether
 * the permission comes from a parent folder. The String constructor chains to FileResult's sample
 * constructor and then adds fixed metadata. The setters store the references they are given as
 * they are.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detailed file information, including metadata and permissions.
 */
public class Details extends FileResult implements Serializable {


    /**
     * The key is the metadata variable name.
     * The value is the metadata variable value.
     */
    private Map<String, String> metadata = new HashMap<>();



    /**
     * Permission entries for the file.
     */
    private List<PermissionsTableItem> permissions = new ArrayList<>();



    /**
     * The owner user.
     */
    private AccountProfile ownerProfile;


    /**
     * Leaves metadata and permissions as the empty collections from their field initializers, and
     * leaves ownerProfile null.
     */
    public Details() {
    }


    /**
     * super(user) fills the inherited sample fields. The two put calls then leave exactly two
     * metadata pairs, a→b and c→d.
     */
    public Details(String user) {
        super(user);
        metadata.put("a", "b");
        metadata.put("c", "d");
    }


    public Map<String, String> getMetadata() {
        return metadata;
    }


    /**
     * Keeps the caller's map itself, so changes the caller makes later show through this object.
     */
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }


    public List<PermissionsTableItem> getPermissions() {
        return permissions;
    }


    public void setPermissions(List<PermissionsTableItem> permissions) {
        this.permissions = permissions;
    }


    public AccountProfile getOwnerProfile() {
        return ownerProfile;
    }


    public void setOwnerProfile(AccountProfile ownerProfile) {
        this.ownerProfile = ownerProfile;
    }


    /**
     * Prints only metadata and permissions. ownerProfile and every inherited FileResult field are
     * left out.
     */
    @Override
    public String toString() {
        return "Details{" +
                "metadata=" + metadata +
                ", permissions=" + permissions +
                '}';
    }








    /**
     * Represents an item from the permissions table.
     */
    public static class PermissionsTableItem implements Serializable {


        /**
         * The account having the permission.
         */
        private AccountProfile account;


        /**
         * The group having the permission.
         */
        private GroupProfile group;


        /**
         * If the permission to access the file is inherited from a parent folder.
         */
        private boolean inherited;


        /**
         * The type of permission to access the file.
         */
        private String shareAccess;



        public PermissionsTableItem() {
        }

        /**
         * Takes both an account and a group. Nothing here requires that exactly one of them be
         * set.
         */
        public PermissionsTableItem(AccountProfile account, GroupProfile group, boolean inherited, String shareAccess) {
            this.account = account;
            this.group = group;
            this.inherited = inherited;
            this.shareAccess = shareAccess;
        }

        public AccountProfile getAccount() {
            return account;
        }


        public void setAccount(AccountProfile account) {
            this.account = account;
        }


        public GroupProfile getGroup() {
            return group;
        }


        public void setGroup(GroupProfile group) {
            this.group = group;
        }


        public boolean isInherited() {
            return inherited;
        }


        public void setInherited(boolean inherited) {
            this.inherited = inherited;
        }


        public String getShareAccess() {
            return shareAccess;
        }


        public void setShareAccess(String shareAccess) {
            this.shareAccess = shareAccess;
        }


        /**
         * Prints shareAccess in single quotes, while account and group are printed through their
         * own toString.
         */
        @Override
        public String toString() {
            return "PermissionsTableItem{" +
                    "account=" + account +
                    ", group=" + group +
                    ", inherited=" + inherited +
                    ", shareAccess='" + shareAccess + '\'' +
                    '}';
        }
    }


}
