package com.dalnevia.office.OOXML.crypt;

import java.io.Serializable;

/**
 * The key of an encrypted package, found once from its password.
 */
public final class KeyData implements Serializable {
    private static final long serialVersionUID = 1L;
    final byte[] key;

    KeyData(byte[] key) {
        this.key = key.clone();
    }
}
