/*
 * Reads a Content-Disposition value from the shared Tokenizer. The first token decides the type,
 * compared case-insensitively against ATTACHMENT. Only an attachment has its remaining tokens
 * passed to a DispositionParamReader, which calls setParameter back so that a filename parameter
 * is kept.
 */
package com.dalnevia.office.mail.data.mime.headers;

import android.text.TextUtils;

import com.fenlerel.util.CaseInsensitiveSequence;

public final class ContentDisposition implements DispositionParamReader.ParamListener {

	public enum Disposition {
		INLINE, ATTACHMENT;
	}

	public Disposition disposition;
	public String filename;

	/**
	 * INLINE stays in place when the type token is missing, empty or anything other than
	 * ATTACHMENT.
	 */
	public ContentDisposition() {
		disposition = Disposition.INLINE;
	}

	@Override
	public final void setParameter(String name, String value) {
		if ("filename".equalsIgnoreCase(name))
			this.filename = value;
	}

	final void parse(Tokenizer tokenizer) {
		tokenizer.advance();
		switch (tokenizer.eventType) {
		case ATOM:
		case QUOTE:
			break;
		default:
			return;
		}

		final CharSequence value = tokenizer.value;
		if (value == null || value.length() <= 0) {
			return;
		}

		if (TextUtils.equals("ATTACHMENT", new CaseInsensitiveSequence(value)))
			disposition = Disposition.ATTACHMENT;
		else
			return;

		final DispositionParamReader reader = new DispositionParamReader(this);
		// Runs until an event other than atom, quote or delimiter appears (the next header NAME or
		// END). The reader is then finished, and the tokenizer is left on that event for the
		// caller.
		while (true) {
			tokenizer.advance();
			switch (tokenizer.eventType) {
			case ATOM:
			case QUOTE:
			case DELIMITER:
				break;
			default:
				reader.finish();
				return;
			}
			if (tokenizer.value == null || tokenizer.value.length() <= 0) {
				continue;
			}
			reader.parse(tokenizer);
		}
	}
}
