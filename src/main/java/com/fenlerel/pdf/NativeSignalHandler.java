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
	
	private static native int initNative(String signalHandlerPath);
}
