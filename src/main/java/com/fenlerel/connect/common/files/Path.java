/*
 * Models a relative, slash-separated path in which a trailing slash marks a directory and the
 * empty string is the root. The constructor turns null and "/" into the root and strips one
 * leading slash. Navigation works purely on the string: getParent, getName, child, getAncestors,
 * isParentOf, relativePath, topDir, convertToDir and rename each return a Path and never change
 * this one. Equality and hashing use the normalized string.
 */
package com.fenlerel.connect.common.files;

import java.util.ArrayList;
import java.util.List;

public class Path {
    private String path;

    /**
     * Only one leading slash is removed, so "//a" becomes "/a". Null and "/" both become the root
     * "".
     */
    public Path(String path) {
        if (path == null) {
            path = "";
        }
        if (path.equals("/")) {
            path = "";
        }
        this.path = path.startsWith("/") ? path.substring(1) : path;
    }

    public boolean isDir() {
        return isRoot() || path.endsWith("/");
    }

    public boolean isFile() {
        return !isDir();
    }

    public boolean isRoot() {
        return path.equals("");
    }




    /**
     * The root is its own parent. For "a/b/c.txt" the last slash is at index 3, giving "a/b/". For
     * "a/b/" the trailing slash is ignored first, giving "a/". For "a" there is no slash, giving
     * the root.
     */
    public Path getParent() {
        if (isRoot()) {
            return this;
        }

        String str = noTrailingSlash();
        int idx = str.lastIndexOf("/");
        if (idx < 0) {
            //parent is root
            return new Path("");
        } else {
            return new Path(path.substring(0, idx) + "/");
        }
    }

    /**
     * Takes the last segment of the path without its trailing slash and puts the slash back on
     * directories, so "a/b/" gives "b/" and "a/b.txt" gives "b.txt".
     */
    public String getName() {
        if (isRoot()) {
            return "";
        }

        String[] str = norm();
        String name = str[str.length - 1];
        return isDir() ? name + "/" : name;
    }

    /**
     * Returns the proper ancestors from the top down, leaving out both the root and this path.
     * "a/b/c" gives ["a/", "a/b/"].
     */
    public List<Path> getAncestors() {
        List<Path> lst = new ArrayList<>();
        if (isRoot()) {
            return lst;
        }
        lst.addAll(getParent().getAncestors());
        if (!getParent().isRoot())
            lst.add(getParent());
        return lst;
    }

    public String getPath() {
        return path;
    }

    /**
     * Appends the name directly to this directory's string. "a/" plus "b.txt" gives "a/b.txt", and
     * a name that ends in a slash produces a directory. The root delegates to the constructor, and
     * a file throws.
     */
    public Path child(String name) {
        if (isRoot()) {
            return new Path(name);
        }
        if (isFile()) {
            throw new RuntimeException("not a dir");
        }

        if (name == null) {
            return this;
        }

        name = name.startsWith("/") ? name.substring(1) : name;
        return new Path(path + name);
    }




    @Override
    public boolean equals(Object obj) {
        return obj instanceof Path && ((Path)obj).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Recurses up the child's parent chain, so "a/" is a parent of "a/b/c". The root is a parent
     * of every non-root path, and no path is a parent of itself.
     */
    public boolean isParentOf(Path child) {
        if (child.isRoot()) {
            return false;
        }
        return child.getParent().equals(this) || isParentOf(child.getParent());
    }

    /**
     * Strips this path's prefix from the child, so "a/" and "a/b/c" give "b/c". Throws unless
     * isParentOf is true.
     */
    public String relativePath(Path child) {
        if (!isParentOf(child)) {
            throw new RuntimeException("not a child of");
        }
        return child.getPath().substring(getPath().length());
    }

    /**
     * Climbs until the parent is the root, giving the first-level entry: "a/b/c" gives "a/". The
     * root and top-level paths return themselves.
     */
    public Path topDir() {
        if (isRoot()) {
            return this;
        }
        if (getParent().isRoot()) {
            return this;
        } else {
            return getParent().topDir();
        }
    }

    /**
     * A file becomes a directory by adding a slash. A directory becomes a file by rebuilding it
     * under its parent without the slash, so "a/b/" gives "a/b". Asking for the form the path
     * already has returns this unchanged.
     */
    public Path convertToDir(boolean newValue) {
        if (isRoot() && !newValue) {
            throw new RuntimeException("cannot convert root to file");
        }

        if (newValue == isDir()) {
            return this;
        }
        if (newValue) {
            //convert to dir
            return new Path(path + "/");
        } else {
            return getParent().child(getName().replace("/", ""));
        }
    }

    /**
     * A directory name gains a trailing slash if it lacks one. A file name that ends in a slash
     * throws.
     */
    public static String normalizeName(String name, boolean isDir) {
        if (!isDir && name.endsWith("/")) {
            throw new RuntimeException("Invalid file name");
        }
        if (isDir && !name.endsWith("/")) {
            return name + "/";
        } else {
            return name;
        }
    }

    /**
     * Rebuilds the path under a new ancestor, one level at a time. "x/y/z.txt" with "x/" and "w/"
     * gives "w/y/", then "w/y/z.txt". Returns null when ancestor is not above this path.
     */
    public Path rename(Path ancestor, Path newAncestor) {
        if (ancestor.equals(this)) {
            return newAncestor;
        }
        if (!ancestor.isParentOf(this)) {
            return null;
        }

        return getParent().rename(ancestor, newAncestor).child(getName());
    }



    /**
     * Used by getParent and norm, so that a directory's trailing slash does not produce an empty
     * last segment.
     */
    private String noTrailingSlash() {
        if (isRoot()) {
            return "";
        }
        return isFile() ? path : path.substring(0, path.length() - 1);
    }

    private String[] norm() {
        return noTrailingSlash().split("/");

    }

    @Override
    public String toString() {
        return path;
    }
}
