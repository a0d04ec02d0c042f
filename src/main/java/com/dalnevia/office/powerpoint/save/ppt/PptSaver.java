package com.dalnevia.office.powerpoint.save.ppt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fenlerel.storage.CompoundFileWriter;
import com.fenlerel.storage.CompoundStream;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.app.UserAgent;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.save.SaveTask.SaveContext;
import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.exceptions.HSLFException;
import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.record.DocumentAtom;
import org.apache.poi.hslf.record.HeadersFootersContainer;
import org.apache.poi.hslf.record.Notes;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.util.LittleEndian;

/**
 * Writes a presentation in the PowerPoint binary format.
 *
 * @see PptStreamCopier
 */
public final class PptSaver extends PptStreamCopier
{
	/** generates the document records */
	private PptWriter documentBuilder;

	/**
	 * Creates new PptSaver
	 *
	 * @param documentSource  source of the presentation
	 * @param tempFileFactory factory for temporary files
	 * @param listener        result of work listener
	 * @param inputDocument   document to save
	 * @param filePath        file to read from
	 */
	public PptSaver(DocumentSource documentSource, TempFileFactory tempFileFactory, SaveContext listener,
			org.apache.poi.hslf.usermodel.SlideShow inputDocument, String filePath) throws IOException, POIFSException
	{
		super(listener, inputDocument, filePath);

		// Load the slide show
		HSLFSlideShow slideShow = HSLFSlideShow.a(documentSource, tempFileFactory);
		documentBuilder = new PptWriter(slideShow, inputDocument, documentSource);
	} // end PptSaver()

