/*
 * Extends FileInfo with a description, a revision count and head revision id, a thumbnail flag, a
 * parent FileId, a list of users and sharing flags. getParent and setParent override the inherited
 * accessors and use this class's own parent field. root builds a writable directory entry with an
 * empty key for an account. The String constructor fills sample data, and the nested ShareInfo
 * holds two sharing booleans.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Example("")
public class FileResult extends FileInfo implements Serializable {


    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String KEY_NAME = "name";
    private String description;
    private int numRevisions;
    private String headRevision;
    private boolean hasThumbnail;
    /**
     * Read and written only through the overridden getParent and setParent, so calls made through
     * a FileInfo reference also reach this field.
     */
    private FileId parent;
    private List<User> users = new ArrayList<>();
    private ShareInfo shareInfo;


    public FileResult() {
    }

    /**
     * Sample entry: super(user) fills the inherited fields, ShareInfo starts with both flags
     * false, numRevisions is 2, headRevision is a random UUID and two users are added.
     * hasThumbnail stays false and parent stays null.
     */
    public FileResult(String user) {
        super(user);
        this.shareInfo = new ShareInfo();
        description = "some description";
        numRevisions = 2;
        headRevision = UUID.randomUUID().toString();
        initUsers(user);
    }

    /**
     * Adds User("1") and User("2") to the existing list, so calling it a second time leaves four
     * users. The user argument is not read.
     */
    private void initUsers(String user) {
        for (int i = 1; i <= 2; i++) {
            users.add(new User(String.valueOf(i)));
        }
    }

    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }



    public boolean isHasThumbnail() {
        return hasThumbnail;
    }

    public void setHasThumbnail(boolean hasThumbnail) {
        this.hasThumbnail = hasThumbnail;
    }


    public String getHeadRevision() {
        return headRevision;
    }


    public void setHeadRevision(String headRevision) {
        this.headRevision = headRevision;
    }

    public int getNumRevisions() {
        return numRevisions;
    }

    public void setNumRevisions(int numRevisions) {
        this.numRevisions = numRevisions;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }


    @Override
    public FileId getParent() {
        return parent;
    }

    @Override
    public void setParent(FileId parent) {
        this.parent = parent;
    }




    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    /**
     * Builds the entry through the no-argument constructor and inherited setters: it is a
     * directory with an empty key and "write" access for itself and its parent. shareInfo stays
     * null and users stays empty.
     */
    public static FileResult root(String account) {
        FileResult fileResult = new FileResult();
        fileResult.setAccount(account);
        fileResult.setDir(true);
        fileResult.setKey("");
        fileResult.setAccessOwn("write");
        fileResult.setAccessParent("write");
        return fileResult;
    }


    /**
     * Properties related to sharing.
     */
    public static class ShareInfo implements Serializable {


        /**
         * If the file is shared directly or from its parent.
         */
        private boolean isShared;


        /**
         * If the sharing is inherited from the parent.
         */
        private boolean isShareInherited;


        /**
         * Both flags start false.
         */
        public ShareInfo() {
        }


        public ShareInfo(boolean isShared, boolean isShareInherited) {
            this.isShared = isShared;
            this.isShareInherited = isShareInherited;
        }


        public boolean isShared() {
            return isShared;
        }


        /**
         * The setter is named setShared, not setIsShared, so bean tools see a property called
         * shared.
         */
        public void setShared(boolean shared) {
            isShared = shared;
        }


        public boolean isShareInherited() {
            return isShareInherited;
        }


        public void setShareInherited(boolean shareInherited) {
            isShareInherited = shareInherited;
        }
    }







}
