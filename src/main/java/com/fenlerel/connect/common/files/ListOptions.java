package com.fenlerel.connect.common.files;

import java.io.Serializable;

/**
 * Options of a listing request (the Files and Contacts api declare it as a parameter).
 */
public class ListOptions implements Serializable {
}
