/*
 * Downloads a font archive, or installs an already available one, through the file-download
 * service and unpacks it into the fonts directory. The constructor clears existing fonts and the
 * font cache and aims the download at a temporary zip. run() extracts a zip passed under "zipFile"
 * directly, or falls back to the inherited download, which ends in onDownloadComplete. Start and
 * finish are each announced by the same state broadcast.
 */
package com.dalnevia.office.fonts;

import android.content.Intent;
import android.os.Bundle;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.android.AppContext;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.services.FileDownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FontsDownloadRunnable extends FileDownloadService.DownloadRunnable
{

	private int fileSize = 0;

	public FontsDownloadRunnable(FileDownloadService forService, int startId, Bundle arguments)
	{
		forService.super(startId, arguments);
		// Bundle.getInt returns 0 when "fileSize" is absent, so the reported size is then 0.
		fileSize = arguments.getInt("fileSize");
		File fontDir = FontsManager.getFontsDir();
		// Old fonts and the cache are cleared at construction, before run() chooses between local
		// install and download.
		FontsManager.deleteAllFonts();
		File newZip = new File(fontDir, "tmpFile.zip");
		setTargetFile(newZip);
		FontsManager.resetFontsAppCache();
	}

	@Override
	public void run()
	{
		File zipToInstall = (File) bundle
				.getSerializable("zipFile");

		// Any Throwable from a local install is reported through onFailed rather than propagated.
		if (zipToInstall != null) {
			try {
				File fontFolder = FontsManager.getFontsDir();
				extractZip(fontFolder, zipToInstall, true);
				onFinished(true);
			} catch (Throwable e) {
				onFailed();
			}
		}
		else {
			super.run();
		}
	}

	// The zip file is only deleted when extraction fails with an I/O error.
	private static void extractZip(File destFolder, File zipFile,
			boolean deleteAfterExtract) throws IOException
	{
		if (!destFolder.exists() || !destFolder.isDirectory()) {
			destFolder.mkdirs();
		}

		ZipInputStream zis = null;
		try {
			// The trailing separator stops a sibling folder from passing the prefix test: with a
			// destination of /x/fonts/, an entry "../fonts2/a.ttf" resolves to /x/fonts2/a.ttf and
			// is rejected.
			String destPath = destFolder.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(
					zipFile)));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				File destFile = new File(destFolder, filename);
				// Canonical paths resolve "..", so an escaping entry aborts the whole extraction.
				if (!destFile.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("Zip entry outside of target folder: " + filename);
				}
				if (ze.isDirectory()) {
					destFile.mkdirs();
					continue;
				}
				File parent = destFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(destFile);
					// ZipInputStream signals end of stream at the current entry's boundary, so
					// only this entry is written.
					StreamUtils2.copy(zis, fout);
				}
				finally {
					StreamUtils2.closeQuietly(fout);
				}
			}
		}
		catch (IOException e) {
			if (deleteAfterExtract)
				zipFile.delete();
			throw e;
		}
		finally {
			StreamUtils2.closeQuietly(zis);
		}
	}

	@Override
	protected final String getDownloadingMessage()
	{
		return AppContext.get().getString(R.string.fonts_downloading);
	}

	@Override
	protected final String getDetailsMessage()
	{
		return null;
	}

	@Override
	protected final String getDownloadedMessage()
	{
		return AppContext.get().getString(R.string.fonts_downloaded);
	}

	@Override
	protected final String getFailedMessage()
	{
		return AppContext.get().getString(R.string.fonts_intalling_failed);
	}

	@Override
	protected final String getNotificationTitle()
	{
		return AppContext.get().getString(R.string.fonts_installing_title);
	}

	@Override
	protected final int getFileSize()
	{
		return fileSize;
	}

	@Override
	protected final void onDownloadComplete() throws IOException
	{
		File tmpFile = getTargetFile();
		File fontDir = FontsManager.getFontsDir();
		// With deleteAfterExtract false, a failed extraction throws here and the delete below is
		// skipped.
		extractZip(fontDir, tmpFile, false);
		try {
			// The index file is created only when the check passes, and check errors are logged
			// without failing the download.
			if(FontsManager.checkFonts()) {
				File indexFile = new File(fontDir, FontsManager.indexFileName);
				indexFile.createNewFile();
			}
		}
		catch(Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		tmpFile.delete();
	}

	@Override
	public final void onStarted()
	{
		Intent intent = new Intent("com.dalnevia.office.fonts.FontsDownloadListener.state");
		intent.putExtra("running", true);
		AppContext.get().sendBroadcast(intent);
	}

	@Override
	protected final void onFinished(boolean installed)
	{
		super.onFinished(installed);

		Intent intent = new Intent("com.dalnevia.office.fonts.FontsDownloadListener.state");
		// Unlike onStarted, this broadcast carries no "running" extra.
		AppContext.get().sendBroadcast(intent);
	}


}
