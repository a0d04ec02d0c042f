/*
 * Lets an Android SparseArray of serializable values be written and read through Java
 * externalization, as an entry count followed by key and value pairs.
 */
package com.fenlerel.util;

import android.util.SparseArray;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class SerializableSparseArray<T extends Serializable> extends SparseArray<T> implements
				Externalizable {

	public SerializableSparseArray() {
		super();
	}

	public SerializableSparseArray(int size) {
		super(size);
	}

	/**
	 * Entries go through put, so reading into a non-empty array merges them, replacing values of
	 * equal keys.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			int key = in.readInt();
			T value = (T) in.readObject();
			put(key, value);
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		int size = this.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			int key = keyAt(i);
			out.writeInt(key);
			Object object = valueAt(i);
			out.writeObject(object);
		}
	}

}
