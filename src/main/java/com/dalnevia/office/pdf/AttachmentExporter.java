package com.dalnevia.office.pdf;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Hands an attachment's data from the document (written to output) to the file being created
 * (read from directory) through a pipe, so that neither waits for the whole file.
 */
final class AttachmentExporter
{
    /** What the new file's entry reads. */
    final PipedInputStream directory = new PipedInputStream(64 * 1024);
    /** Where the attachment is written. */
    final OutputStream output;
    /** The saving ended before all the data was written. */
    volatile boolean cancelled;
    private volatile boolean outputClosed;

    AttachmentExporter()
    {
        try
        {
            output = new FilterOutputStream(new PipedOutputStream(directory))
            {
                @Override
                public void write(byte[] b, int off, int len) throws IOException
                {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException
                {
                    outputClosed = true;
                    super.close();
                }
            };
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * busy true: the writing side is done (the data ends; it ends early when the writing was not
     * finished, which cancels the saving); false: the reading side is done.
     */
    void setBusy(boolean busy)
    {
        try
        {
            if (busy)
            {
                if (!outputClosed)
                    cancelled = true;
                output.close();
            }
            else
                directory.close();
        }
        catch (IOException e)
        {
            cancelled = true;
        }
    }
}
