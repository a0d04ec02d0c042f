package com.dalnevia.office.excel;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Tells a workbook file's format from its content: a compound file holds an xls workbook (with a
 * FILEPASS record when it is encrypted) or an encrypted xlsx package (EncryptionInfo); a zip
 * package is an xlsx or, with the OpenDocument spreadsheet mimetype, an ods; anything else is
 * read as csv text.
 */
public final class FormatRecognizer {

	public enum Format {
		XLS, PASSWORD_PROTECTED_XLS, XLSX, PASSWORD_PROTECTED_XLSX, ODS, CSV
	}

	private static final String ODS_MIME = "application/vnd.oasis.opendocument.spreadsheet";

	private FormatRecognizer() {
	}

	public static Format recognize(String mimeType, String path) throws IOException {
		byte[] head = new byte[8];
		int read;
		FileInputStream in = new FileInputStream(path);
		try {
			read = in.read(head);
		} finally {
			in.close();
		}
		if (read >= 8 && (head[0] & 0xFF) == 0xD0 && (head[1] & 0xFF) == 0xCF && (head[2] & 0xFF) == 0x11
				&& (head[3] & 0xFF) == 0xE0) {
			return recognizeCompound(path);
		}
		if (read >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
			return isOds(path) ? Format.ODS : Format.XLSX;
		}
		if (ODS_MIME.equals(mimeType)) {
			return Format.ODS;
		}
		return Format.CSV;
	}

	private static Format recognizeCompound(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			DirectoryNode root = new POIFSFileSystem(file).a();
			if (root.b("EncryptionInfo") != null) {
				return Format.PASSWORD_PROTECTED_XLSX;
			}
			String stream = root.b("Workbook") != null ? "Workbook" : "Book";
			return hasFilePass(root.a(stream)) ? Format.PASSWORD_PROTECTED_XLS : Format.XLS;
		} catch (org.apache.poi.POIException e) {
			return Format.XLS;
		} finally {
			file.close();
		}
	}

	/** Whether a FILEPASS record (0x002F) comes among the first records of the workbook stream. */
	private static boolean hasFilePass(DocumentInputStream stream) throws IOException {
		byte[] header = new byte[4];
		for (int records = 0; records < 64; records++) {
			if (readFully(stream, header) < 4) {
				return false;
			}
			int sid = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
			int length = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
			if (sid == 0x002F) {
				return true;
			}
			if (sid == 0x0085 || sid == 0x00E0) {
				// the sheets or the formats begin: an encrypted file has its FILEPASS before them
				return false;
			}
			stream.skip(length);
		}
		return false;
	}

	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int n = in.read(buffer, done, buffer.length - done);
			if (n < 0) {
				break;
			}
			done += n;
		}
		return done;
	}

	private static boolean isOds(String path) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if ("mimetype".equals(entry.getName())) {
					byte[] buffer = new byte[ODS_MIME.length()];
					int n = readFully(zip, buffer);
					return new String(buffer, 0, n, "US-ASCII").equals(ODS_MIME);
				}
				if ("[Content_Types].xml".equals(entry.getName())) {
					return false;
				}
			}
			return false;
		} finally {
			zip.close();
		}
	}
}
