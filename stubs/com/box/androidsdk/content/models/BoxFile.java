package com.box.androidsdk.content.models;

/**
 * Box SDK stand-in: a file of a Box account.
 */
public class BoxFile extends BoxItem {
}
