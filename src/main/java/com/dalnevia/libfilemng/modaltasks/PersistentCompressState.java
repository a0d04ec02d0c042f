/*
 * Saves a compression run so it can resume: target location, archive name, root URLs still to
 * compress with their item counts kept index-aligned, and progress counters. The transient
 * _baseURL is written after the default fields as its string form and parsed back on reading.
 */
package com.dalnevia.libfilemng.modaltasks;

import android.net.Uri;

import com.fenlerel.list.IntArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;

public class PersistentCompressState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public transient Uri _baseURL;
	public ArrayList<String> _rootEntriesURLs;
	public String _archiveName;

	public int _compressedEntriesCount;
	public int _entriesToCompressCount;
	IntArrayList _rootEntriesMaxItemsInside;

	public PersistentCompressState()
	{
		_rootEntriesMaxItemsInside = null;
		_archiveName = null;
		_rootEntriesURLs = new ArrayList<>();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(_baseURL != null ? _baseURL.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String baseURL = null;
		try
		{
			// If the stream ends before this string, the exception is caught and _baseURL becomes
			// null, as it does for a stored null.
			baseURL = (String) in.readObject();
		}
		catch (OptionalDataException e)
		{
			// state saved without a stored base location
		}
		_baseURL = baseURL != null ? Uri.parse(baseURL) : null;
	}
}
