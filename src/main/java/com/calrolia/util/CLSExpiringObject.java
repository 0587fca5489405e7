/*
 * Holds a value that get returns only until timeout milliseconds have passed since
 * startExpirationTimer last ran. Validity is checked lazily against the clock; with auto-expire a
 * background thread also clears the value when the time is up. Restarting the timer resets the
 * clock and interrupts any running timer thread.
 */
package com.calrolia.util;

public class CLSExpiringObject<T>
{
	private long timeout, startTime;
	private T value = null;
	private boolean bValid = false;
	private Thread refThread = null;
	
	public CLSExpiringObject(T value, long timeout, boolean bAutoExpire)
	{
		this.value = value;
		startExpirationTimer(timeout, bAutoExpire);
	}
	
	public CLSExpiringObject(T value, long timeout)
	{
		this.value = value;
		startExpirationTimer(timeout, false);
	}
	
	public T get()
	{
		return isValid() ? value : null;
	}
	
	public T getInitialValue() { return value; }
	
	/**
	 * Lazy expiry keeps the value, so this turns true after expiry only if the timer thread
	 * cleared the value or it was null.
	 */
	public boolean isInvalidated() { return !bValid && value==null; }
	
	public boolean isValid()
	{
		// Once false it stays false until the timer is restarted; with timeout 1000 and 1200 ms
		// elapsed it becomes false.
		if (bValid)
			bValid = System.currentTimeMillis()-startTime<timeout;
		
		return bValid;
	}
	
	public void startExpirationTimer(long timeout, boolean bAutoExpire)
	{
		startTime = System.currentTimeMillis();
		this.timeout = timeout;
		
		if (refThread!=null && refThread.isAlive())
		{
			refThread.interrupt();
			refThread = null;
		}
		
		if (bAutoExpire && (refThread==null || !refThread.isAlive()))
		{
			refThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(timeout);
					}
					// An interrupted timer was replaced by a new one and leaves the value alone.
					catch (InterruptedException ie) { return; }
					bValid = false;
					value = null;
				}
			};
			
			refThread.start();
		}
		
		bValid = true;
	}
}
