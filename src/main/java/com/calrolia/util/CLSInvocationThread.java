package com.calrolia.util;

import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSInvoker.Invocable;
import com.calrolia.util.CLSInvoker.InvocationEntry;
import com.calrolia.util.CLSInvoker.InvocationException;
import com.calrolia.util.CLSInvoker.InvocationNotifier;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * A thread that takes invocation requests and puts them in a queue from
 * which they are executed in this thread.
 * 
 * @see CLSInvoker The class through which this class is used.
 */
public class CLSInvocationThread extends Thread
{
	private static int numInvocationThreads = 0;
	/**
	 * Weak references keep this registry from holding finished threads alive.
	 */
	private static HashSet<WeakReference<CLSInvocationThread>> threadRefs =
		new HashSet<WeakReference<CLSInvocationThread>>();
	
	private static synchronized int nextInvocationThreadNumber()
	{
		return ++numInvocationThreads;
	}
	
	/* Determines whether the given thread instance is an invocation thread */
	static boolean isInvocationThread(Thread t) 
	{ 
		return t!=null && t instanceof CLSInvocationThread;
	} 

	public static boolean isInvocationThread() 
	{ 
		// Also accepts threads that CLSInvoker recognises as invocation threads.
		return isInvocationThread(Thread.currentThread()) || 
			   CLSInvoker.isInvocationThread(Thread.currentThread());
	}
	
	private final Object qlock = new Object();
	private CLSLog log = null;
	private InvocationEntry<?> queue = null, last = null;
	private boolean bStop = false;
	private InvocationEntry<?> invoking = null;
	
	public CLSInvocationThread(String name, ThreadGroup group)
	{
		super(group, name);
		// Named threads take no number but still advance the shared counter.
		init(true);
	}
	
	public CLSInvocationThread(String name)
	{
		super(name);
		init(true);
	}
	
	public CLSInvocationThread()
	{
		super("InvocationThread-" + nextInvocationThreadNumber());
		// The counter was already advanced by nextInvocationThreadNumber, so init must not
		// increment it again.
		init(false);
	}
	
	private void init(boolean bIncrement)
	{
		// Uses the same class monitor as the static synchronized numbering method.
		synchronized (CLSInvocationThread.class)
		{
			threadRefs.add(new WeakReference<CLSInvocationThread>(this));
			if (bIncrement) numInvocationThreads++;
		}
	}
	
	public void setLog(CLSLog log) { this.log = log; }
	
	public synchronized boolean isInvoking()
	{
		return invoking!=null && isAlive();
	}
	
	/**
	 * An idle thread, waiting for an entry, is woken and ends; a running entry is finished first.
	 */
	public synchronized void stopInvoking()
	{
		bStop = true;
		if (invoking == null && Thread.currentThread() != this)
			interrupt();
	}
	
	public synchronized boolean isStopping()
	{
		return bStop && isAlive();	
	}
	
	/**
	 * Also true for a thread that was never started, since isAlive is false then.
	 */
	public synchronized boolean isFinished()
	{
		return !bStop && !isAlive();
	}
	
	public <T> InvocationNotifier<T> invoke(Invocable<T> inv, Runnable runAfter)
	{
		return new InvocationNotifier<T>(postInvocation(inv, runAfter));
	}

	public <T> InvocationNotifier<T> invoke(Invocable<T> inv)
	{
		return invoke(inv, null);
	}
	
	/**
	 * @throws InterruptedException If the calling thread is interrupted while waiting
	 * for a return value from the invocaton thread.
	 * @throws InvocationException If the invoked method throws an exception.
	 */
	public <T> T invokeAndWait(Invocable<T> inv) throws InterruptedException,
	InvocationException
	{
		// On this thread the call runs inline; queueing it and then waiting would block forever.
		if (Thread.currentThread()==this)
		{
			try
			{
				return inv.invoke();
			}
			catch (Throwable cause) { throw new InvocationException(inv, cause); }
		}
		else
		{
			InvocationEntry<T> entry = postInvocation(inv, null);
			entry.waitForValue();
			return entry.value;
		}
	}
	
	public <T> T tryInvokeAndWait(Invocable<T> inv, T defaultValue)
	{
		try { return invokeAndWait(inv); } catch (InterruptedException ie)
		{
			return defaultValue;
		}
		catch (InvocationException ie) 
		{ 
			return defaultValue; 
		}
	}
	
	/**
	 * Null is returned when the call is interrupted or the invoked code throws.
	 */
	public <T> T tryInvokeAndWait(Invocable<T> inv)
	{
		return tryInvokeAndWait(inv, null);
	}
	
	private InvocationEntry<?> getInvocation() throws InterruptedException
	{
		InvocationEntry<?> entry;
		synchronized (qlock)
		{
			// The thread blocks until postInvocation adds an entry and calls notifyAll.
			if (queue==null)
				qlock.wait();
			
			entry = queue;

			if (queue!=null) queue = queue.next;
		}
		
		return entry;
	}
	
	private <T> InvocationEntry<T> postInvocation(Invocable<T> inv, Runnable afterInvocation)
	{
		InvocationEntry<T> entry = new InvocationEntry<T>(inv, afterInvocation);
		synchronized (qlock)
		{
			// FIFO singly linked list: queue is the head and last is the tail.
			if (queue==null)
				last = queue = entry;
			else
				last = last.next = entry;
			
			qlock.notifyAll();
		}
		
		return entry;
	}
	
	@Override
	public void run()
	{
		InvocationEntry<?> nextInvocable;
		try
		{
			while (true)
			{
				synchronized (this) { if (bStop) return; }
				try
				{
					// The lock order here is qlock, then this. The entry runs with neither held.
					synchronized (qlock)
					{
						nextInvocable = getInvocation();
						synchronized (this)
						{
							invoking = nextInvocable;
							// An interrupt that stopInvoking sent while the entry was being taken
							// is cleared, so the taken entry runs to its end.
							if (bStop) Thread.interrupted();
						}
					}
					nextInvocable.doInvoke();
				}
				catch (InterruptedException ie)
				{
					if (log!=null) log.logWarn(
						getName() + " was interrupted while waiting to " + 
						"consume next invocation entry");
					
					stopInvoking();
					return;
				}
				catch (InvocationException ie)
				{
					Throwable cause = ie.getCause();
					// A runtime exception thrown by the invoked code propagates and ends this
					// thread.
					if (cause instanceof RuntimeException)
						throw (RuntimeException)cause;
					else if (cause instanceof InterruptedException)
					{
						// An interrupt during an invocation stops the thread the same way as an
						// interrupt while waiting.
						if (log!=null) log.logWarn(
							getName() + " was interrupted while executing invocation entry");
						
						stopInvoking();
						return;
					}
					else if (log!=null)
						log.logError(cause, "Exception occurred while invoking object");
				}
				catch (Throwable t)
				{
					if (log!=null)
						log.logError(t, "Unexception thrown while invoking a queued invocation entry");
				}
				finally
				{
					synchronized (this) { invoking = null; }
				}
			}
		}
		finally { bStop = false; }
	}
}
