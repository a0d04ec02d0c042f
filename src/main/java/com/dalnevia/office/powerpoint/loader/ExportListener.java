package com.dalnevia.office.powerpoint.loader;

import com.dalnevia.office.documentLoader.LoadCallback;

/**
 * Who a presentation loader reports to, and asks for the password of an encrypted file (null
 * cancels the load).
 */
public interface ExportListener extends LoadCallback {
    String providePassword();
}