	/**
	 * Writes the picture, property set, document and current user streams.
	 */
	@Override
	protected final void writeContent(CompoundFileWriter dst) throws IOException
	{
		CompoundStream writer = null;

		try
		{
			ProgressOutputStream out = new ProgressOutputStream(listener);
			final int PRODUCER_PORTION = 15;

			// Creates all slides, notes, etc.
			PptWriter worker = documentBuilder;
			SaveContext task = listener;
			worker.indexRecords();
			PptWriter.setCountOn(task, PRODUCER_PORTION / 3);

			List<Slide> srcSlides = worker.sourceShow._slides;
			Map<LayoutMaster, Sheet> layoutToMasterMap = new HashMap<LayoutMaster, Sheet>();
			LayoutMaster srcMaster;
			Sheet master;
			SlideMaster title;

			worker.slides = new ArrayList<Slide>(srcSlides.size());
			worker.masters = new ArrayList<SlideMaster>(worker.sourceShow._masters);
			Iterator<LayoutMaster> iter = worker.sourceShow._layoutMasters.iterator();
			while (iter.hasNext())
			{
				srcMaster = iter.next();

				if (srcMaster._name.equals(org.apache.poi.hslf.model.Layouts.a(16)))
					continue;

				master = srcMaster.aQ_();
				master._sheetNo = worker.sourceShow.c();
				worker.masters.add((SlideMaster) master);
				layoutToMasterMap.put(srcMaster, master);
			}
			Iterator<Slide> slideIter = srcSlides.iterator();
			Slide source;

			// Iterate thru slides
			while (slideIter.hasNext())
			{
				source = slideIter.next();

				// clone from LayoutMaster type
				if (source._masterSheet instanceof LayoutMaster)
				{
					Slide cloned = source.c();
					cloned.m();

					// find a correct title, substitute LayoutMaster by master title
					master = (LayoutMaster) cloned._masterSheet;
					title = (SlideMaster) layoutToMasterMap.get(master);
					if (title == null)
						title = (SlideMaster) master._masterSheet;

					cloned._masterSheet = title;

					List<Shape> shapes = cloned._shapes;

					// Replace the linked master shape of the matching shapes
					for (Shape shape : shapes)
					{
						if (shape.Y() && shape._masterShape != null)
						{
							shape._masterShape = Shape.b(shape);
						}
					}
					worker.slides.add(cloned);
				}
				else
				{
					worker.slides.add(source);
				}
			}

			PptWriter.processSheets(worker.masters, worker.drawState);
			PptWriter.processSheets(worker.sourceShow._titleMasters, worker.drawState);
			PptWriter.processSheets(worker.slides, worker.drawState);
			DocumentAtom docAtom = worker.document.documentAtom;
			docAtom.slideSizeX = worker.sourceShow.pageSize.x;
			docAtom.slideSizeY = worker.sourceShow.pageSize.y;
			docAtom.notesSizeX = worker.sourceShow.notesSize.x;
			docAtom.notesSizeY = worker.sourceShow.notesSize.y;

			worker.writeTxMasterStyles();

			worker.addSounds();

			worker.visitAll(new PptWriter.Task3(worker));

			worker.visitAll(new PptWriter.Task5(worker));

			worker.visitAll(new PptWriter.Task1(worker));

			worker.visitAll(new PptWriter.Task2(worker));

			// Add HeadersFooters containers to the document
			worker.document.a(new HeadersFootersContainer((short) 79), worker.document.listContainer);
			worker.document.a(new HeadersFootersContainer((short) 63), worker.document.listContainer);
			PptWriter.setCountOn(task, PRODUCER_PORTION * 2 / 3);

			// Writes master sheets
			worker.writeMasters();

			// Writes title sheets
			worker.writeTitleMasters();

			// Create Notes Master if needed
			Notes notes = null;
			int persistId = worker.document.documentAtom.notesMasterPersist;
			if (persistId != 0)
			{
				Record r = worker.getRecord(persistId);
				if (r instanceof Notes)
					notes = (Notes) r;
			}

			// No Notes Master found, but the source has one: create it
			if (notes == null && worker.sourceShow._notesMaster != null)
			{
				notes = new Notes(worker.document, true);
				notes.sheetId = worker.allocatePersistId(notes, (short) 1);
				worker.document.documentAtom.notesMasterPersist = notes.sheetId;

				// Fix up the size
				worker.document.documentAtom.notesSizeX = 4320;
				worker.document.documentAtom.notesSizeY = 5760;

				worker.sheetContainers.put(worker.sourceShow._notesMaster, notes);
				worker.writeSheet(notes, worker.sourceShow._notesMaster);
			}

			// Writes stand-alone slides
			worker.writeSlides();

			// Writes notes pages
			worker.writeNotes();

			// Index records
			worker.indexRecords();

			worker.mapSlideIds();

			worker.linkNotes();

			// Link slides and master
			worker.linkMasters();

			worker.visitAll(new PptWriter.Task4(worker));

			worker.writeFonts();
			PptWriter.setCountOn(task, PRODUCER_PORTION);

			// Set the write protection password
			if (worker.slideShow != null && worker.sourceShow != null)
			{
				HSLFSlideShow ss = worker.slideShow;
				String password = worker.sourceShow.password;

				org.apache.poi.hslf.DocumentEncryption.a(ss);
				if (password == null)
				{
					ss.j = null;
					ss.g.l = false;
				}
				else
				{
					ss.j = new org.apache.poi.hslf.DocumentEncryption(password, ss);
					ss.g.l = true;
				}
			} // end if

			// Add the application string to the document properties
			String userAgent = UserAgent.build("");
			if (worker.slideShow != null && worker.sourceShow != null)
			{
				String kw = worker.sourceShow.lastAuthor != null ? worker.sourceShow.lastAuthor : "";
				org.apache.poi.hpsf.PropertySet dst_props = worker.slideShow.a(true);
				if (dst_props != null)
				{
					if (!userAgent.isEmpty() && !kw.contains(userAgent))
					{
						if (!kw.isEmpty())
							kw += ";";
						kw += userAgent;
					}
					dst_props.getFirstSection().setProperty(8, userAgent);
					dst_props.getFirstSection().setProperty(4, kw);
				}
			}

			// Write out the main stuff
			HSLFSlideShow dstSlideShow = worker.slideShow;

			// Hooking up to real OutputStreams
			// 1- Summary information stream
			if (dstSlideShow.b())
			{
				writer = dst.createStream("\u0005SummaryInformation");
				dstSlideShow.a(writer);
				writer.close();
			}

			// 2- Document Summary property sets stream
			if (dstSlideShow.c())
			{
				writer = dst.createStream("\u0005DocumentSummaryInformation");
				dstSlideShow.b(writer);
				writer.close();
			}

			// 3- Create picture stream
			if (worker.hasPictures())
			{
				writer = dst.createStream("Pictures");
				out.target = writer;
				worker.writeContent(out);
				writer.close();
			}
			else
				out.setTotal(0); // nothing to write for pictures

			// 4- Write the main document stream
			writer = dst.createStream("PowerPoint Document");
			out.target = writer;
			Hashtable<Integer, Integer> offsets;
			if (dstSlideShow.j == null)
				offsets = dstSlideShow.a(out);
			else
				offsets = dstSlideShow.b(out);
			writer.close();

			// 5- Write the Current User stream
			writer = dst.createStream("Current User");
			int oldPos = (int) dstSlideShow.g.h;
			Integer newPos = offsets.get(Integer.valueOf(oldPos));
			if (newPos == null)
				throw new HSLFException("Couldn't find the new location of the UserEditAtom that used to be at " + oldPos);
			dstSlideShow.g.h = newPos.intValue();
			org.apache.poi.hslf.record.CurrentUserAtom ename = dstSlideShow.g;
			ename.k = new byte[ename.i.length() * 3 + 32];
			System.arraycopy(org.apache.poi.hslf.record.CurrentUserAtom.a, 0, ename.k, 0, 4);
			int rlen = 8 + 16 + ename.i.length();
			LittleEndian.c(ename.k, 4, rlen);
			ename.k[8] = (byte) 0x14;
			ename.k[9] = (byte) 0x00;
			ename.k[10] = (byte) 0x00;
			ename.k[11] = (byte) 0x00;
			byte[] ruv2 = ename.l ? org.apache.poi.hslf.record.CurrentUserAtom.c : org.apache.poi.hslf.record.CurrentUserAtom.b;
			System.arraycopy(ruv2, 0, ename.k, 12, 4);
			LittleEndian.c(ename.k, 16, (int) ename.h);
			byte[] encUn1 = new byte[ename.i.length()];
			org.apache.poi.util.TextBytes.putCompressedUnicode(ename.i, encUn1, 0);
			LittleEndian.a(ename.k, 20, (short) encUn1.length);
			LittleEndian.a(ename.k, 22, (short) ename.e);
			ename.k[24] = ename.f;
			ename.k[25] = ename.g;
			ename.k[26] = 0;
			ename.k[27] = 0;
			System.arraycopy(encUn1, 0, ename.k, 28, encUn1.length);
			LittleEndian.c(ename.k, 28 + encUn1.length, (int) ename.j);
			byte[] encUn2 = new byte[ename.i.length() << 1];
			org.apache.poi.util.TextBytes.putUnicodeLE(ename.i, encUn2, 0);
			System.arraycopy(encUn2, 0, ename.k, 28 + encUn1.length + 4, encUn2.length);
			writer.write(ename.k);
			writer.close();

			// 6- Update listener
			if (listener != null)
				listener.setProgress(100);
		}
		finally
		{
			// Close streams if opened
			if (writer != null)
				writer.close();
		}
	}
}
