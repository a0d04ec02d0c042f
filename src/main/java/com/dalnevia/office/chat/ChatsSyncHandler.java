package com.dalnevia.office.chat;

/**
 * The handler that syncs the chat list for the chat service's event client (registered by
 * ChatActions.registerHandlers). The service can't be reached in this build, so it is never given
 * an event and has nothing to handle.
 */
final class ChatsSyncHandler {
}
