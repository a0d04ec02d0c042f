package com.box.androidsdk.content.models;

/**
 * Box SDK stand-in: a folder of a Box account.
 */
public class BoxFolder extends BoxItem {
}
