package com.fenlerel.connect.client.events;

/**
 * Chat service client stand-in: delivers the service's events (chat events, sign-in, sync, push) to
 * the handlers registered here. The service can't be reached, so no event ever arrives and no
 * handler is called.
 */
public final class ConnectClient
    {
    private ConnectClient()
        {
        }

    public static void register(Object handler)
        {
        }
    
    /** Listens for the service's events: none arrives, so the listener is never called. */
    public static void addListener(ApiEventListener listener)
        {
        }

    public static void removeListener(ApiEventListener listener)
        {
        }
    }
