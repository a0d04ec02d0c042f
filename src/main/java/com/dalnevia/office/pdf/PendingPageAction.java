package com.dalnevia.office.pdf;

/**
 * Something to do once the user is on a page (after the pager moved there): run when the page is
 * selected while the action is enabled and waiting.
 */
public final class PendingPageAction
{
    final int pageIndex;
    final Runnable action;
    boolean enabled = true;
    boolean waiting = true;

    public PendingPageAction(int pageIndex, Runnable action)
    {
        this.pageIndex = pageIndex;
        this.action = action;
    }

    void execute()
    {
        waiting = false;
        action.run();
    }
}
