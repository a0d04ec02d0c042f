package com.fenlerel.connect.common.files;

import java.io.Serializable;

/**
 * Filter of a file search request (the Files api declares it as a parameter).
 */
public class FileFilter implements Serializable {
}
