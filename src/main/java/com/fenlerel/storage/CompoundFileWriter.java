/*
 * Builds a compound file in memory and writes it in one pass. createDirectory, enterDirectory and
 * leaveDirectory move a cursor through a tree of Node objects, and createStream returns a buffer
 * attached to a new node. finish numbers the tree and packs streams under 4096 bytes into the mini
 * stream. It allocates sector chains for everything else in the order it writes them and sizes the
 * FAT and DIFAT to cover their own sectors. Stream sizes and bytes are read only when finish runs.
 */
package com.fenlerel.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * Writes an OLE2 compound file (version 3, 512-byte sectors): directories and streams are created in
 * order, and finish() lays out the mini stream, the allocation tables and the directory.
 */
public final class CompoundFileWriter {
    private static final int SECTOR = 512;
    private static final int MINI_SECTOR = 64;
    private static final int MINI_CUTOFF = 4096;
    /**
     * Negative values are special sector numbers in the allocation tables; FREE also marks a
     * missing sibling or child link in a directory entry.
     */
    private static final int END_OF_CHAIN = -2;
    private static final int FAT_SECTOR = -3;
    private static final int DIFAT_SECTOR = -4;
    private static final int FREE = -1;

    /**
     * One directory entry: the root uses type 5, createDirectory 1 and createStream 2; index is
     * its slot in the directory, and left, right and child hold other slots or FREE.
     */
    private static final class Node {
        final String name;
        final int type;
        final List<Node> children = new ArrayList<>();
        CompoundStream data;
        Node parent;
        int index;
        int left = FREE;
        int right = FREE;
        int child = FREE;
        int start = END_OF_CHAIN;
        int size;

