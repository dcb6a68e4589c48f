// Stand-in for TIBCO Rendezvous (com.tibco.tibrv.Tibrv): opens and closes the Rendezvous machinery of this process.
package com.tibco.tibrv;

public final class Tibrv
{
	private static volatile boolean isOpen_;
	private static volatile TibrvQueue defaultQueue_;

	private Tibrv()
	{
	}

	/**
	 * The implementation argument is ignored; Rendezvous uses it to choose between the native and
	 * Java libraries.
	 */
	public static synchronized void open(int implementation) throws TibrvException
	{
		if (!isOpen_)
		{
			defaultQueue_ = new TibrvQueue();
			isOpen_ = true;
		}
	}

	public static synchronized void close() throws TibrvException
	{
		isOpen_ = false;
		defaultQueue_ = null;
	}

	public static boolean isValid()
	{
		return isOpen_;
	}

	public static TibrvQueue defaultQueue()
	{
		return defaultQueue_;
	}
}
