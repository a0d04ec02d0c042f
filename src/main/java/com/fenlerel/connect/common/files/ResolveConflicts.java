/*
 * Six policies for a name conflict: fail, skip, override or rename.
 */
package com.fenlerel.connect.common.files;

public enum ResolveConflicts {
    failOnConflictingFiles, failOnConflictingFilesOrFolders, skipConflictingFiles, skipConflictingFilesOrFolders, overrideConflictingFiles, renameConflictingFiles
}
