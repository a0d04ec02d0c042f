package com.dalnevia.office.chat;

/**
 * The handler that receives chat push messages for the chat service's event client (registered by
 * ChatActions.registerHandlers). The service can't be reached in this build, so it is never given
 * an event and has nothing to handle.
 */
final class ChatsPushHandler {
}