        Node(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    private final File target;
    private final Node root = new Node("Root Entry", 5);
    /**
     * Cursor moved by enterDirectory and leaveDirectory; new entries are added under it.
     */
    private Node current = root;

    public CompoundFileWriter(File target) {
        this.target = target;
    }

    /** Adds a directory (storage) to the current directory. */
    public void createDirectory(String name) {
        // A repeated name is not rejected; enterDirectory then finds the first directory of that
        // name.
        Node node = new Node(name, 1);
        node.parent = current;
        current.children.add(node);
    }

    /** Makes the directory of the name in the current directory the current one. */
    public void enterDirectory(String name) throws IOException {
        for (Node node : current.children) {
            // Only directories match, so a stream with the same name is skipped.
            if (node.type == 1 && node.name.equals(name)) {
                current = node;
                return;
            }
        }
        throw new IOException("No directory " + name);
    }

    /** Goes back to the parent of the current directory. */
    public void leaveDirectory() {
        // At the root this does nothing, so extra calls stay at the root.
        if (current.parent != null)
            current = current.parent;
    }

    /** Adds a stream to the current directory; its bytes are written by finish(). */
    public CompoundStream createStream(String name) {
        Node node = new Node(name, 2);
        node.parent = current;
        node.data = new CompoundStream();
        current.children.add(node);
        return node.data;
    }

    /** Writes the file. */
    public void finish() throws IOException {
        List<Node> nodes = new ArrayList<>();
        // The root gets index 0, and each node's index is its position in nodes and so its slot in
        // the directory.
        number(root, nodes);

        // Small streams go to the mini stream, in 64-byte mini sectors
        List<Integer> miniFat = new ArrayList<>();
        java.io.ByteArrayOutputStream mini = new java.io.ByteArrayOutputStream();
        List<Node> big = new ArrayList<>();
        for (Node node : nodes) {
            if (node.type != 2)
                continue;
            // Sizes are taken here, so bytes written to a stream after finish starts are not
            // stored.
            node.size = node.data.size();
            if (node.size == 0) {
                node.start = END_OF_CHAIN;
            } else if (node.size < MINI_CUTOFF) {
                // Rounded up: a 100-byte stream takes 2 mini sectors chained as start+1 then
                // END_OF_CHAIN, and 28 zero bytes pad it so the next stream starts on a
                // mini-sector boundary.
                int count = (node.size + MINI_SECTOR - 1) / MINI_SECTOR;
                node.start = miniFat.size();
                for (int i = 0; i < count; i++) {
                    miniFat.add(i == count - 1 ? END_OF_CHAIN : node.start + i + 1);
                }
                mini.write(node.data.toByteArray(), 0, node.size);
                int pad = count * MINI_SECTOR - node.size;
                mini.write(new byte[pad], 0, pad);
            } else {
                big.add(node);
            }
        }
        byte[] miniData = mini.toByteArray();

        // Sector layout: big streams, mini stream, mini FAT, directory, FAT, DIFAT
        List<Integer> fat = new ArrayList<>();
        for (Node node : big) {
            node.start = chain(fat, sectors(node.size));
        }
        // The root entry carries the mini stream: its size is the padded length, and its chain
        // sits in the FAT like a big stream's.
        root.size = miniData.length;
        root.start = miniData.length == 0 ? END_OF_CHAIN : chain(fat, sectors(miniData.length));
        int miniFatSectors = sectors(miniFat.size() * 4);
        int firstMiniFat = miniFatSectors == 0 ? END_OF_CHAIN : chain(fat, miniFatSectors);
        // Entries are 128 bytes, 4 per sector; there is at least one sector, since nodes always
        // holds the root.
        int directorySectors = sectors(nodes.size() * 128);
        int firstDirectory = chain(fat, directorySectors);
        int fatSectors = 0;
        int difatSectors = 0;
        // The FAT must also count its own sectors and the DIFAT's, so the counts grow until they
        // cover the total; for example, 200 sectors need 2 FAT sectors, 202 still need 2, and the
        // loop stops. The header holds 109 FAT sector numbers and each DIFAT sector 127 more.
        while (true) {
            int total = fat.size() + fatSectors + difatSectors;
            int needFat = (total + 127) / 128;
            int needDifat = needFat > 109 ? (needFat - 109 + 126) / 127 : 0;
            if (needFat == fatSectors && needDifat == difatSectors)
                break;
            fatSectors = needFat;
            difatSectors = needDifat;
        }
        int firstFat = fat.size();
        for (int i = 0; i < fatSectors; i++) {
            fat.add(FAT_SECTOR);
        }
        int firstDifat = fat.size();
        for (int i = 0; i < difatSectors; i++) {
            fat.add(DIFAT_SECTOR);
        }

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] header = new byte[SECTOR];
            byte[] signature = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};
            System.arraycopy(signature, 0, header, 0, 8);
            putShort(header, 24, 0x3E);
            putShort(header, 26, 3);
            putShort(header, 28, 0xFFFE);
            // The shifts match the constants: 2^9 = 512 for SECTOR and 2^6 = 64 for MINI_SECTOR.
            putShort(header, 30, 9);
            putShort(header, 32, 6);
            putInt(header, 44, fatSectors);
            putInt(header, 48, firstDirectory);
            putInt(header, 56, MINI_CUTOFF);
            putInt(header, 60, firstMiniFat);
            putInt(header, 64, miniFatSectors);
            putInt(header, 68, difatSectors == 0 ? END_OF_CHAIN : firstDifat);
            putInt(header, 72, difatSectors);
            for (int i = 0; i < 109; i++) {
                // The first 109 FAT sector numbers go in the header; unused slots are FREE.
                putInt(header, 76 + 4 * i, i < fatSectors ? firstFat + i : FREE);
            }
            out.write(header);

            for (Node node : big) {
                // Each item is padded to whole sectors so the next one starts at the sector the
                // FAT assigned it.
                writePadded(out, node.data.toByteArray(), node.size);
            }
            writePadded(out, miniData, miniData.length);
            byte[] miniFatBytes = new byte[miniFatSectors * SECTOR];
            for (int i = 0; i < miniFatBytes.length / 4; i++) {
                // Entries past the used ones in the last sector are written as FREE.
                putInt(miniFatBytes, 4 * i, i < miniFat.size() ? miniFat.get(i) : FREE);
            }
            out.write(miniFatBytes);

            byte[] directory = new byte[directorySectors * SECTOR];
            for (int i = 0; i < directory.length / 128; i++) {
                // Slots after the last node get an empty entry whose links are FREE.
                writeEntry(directory, i * 128, i < nodes.size() ? nodes.get(i) : null);
            }
            out.write(directory);

            byte[] fatBytes = new byte[fatSectors * SECTOR];
            for (int i = 0; i < fatBytes.length / 4; i++) {
                putInt(fatBytes, 4 * i, i < fat.size() ? fat.get(i) : FREE);
            }
            out.write(fatBytes);

