package com.dalnevia.office.powerpoint.save.ppt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import com.fenlerel.storage.CompoundFileWriter;
import com.fenlerel.storage.CompoundStream;
import com.fenlerel.storage.OutputTarget;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.office.powerpoint.save.SaveTask;
import com.dalnevia.office.powerpoint.save.SaveTask.SaveContext;

/**
 * This class is used to copy a presentation. The presentation data is copied from the old document to a new one. A {@link com.dalnevia.office.powerpoint.save.ppt.PptSaver}
 * is used to recreate some parts of the document, like the Picture stream.
 *
 * @see PptSaver
 */
public class PptStreamCopier extends SaveTask
{

	/**
	 * The constructor
	 *
	 * @param listener the listener is informed about the status of the progress
	 * @param inputDocument needed to copy existing slides
	 * @param filePath path of the source file
	 */
	PptStreamCopier(SaveContext listener, org.apache.poi.hslf.usermodel.SlideShow inputDocument, String filePath)
	{
		super(listener, inputDocument, filePath);
	}

	/**
	 * The method that is called from the super-class. This method creates a file system and copies all data from the input to the output file except the existing "Pictures",
	 * "SummaryInformation", "DocumentSummaryInformation", "PowerPoint Document" and "Current User" streams. Then it depends on the writeContent-method which is responsible
	 * for creating those streams.
	 *
	 * @param dstFile the resulting file
	 */
	@Override
	protected final void writeTo(File dstFile) throws IOException
	{
		CompoundFileWriter dst = new CompoundFileWriter(dstFile);

		if (this.filePath != null && FileUtils.getExtensionWithCompound(filePath).equals(".ppt"))
		{
			// Copy all entries except the streams written by writeContent
			RandomAccessFile inp = null;
			try
			{
				inp = new RandomAccessFile(filePath, "r");
				org.apache.poi.poifs.filesystem.POIFSFileSystem srcF = new org.apache.poi.poifs.filesystem.POIFSFileSystem(inp);
				org.apache.poi.poifs.filesystem.DirectoryNode srcRoot = srcF.a();

				org.apache.poi.poifs.filesystem.EntryNode entry;
				Iterator<org.apache.poi.poifs.filesystem.EntryNode> iter = srcRoot.a();
				Iterator<org.apache.poi.poifs.filesystem.EntryNode> dirIter;
				ArrayList<Iterator<org.apache.poi.poifs.filesystem.EntryNode>>iters = new ArrayList<Iterator<org.apache.poi.poifs.filesystem.EntryNode>>();
				ArrayList<org.apache.poi.poifs.filesystem.DirectoryNode> dirs = new ArrayList<org.apache.poi.poifs.filesystem.DirectoryNode>();
				byte[] buffer = new byte[4000];
				org.apache.poi.poifs.filesystem.DirectoryNode curDir; 
				int count;

				while (iter.hasNext())
				{
					entry = iter.next();

					if (entry.b())
					{
						String dirName = entry.c.b;
						dst.createDirectory(dirName);
						dst.enterDirectory(dirName);
						iters.add(iter);
						dirs.add((org.apache.poi.poifs.filesystem.DirectoryNode) entry);
						iter = ((org.apache.poi.poifs.filesystem.DirectoryNode) entry).a();
					}
					else if (entry.c())
					{
						String entName = entry.c.b;
						boolean writeEntry = true;
						if (iters.size() == 0)
							writeEntry = (entName != null)
									&& (entName.compareTo("Current User") != 0) && (entName.compareTo("PowerPoint Document") != 0)
									&& (entName.compareTo("Pictures") != 0) && (entName.compareTo("\u0005SummaryInformation") != 0)
									&& (entName.compareTo("\u0005DocumentSummaryInformation") != 0);
						if (writeEntry)
						{
							CompoundStream out = dst.createStream(entName);
							
							// write input stream of the document entry to the output stream of the destination entry
							org.apache.poi.poifs.filesystem.DocumentInputStream dei;
							if(dirs.size() > 0)
							{
								curDir = dirs.get(dirs.size() - 1);
								dei = curDir.a(entName);
							}
							else
							{
								dei =  srcRoot.a(entName);
							}
							while (dei.available() > 0)
							{
								count = dei.read(buffer);
								if (count <= 0)
									break;
								out.write(buffer, 0, count);
							}
							out.close();
							dei.close();
						}
					}

					while (!iter.hasNext() && iters.size() > 0)
					{
						dirIter = iters.get(iters.size() - 1);
						iters.remove(iters.size() - 1);
						dirs.remove(dirs.size() - 1);
						dst.leaveDirectory();
						iter = dirIter;
					}
				}
			}
			catch (Throwable d)
			{
				throw d instanceof IOException ? (IOException) d : new IOException(d);
			}
			finally
			{
				StreamUtils2.closeQuietly(inp);
			}
		}

		// Create streams to proceed with conversions
		writeContent(dst);

		// 7- close container file
		dst.finish();
	}

