package com.dalnevia.office.OOXML.crypt;

import com.fenlerel.storage.CompoundFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The \u0006DataSpaces storage of an encrypted package, as readers expect it beside the
 * EncryptionInfo and EncryptedPackage streams: the version, the map from the package stream to its
 * data space, the data space's transform and the encryption transform.
 */
final class DataSpaces {

    private DataSpaces() {
    }

    static void write(CompoundFileWriter writer) throws IOException {
        writer.createDirectory("\u0006DataSpaces");
        writer.enterDirectory("\u0006DataSpaces");

        Bytes version = new Bytes();
        version.text("Microsoft.Container.DataSpaces");
        version.int32(1).int32(1).int32(1);
        writer.createStream("Version").write(version.toByteArray());

        Bytes entry = new Bytes();
        entry.int32(1).int32(0).text("EncryptedPackage").text("StrongEncryptionDataSpace");
        Bytes map = new Bytes();
        map.int32(8).int32(1).int32(entry.size() + 4);
        map.write(entry.toByteArray());
        writer.createStream("DataSpaceMap").write(map.toByteArray());

        writer.createDirectory("DataSpaceInfo");
        writer.enterDirectory("DataSpaceInfo");
        Bytes info = new Bytes();
        info.int32(8).int32(1).text("StrongEncryptionTransform");
        writer.createStream("StrongEncryptionDataSpace").write(info.toByteArray());
        writer.leaveDirectory();

        writer.createDirectory("TransformInfo");
        writer.enterDirectory("TransformInfo");
        writer.createDirectory("StrongEncryptionTransform");
        writer.enterDirectory("StrongEncryptionTransform");
        Bytes id = new Bytes();
        id.text("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
        Bytes primary = new Bytes();
        primary.int32(8 + id.size()).int32(1);
        primary.write(id.toByteArray());
        primary.text("Microsoft.Container.EncryptionTransform");
        primary.int32(1).int32(1).int32(1);
        primary.int32(0).int32(0).int32(0).int32(4);
        writer.createStream("\u0006Primary").write(primary.toByteArray());
        writer.leaveDirectory();
        writer.leaveDirectory();

        writer.leaveDirectory();
    }

    /** Little-endian bytes with length-prefixed UTF-16 text padded to four bytes. */
    private static final class Bytes extends ByteArrayOutputStream {
        Bytes int32(int v) {
            write(v);
            write(v >> 8);
            write(v >> 16);
            write(v >> 24);
            return this;
        }

        Bytes text(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            int32(b.length);
            write(b, 0, b.length);
            for (int pad = b.length % 4; pad != 0 && pad < 4; pad++)
                write(0);
            return this;
        }
    }
}
