/*
 * Turns raw header bytes into events: NAME for a field name ending in ':', then ATOM, QUOTE and
 * DELIMITER for value tokens, and END. The parsers read the current event from eventType and
 * value, and advance() moves to the next one. skipSpace picks the event kind before readToken
 * reads it, and switches to NAME at a line feed so that the next field name is read. The
 * constructor reads the first name right away.
 */
package com.dalnevia.office.mail.data.mime.headers;

import com.fenlerel.util.ByteInput;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.mail.data.mime.MimeCharClass;

import java.io.EOFException;

final class Tokenizer {

	static enum EventType {
		NAME, QUOTE, ATOM, DELIMITER, END
	}

	EventType eventType;
	CharSequence value;
	private ByteSource source;
	private StringBuilder buffer = new StringBuilder();

	public final Tokenizer copy() {
		return new Tokenizer(this);
	}

	@Override
	public final Object clone() {
		return copy();
	}

	private Tokenizer(final Tokenizer t) {
		this.eventType = t.eventType;
		this.value = t.value;
		this.source = t.source.copy();
	}

	Tokenizer(ByteInput stream) {
		this.source = new ByteSource(stream);
		this.eventType = EventType.NAME;
		readName();
	}

	/**
	 * END is sticky. value is cleared first, so it stays null when the input ends.
	 */
	final void advance() {
		if (eventType == EventType.END)
			return;
		this.value = null;
		skipSpace();
		if (eventType != EventType.END)
			readToken();
	}

	private void readToken() {
		switch (eventType) {
		case NAME:
			readName();
			return;
		case ATOM: {
			byte b = source.read();
			// A backslash inside quotes takes the next byte literally. A line feed ends the string
			// early and is pushed back, so skipSpace sees it and switches to NAME.
			if (b == '"') {
				eventType = EventType.QUOTE;
				clearBuffer();
				try {
					// read() signals the end of input with an undeclared EOFException
					if (false)
						throw new EOFException();
					boolean endLoop = false;
					while (!endLoop) {
						b = source.read();
						switch (b) {
						case '"':
							/* end quoted-string */
							endLoop = true;
							break;

						case '\012': // LF
							source.unread(b);
							endLoop = true;
							break;

						case '\\':
							/*
							 * try to read the escaped char (next).
							 */
							b = source.read();
						default:
							buffer.append((char) b);
							continue;
						}
					}
				} catch (EOFException e) {
				}
				this.value = buffer.toString();
				return;
			}

			// Assert: eventType == EventType.ATOM;
			source.unread(b);
			clearBuffer();
			try {
				if (false)
					throw new EOFException();
				final boolean endLoop = false;
				while (!endLoop) {
					b = source.read();
					if (b < 0 || MimeCharClass.isSpecial(b) || b == ' ')
						break;
					// delimiters end an atom
					boolean delimiter;
					switch (b) {
					case '"':
					case '(':
					case ')':
					case ',':
					case '.':
					case ':':
					case ';':
					case '<':
					case '>':
					case '@':
					case '[':
					case ']':
					case '\\':
						delimiter = true;
						break;
					default:
						delimiter = false;
						break;
					}
					if (delimiter)
						break;
					buffer.append((char) b);
				}
				if (b < 0)
					throw new FileCorruptedException();
				// A non-empty atom pushes back its terminator so that it is read next. If the
				// terminator is the very first byte, it becomes a one-character DELIMITER, for
				// example '<' in a Content-ID.
				if (buffer.length() > 0) {
					source.unread(b);
				} else {
					eventType = EventType.DELIMITER;
					buffer.append((char) b);
				}
			} catch (EOFException e) {
			}
			this.value = buffer.toString();
			return;
		}
		default:
			assert false;
			throw new RuntimeException();
		}
	}

	private void clearBuffer() {
		buffer.delete(0, buffer.length());
	}

	/**
	 * Returns the rest of the line raw, after leading whitespace and comments, then moves to the
	 * next NAME. If the line holds nothing more, it returns null and reads the next name.
	 */
	final CharSequence readValue() {
		CharSequence value = null;
		this.value = null;
		skipSpace();
		if (eventType == EventType.ATOM) {
			clearBuffer();
			try {
				if (false)
					throw new EOFException();
				for (;;) {
					final byte b = source.read();
					if (b == '\012') {
						source.unread(b);
						break;
					}
					buffer.append((char) b);
				}
			} catch (EOFException e) {
			}
			value = buffer.toString();
			advance();
		} else if (eventType != EventType.END)
			readToken();
		return value;
	}

	/**
	 * The name is every byte before ':'. A negative or special byte, a space, or an empty name
	 * throws FileCorruptedException, while end of input turns the event into END.
	 */
	private void readName() {
		try {
			if (false)
				throw new EOFException();
			clearBuffer();
			byte b = 0;
			for (;;) {
				b = source.read();
				if (b < 0 || MimeCharClass.isSpecial(b) || b == ' ')
					throw new FileCorruptedException();
				if (b == ':')
					break;
				buffer.append((char) b);
			}

			if (buffer.length() <= 0)
				throw new FileCorruptedException();

			this.value = buffer.toString();
		} catch (EOFException e) {
			eventType = EventType.END;
		}

	}

	/**
	 * Leaves ATOM with the token byte pushed back, NAME after a line feed, or END at end of input.
	 */
	private void skipSpace() {
		try {
			if (false)
				throw new EOFException();
			byte b = 0;
			eventType = EventType.ATOM;
			for (;;) {
				b = source.read();
				switch (b) {
				case ' ':
				case '\t':
					continue;
				case '(':
					try {
						if (false)
							throw new EOFException();
						eventType = EventType.ATOM;
						// Nesting lets (a (b) c) be skipped as a whole, and a backslash skips the
						// next byte so an escaped ')' does not close the comment.
						for (int nesting = 1; nesting > 0;) {
							b = source.read();
							switch (b) {
							case '(':
								nesting++;
								break;
							case ')':
								nesting--;
								break;
							case '\n':
								// line break inside a comment: treat it as the
								// start of the next header.
								eventType = EventType.NAME;
								return;
							case '\\':
								// escaping inside comments.
								b = source.read();
								break;
							}
						}
					} catch (EOFException e) {
						eventType = EventType.END;
					}
					if (eventType != EventType.ATOM)
						return;
					continue;
				case '\n':
					eventType = EventType.NAME;
					return;
				default:
					source.unread(b);
					return;
				}
			}
		} catch (EOFException e) {
			eventType = EventType.END;
		}
	}

}
