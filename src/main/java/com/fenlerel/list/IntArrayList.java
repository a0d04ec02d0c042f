package com.fenlerel.list;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of ints, without boxing.
 */
public class IntArrayList implements Serializable {
    private static final long serialVersionUID = 1L;

    private int[] data;
    private int size;

    public IntArrayList(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public int get(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return data[index];
    }

    public int size() {
        return size;
    }

    public void set(int index, int value) {
        get(index);
        data[index] = value;
    }

    /** Grows the list to the size with zeros, or cuts it to it. */
    public void setSize(int newSize) {
        if (newSize > data.length)
            data = Arrays.copyOf(data, newSize);
        if (newSize > size)
            Arrays.fill(data, size, newSize, 0);
        size = newSize;
    }

    public void add(int value) {
        if (size == data.length)
            data = Arrays.copyOf(data, size * 2);
        data[size++] = value;
    }

    /**
     * Removes the value at the index; the later values move down by one.
     */
    public int removeAt(int index) {
        int value = get(index);
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
        return value;
    }

    public IntArrayList() {
        this(8);
    }
}
