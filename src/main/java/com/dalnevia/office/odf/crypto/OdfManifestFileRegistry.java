/*
 * Reads META-INF/manifest.xml with a namespace-aware SAX parser. It records every listed part path
 * and fills the inherited encryption map for parts that carry encryption-data. accepts then lets
 * through only listed parts, or any part when none were listed.
 */
package com.dalnevia.office.odf.crypto;

import android.util.Base64;

import com.dalnevia.office.excel.ods.OdsBaseParser;
import com.dalnevia.office.util.EmptyEntityHandler;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;

/**
 * The parts that a package's manifest (META-INF/manifest.xml) lists, with the encryption of the
 * encrypted ones.
 */
public class OdfManifestFileRegistry extends OdfDecrypter implements OdsBaseParser.Validator {
    private static final long serialVersionUID = 1L;
    /**
     * Every full-path seen in a file-entry; accepts checks part names against this set.
     */
    private final Set<String> parts = new HashSet<>();

    /** Reads the manifest. */
    public void read(InputStream manifest) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Namespace awareness makes localName the name without prefix, and attributes are read in
        // the element's own namespace.
        factory.newSAXParser().parse(manifest, new EmptyEntityHandler() {
            private String path;
            private Encryption encryption;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                switch (localName) {
                    case "file-entry":
                        path = a.getValue(uri, "full-path");
                        if (path != null)
                            parts.add(path);
                        // Resetting here keeps later encryption children from filling the previous
                        // entry's data.
                        encryption = null;
                        break;
                    case "encryption-data":
                        encryption = new Encryption();
                        encryption.checksumType = a.getValue(uri, "checksum-type");
                        encryption.checksum = bytes(a.getValue(uri, "checksum"));
                        // The object is stored before its children are read. The algorithm and
                        // key-derivation elements that follow fill in the same instance that the
                        // map holds.
                        if (path != null)
                            encrypted.put(path, encryption);
                        break;
                    case "algorithm":
                        if (encryption != null) {
                            encryption.algorithm = a.getValue(uri, "algorithm-name");
                            encryption.iv = bytes(a.getValue(uri, "initialisation-vector"));
                        }
                        break;
                    case "start-key-generation":
                        if (encryption != null)
                            encryption.startKeyAlgorithm = a.getValue(uri, "start-key-generation-name");
                        break;
                    case "key-derivation":
                        if (encryption != null) {
                            String size = a.getValue(uri, "key-size");
                            String count = a.getValue(uri, "iteration-count");
                            // A missing attribute gets the same default as Encryption. A
                            // non-numeric value makes read throw NumberFormatException.
                            encryption.keySize = size == null ? 16 : Integer.parseInt(size);
                            encryption.iterations = count == null ? 1024 : Integer.parseInt(count);
                            encryption.salt = bytes(a.getValue(uri, "salt"));
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private static byte[] bytes(String base64) {
        // Absent attributes stay null; present values are decoded as standard Base64.
        return base64 == null ? null : Base64.decode(base64, Base64.DEFAULT);
    }

    @Override
    public boolean accepts(String partName) {
        // With no manifest read, or one with no entries, the set is empty and every part is
        // accepted.
        return parts.isEmpty() || parts.contains(partName);
    }
}
