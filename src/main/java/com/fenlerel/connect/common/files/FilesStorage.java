/*
 * Holds a storage quota as a maximum and a used size, both in bytes. The String constructor sets
 * the maximum to 1024 megabytes converted by SizeUnit and marks half of it as used, and it does
 * not read its argument.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.util.SizeUnit;

public class FilesStorage {




    private long maximum;
    private long size;

    /**
     * size is half of maximum, using long integer division.
     */
    public FilesStorage(String user) {
        this.maximum = SizeUnit.mb.toBytes(1024L);
        this.size = maximum / 2;
    }

    public FilesStorage() {
    }

    public FilesStorage(long maximum, long size) {
        this.maximum = maximum;
        this.size = size;
    }

    public long getMaximum() {
        return maximum;
    }

    public void setMaximum(long maximum) {
        this.maximum = maximum;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }



    /**
     * The label printed is "Storage", not the class name.
     */
    @Override
    public String toString() {
        return "Storage{" +
                "maximum=" + maximum +
                ", size=" + size +
                '}';
    }
}
