/*
 * Loads a binary workbook from an open file on its own thread and reports the result through a
 * LoadListener. run wraps the file in a POIFSFileSystem and builds the workbook with this loader
 * and the listener, then calls loaded or failed. Subclasses made with the protected constructor
 * replace run. The cancel flag is shared between threads through synchronized accessors.
 */
package com.dalnevia.office.excel.loader;

import android.graphics.Bitmap;

import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.exceptions.PasswordInvalidException;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class WorkbookLoader extends Thread
{
	protected TempFileFactory tempFiles;
	protected RandomAccessFile file;
	protected LoadListener listener;
	private boolean cancelled = false;
	private String fileName;

	/**
	 * For subclasses that read their own source; file is null and fileName is unset.
	 */
	protected WorkbookLoader(LoadListener listener, TempFileFactory tempFiles)
	{
		setPriority(10);

		this.file = null;
		this.listener = listener;

		this.tempFiles = tempFiles;
	}

	public WorkbookLoader(RandomAccessFile file, String fileName, LoadListener listener, TempFileFactory tempFiles)
	{
		setPriority(10);

		this.file = file;
		this.listener = listener;
		this.fileName = fileName;

		this.tempFiles = tempFiles;
	}

	/**
	 * Synchronized so that a cancel from another thread is seen by the loading thread.
	 */
	public final synchronized boolean isCancelled()
	{
		return this.cancelled;
	}

	public final synchronized void cancel()
	{
		this.cancelled = true;
	}

	public void reportProgress(int progress)
	{
		this.listener.setExcelProgress(progress);
	}

	@Override
	public void run()
	{
		Bitmap bitmap = null;
		try
		{
			// The bitmap is recycled on both the success and the failure path; an allocation
			// failure is ignored.
			bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
		}
		catch (Throwable ignored)
		{
		}

		try
		{
			POIFSFileSystem fileSystem = new POIFSFileSystem(this.file);

			HSSFWorkbook wb = new HSSFWorkbook(fileSystem, this.fileName, this, this.listener, this.tempFiles);

			this.listener.loaded(wb, false);

			if (bitmap != null) bitmap.recycle();
			bitmap = null;

			System.gc();
		}
		catch (Throwable error)
		{
			if (bitmap != null) bitmap.recycle();
			System.gc();

			// Password errors pass through unchanged, TempFilesManagerDeadException becomes
			// CanceledException, and every non-password error is wrapped in
			// FileCorruptedException.
			if ((error instanceof PasswordInvalidException))
			{
				this.listener.failed(error);
			}
			else
			{
				if ((error instanceof TempFilesManagerDeadException)) error = new CanceledException();

				FileCorruptedException corruptedException = new FileCorruptedException(error);

				this.listener.failed(corruptedException);
			}
		}
	}

	/**
	 * Both loaders call loaded and failed from their run methods on the loader thread.
	 */
	public static abstract interface LoadListener
	{
		public abstract void loaded(HSSFWorkbook workbook, boolean flag);

		public abstract void failed(Throwable error);

		public abstract void setExcelProgress(int progress);
	}
}
