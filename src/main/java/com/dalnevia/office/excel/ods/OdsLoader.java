/*
 * Loads an ods package on a runnable: reads the manifest into a registry through which every part
 * is decrypted, then styles.xml into a StyleLookup, settings.xml into per-sheet views and finally
 * content.xml with OdsContentParser. The lookup and the views are shared with the content parser,
 * so styles and frozen panes must be read before the content. An encrypted package with no
 * password asks the password listener and stops without calling loaded or failed. Progress is
 * reported at 10 after styles and 100 before loaded; every error goes to listener.failed, with
 * password errors passed as they are and all others wrapped in FileCorruptedException.
 */
package com.dalnevia.office.excel.ods;

import android.net.Uri;

import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.xlsx.PartReader;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.odf.crypto.OdfDecrypter;
import com.dalnevia.office.odf.crypto.OdfManifestFileRegistry;
import com.dalnevia.office.odf.styles.StyleLookup;
import com.dalnevia.office.util.EmptyEntityHandler;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.xml.sax.Attributes;

/**
 * Loads an ods workbook on the loader thread: the manifest (with the encryption of encrypted parts),
 * the styles, the view settings (frozen panes) and the content. An encrypted package without a
 * password asks the password listener for one.
 */
public class OdsLoader extends WorkbookLoader {

    /** Told that the package is encrypted and a password is needed. */
    public interface PasswordListener {
        void onPasswordRequired();
    }

    private final File source;
    private final OdfDecrypter decrypter;
    private final String password;
    private final PasswordListener passwordListener;

    public OdsLoader(Uri uri, LoadListener listener, TempFileFactory tempFiles, OdfDecrypter decrypter, String password, PasswordListener passwordListener) {
        super(listener, tempFiles);
        // The uri's path is taken as a local file; no uri or no path gives null.
        this.source = uri != null && uri.getPath() != null ? new File(uri.getPath()) : null;
        this.decrypter = decrypter;
        this.password = password;
        this.passwordListener = passwordListener;
    }

    @Override
    public void run() {
        // The reader is closed on every exit, the password return included.
        try (PartReader reader = new PartReader(source)) {
            // A decrypter that is also a manifest registry serves as the registry; any other gets
            // a new, empty registry.
            OdfManifestFileRegistry registry = decrypter instanceof OdfManifestFileRegistry ? (OdfManifestFileRegistry) decrypter : new OdfManifestFileRegistry();
            if (reader.hasPart("META-INF/manifest.xml"))
                registry.read(reader.open("META-INF/manifest.xml"));
            // When no listener is set, the PasswordInvalidException reaches the catch below and is
            // reported unwrapped.
            if (registry.hasEncryptedParts() && password == null) {
                if (passwordListener != null) {
                    passwordListener.onPasswordRequired();
                    return;
                }
                throw new PasswordInvalidException();
            }
            // One lookup is shared by the styles parser and the content parser, so cells can use
            // styles defined in styles.xml.
            StyleLookup lookup = new StyleLookup();
            if (reader.hasPart("styles.xml")) {
                // The base parser alone reads style definitions, which is all styles.xml needs.
                OdsBaseParser styles = new OdsBaseParser() {
                    @Override
                    protected boolean hasContent() {
                        return true;
                    }

                    @Override
                    protected boolean isInSpreadsheet() {
                        return false;
                    }
                };
                // Set before init so init keeps this lookup instead of making its own.
                styles.styleLookup = lookup;
                styles.init();
                // Each part is read whole and passed through registry.decrypt with the password
                // before parsing.
                styles.parse(new ByteArrayInputStream(registry.decrypt("styles.xml", reader.read("styles.xml"), password)));
            }
            reportProgress(10);
            // Views are keyed by the sheet name found in settings.xml.
            Map<String, RgbMath.SheetView> views = new HashMap<>();
            if (reader.hasPart("settings.xml"))
                readSettings(registry.decrypt("settings.xml", reader.read("settings.xml"), password), views);
            OdsContentParser content = new OdsContentParser("content.xml", lookup, tempFiles, views);
            content.validator = registry;
            // A package without content.xml ends here and is reported as a corrupted file.
            if (!content.hasContent() || !reader.hasPart("content.xml"))
                throw new IOException("The package has no content");
            content.parse(new ByteArrayInputStream(registry.decrypt("content.xml", reader.read("content.xml"), password)));
            HSSFWorkbook workbook = content.workbook;
            if (workbook == null)
                throw new IOException("The package holds no spreadsheet");
            if (workbook.j() == 0)
                workbook.b("Sheet1");
            workbook.h = true;
            workbook.x();
            workbook.B();
            workbook.c(false);
            // Cancellation is checked only once the whole package is read; a cancelled load
            // reports neither 100 nor loaded.
            if (isCancelled())
                return;
            reportProgress(100);
            listener.loaded(workbook, false);
        } catch (Throwable error) {
            // Every Throwable except PasswordInvalidException, Errors included, is wrapped in
            // FileCorruptedException.
            if (error instanceof PasswordInvalidException)
                listener.failed(error);
            else
                listener.failed(new FileCorruptedException(error));
        }
    }

    /** Reads the frozen panes of the sheets from settings.xml. */
    private static void readSettings(byte[] settings, final Map<String, RgbMath.SheetView> views) throws Exception {
        // Only config-item elements inside an entry of the config-item-map-named called "Tables"
        // are read, each entry giving one sheet's view; parse errors go to the caller.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(settings), new EmptyEntityHandler() {
            private boolean inTables;
            private RgbMath.SheetView view;
            private String item;
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                String name = attribute(a, "name");
                if ("config-item-map-named".equals(localName) && "Tables".equals(name)) {
                    inTables = true;
                } else if (inTables && "config-item-map-entry".equals(localName) && name != null) {
                    view = new RgbMath.SheetView();
                    views.put(name, view);
                } else if (view != null && "config-item".equals(localName)) {
                    item = name;
                    text.setLength(0);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // Text is gathered only inside a config item, so whitespace between items is not
                // kept.
                if (item != null)
                    text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if ("config-item".equals(localName) && item != null && view != null) {
                    int value;
                    try {
                        // Empty or non-integer values count as 0.
                        value = Integer.parseInt(text.toString().trim());
                    } catch (NumberFormatException e) {
                        value = 0;
                    }
                    // HorizontalSplitPosition gives startColumn and VerticalSplitPosition
                    // startRow; PositionRight gives endColumn and PositionBottom endRow.
                    switch (item) {
                        case "HorizontalSplitMode":
                            view.horizontalMode = value;
                            break;
                        case "VerticalSplitMode":
                            view.verticalMode = value;
                            break;
                        case "HorizontalSplitPosition":
                            view.startColumn = value;
                            break;
                        case "VerticalSplitPosition":
                            view.startRow = value;
                            break;
                        case "PositionRight":
                            view.endColumn = value;
                            break;
                        case "PositionBottom":
                            view.endRow = value;
                            break;
                        default:
                            break;
                    }
                    // Cleared so the next item starts fresh and text after it is not gathered.
                    item = null;
                } else if ("config-item-map-entry".equals(localName)) {
                    // The end of any map entry ends the current view; the end of a named map ends
                    // the Tables section.
                    view = null;
                } else if ("config-item-map-named".equals(localName)) {
                    inTables = false;
                }
            }
        });
    }

    /**
     * The first attribute with this local name, in any namespace, or null.
     */
    private static String attribute(Attributes a, String localName) {
        for (int i = 0; i < a.getLength(); i++)
            if (localName.equals(a.getLocalName(i)))
                return a.getValue(i);
        return null;
    }
}
