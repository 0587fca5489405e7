package com.calrolia.util;

import com.calrolia.logging.CLSLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for offloading invocations to a dedicated invocation thread.
 * This invoker will dynamically allocate a fixed maximum number of invocation
 * threads (as specified by {@link CLSInvoker#setMaxThreadCount(int)}).
 * 
 *
 */
public class CLSInvoker
{
	/**
	 * The maximum default number of threads that may be allocated by an
	 * invoker unless overriden.
	 */
	public static final int DEFAULT_MAX_THREADS = 4;
	/**
	 * Whether or not spawned invocation threads are daemons by default. Note
	 * that daemon invocation threads may be harmful, especially during JVM
	 * shutdown.
	 */
	public static final boolean INVOCATION_THREAD_DAEMON = false;
	/**
	 * All worker threads are created in this group and named "InvocationThread-N".
	 */
	private static final ThreadGroup invocationThreadGroup = new ThreadGroup("CalroliaInvocationThreadGroup");
	/**
	 * Unit of work run on an invocation thread. Any Throwable it throws is wrapped in an
	 * InvocationException.
	 */
	public static interface Invocable<T>
	{
		public T invoke() throws Throwable;
	}
	/**
	 * <p>An invocation entry is a work item which needs to be processed on an
	 * invocation thread: such an entry wraps the abstraction and may specify a
	 * value to be returned.</p>
	 * 
	 */
	static class InvocationEntry<T>
	{
		/**
		 * Singly linked queue link. It is set only under qlock in postInvocation.
		 */
		InvocationEntry<?> next = null;//next entry in the queue
		final Invocable<T> target;
		final Runnable afterInvocation;
		T value = null;//value to be returned
		/**
		 * This is set before the target runs, so a second doInvoke on the same entry returns at
		 * once without running it again.
		 */
		private boolean bInvoked = false;//whether or not the object has already been invoked
		private InvocationException exception = null;
		InvocationEntry(Invocable<T> target, Runnable afterInvocation)
		{
			this.target = target;
			this.afterInvocation = afterInvocation;
		}
		/**
		 * Runs the target and then afterInvocation, at most once per entry. The entry's monitor is
		 * held for the whole run, so get() and wasInvoked() on other threads block until both have
		 * finished. notifyAll in the finally wakes waiters on every path.
		 */
		synchronized void doInvoke() throws InvocationException
		{
			if(bInvoked)
				return;
			try
			{
				bInvoked = true;
				this.exception = null;
				value = target.invoke();
			}
			catch(Throwable cause)
			{
				this.exception = new InvocationException(target, cause);
				throw exception;
			}
			finally
			{
				try
				{
					if(afterInvocation != null)
						afterInvocation.run();
				}
				catch(Throwable cause)
				{
					// An afterInvocation failure is reported only when the target itself
					// succeeded. Otherwise the target's exception is the one kept and thrown.
					if(this.exception == null)
					{
						this.exception = new InvocationException(target, cause);
						throw exception;
					}
				}
				finally
				{
					notifyAll();
				}
			}
		}
		/**
		 * Wait for this invocable object to become ready for whatever reason!
		 * This does <b>NOT</b> throw any exceptions that might occur during
		 * processing of the invocable object!
		 * @throws InterruptedException
		 */
		public synchronized void waitForValue() throws InterruptedException
		{
			if(bInvoked)
				return;
			wait();
		}
		/**
		 * Wait for this invocation entry to produce its return value.
		 * @throws InterruptedException If the waiter was interrupted while
		 * waiting for the invocation entry to be processed.
		 * @throws InvocationException If any exception occurred at any point
		 * during processing of this invocation entry.
		 */
		public synchronized T get() throws InterruptedException, InvocationException
		{
			if(!bInvoked)
				wait();
			if(exception != null)
				throw exception;
			return value;
		}
	}
	/**
	 * Exception thrown when an invocation entry does not normally complete,
	 * this will be a wrapper for whatever exception was thrown.
	 */
	public static class InvocationException extends Exception
	{
		private final Invocable<?> src;
		public InvocationException(Invocable<?> src, Throwable cause)
		{
			super(cause);
			this.src = src;
		}
		public final Invocable<?> getSource()
		{
			return this.src;
		}
	}
	/**
	 * Worker loop that takes entries from the shared queue until it is stopped, interrupted, or
	 * finds more threads than maxThreadCount.
	 */
	static class InvocationThread
		extends Thread
	{
		private boolean bStop = false;
		private InvocationEntry invoking = null;
		InvocationThread(int threadNum)
		{
			super(invocationThreadGroup, "InvocationThread-" + threadNum);
			setDaemon(INVOCATION_THREAD_DAEMON);
		}
		synchronized boolean isInvoking()
		{
			return invoking != null;
		}
		synchronized void stopInvoking()
		{
			bStop = true;
		}
		/**
		 * A worker that ends, for whatever reason, leaves the pool, so it no longer counts. Entries
		 * still queued are then taken by a new worker, within the thread limit.
		 */
		@Override
		public void run()
		{
			try
			{
				invokeEntries();
			}
			finally
			{
				synchronized(invocationThreads)
				{
					invocationThreads.remove(this);
					startInvocationThread(0);
				}
			}
		}
		private void invokeEntries()
		{
			for(;;)
			{
				synchronized(this)
				{
					if(bStop)
						break;
				}
				synchronized(invocationThreads)
				{
					// This is checked only between entries, so lowering maxThreadCount never cuts
					// short an entry that is already running.
					if(invocationThreads.size() > maxThreadCount)
					{
						if(log != null)
							log.logDiag(getName() + " is being allowed to terminate because there are " + invocationThreads.size() + " threads with a preferred max of only " + maxThreadCount);
						stopInvoking();
						break;
					}
				}
				try
				{
					InvocationEntry<?> nextInvocable;
					synchronized(qlock)
					{
						nextInvocable = getInvocation();
						synchronized(this)
						{
							// Marks this thread busy. postInvocation reads this through isInvoking
							// to decide whether to spawn a new thread.
							invoking = nextInvocable;
						}
					}
					// Runs with no lock held, so posting and the other workers carry on meanwhile.
					nextInvocable.doInvoke();
				}
				catch(InterruptedException ie)
				{
					if(log != null)
						log.logWarn(getName() + " was interrupted while waiting to consume next invocation entry");
					stopInvoking();
					break;
				}
				catch(InvocationException ie)
				{
					// If the cause is a RuntimeException, it is rethrown and ends this worker. An
					// InterruptedException cause stops the worker after logging. Any other cause
					// is logged and the loop continues.
					Throwable cause = ie.getCause();
					if(cause instanceof RuntimeException)
						throw (RuntimeException)cause;
					else if(cause instanceof InterruptedException)
					{
						if(log != null)
							log.logWarn(getName() + " was interrupted while executing invocation entry");
						stopInvoking();
						break;
					}
					else
					{
						if(log != null)
							log.logError(cause, "Exception occurred while invoking object");
					}
				}
				catch(Throwable t)
				{
					if(log != null)
						log.logError(t, "Unexception thrown while invoking a queued invocation entry");
				}
				finally
				{
					// Cleared on every path so the thread counts as free again.
					synchronized(this)
					{
						invoking = null;
					}
				}
			}
		}
	}
	/** Value returned to callers to allow them to wait when ready. */
	public static class InvocationNotifier<T>
	{
		private final InvocationEntry<T> entry;
		InvocationNotifier(InvocationEntry<T> entry)
		{
			this.entry = entry;
		}
		/**
		 * Locks the entry, so while the entry is running this blocks and then returns true.
		 */
		public boolean wasInvoked()
		{
			synchronized(entry)
			{
				return entry.bInvoked;
			}
		}
		public T waitForValue() throws InterruptedException, InvocationException
		{
			return entry.get();
		}
	}
	/**
	 * Guards this set and maxThreadCount.
	 */
	private static final Set<InvocationThread> invocationThreads =
		new HashSet<InvocationThread>();
	/**
	 * Monitor for queue and last. Workers wait on it for new entries.
	 */
	private static final Object qlock = new Object();
	private static CLSLog log;
	/**
	 * queue is the head and last is the tail. last is meaningful only while queue is non-null.
	 */
	private static InvocationEntry queue = null;//the current queue of totally oustanding invocations
	private static InvocationEntry last = null;//the last invocation entry posted to the invocation queue
	private static int maxThreadCount = DEFAULT_MAX_THREADS;//the preferred maximum number of threads to allocate on the invoker
	static boolean isInvocationThread(Thread t)
	{
		if(t == null)
			return false;
		else if(t instanceof InvocationThread)
		{
			InvocationThread it = (InvocationThread)t;
			synchronized(invocationThreads)
			{
				return invocationThreads.contains(it);
			}
		}
		else
			return false;
	}
	/** @return true if the current thread is the current invocation thread. */
	public static boolean isInvocationThread()
	{
		// Also true for threads recognised by CLSInvocationThread.
		return isInvocationThread(Thread.currentThread()) ||
			CLSInvocationThread.isInvocationThread(Thread.currentThread());
	}
	/**
	 * Set the maximum number of threads that can be on the invoker to serve
	 * oustanding entries.
	 * @note If the invoker has <= {@link nThreads} threads when this is called,
	 * this has no effect. Threads only terminate when they have no work to do,
	 * so if oustanding requests take longer to process than it takes to
	 * decrement the number of threads the invocation thread size in excess of
	 * the maximum will be temporary but then will decrease.
	 */
	public static void setMaxThreadCount(int nThreads)
	{
		synchronized(invocationThreads)
		{
			CLSInvoker.maxThreadCount = nThreads;
		}
	}
	/**
	 * Sets the default log used in this class.
	 */
	public static void setLog(CLSLog log)
	{
		CLSInvoker.log = log;
	}
	/**
	 * Invoke a asynchronously, holding a notification flag.
	 * @note If the asynchronous invocation would take a long time, try to
	 * break the task down into discrete steps and submit an asynchronous task
	 * for each step. This will help ensure that "shorter" processes that were
	 * submitted after this one aren't starved.
	 */
	public static <T> InvocationNotifier<T> invoke(Invocable<T> inv, Runnable runAfter)
	{
		return new InvocationNotifier<T>(postInvocation(inv, runAfter));
	}
	/** @see {@link CLSInvoker#invoke(Invocable, Runnable)} */
	public static <T> InvocationNotifier<T> invoke(Invocable<T> inv)
	{
		return invoke(inv, null);
	}
	/**
	 * Cause the current thread to invoke the given invocation object and return
	 * its value.
	 * @return The return value of the object after invocation, if the current
	 * thread was the invoker's background thread, return is the same as if the
	 * return value was computed directly.
	 * @note This operation will never block if the current thread is the
	 * invocation thread: this is because the invocable object is being executed
	 * on the thread that would usually service the invocation.
	 * @note Deadlocks can occur when this invocable object is waiting on other
	 * invocables which are queued behind its own.
	 * @throws InvocationException If the current thread is an invocation thread
	 * and the invocation object threw any exception during invocation. Root
	 * exception may be retreived using {@link Throwable#getCause}.
	 */
	public static <T> T invokeAndWait(Invocable<T> inv)
		throws InterruptedException, InvocationException
	{
		// On an invocation thread the target runs inline rather than waiting on a queue this
		// thread helps to serve.
		if(isInvocationThread())
		{
			try
			{
				return inv.invoke();
			}
			catch(Throwable cause)
			{
				throw new InvocationException(inv, cause);
			}
		}
		else
		{
			// On other threads a failing target is not rethrown. The caller gets the entry's
			// value, which stays null when the target threw.
			InvocationEntry<T> entry = postInvocation(inv, null);
			entry.waitForValue();
			return entry.value;
		}
	}
	/**
	 * Attempt to invoke the given invocation object and return its value.
	 * Any of the {@link #invokeAndWait} would be allowed to throw a particular
	 * exception, this method will simply return the <code>defaultValue</code>
	 * on such an exception (and don't throw anything).
	 * @return The return value of the given invocable or <code>defaultValue</code>
	 * on exception.
	 */
	public static <T> T tryInvokeAndWait(Invocable<T> inv, T defaultValue)
	{
		try
		{
			return invokeAndWait(inv);
		}
		catch(InterruptedException ie)
		{
			return defaultValue;
		}
		catch(InvocationException ie)
		{
			return defaultValue;
		}
	}
	/** @see {@link #tryInvokeAndWait(Invocable, Object)} */
	public static <T> T tryInvokeAndWait(Invocable<T> inv)
	{
		return tryInvokeAndWait(inv, null);
	}
	/** @return The next invocation entry or wait for one to be posted. */
	private static InvocationEntry<?> getInvocation() throws InterruptedException
	{
		InvocationEntry<?> entry;
		synchronized(qlock)
		{
			while(queue == null)
				qlock.wait();
			entry = queue;//dequeue
			if(queue != null)
				queue = queue.next;
		}
		return entry;
	}
	/**
	 * Appends the entry at the tail, spawning a worker for it as startInvocationThread decides.
	 */
	private static <T> InvocationEntry<T> postInvocation(Invocable<T> inv, Runnable afterInvocation)
	{
		InvocationEntry<T> entry = new InvocationEntry<T>(inv, afterInvocation);
		startInvocationThread(1);
		synchronized(qlock)
		{
			if(queue == null)
			{
				last = entry;
				queue = entry;
			}
			else
			{
				last.next = entry;
				last = entry;
			}
			// Wakes the workers blocked in getInvocation.
			qlock.notifyAll();
		}
		return entry;
	}
	/**
	 * A new worker is spawned only when every idle worker already has a queued entry, or one of
	 * the entries about to be posted, to take and the count is below maxThreadCount. For example,
	 * with a limit of 4 and 4 busy workers, the entry just waits in the queue.
	 */
	private static void startInvocationThread(int postingEntries)
	{
		synchronized(invocationThreads)
		{
			// Counted under qlock, where workers take entries and mark themselves busy.
			int freeThreads = -postingEntries;
			synchronized(qlock)
			{
				for(InvocationEntry<?> queued = queue; queued != null; queued = queued.next)
					freeThreads--;
				for(InvocationThread it: invocationThreads)
				{
					if(!it.isInvoking())
						freeThreads++;
				}
			}
			if(freeThreads < 0 && invocationThreads.size() < maxThreadCount)
			{
				int threadNum = invocationThreads.size();
				if(log != null)
					log.logDiag("Spawning invocation thread #" + (threadNum + 1));
				// Threads are numbered from 0, while the log message shows the number 1-based.
				InvocationThread invoker = new InvocationThread(threadNum);
				invocationThreads.add(invoker);
				invoker.start();
			}
		}
	}
}
