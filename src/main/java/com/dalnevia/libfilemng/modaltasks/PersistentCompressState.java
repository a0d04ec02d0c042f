package com.dalnevia.libfilemng.modaltasks;

import android.net.Uri;

import com.fenlerel.list.IntArrayList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Saved progress of a compress task. The root URL list and the per-root item counts are trimmed
 * together, index by index.
 */
public class PersistentCompressState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Uri _baseURL;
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
}
