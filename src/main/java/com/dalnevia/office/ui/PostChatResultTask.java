package com.dalnevia.office.ui;

/**
 * Tells the user, in the editor's snackbar, how sending the document to a chat went.
 */
final class PostChatResultTask implements Runnable
{
    private final BottomPopupsFragment<?> fragment;
    /** The chat the document went to, -1 when none (an error). */
    private final long chatId;
    private final String message;

    PostChatResultTask(BottomPopupsFragment<?> fragment, long chatId, String message)
    {
        this.fragment = fragment;
        this.chatId = chatId;
        this.message = message;
    }

    @Override
    public void run()
    {
        if (message != null)
            fragment.showSnackbar(message, null, null);
    }
}
