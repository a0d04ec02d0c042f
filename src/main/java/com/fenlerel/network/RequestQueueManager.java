/*
 * Keeps one process-wide Volley request queue with no response caching, reached through
 * getInstance. The first getInstance call builds the manager, and its constructor creates and
 * starts the queue through getQueue.
 */
package com.fenlerel.network;

import android.os.Handler;
import android.os.HandlerThread;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

public final class RequestQueueManager
{
    private RequestQueue queue;
    private static RequestQueueManager instance;

    private RequestQueueManager()
    {
        queue = getQueue();
    }

    public static synchronized RequestQueueManager getInstance()
    {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public final RequestQueue getQueue()
    {
        if (queue == null)
        {
            NoCache cache = new NoCache();

            BasicNetwork network = new BasicNetwork(new HurlStack());

            // Responses are delivered on a dedicated background thread
            HandlerThread thread = new HandlerThread("ms_volley_delivery_thread");
            thread.start();

            // Four is the size of the network dispatcher pool. The delivery Handler is bound to
            // the looper of the thread started above, so start must come before getLooper.
            queue = new RequestQueue(cache, network, 4, new ExecutorDelivery(new Handler(thread.getLooper())));

            queue.start();
        }
        return queue;
    }
}
