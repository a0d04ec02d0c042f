/*
 * Defines the fixed analyzer categories. Each one bundles a color, a plural string, an icon, a
 * selected-text-color flag and the file-extension filter that decides which files belong to it.
 * Display names come from a string array indexed by ordinal, so the array order must follow the
 * declaration order.
 */
package com.dalnevia.libfilemng.fragment.analyze;

import android.graphics.Color;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.filters.AllFilesFilter;
import com.dalnevia.libfilemng.filters.ArchiveFilesFilter;
import com.dalnevia.libfilemng.filters.AudioFilesFilter;
import com.dalnevia.libfilemng.filters.CustomFilesFilter;
import com.dalnevia.libfilemng.filters.DocumentsFilter;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.filters.ImageFilesFilter;
import com.dalnevia.libfilemng.filters.VideoFilesFilter;

/**
 * Definition of categories
 */
public enum Category {
	Pictures(R.color.analyzer_category_pictures,
			R.plurals.analyzer_catplural_pictures, true, R.drawable.ic_mime_image, new ImageFilesFilter()),
	Music(R.color.analyzer_category_music, R.plurals.analyzer_catplural_music, true, R.drawable.ic_mime_audio, new AudioFilesFilter()),
	Videos(R.color.analyzer_category_videos, R.plurals.analyzer_catplural_videos, true, R.drawable.ic_category_video, new VideoFilesFilter()),
	Documents(R.color.analyzer_category_documents, R.plurals.analyzer_catplural_documents, true, R.drawable.h_docs, new DocumentsFilter()),
	/**
	 * Books and Apks use explicit extension lists, while Other uses the shared all-files filter.
	 */
	Books(R.color.analyzer_category_books, R.plurals.analyzer_catplural_books, true, R.drawable.ic_mime_ebook_analyzer, new CustomFilesFilter("mobi", "epub", "pdf")),
	Archives(R.color.analyzer_category_archives, R.plurals.analyzer_catplural_archives, true, R.drawable.ic_category_archive, new ArchiveFilesFilter()),
	Apks(R.color.analyzer_category_apks, R.plurals.analyzer_catplural_apks, true,    R.drawable.ic_ext_apk, new CustomFilesFilter("apk")),
	Other(R.color.analyzer_category_other, R.plurals.analyzer_catplural_other, true, R.drawable.ic_mime_unknown_analyzer, AllFilesFilter.getInstance());

	public final boolean changeSelectedTextColor;
	private final int pluralId;
	/**
	 * One white shared by all categories; every constant passes true for changeSelectedTextColor.
	 */
	public static final int selectedTextColor = Color.WHITE;

	public final int colorId;
	public final int icon;
	public final FileExtFilter flt;
	
	Category(int colorId, int pluralId, boolean changeSelectedTextColor, int icon, FileExtFilter flt) {
		this.colorId = colorId;
		this.pluralId = pluralId;
		this.changeSelectedTextColor = changeSelectedTextColor;
		this.icon = icon;
		this.flt = flt;
	}

	public final String getDisplayName() {
		// Reordering or inserting constants changes ordinal() and so the name shown; the array
		// needs an item for every constant.
		return AppContext.get().getResources().getStringArray(R.array.analyzer_category_names)[ordinal()];
	}

	public final String getPluralString(int count, String formatPlaceHolder) {
		// The count picks the plural form, and the format receives the placeholder first and the
		// count second.
		return AppContext.get().getResources().getQuantityString(pluralId, count, formatPlaceHolder, Integer.valueOf(count));
	}
}
