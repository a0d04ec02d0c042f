package com.dalnevia.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * A presentation edit as the undo stack keeps it: its type (which CommandFactory makes it back
 * from) and its state, written to and read from the stack's file.
 */
public interface PowerPointCommand
{
    int getCommandType();

    void save(RandomAccessFile file) throws IOException;

    void load(SlideShow presentation, RandomAccessFile file) throws IOException;
}
