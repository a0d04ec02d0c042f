package org.apache.poi.poifs.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlerel.storage.CompoundFileWriter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.util.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OLE2 container of xls and ppt: what the writer lays out, the reader finds again. */
public class CompoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 31 + seed);
        return data;
    }

    @Test
    public void streamsAndDirectoriesComeBack() throws Exception {
        File file = folder.newFile("test.ole");
        CompoundFileWriter writer = new CompoundFileWriter(file);
        // a big stream (own sectors), small ones (mini stream), an empty one, and a directory with
        // enough entries to need several directory sectors
        writer.createStream("Workbook").write(bytes(70000, 1));
        writer.createStream("\u0005SummaryInformation").write(bytes(100, 2));
        writer.createStream("Empty");
        writer.createDirectory("Pool");
        writer.enterDirectory("Pool");
        for (int i = 0; i < 12; i++)
            writer.createStream("s" + i).write(bytes(10 + i * 500, i));
        writer.leaveDirectory();
        writer.finish();

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            DirectoryNode root = new POIFSFileSystem(raf).a();
            assertArrayEquals(bytes(70000, 1), IOUtils.toByteArray(root.a("WORKBOOK")));
            assertArrayEquals(bytes(100, 2), IOUtils.toByteArray(root.a("\u0005SummaryInformation")));
            assertEquals(0, root.a("Empty").available());
            Map<String, EntryNode> entries = new HashMap<>();
            for (Iterator<EntryNode> it = root.a(); it.hasNext(); ) {
                EntryNode entry = it.next();
                entries.put(entry.c.b, entry);
            }
            assertEquals(4, entries.size());
            assertTrue(entries.get("Pool").b());
            assertTrue(entries.get("Workbook").c());
            DirectoryNode pool = (DirectoryNode) entries.get("Pool");
            for (int i = 0; i < 12; i++)
                assertArrayEquals(bytes(10 + i * 500, i), IOUtils.toByteArray(pool.a("s" + i)));
            try {
                root.a("s1");
                fail("a stream of a subdirectory is not in the root");
            } catch (POIFSFileNotFoundException expected) {
            }
        }
    }

    @Test(expected = POIFSException.class)
    public void otherFilesAreRefused() throws Exception {
        File file = folder.newFile("plain.xls");
        Files.write(file.toPath(), "a,b,c\n1,2,3\n".getBytes("UTF-8"));
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            new POIFSFileSystem(raf);
        }
    }
}
