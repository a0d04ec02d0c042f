package com.fenlerel.pdf;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides a mechanism for requesting cancellation of long running
 * method calls.
 * <p>
 * You can create a single instance of <code>PDFCancellationSignal</code>, pass it to any method,
 * and than cancel the whole process via <code>cancel()</code> method.
 * </p>
 * There are two usage:
 * <ol>
 * <li>You can create single <code>PDFCancellationSignal</code> object and use it for all the tasks.</li>
 * <li>You can create different <code>PDFCancellationSignal</code> object for each single task. This case is in case when you want to handle individual task.</li>
 * </ol>
 * <p>
 * For example:
 * </p>
 * Each time you start new task, you need to create new <code>PDFCancellationSignal</code> and store it in management.
 * <pre>
 *		PDFCancellationSignal cs = new PDFCancellationSignal();
 *		cs.registerOnCancelListener(new OnCancelListener()
 *		{		
 *			@Override
 *			public void onCancel()
 *			{
 *				Log.i("CancellationSignal.onCancel", "XXXX");
 *				manager.remove(cs);
 *			};
 *		});
 *		manager.add(cs);    
 * </pre>
 */
public class PDFCancellationSignal
{
	private long _handle;
	private AtomicBoolean mCancelled;
	ArrayList<OnCancelListener> mOnCancelListeners;
	
	/**
	 * Creates a {@code PDFCancellationSignal} instance.
	 * 
	 * @throws PDFError if an error occurredwhile creating the object
	 */
	public PDFCancellationSignal() throws PDFError
	{
		_handle = 0;
		mCancelled =  new AtomicBoolean(false);
		mOnCancelListeners = new ArrayList<PDFCancellationSignal.OnCancelListener>();
		PDFError.throwError(init());
	}
	
	/**
	 * Native state is released only on finalization; there is no explicit release method.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}
	
	public long getHandle()
	{
		return _handle;
	}
	/**
	 * Cancels the current task.
	 * <p>
	 * After calling this method, you must create new instance of <code>PDFCancellationSignal</code>
	 * to perform more task.
	 * </p>
	 */
	public void cancel()
	{
		// getAndSet lets only the first cancel notify listeners; later calls do nothing. Listeners
		// run on the calling thread in registration order.
		ArrayList<OnCancelListener> listeners;
		synchronized (mOnCancelListeners)
		{
			if (mCancelled.getAndSet(true))
			{
				return;
			}
			listeners = new ArrayList<OnCancelListener>(mOnCancelListeners);
		}
		for(OnCancelListener listener:listeners)
		{
			listener.onCancel();
		}
	}
	
	/**
	 * Check if this task is already cancelled.
	 */
	public boolean isCancelled()
	{
		return mCancelled.get();
	}
	
	/**
	 * Registers a {@code OnCancelListener} that gets notified when cancel is invoked.
	 * @param listener The listener to invoke.
	 * 
	 * @see #cancel()
	 */
	public void registerOnCancelListener(OnCancelListener listener)
	{
		// A null listener is silently ignored.
		if (listener==null)
		{
			return;
		}
		boolean cancelled;
		synchronized (mOnCancelListeners)
		{
			mOnCancelListeners.add(listener);
			cancelled = mCancelled.get();
		}
		// A listener added after cancellation is notified at once, so late registrations still
		// hear about it once.
		if (cancelled)
		{
			listener.onCancel();
		}
	}
	
	/**
	 * Removes previously registered {@code OnCancelListener}.
	 * @param listener - {@code OnCancelListener} to remove.
	 * @see #cancel()
	 */
	public void unregisterOnCancelListener(OnCancelListener listener)
	{
		if (listener==null)
		{
			return;
		}
		// ArrayList.remove drops only the first equal entry, so a listener added twice stays
		// registered once.
		synchronized (mOnCancelListeners)
		{
			mOnCancelListeners.remove(listener);
		}
	}
	
	/**
	 * The handle names this signal in the engine's table, where long tasks look at it.
	 */
	private int init()
	{
		_handle = PDFHandles.handleOf(null, this);
		return PDFError.PDF_NO_ERROR;
	}

	private void destroy()
	{
		PDFHandles.release(this);
	}
	
	public interface OnCancelListener
	{		
		void onCancel();
	}
}
