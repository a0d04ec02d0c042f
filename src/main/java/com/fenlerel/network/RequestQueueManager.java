package com.fenlerel.network;

import android.os.Handler;
import android.os.HandlerThread;

import com.android.volley.a.b;
import com.android.volley.a.g;
import com.android.volley.d;
import com.android.volley.i;

public final class RequestQueueManager
{
    private i queue;
    private static RequestQueueManager instance;

    private RequestQueueManager()
    {
        // Building the queue here means every instance returned by getInstance already holds one.
        queue = getQueue();
    }

    public static synchronized RequestQueueManager getInstance()
    {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public final i getQueue()
    {
        if (queue == null)
        {
            com.android.volley.a.i cache = new com.android.volley.a.i();

            b network = new b(new g());

            // Responses are delivered on a dedicated background thread
            HandlerThread thread = new HandlerThread("ms_volley_delivery_thread");
            // The thread must be started before getLooper is called, because getLooper returns
            // null for a thread that is not alive.
            thread.start();

            queue = new i(cache, network, new d(new Handler(thread.getLooper())));

            queue.a();
        }
        return queue;
    }
}
