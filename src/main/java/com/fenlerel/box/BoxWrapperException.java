package com.fenlerel.box;

/**
 * A failure of the Box service (e.g. an upload it refused), with the message to show.
 */
public class BoxWrapperException extends Exception
{
    public BoxWrapperException(String message)
    {
        super(message);
    }
}
