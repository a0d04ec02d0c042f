/*
 * Parses a compound file up front: the constructor checks the header, gathers the allocation table
 * from the header's sector list and the DIFAT chain, reads the directory into Property records and
 * builds the DirectoryNode tree from their links. DirectoryNode later passes an entry's Property
 * to read. Small documents come from the mini stream, which is loaded on first use and then kept.
 * Chain walks are bounded, and a broken chain, loop or out-of-range sector throws.
 */
package org.apache.poi.poifs.filesystem;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.property.Property;
import org.apache.poi.util.LittleEndian;

/**
 * Reads an OLE2 compound file (the container of xls, ppt, doc and of encrypted xlsx): its header,
 * allocation tables and directory, and hands out the documents of its directories.
 */
public class POIFSFileSystem {
    static final byte[] SIGNATURE = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};
    /**
     * The allocation table's link value that ends a chain; readChain rejects any other negative
     * link after at least one sector.
     */
    static final int END_OF_CHAIN = -2;

    private final RandomAccessFile file;
    private final int sectorSize;
    private final int miniSectorSize;
    private final int miniCutoff;
    private final int[] fat;
    private int[] miniFat;
    /**
     * The root entry's chain, which holds every document under miniCutoff; null until read first
     * needs it.
     */
    private byte[] miniStream;
    private final List<Property> properties = new ArrayList<>();
    private final DirectoryNode root;

    public POIFSFileSystem(RandomAccessFile file) throws IOException, POIFSException {
        this.file = file;
        byte[] header = new byte[512];
        file.seek(0);
        if (file.read(header) != header.length)
            throw new POIFSException("Not an OLE2 compound file");
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (header[i] != SIGNATURE[i])
                throw new POIFSException("Not an OLE2 compound file");
        }
        int sectorShift = LittleEndian.b(header, 30);
        int miniShift = LittleEndian.b(header, 32);
        // Shifts outside 7 to 16 are rejected, as is a mini sector larger than a sector; shift 9
        // gives 512-byte sectors.
        if (sectorShift < 7 || sectorShift > 16 || miniShift > sectorShift)
            throw new POIFSException("Bad sector size");
        sectorSize = 1 << sectorShift;
        miniSectorSize = 1 << miniShift;
        int fatCount = LittleEndian.c(header, 44);
        int firstDirectory = LittleEndian.c(header, 48);
        miniCutoff = LittleEndian.c(header, 56);
        int firstMiniFat = LittleEndian.c(header, 60);
        int difatNext = LittleEndian.c(header, 68);

        // The sectors of the allocation table: 109 in the header, the rest in the DIFAT chain
        List<Integer> fatSectors = new ArrayList<>();
        // Up to 109 sector numbers sit in the header from offset 76, four bytes each, stopping at
        // fatCount.
        for (int i = 0; i < 109 && fatSectors.size() < fatCount; i++) {
            fatSectors.add(LittleEndian.c(header, 76 + 4 * i));
        }
        int perSector = sectorSize / 4;
        byte[] sector = new byte[sectorSize];
        int guard = 0;
        // Each DIFAT sector holds perSector - 1 numbers and ends with the next link: with 512-byte
        // sectors, 127 numbers and the link at offset 508. guard caps the loop at fatCount
        // sectors.
        while (fatSectors.size() < fatCount && difatNext >= 0) {
            if (++guard > fatCount)
                throw new POIFSException("Bad DIFAT chain");
            readSector(difatNext, sector);
            for (int i = 0; i < perSector - 1 && fatSectors.size() < fatCount; i++) {
                fatSectors.add(LittleEndian.c(sector, 4 * i));
            }
            difatNext = LittleEndian.c(sector, sectorSize - 4);
        }
        fat = new int[fatSectors.size() * perSector];
        for (int s = 0; s < fatSectors.size(); s++) {
            readSector(fatSectors.get(s), sector);
            for (int i = 0; i < perSector; i++) {
                fat[s * perSector + i] = LittleEndian.c(sector, 4 * i);
            }
        }

        // Size -1 reads the whole chain; each entry takes 128 bytes.
        byte[] directory = readChain(firstDirectory, -1);
        boolean version3 = sectorSize == 512;
        for (int offset = 0; offset + 128 <= directory.length; offset += 128) {
            Property p = new Property();
            // The length counts bytes including the two-byte terminator, so 12 gives five UTF-16
            // characters; it is capped at 64.
            int nameLength = Math.min(LittleEndian.b(directory, offset + 64), 64);
            p.b = nameLength >= 2 ? new String(directory, offset, nameLength - 2, StandardCharsets.UTF_16LE) : "";
            p.type = directory[offset + 66];
            p.left = LittleEndian.c(directory, offset + 68);
            p.right = LittleEndian.c(directory, offset + 72);
            p.child = LittleEndian.c(directory, offset + 76);
            p.start = LittleEndian.c(directory, offset + 116);
            // The size field at offset 120 is read one way for 512-byte sectors and another way
            // otherwise.
            p.size = version3 ? LittleEndian.d(directory, offset + 120) : LittleEndian.g(directory, offset + 120);
            properties.add(p);
        }
        // Entry 0 must be the root: the tree walk starts from its child, and its chain is the mini
        // stream.
        if (properties.isEmpty() || properties.get(0).type != Property.ROOT)
            throw new POIFSException("No root entry");
        miniFat = toInts(firstMiniFat >= 0 ? readChain(firstMiniFat, -1) : new byte[0]);
        root = new DirectoryNode(properties.get(0), this);
        // One BitSet serves the whole walk, so an entry reached twice anywhere in the tree throws.
        fill(root, new BitSet());
    }

    /** The root directory. */
    public DirectoryNode a() {
        return root;
    }

    private void fill(DirectoryNode directory, BitSet seen) throws POIFSException {
        addSiblings(directory, directory.c.child, seen);
    }

    /**
     * Walks a sibling tree left, entry, right, which sets the order of a directory's entries; an
     * index outside the list, such as NONE, ends the branch. Storages get their own DirectoryNode
     * filled from their child link, and other types than storage and stream are skipped.
     */
    private void addSiblings(DirectoryNode directory, int index, BitSet seen) throws POIFSException {
        if (index < 0 || index >= properties.size())
            return;
        if (seen.get(index))
            throw new POIFSException("Bad directory tree");
        seen.set(index);
        Property p = properties.get(index);
        addSiblings(directory, p.left, seen);
        if (p.type == Property.STORAGE) {
            DirectoryNode sub = new DirectoryNode(p, this);
            directory.add(sub);
            fill(sub, seen);
        } else if (p.type == Property.STREAM) {
            directory.add(new EntryNode(p, this));
        }
        addSiblings(directory, p.right, seen);
    }

    /** The bytes of a document. */
    byte[] read(Property p) throws IOException {
        try {
            if (p.size < miniCutoff) {
                if (miniStream == null)
                    miniStream = readChain(properties.get(0).start, properties.get(0).size);
                byte[] data = new byte[(int) p.size];
                int sectorIndex = p.start;
                int done = 0;
                int guard = 0;
                while (done < data.length) {
                    // guard allows at most miniFat.length steps, so a looping mini chain throws
                    // instead of running on.
                    if (sectorIndex < 0 || sectorIndex >= miniFat.length || ++guard > miniFat.length)
                        throw new IOException("Bad mini stream chain");
                    int offset = sectorIndex * miniSectorSize;
                    int n = Math.min(miniSectorSize, data.length - done);
                    if (offset + n > miniStream.length)
                        throw new IOException("Bad mini stream chain");
                    System.arraycopy(miniStream, offset, data, done, n);
                    done += n;
                    sectorIndex = miniFat[sectorIndex];
                }
                return data;
            }
            return readChain(p.start, p.size);
        } catch (POIFSException e) {
            // read declares only IOException, so chain errors are rethrown as one with the same
            // message.
            throw new IOException(e.getMessage());
        }
    }

    private byte[] readChain(int start, long size) throws IOException, POIFSException {
        List<Integer> chain = new ArrayList<>();
        int current = start;
        // Follows links until a negative one; more links than the table has means a loop.
        while (current >= 0) {
            if (current >= fat.length || chain.size() > fat.length)
                throw new POIFSException("Bad sector chain");
            chain.add(current);
            current = fat[current];
        }
        if (current != END_OF_CHAIN && !chain.isEmpty())
            throw new POIFSException("Bad sector chain");
        long total = (long) chain.size() * sectorSize;
        // With a size, a size beyond the chain throws and the data is cut to it: 1000 bytes over
        // three 512-byte sectors copies 512, then 488, and skips the third.
        if (size >= 0 && size > total)
            throw new POIFSException("Stream longer than its sectors");
        byte[] data = new byte[(int) (size >= 0 ? size : total)];
        byte[] sector = new byte[sectorSize];
        for (int i = 0; i < chain.size() && i * sectorSize < data.length; i++) {
            readSector(chain.get(i), sector);
            System.arraycopy(sector, 0, data, i * sectorSize, Math.min(sectorSize, data.length - i * sectorSize));
        }
        return data;
    }

    private void readSector(int index, byte[] sector) throws IOException, POIFSException {
        // Sector 0 starts right after the header sector, so with 512-byte sectors sector 2 starts
        // at byte 1536.
        long offset = (long) (index + 1) * sectorSize;
        if (index < 0 || offset + sectorSize > file.length() + sectorSize)
            throw new POIFSException("Sector out of the file");
        file.seek(offset);
        int done = 0;
        while (done < sector.length) {
            int n = file.read(sector, done, sector.length - done);
            if (n <= 0) {
                // the last sector of a file may be cut short
                java.util.Arrays.fill(sector, done, sector.length, (byte) 0);
                break;
            }
            done += n;
        }
    }

    /**
     * Groups of four bytes become ints; trailing bytes short of four are dropped, so 10 bytes give
     * 2.
     */
    private static int[] toInts(byte[] data) {
        int[] result = new int[data.length / 4];
        for (int i = 0; i < result.length; i++) {
            result[i] = LittleEndian.c(data, 4 * i);
        }
        return result;
    }
}
