/*
 * Fills the public fields from a block of header fields by sharing one Tokenizer with the field
 * parsers. At each NAME event the name is compared case-insensitively, and the tokenizer is handed
 * to the matching address list, content type or disposition parser, or the value is read here.
 * Each branch leaves the tokenizer on the following event, so it continues without advancing.
 * Unknown headers fall through to advance(), which skips their value one token at a time until the
 * next NAME or END.
 */
package com.dalnevia.office.mail.data.mime.headers;

import android.text.TextUtils;

import com.fenlerel.util.ByteInput;
import com.fenlerel.util.CaseInsensitiveSequence;

import java.util.regex.Matcher;

public final class Headers {

	public enum Encoding {
		SEVEN_BIT, EIGHT_BIT, BASE64, QUOTED_PRINTABLE
	}

	public AddressList from = new AddressList();
	public AddressList to = new AddressList();
	public AddressList cc = new AddressList();
	public AddressList replyTo = new AddressList();
	public AddressList bcc = new AddressList();
	public CharSequence subject;
	public CharSequence date;
	public ContentType contentType = new ContentType();
	public ContentDisposition contentDisposition = new ContentDisposition();
	public Encoding transferEncoding = Encoding.SEVEN_BIT;
	public String contentId;

	/**
	 * Reused for every header name and for the transfer-encoding token, so one wrapper serves the
	 * whole parse.
	 */
	private CaseInsensitiveSequence nameBuffer;

	/**
	 * @param stream
	 *            header fields
	 */
    public final void parse(final ByteInput stream) {

		nameBuffer = new CaseInsensitiveSequence();
		final Tokenizer tokenizer = new Tokenizer(stream);

		do {

			if (tokenizer.eventType == Tokenizer.EventType.NAME) {

				nameBuffer.set(tokenizer.value);

				if (TextUtils.equals("TO", nameBuffer)) {
					to.parse(tokenizer);
					continue;
				}

				if (TextUtils.equals("FROM", nameBuffer)) {
					from.parse(tokenizer);
					continue;
				}

				if (TextUtils.equals("CC", nameBuffer)) {
					cc.parse(tokenizer);
					continue;
				}

				if (TextUtils.equals("BCC", nameBuffer)) {
					bcc.parse(tokenizer);
					continue;
				}

				if (TextUtils.equals("REPLY-TO", nameBuffer)) {
					replyTo.parse(tokenizer);
					continue;
				}

				if (TextUtils.equals("SUBJECT", nameBuffer)) {
					CharSequence subject = tokenizer.readValue();
					if (subject != null) {
						// Each FoldingPattern match is replaced by what FoldingPattern.unfold
						// returns for it. A match counts only if a space, a tab or the end of the
						// text lies on each side, and a null result leaves that match as it is.
						final Matcher matcher = FoldingPattern.pattern().matcher(subject);
						StringBuilder sb = null;
						/*
						 * end of the last consumed match.
						 */
						int cursor = 0;
						while (matcher.find()) {
							int start = matcher.start(), end = matcher.end();

							/*
							 * a match must be preceded and followed by
							 * whitespace or the bounds of the text; skip it
							 * otherwise.
							 */
							if (start != 0) {
								char c = subject.charAt(start - 1);
								if (c != '\t' && c != ' ')
									continue;
							}
							if (end != subject.length()) {
								char c = subject.charAt(end);
								if (c != '\t' && c != ' ')
									continue;
							}

							final CharSequence unfolded = FoldingPattern.unfold(subject, matcher);
							if (unfolded == null)
								continue;
							boolean blank = false;

							// The characters at cursor and start-1 already passed the boundary
							// checks, so only cursor+1 to start-2 are tested. Example: the
							// previous match ends at 10 and the next starts at 14, so indices 11
							// and 12 are checked. If both are blank, subject[10,14) is not
							// appended.
							if (sb != null) {
								blank = true;
								/*
								 * drop whitespace between two adjacent matches
								 */
								for (int i = cursor + 1; i < start - 1; i++) {
									char c = subject.charAt(i);
									blank = blank && (c == ' ' || c == '\t');
									if (!blank)
										break;
								}
							} else {
								sb = new StringBuilder(subject.length());
							}

							if (!blank) {
								sb.append(subject, cursor, start);
							}

							sb.append(unfolded);
							cursor = end;
						}
						// Appends the text after the last replaced match; when nothing was
						// replaced, sb stays null and the raw value is kept.
						if (sb != null) {
							sb.append(subject, cursor, subject.length());
							subject = sb;
						}
					}
					this.subject = subject;
					continue;
				}

				if (TextUtils.equals("DATE", nameBuffer)) {
					this.date = tokenizer.readValue();
					continue;
				}

				if (TextUtils.equals("CONTENT-TYPE", nameBuffer)) {
					contentType.parse(tokenizer);
					continue;
				}

				if (TextUtils.equals("CONTENT-DISPOSITION", nameBuffer)) {
					contentDisposition.parse(tokenizer);
					continue;
				}

				if (TextUtils.equals("CONTENT-TRANSFER-ENCODING", nameBuffer)) {
					// Any event other than atom or quote goes straight back to the loop with that
					// event still current. An unrecognised encoding keeps the earlier value, which
					// is SEVEN_BIT by default.
					tokenizer.advance();
					switch (tokenizer.eventType) {
					case ATOM:
					case QUOTE:
						break;
					default:
						continue;
					}
					nameBuffer.set(tokenizer.value);
					if (TextUtils.equals("7BIT", nameBuffer)) {
						transferEncoding = Encoding.SEVEN_BIT;
						continue;
					}
					if (TextUtils.equals("8BIT", nameBuffer)) {
						transferEncoding = Encoding.EIGHT_BIT;
						continue;
					}
					if (TextUtils.equals("QUOTED-PRINTABLE", nameBuffer)) {
						transferEncoding = Encoding.QUOTED_PRINTABLE;
						continue;
					}
					if (TextUtils.equals("BASE64", nameBuffer)) {
						transferEncoding = Encoding.BASE64;
						continue;
					}
					continue;
				}

				if (TextUtils.equals("CONTENT-ID", nameBuffer)) {
					parseContentId(tokenizer);
					continue;
				}

			}

			// Reached for unknown header names and for value tokens that no branch consumed.
			tokenizer.advance();
		} while (tokenizer.eventType != Tokenizer.EventType.END);

		/*
		 * release the name buffer
		 */
		this.nameBuffer = null;
	}

	/**
	 * Nothing is stored unless the value opens with a '<' delimiter. Tokens up to '>' are joined
	 * without the spaces skipped between them, so <a.b@c> gives a.b@c. If a line end or END comes
	 * first, the text collected so far is still stored.
	 */
	private void parseContentId(Tokenizer tokenizer) {
		tokenizer.advance();
		if (tokenizer.eventType != Tokenizer.EventType.DELIMITER || !TextUtils.equals(tokenizer.value, "<"))
			return;

		// skip <>
		StringBuilder stringBuilder = new StringBuilder();
		boolean shouldContinue = true;
		do {
			tokenizer.advance();
			switch (tokenizer.eventType) {
			case DELIMITER:
				shouldContinue = !TextUtils.equals(tokenizer.value, ">");
				if (shouldContinue)
					stringBuilder.append(tokenizer.value);
				continue;
			case ATOM:
			case QUOTE:
				stringBuilder.append(tokenizer.value);
				continue;
			default:
				shouldContinue = false;
			}
		} while (shouldContinue);
		contentId = stringBuilder.toString();
	}
}
