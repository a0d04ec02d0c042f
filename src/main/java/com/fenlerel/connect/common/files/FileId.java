/*
 * Identifies a file by account and key. It also carries an optional parent link and name, which
 * only buildVisiblePath uses. equals and hashCode look only at account and key, so two ids with
 * different parents or names can still be equal. A null key marks the root, and getKey reports an
 * empty-string key as null.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Example;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@Example("")
public class FileId implements Serializable {


    private String account;
    /**
     * The key, a unique string per account or null for root.
     */
    private String key;

    /**
     * The parent folder, used to build the visible path; without it the path defaults to root/ or name.
     */
    private FileId parent;
    private String name;


    public FileId() {
    }

    public FileId(String account, String key) {
        this.account = account;
        this.key = key;
    }

    /**
     * parent and name matter only to buildVisiblePath and toString, not to equality.
     */
    public FileId(String account, String key, FileId parent, String name) {
        this(account, key);
        this.parent = parent;
        this.name = name;
    }




    public FileId(String user) {
        this.account = user + "@test.com";
        this.key = UUID.randomUUID().toString();
        this.parent = null;
        this.name = null;
    }






    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    /**
     * Reports an empty-string key as null, so callers see a single root marker. setKey and equals
     * still work on the raw stored value.
     */
    public String getKey() {
        return "".equals(key) ? null : key;
    }


    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public FileId getParent() {
        return parent;
    }


    public void setParent(FileId parent) {
        this.parent = parent;
    }

    /**
     * The root has a null key, parent and name, so buildVisiblePath returns "root/".
     */
    public static FileId root(String account) {
        return new FileId(account, null, null, null);
    }



    /**
     * Walks up the parent chain and joins the names without adding separators, so each name must
     * carry its own slash. Example: a parentless id with a null name gives "root/", a child named
     * "docs/" gives "root/docs/", and its child "a.txt" gives "root/docs/a.txt". A parentless id
     * that has a name returns only that name.
     */
    public String buildVisiblePath() {
        if (getParent() == null) {
            return (name == null) ? "root/" : name;
        } else {
            return getParent().buildVisiblePath() + name;
        }
    }





    /**
     * Recurses into the parent's toString, so the output grows with the depth of the chain.
     */
    @Override
    public String toString() {
        return "FileId{" +
                "account='" + account + '\'' +
                ", key='" + key + '\'' +
                ", parent=" + parent +
                ", name='" + name + '\'' +
                '}';
    }



    /**
     * True only when both accounts are non-null and equal and the keys are either both null or
     * equal. A null account never matches, not even on the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileId) {
            FileId other = (FileId) obj;
            if (account != null && other.account != null) {
                if (account.equals(other.account)) {
                    if (key == null && other.key == null) {
                        return true;
                    } else if (key != null && key.equals(other.key)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Hashes the same two fields that equals compares, so equal ids share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(account, key);
    }

}
