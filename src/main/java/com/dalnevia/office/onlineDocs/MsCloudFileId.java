package com.dalnevia.office.onlineDocs;

import com.fenlerel.connect.common.files.FileId;

/**
 * A file of the Cloud drive, at one revision of it when revision is set (null: the current one).
 */
public class MsCloudFileId extends FileId {

    public String revision;
}
