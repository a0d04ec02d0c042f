package com.dalnevia.android.ui.modaltaskservice;

/**
 * What a modal task reports about its progress: a message, the name of the item being worked on
 * and how far it is (progress of max, or indeterminate), and whether it is done.
 */
public class TaskProgressStatus {
    public boolean done;
    public boolean indeterminate;
    public String message;
    /** The name of the file or folder being worked on. */
    public String fileName;
    public long progress;
    public long max;
}
