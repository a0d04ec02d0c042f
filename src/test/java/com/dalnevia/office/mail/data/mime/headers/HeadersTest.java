/*
 * Each test feeds header text through parse, which turns it into ISO-8859-1 bytes wrapped in a
 * ByteInput and lets Headers.parse fill the public fields that the assertions read. The tests
 * cover address lists, encoded words in the subject, content type and disposition parameters,
 * split and percent-encoded parameter sections, and a malformed header name, which must raise
 * FileCorruptedException.
 */
package com.dalnevia.office.mail.data.mime.headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalnevia.office.exceptions.FileCorruptedException;
import com.fenlerel.util.ByteInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The MIME header parser reads header fields that the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadersTest {

    private static Headers parse(String text) {
        Headers headers = new Headers();
        // ISO-8859-1 maps each char below 256 to one byte, so the test text reaches the parser
        // byte for byte.
        headers.parse(new ByteInput(text.getBytes(StandardCharsets.ISO_8859_1)));
        return headers;
    }

    @Test
    public void readsAddressesSubjectTypeDispositionAndEncoding() {
        // The lower-case to field name is still read into h.to, so field names are matched without
        // regard to case.
        Headers h = parse("From: \"Ann Lee\" <ann@example.org>\n"
                + "to: bob@example.org, Carl <carl@example.org>\n"
                + "Subject: =?UTF-8?B?SGVsbG8gd8O2cmxk?= =?ISO-8859-1?Q?and_caf=E9?=\n"
                + "Content-Type: multipart/mixed; boundary=\"b1.x\"; charset=utf-8\n"
                + "Content-Disposition: attachment; filename=report.pdf\n"
                + "Content-Transfer-Encoding: base64\n"
                + "Content-ID: <part1@example.org>\n");

        assertEquals("Ann Lee", h.from.get(0).name);
        assertEquals("ann@example.org", h.from.get(0).address);
        assertEquals(2, h.to.size());
        // A bare address has no display name, so name stays null.
        assertNull(h.to.get(0).name);
        assertEquals("bob@example.org", h.to.get(0).address);
        assertEquals("Carl", h.to.get(1).name);
        // adjacent encoded words join without the space between them
        assertEquals("Hello w\u00f6rldand caf\u00e9", h.subject.toString());
        assertEquals("multipart", h.contentType.type);
        assertEquals("mixed", h.contentType.subtype);
        assertEquals("b1.x", h.contentType.parameters.get("boundary"));
        assertEquals("utf-8", h.contentType.parameters.get("charset"));
        assertEquals(ContentDisposition.Disposition.ATTACHMENT, h.contentDisposition.disposition);
        assertEquals("report.pdf", h.contentDisposition.filename);
        assertEquals(Headers.Encoding.BASE64, h.transferEncoding);
        assertEquals("part1@example.org", h.contentId);
    }

    @Test
    public void keepsPlainTextAfterAnEncodedWordInTheSubject() {
        // Unlike two adjacent encoded words, an encoded word followed by plain text keeps the
        // separating space.
        assertEquals("Hello w\u00f6rld and more", parse("Subject: =?UTF-8?B?SGVsbG8gd8O2cmxk?= and more\n").subject.toString());
    }

    @Test
    public void joinsSplitAndEncodedParameterSections() {
        // Section 0 carries a charset and percent-encoded bytes, section 1 a quoted literal with a
        // leading space; the expected value is the two sections joined in index order.
        Headers h = parse("Content-Disposition: attachment; filename*0*=UTF-8''na%C3%AFve;"
                + " filename*1=\" notes.txt\"\n");
        assertEquals("na\u00efve notes.txt", h.contentDisposition.filename);
    }

    @Test(expected = FileCorruptedException.class)
    public void headerNameWithSpaceIsCorrupt() {
        parse("Bad Name: x\n");
    }
}
