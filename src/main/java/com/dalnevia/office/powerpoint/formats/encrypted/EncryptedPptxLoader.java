/*
 * Decrypts a password-protected OOXML package into a temporary file, then loads that file through
 * PptxLoader and keeps its presentation and slide-show flag. Both open and load lead into the
 * private load(File), which asks the listener for the password, decrypts, then loads. open first
 * replaces the temp-file factory. A null password throws LoadingCanceledException, which the base
 * class's run reports as a cancel.
 */
package com.dalnevia.office.powerpoint.formats.encrypted;

import android.net.Uri;

import com.fenlerel.pptx.loader.PptxLoader;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.OOXML.crypt.OOXMLEncryptionInfo;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.documentLoader.LoadingCanceledException;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.loader.DocumentLoaderBase;
import com.dalnevia.office.powerpoint.loader.ExportListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Loads a password-protected pptx: asks the listener for the password, decrypts the package (agile or
 * standard encryption) into a temporary file and loads that as a pptx. A wrong password fails with
 * PasswordInvalidException.
 */
public class EncryptedPptxLoader extends DocumentLoaderBase<LoadCallback> {
    private final Uri uri;
    private final DocumentSource source;
    private TempFileFactory tempFiles;
    /**
     * Null until load(File) has finished, then copied from the PptxLoader.
     */
    private SlideShow presentation;
    private boolean slideshow;
    /** The decrypted package, once loading has got that far. */
    public File decryptedFile;

    public EncryptedPptxLoader(Uri uri, DocumentSource source, TempFileFactory tempFiles, LoadCallback listener) {
        super(listener);
        this.uri = uri;
        this.source = source;
        this.tempFiles = tempFiles;
    }

    @Override
    public SlideShow getPresentation() {
        return presentation;
    }

    @Override
    public boolean isSlideshow() {
        return slideshow;
    }

    @Override
    public void open(DocumentSource src, String srcFileName, TempFileFactory tempFiles) throws Exception {
        this.tempFiles = tempFiles;
        load(new File(srcFileName));
    }

    @Override
    public void load() throws Exception {
        load(new File(uri.getPath()));
    }

    private void load(File file) throws Exception {
        // Only an ExportListener can supply a password. Any other listener yields null, which
        // cancels the load.
        String password = listener instanceof ExportListener ? ((ExportListener) listener).providePassword() : null;
        if (password == null) throw new LoadingCanceledException();
        decryptedFile = decrypt(file, password);
        // The decrypted copy is loaded as an ordinary pptx with this loader's factory, source and
        // listener, so progress reaches the same listener.
        PptxLoader pptx = new PptxLoader(decryptedFile.getPath(), tempFiles, source, listener);
        pptx.load();
        presentation = pptx.getPresentation();
        slideshow = pptx.isSlideshow();
    }

    /** The package of the encrypted file, decrypted with the password into a temporary file. */
    private File decrypt(File file, String password) throws Exception {
        // Without a factory the file is created in the system temp directory.
        File plain = tempFiles != null ? tempFiles.createTempFile("decrypted.pptx")
                : File.createTempFile("decrypted", ".pptx");
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            OOXMLDecrypter decrypter = OOXMLEncryptionInfo.read(in).createDecrypter(password, null);
            // Reading the encryption info moved the file pointer, so it is rewound before the
            // decrypter takes the stream as input.
            in.seek(0L);
            decrypter.setInput(in);
            decrypter.decrypt(plain);
        } catch (IOException | RuntimeException e) {
            // On an IO or runtime failure the partly written output is deleted before the
            // exception is rethrown.
            plain.delete();
            throw e;
        }
        return plain;
    }
}
