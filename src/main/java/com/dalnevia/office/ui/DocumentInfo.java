/*
 * Serializable record of an opened document: its URI, parent directory, name split into base and
 * extension, and access flags. Each constructor derives the fields through initFromUri, which adds
 * the archive check, and then initFields. getDisplayName rejoins the name, and isEditable combines
 * the flags with the directory's scheme.
 */
package com.dalnevia.office.ui;

import android.content.Intent;
import android.net.Uri;

import com.fenlerel.android.UriHolder;
import com.dalnevia.libfilemng.FileEntryFactory;

import java.io.Serializable;

public class DocumentInfo implements Serializable
{
	public final  UriHolder _original  = new UriHolder();
	public final  UriHolder _dir       = new UriHolder();
	public        String    _name      = null;
	public        String    _extension = null;
	public        boolean   _readOnly  = false;
	public        boolean   _isODF     = false;
	public  	  boolean   _temporary;
	private static final long serialVersionUID = -5610770111258649428L;
	public  String    _dataFilePath;
	public  String    _importerFileType;
	public  boolean   _isInsideArchive;

	DocumentInfo()
	{
	}

	public DocumentInfo(Intent intent)
	{
		// a document opened from a copy (a cloud file's) is known by its original
		String original = intent.getStringExtra("com.dalnevia.office.OfficeIntent.ORIGINAL_URI");
		// dataFilePath still comes from the intent's data path, even when an original URI is
		// given.
		Uri uri = original != null ? Uri.parse(original) : intent.getData();
		String uriName = FileEntryFactory.getFileName(intent);
		initFromUri(uri, uriName, false, intent.getData().getPath());
	}

	@Deprecated
	public DocumentInfo(Uri uri)
	{
		String uriName = FileEntryFactory.getFileName(uri);
		initFromUri(uri, uriName, false, uri.getPath());
	}

	public DocumentInfo(Uri uri, Uri uriDir, String name)
	{
		// Here dataFilePath is the directory's path, not the file's.
		initFromUri(uri, name, false, uriDir.getPath());
	}

	final void initFromUri(Uri uri, String name, boolean readOnly, String dataFilePath)
	{
		boolean archive = FileEntryFactory.isInsideArchive(uri);
		initFields(uri, name, readOnly, archive, dataFilePath);
	}

	final void initFields(Uri uri, String name, boolean readOnly, boolean isInsideArchive, String dataFilePath)
	{
		_original.uri = uri;
		_readOnly = readOnly;
		_isODF = false;
		_isInsideArchive = isInsideArchive;
		_dataFilePath = dataFilePath;
		_name = name;
		String scheme = uri.getScheme();
		// Assets and template URIs get no parent directory, and isEditable's directory test passes
		// when the directory is null.
		if("assets".equals(scheme) || "template".equals(scheme))
		{
			_dir.uri = null;
		}
		else
		{
			_dir.uri = FileEntryFactory.getParentUri(uri);
		}

		// Split the name into base name and extension at the last dot
		String uriName = _name;
		if (uriName != null)
		{
			// For example, "report.final.docx" gives base "report.final" and extension ".docx".
			// ".profile" gives an empty base. With no dot the extension becomes null, and with a
			// null name the extension is left unchanged.
			int dot = uriName.lastIndexOf('.');
			if (dot != -1)
			{
				_extension = uriName.substring(dot);
				_name = uriName.substring(0, dot);
			}
			else
			{
				_extension = null;
			}
		}
	}

	public final String getDisplayName()
	{
		if (_name == null)
		{
			// With no base name the extension alone is returned, or null if both are missing. The
			// importer file type is used only when there is a base name but no extension.
			return _extension;
		}
		else
		{
			if (_extension == null)
			{
				if (_importerFileType == null)
					return _name;
				else
					return _name + _importerFileType;
			}
			else
			{
				return _name + _extension;
			}
		}
	}

	public final boolean isEditable()
	{
		// Editable when writable or ODF, not inside an archive, and the directory is null or not
		// on the excluded scheme. For example, a read-only ODF file in a local folder counts as
		// editable.
		return (!_readOnly || _isODF)
						&& ! _isInsideArchive
						&& (_dir.uri == null || !"boxonecloud".equals(_dir.uri.getScheme()));
	}
}
