package com.dalnevia.office.pdf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTextFormatting;
import com.fenlerel.pdf.PDFVectorGraphics;
import com.dalnevia.provider.EntryUriProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The viewer's clipboard: what it copies goes to the system clipboard (text, or a picture as a
 * file), and the text of its last copy is kept as the marker by which a clip is known as the
 * viewer's own (an annotation copied stays pastable while the clip is the viewer's).
 */
final class PdfClipboard
{
    private static final String FILE_NAME = "pdf_clipboard.txt";

    /** The text of the viewer's last copy. */
    final String marker;
    private final File file;
    private Writer writer;

    PdfClipboard(Context context)
    {
        file = new File(context.getCacheDir(), FILE_NAME);
        marker = read(file);
    }

    private static String read(File file)
    {
        if (!file.exists())
            return "";
        StringBuilder s = new StringBuilder();
        try
        {
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try
            {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) > 0; )
                    s.append(buffer, 0, n);
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            return "";
        }
        return s.toString();
    }

    /** Starts a new copy (the marker's text is written next). */
    void open() throws IOException
    {
        writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    }

    void write(String text) throws IOException
    {
        writer.write(text);
    }

    void close() throws IOException
    {
        writer.close();
        writer = null;
    }

    /** Whether the clip's text is the viewer's last copy. */
    static boolean matchesMarker(CharSequence text, String marker)
    {
        return text != null && marker != null && marker.length() > 0 && marker.contentEquals(text);
    }

    private static ClipboardManager clipboard()
    {
        return (ClipboardManager) AppContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Puts the text on the clipboard (the formatting and font go with it as the clip's label). */
    static void copyText(String text, PDFTextFormatting formatting, FontRegistry.FontEntry font, boolean keepSelection) throws PDFError
    {
        String label = font != null && font.postscriptName != null ? font.postscriptName : "text";
        clipboard().setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Puts the graphics on the clipboard as a picture: width x height points at the screen's dpi,
     * times scale.
     */
    static void copyGraphics(PDFVectorGraphics graphics, float width, float height, int dpi, float scale, boolean keepSelection) throws PDFError
    {
        if (graphics == null)
            return;
        int w = Math.max(1, (int) (width * dpi / 72f * scale));
        int h = Math.max(1, (int) (height * dpi / 72f * scale));
        copyBitmap(AppContext.get(), graphics.toBitmap(w, h), keepSelection);
    }

    /** Puts the picture on the clipboard (as a PNG file of the cache). */
    static void copyBitmap(Context context, Bitmap bitmap, boolean keepSelection)
    {
        if (bitmap == null)
            return;
        File png = new File(context.getCacheDir(), "pdf_clipboard.png");
        try
        {
            FileOutputStream out = new FileOutputStream(png);
            try
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            return;
        }
        clipboard().setPrimaryClip(ClipData.newRawUri("image", EntryUriProvider.toContentUri(Uri.fromFile(png))));
    }
}
