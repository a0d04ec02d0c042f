package org.apache.poi.hslf.usermodel;

import java.util.ArrayDeque;

/**
 * Draws a presentation's slides one after the other on a thread of its own, so that the views
 * wait for no drawing; a drawing not started yet can be taken back.
 */
public final class RenderQueue
{
    private final ArrayDeque<Runnable> pending = new ArrayDeque<Runnable>();
    private Thread worker;

    /** Queues a drawing. */
    public synchronized void post(Runnable task)
    {
        pending.add(task);
        if (worker == null)
        {
            worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    work();
                }
            }, "slide-render");
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
    }

    /** Takes back a drawing not started yet. */
    public synchronized void a(Runnable task)
    {
        pending.remove(task);
    }

    private void work()
    {
        while (true)
        {
            Runnable task;
            synchronized (this)
            {
                while (pending.isEmpty())
                {
                    try
                    {
                        wait(30000);
                    }
                    catch (InterruptedException e)
                    {
                        worker = null;
                        return;
                    }
                    if (pending.isEmpty())
                    {
                        // idle: the thread ends, a new drawing starts another
                        worker = null;
                        return;
                    }
                }
                task = pending.poll();
            }
            try
            {
                task.run();
            }
            catch (RuntimeException e)
            {
                // a drawing that fails does not stop the ones after it
            }
        }
    }
}
