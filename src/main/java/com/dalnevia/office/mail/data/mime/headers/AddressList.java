/*
 * Parses an address header into this list, one Tokenizer event at a time. Atoms and plain
 * delimiters outside angle brackets build both the display phrase and a bare address. Quoted
 * strings only join the phrase, and text inside angle brackets builds the angle address. A comma
 * or semicolon ends the current address. Any event other than QUOTE, ATOM or DELIMITER also ends
 * the current address and stops parsing.
 */
package com.dalnevia.office.mail.data.mime.headers;

import java.util.ArrayList;

/**
 * The addresses of an address header (To, From, Cc, ...): "Name <box@host>" or "box@host",
 * separated by commas; group names ("team: a@b, c@d;") are left out.
 */
public final class AddressList extends ArrayList<AddressList.Address> {
    private static final long serialVersionUID = 1L;

    public static final class Address {
        /**
         * The display name, or null when the address has none.
         */
        public final String name;
        public final String address;

        Address(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    /**
     * phrase gathers the display name, plain gathers the bare address, and angle gathers the text
     * between < and >. All three are cleared after each address.
     */
    private final StringBuilder phrase = new StringBuilder();
    private final StringBuilder plain = new StringBuilder();
    private final StringBuilder angle = new StringBuilder();
    private boolean inAngle;

    /**
     * Reads the tokens up to the next header name.
     */
    final void parse(Tokenizer tokenizer) {
        while (true) {
            tokenizer.advance();
            switch (tokenizer.eventType) {
            // A quoted string only joins the display name; a quoted word with no angle address is
            // therefore dropped.
            case QUOTE:
                addWord(tokenizer.value);
                break;
            case ATOM:
                if (inAngle) {
                    angle.append(tokenizer.value);
                } else {
                    addWord(tokenizer.value);
                    plain.append(tokenizer.value);
                }
                break;
            case DELIMITER:
                char c = tokenizer.value.charAt(0);
                if (c == '<') {
                    inAngle = true;
                } else if (c == '>') {
                    inAngle = false;
                } else if (inAngle) {
                    angle.append(c);
                } else if (c == ',' || c == ';') {
                    endAddress();
                } else if (c == ':') {
                    // A colon ends a group name, so everything gathered before it is discarded.
                    phrase.setLength(0);
                    plain.setLength(0);
                } else {
                    phrase.append(c);
                    plain.append(c);
                }
                break;
            default:
                endAddress();
                return;
            }
        }
    }

    private void addWord(CharSequence word) {
        // Words are separated by a space, except directly after "@". For example, atom "a",
        // delimiter "@", atom "b" gives the phrase "a@b".
        if (phrase.length() > 0 && phrase.charAt(phrase.length() - 1) != '@') {
            phrase.append(' ');
        }
        phrase.append(word);
    }

    private void endAddress() {
        // An angle address wins and the phrase becomes its name; for example, Ann <a@b> gives name
        // "Ann" and address "a@b". Otherwise the plain text becomes an address with no name. With
        // neither, nothing is added, so empty items between commas are skipped.
        if (angle.length() > 0) {
            add(new Address(phrase.length() > 0 ? phrase.toString() : null, angle.toString()));
        } else if (plain.length() > 0) {
            add(new Address(null, plain.toString()));
        }
        phrase.setLength(0);
        plain.setLength(0);
        angle.setLength(0);
        inAngle = false;
    }
}
