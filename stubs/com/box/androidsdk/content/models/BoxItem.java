package com.box.androidsdk.content.models;

/**
 * Box SDK stand-in (Box's service and SDK can't be had): a file or folder of a Box account.
 */
public class BoxItem {
}
