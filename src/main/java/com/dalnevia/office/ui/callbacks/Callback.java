package com.dalnevia.office.ui.callbacks;

/** Something to run when an event of a view has happened. */
public interface Callback
{
    void call();
}
