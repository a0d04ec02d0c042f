package com.dalnevia.office.clipboard;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.clipboard.text.properties.CParagraphProperties;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;
import com.dalnevia.office.word.documentModel.properties.ElementProperties;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The clipboard the editors share within the program: the last content copied, as text with its
 * runs, paragraphs and hyperlinks, and graphics with their pictures. It is written and read while
 * the program runs.
 */
public class SharedClipboard implements ClipboardTarget, ClipboardReader
{
    private static final SharedClipboard INSTANCE = new SharedClipboard();

    /** A stretch of the text with its properties. */
    private static final class Element
    {
        final int start;
        int end;
        final ElementProperties properties;

        Element(int start, ElementProperties properties)
        {
            this.start = start;
            this.end = start;
            this.properties = properties;
        }
    }

    private static final class Graphic
    {
        final CGraphicsProperties properties;
        final byte[] data;
        final String mimeType;

        Graphic(CGraphicsProperties properties, byte[] data, String mimeType)
        {
            this.properties = properties;
            this.data = data;
            this.mimeType = mimeType;
        }
    }

    private final StringBuilder text = new StringBuilder();
    private final List<Element> spans = new ArrayList<Element>();
    private final List<Element> paragraphs = new ArrayList<Element>();
    private final List<Element> hyperlinks = new ArrayList<Element>();
    private final List<String> addresses = new ArrayList<String>();
    private final List<Graphic> graphics = new ArrayList<Graphic>();
    private int spanStart;
    private int paragraphStart;
    private CSpanProperties pendingSpan;
    private CParagraphProperties pendingParagraph;

    public static SharedClipboard getInstance()
    {
        return INSTANCE;
    }

    // --- writing

    @Override
    public synchronized void open()
    {
        text.setLength(0);
        spans.clear();
        paragraphs.clear();
        hyperlinks.clear();
        addresses.clear();
        graphics.clear();
        spanStart = 0;
        paragraphStart = 0;
        pendingSpan = null;
        pendingParagraph = null;
    }

    @Override
    public synchronized void close()
    {
    }

    @Override
    public synchronized void text(CharSequence chars)
    {
        text.append(chars);
    }

    @Override
    public synchronized void setSpanProperties(CSpanProperties properties)
    {
        pendingSpan = properties;
    }

    @Override
    public synchronized void endSpan()
    {
        Element span = new Element(spanStart, pendingSpan != null ? pendingSpan : new CSpanProperties());
        span.end = text.length();
        if (span.end > span.start)
            spans.add(span);
        spanStart = text.length();
        pendingSpan = null;
    }

    @Override
    public synchronized void setParagraphProperties(CParagraphProperties properties)
    {
        pendingParagraph = properties;
    }

    @Override
    public synchronized void endParagraph()
    {
        Element paragraph = new Element(paragraphStart, pendingParagraph != null ? pendingParagraph : new CParagraphProperties());
        paragraph.end = text.length();
        if (paragraph.end > paragraph.start)
            paragraphs.add(paragraph);
        paragraphStart = text.length();
        spanStart = text.length();
        pendingParagraph = null;
    }

    @Override
    public synchronized void startHyperlink(String address)
    {
        hyperlinks.add(new Element(text.length(), null));
        addresses.add(address);
    }

    @Override
    public synchronized void endHyperlink()
    {
        if (!hyperlinks.isEmpty())
            hyperlinks.get(hyperlinks.size() - 1).end = text.length();
    }

    @Override
    public synchronized void addGraphic(CGraphicsProperties properties)
    {
        graphics.add(new Graphic(properties, null, null));
    }

    @Override
    public synchronized void addGraphic(CGraphicsProperties properties, InputStream data, String mimeType)
    {
        byte[] bytes = null;
        if (data != null)
        {
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = data.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                bytes = out.toByteArray();
            }
            catch (IOException e)
            {
                bytes = null;
            }
            finally
            {
                try
                {
                    data.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        graphics.add(new Graphic(properties, bytes, mimeType));
    }

    // --- reading

    /** Whether something is on the clipboard. */
    public synchronized boolean hasContent()
    {
        return text.length() > 0 || !graphics.isEmpty();
    }

    @Override
    public synchronized int getTextLength()
    {
        return text.length();
    }

    @Override
    public synchronized CharSequence getText(int start, int end)
    {
        return text.substring(Math.max(0, start), Math.min(text.length(), end));
    }

    private List<Element> elements(ElementPropertiesType type)
    {
        return type == ElementPropertiesType.spanProperties ? spans : paragraphs;
    }

    private Element elementAt(int position, ElementPropertiesType type)
    {
        for (Element e : elements(type))
            if (position >= e.start && position < e.end)
                return e;
        return null;
    }

    @Override
    public synchronized int howLongIsElementAt(int position, ElementPropertiesType type)
    {
        Element e = elementAt(position, type);
        if (e != null)
            return e.end - position;
        // text no element covers reaches to the next element or the end
        int end = text.length();
        for (Element other : elements(type))
            if (other.start > position)
                end = Math.min(end, other.start);
        return Math.max(1, end - position);
    }

    @Override
    public synchronized ElementProperties getPropertiesAt(int position, ElementPropertiesType type)
    {
        Element e = elementAt(position, type);
        if (e != null)
            return e.properties;
        return type == ElementPropertiesType.spanProperties ? new CSpanProperties() : new CParagraphProperties();
    }

    @Override
    public synchronized List<Integer> getHyperlinkStartPositions()
    {
        List<Integer> starts = new ArrayList<Integer>();
        for (Element e : hyperlinks)
            starts.add(e.start);
        return starts;
    }

    @Override
    public synchronized int howLongIsHyperlinkRange(int start)
    {
        for (Element e : hyperlinks)
            if (e.start == start)
                return e.end - e.start;
        return 0;
    }

    @Override
    public synchronized String getHyperlinkAddress(int position)
    {
        for (int i = 0; i < hyperlinks.size(); i++)
            if (position >= hyperlinks.get(i).start && position < Math.max(hyperlinks.get(i).end, hyperlinks.get(i).start + 1))
                return addresses.get(i);
        return null;
    }

    @Override
    public synchronized boolean inHyperlinkRange(int position)
    {
        return getHyperlinkAddress(position) != null;
    }

    @Override
    public synchronized int getGraphicsCount()
    {
        return graphics.size();
    }

    @Override
    public synchronized boolean hasStream(int index)
    {
        return graphics.get(index).data != null;
    }

    @Override
    public synchronized String getMimeType(int index)
    {
        return graphics.get(index).mimeType;
    }

    @Override
    public synchronized InputStream getGraphicStream(int index)
    {
        byte[] data = graphics.get(index).data;
        return data == null ? null : new ByteArrayInputStream(data);
    }

    @Override
    public synchronized CGraphicsProperties getGraphicProperties(int index)
    {
        return graphics.get(index).properties;
    }
}
