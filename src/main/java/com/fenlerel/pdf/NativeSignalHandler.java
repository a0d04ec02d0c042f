package com.fenlerel.pdf;

public class NativeSignalHandler
{
	private static boolean mIsInitialized;
	
	public static synchronized void init(String signalHandlerPath)
	{
		if(!mIsInitialized)
		{
			// The flag is set before the checks, so after a failed call later calls return without
			// trying again.
			mIsInitialized = true;
			if(signalHandlerPath.isEmpty())
				throw new IllegalArgumentException();
			int errorCode = initNative(signalHandlerPath);
			if(errorCode != 0)
				throw new OutOfMemoryError();
		}
	}
	
	/**
	 * The engine runs in Java, where a fault is an exception and no signal handler is installed;
	 * there is nothing to set up, so this succeeds.
	 */
	private static int initNative(String signalHandlerPath)
	{
		return 0;
	}
}
