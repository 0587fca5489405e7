/*
 * Wraps a fair ReentrantLock so one object can lock, unlock and report its owner, the current
 * thread's hold count and the threads queued for it.
 */
package com.calrolia.util;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CLSLock
{
	/**
	 * The subclass exists because ReentrantLock keeps getOwner and getQueuedThreads protected.
	 */
	@SuppressWarnings("serial")
	private class JavaLockImpl
		extends ReentrantLock
	{
		JavaLockImpl(boolean fairness)
		{
			super(fairness);
		}
		Thread getOwnerThread()
		{
			return super.getOwner();
		}
		Collection<Thread> getWaitingThreads()
		{
			return super.getQueuedThreads();
		}
	}
	private final JavaLockImpl lock;
	public CLSLock()
	{
		this.lock = new JavaLockImpl(true);
	}
	public boolean isLocked()
	{
		return this.lock.isLocked();
	}
	public Thread getOwnerThread()
	{
		return this.lock.getOwnerThread();
	}
	public boolean isOwnedByCurrentThread()
	{
		return this.lock.isHeldByCurrentThread();
	}
	public int getCurrentThreadLockCount()
	{
		return this.lock.getHoldCount();
	}
	public boolean isThreadWaiting(Thread t)
	{
		return this.lock.hasQueuedThread(t);
	}
	public boolean hasWaitingThreads()
	{
		return this.lock.hasQueuedThreads();
	}
	public Collection<Thread> getWaitingThreads()
	{
		return this.lock.getWaitingThreads();
	}
	public void lock()
	{
		this.lock.lock();
	}
	public boolean tryLock()
	{
		try
		{
			// The timed form with zero wait respects fairness, so it fails while other threads are
			// queued, unlike the untimed tryLock, which can barge ahead of them.
			return this.lock.tryLock(0L, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException ie)
		{
			// An interrupted caller gets false, and the interrupt flag stays cleared.
			return false;//not locked
		}
	}
	public void unlock()
	{
		this.lock.unlock();
	}
}
