/*
 * Two constants that separate a file's main data from its thumbnail.
 */
package com.fenlerel.connect.common.files;

public enum DataType {
    file,
    thumb
}
