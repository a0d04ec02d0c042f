/*
 * Saves a delete run so it can resume: unfinished root URLs with their item counts kept
 * index-aligned, the deleted and total counts, and the mode; plain deletion applies when both
 * flags are false.
 */
package com.dalnevia.libfilemng.modaltasks;

import com.fenlerel.list.IntArrayList;

import java.io.Serializable;
import java.util.ArrayList;

public class PersistentDeleteState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ArrayList<String> _rootEntriesURLs;
	IntArrayList _rootEntriesMaxItemsInside;
	public String _baseURL;

	public int _deletedEntriesCount;
	public int _entriesToDeleteCount;
	public boolean _moveToTrash;
	public boolean _permanentlyDeleteFromTrash;

	public PersistentDeleteState()
	{
		_rootEntriesMaxItemsInside = null;
		_moveToTrash = false;
		_permanentlyDeleteFromTrash = false;
		_rootEntriesURLs = new ArrayList<>();
	}
}
