package com.dalnevia.office.filesList;

import java.util.HashMap;
import java.util.Map;

/**
 * A file of that name is already there. The payload names the existing file ("key").
 */
public class FileAlreadyExistsException extends Exception {

    public final Map<String, String> _payload = new HashMap<>();
}