	/**
	 * Subclasses implement this method to create the Picture, SummaryInformation, DocumentSummaryInformation, PowerPoint Document and Current User streams.
	 *
	 * @param dir the resulting document is the root-directory of the resulting file
	 */
	protected void writeContent(CompoundFileWriter dir) throws IOException
	{

	}

	/**
	 * Output stream that forwards data to a compound file stream and reports the progress
	 *
	 */
	public static final class ProgressOutputStream extends OutputStream implements OutputTarget
	{
		/** stream to forward written data */
		CompoundStream target = null;

		/** amount of things to be written (used for progress calculation) */
		private int total = 0;

		/** amount of things already written (used for progress calculation) */
		private int written = 0;

		/** Progress value of the previous step (used to avoid onchange spamming) */
		private int lastReported = 0;

		/** report progress step (amount of items between 2 onchange events) */
		private int step = 0;

		/** percents completed already (base value, 0..100) */
		private int progressBase = 15;

		/** percents left (total range, 0..100) */
		private int progressSpan = 0;

		/** to report output progress to */
		private SaveContext listener = null;

		/** flag - is this stream is closed for write ? */
		private boolean closed = false;

		/**
		 *
		 * @param progressListener
		 */
		ProgressOutputStream(SaveContext progressListener)
		{
			listener = progressListener;
		}

		/**
		 * Reports the progress once enough data has been written since the last report
		 */
		private void reportProgress()
		{
			if (closed)
				return;

			if ((listener == null) || (total == 0))
				return;

			if (written - lastReported < step)
				return;

			int progress = progressBase + ((written * progressSpan) / total);
			listener.setProgress(progress);
			lastReported = written;
		}

		/**
		 *
		 * @param value
		 */
		public final void setTotal(int value)
		{
			total = value;
			progressBase += progressSpan;
			progressSpan = 50;
			step = (total + (progressSpan - 1)) / progressSpan;
		}

		/**
		 *
		 * @throws IOException
		 */
		@Override
		public final void close() throws IOException
		{
			if (target == null)
				return;

			target.close();
			closed = true;
		}

		/** Restarts the target stream */
		@Override
		public final void start()
		{
			if (target == null)
				return;

			target.start();
			closed = false;
		}

		/**
		 *
		 * @param value
		 * @throws IOException
		 */
		@Override
		public final void seekTo(int value) throws IOException
		{
			if (target == null)
				return;

			target.seekTo(value);
			closed = true;
		}

		/**
		 *
		 * @param value
		 * @throws IOException
		 */
		@Override
		public final void write(byte[] value) throws IOException
		{
			if (target == null)
				return;

			target.write(value);
			written += value.length;
			reportProgress();
		}

		/**
		 *
		 * @param value
		 * @throws IOException
		 */
		@Override
		public final void write(int value) throws IOException
		{
			if (target == null)
				return;

			target.write(value);
			written++;
			reportProgress();
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public final void write(byte[] arg0, int arg1, int arg2) throws IOException
		{
			if (target == null)
				return;

			target.write(arg0, arg1, arg2);
			written += arg2;
			reportProgress();
		}
	}
}
