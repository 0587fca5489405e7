package com.calrolia.util;

/**
 * An eventish-signaling tool which allows multiple waiters to be released at
 * once. Because using java "events" can be confusing, I've chosen to use
 * nomenclature native to java. This is really nort much more than a reusable,
 * cleaner wait/notify mechanism.
 * 
 *
 */
public class CLSNotifier
{
	/**
	 * Used only to build default names such as "Notifier1".
	 */
	private static int instanceCount = 0;
	private final String name;
	/**
	 * Once signal() sets this, with auto-reset off, every later waitFor returns at once.
	 */
	private boolean bDone = false;
	private boolean autoReset = false;
	public CLSNotifier(String name, boolean autoReset)
	{
		this.name = name;
		this.autoReset = autoReset;
	}
	public CLSNotifier(String name)
	{
		this.name = name;
	}
	public CLSNotifier(boolean autoReset)
	{
		this("Notifier" + (++instanceCount), autoReset);
	}
	public String getName()
	{
		return this.name;
	}
	public synchronized void waitFor(long timeout)
		throws InterruptedException, IllegalArgumentException
	{
		if(bDone)
			return;
		if(timeout < 0)
			throw new IllegalArgumentException("Invalid wait timeout: " + timeout);
		else if(timeout == 0)
			wait();
		else
			wait(timeout);
	}
	public synchronized void waitFor() throws InterruptedException
	{
		if(bDone)
			return;
		wait();
	}
	public synchronized void signal()
	{
		// With auto-reset, bDone stays false, so only the current waiters are released and later
		// callers block until the next signal.
		bDone = !this.autoReset;//if auto-reset: never done - notify all
		notifyAll();
	}
}