            for (int d = 0; d < difatSectors; d++) {
                byte[] difat = new byte[SECTOR];
                for (int i = 0; i < 127; i++) {
                    // DIFAT sector d continues the list after the header's 109 entries, 127 per
                    // sector.
                    int fatIndex = 109 + d * 127 + i;
                    putInt(difat, 4 * i, fatIndex < fatSectors ? firstFat + fatIndex : FREE);
                }
                // The last 4 bytes point to the next DIFAT sector, which directly follows because
                // they were allocated together.
                putInt(difat, 508, d == difatSectors - 1 ? END_OF_CHAIN : firstDifat + d + 1);
                out.write(difat);
            }
        }
    }

    /** Gives the nodes their indexes, each directory's children after it, and links each directory's tree. */
    private static void number(Node root, List<Node> nodes) {
        root.index = 0;
        nodes.add(root);
        numberChildren(root, nodes);
    }

    private static void numberChildren(Node directory, List<Node> nodes) {
        List<Node> sorted = new ArrayList<>(directory.children);
        // Siblings are ordered by name length, then by upper-cased name, so "Zeta" comes before
        // "Alpha" because it is shorter.
        Collections.sort(sorted, (a, b) -> a.name.length() != b.name.length() ? a.name.length() - b.name.length()
                : a.name.toUpperCase().compareTo(b.name.toUpperCase()));
        for (Node child : sorted) {
            // All siblings are numbered before any of their descendants, so a directory's children
            // take consecutive indexes.
            child.index = nodes.size();
            nodes.add(child);
        }
        // A directory with no children gets FREE as its child.
        directory.child = link(sorted, 0, sorted.size());
        for (Node child : sorted) {
            if (child.type == 1)
                numberChildren(child, nodes);
        }
    }

    /** Makes a balanced tree of the sorted siblings from..to; returns the index of its top. */
    private static int link(List<Node> sorted, int from, int to) {
        if (from >= to)
            return FREE;
        // The middle sibling becomes the top; with three siblings, the one at position 1 is the
        // top, with 0 on its left and 2 on its right.
        int middle = (from + to) / 2;
        Node top = sorted.get(middle);
        top.left = link(sorted, from, middle);
        top.right = link(sorted, middle + 1, to);
        return top.index;
    }

    private static int sectors(int bytes) {
        // Rounds up: 1 and 512 bytes take 1 sector, 513 take 2, and 0 takes none.
        return (bytes + SECTOR - 1) / SECTOR;
    }

    /** Allocates count sectors in a chain; returns the first. */
    private static int chain(List<Integer> fat, int count) {
        int first = fat.size();
        for (int i = 0; i < count; i++) {
            fat.add(i == count - 1 ? END_OF_CHAIN : first + i + 1);
        }
        // A zero count adds nothing and returns END_OF_CHAIN as the start of an empty chain.
        return count == 0 ? END_OF_CHAIN : first;
    }

    private static void writePadded(OutputStream out, byte[] data, int length) throws IOException {
        out.write(data, 0, length);
        // For 600 bytes this adds 424 zero bytes; an exact multiple of 512 adds none.
        int pad = sectors(length) * SECTOR - length;
        out.write(new byte[pad]);
    }

    private static void writeEntry(byte[] out, int offset, Node node) {
        if (node == null) {
            // An unused slot needs only its three links set to FREE; the rest stays zero.
            putInt(out, offset + 68, FREE);
            putInt(out, offset + 72, FREE);
            putInt(out, offset + 76, FREE);
            return;
        }
        // At most 31 UTF-16 characters are kept, so the terminating zero still fits before the
        // length field at offset 64.
        String name = node.name.length() > 31 ? node.name.substring(0, 31) : node.name;
        for (int i = 0; i < name.length(); i++) {
            putShort(out, offset + 2 * i, name.charAt(i));
        }
        // The length is in bytes and counts the terminator: "Root Entry" has 10 characters, which
        // gives 22.
        putShort(out, offset + 64, (name.length() + 1) * 2);
        out[offset + 66] = (byte) node.type;
        out[offset + 67] = 1; // black
        putInt(out, offset + 68, node.left);
        putInt(out, offset + 72, node.right);
        putInt(out, offset + 76, node.child);
        // Directories store 0 as start and size; streams and the root store their chain start and
        // byte count.
        putInt(out, offset + 116, node.type == 1 ? 0 : node.start);
        putInt(out, offset + 120, node.type == 1 ? 0 : node.size);
    }

    private static void putShort(byte[] data, int offset, int value) {
        LittleEndian.a(data, offset, (short) value);
    }

    private static void putInt(byte[] data, int offset, int value) {
        LittleEndian.c(data, offset, value);
    }
}
