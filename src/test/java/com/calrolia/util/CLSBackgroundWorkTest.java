package com.calrolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class CLSBackgroundWorkTest
{
	static CLSInvoker.Invocable<Integer> sleeping(final long ms, final int value)
	{
		return () -> { Thread.sleep(ms); return value; };
	}

	@Test(timeout = 20000)
	public void invokerRunsTasksSideBySideAndLazyValueFetches() throws Exception
	{
		long start = System.currentTimeMillis();
		CLSInvoker.InvocationNotifier<Integer> first = CLSInvoker.invoke(sleeping(1000, 1));
		CLSInvoker.InvocationNotifier<Integer> second = CLSInvoker.invoke(sleeping(1000, 2));
		assertTrue(System.currentTimeMillis() - start < 500);
		assertEquals(3, first.waitForValue() + second.waitForValue());
		assertTrue(System.currentTimeMillis() - start < 1800);
		assertEquals(Integer.valueOf(42), CLSInvoker.invokeAndWait(() -> 42));
		CLSLazyValue<String> lazy = new CLSLazyValue<String>()
		{
			@Override
			public String fetch()
			{
				return "fetched";
			}
		};
		assertEquals("fetched", lazy.get());
	}

	@Test(timeout = 20000)
	public void taskThatPostsAnotherDoesNotBlock() throws Exception
	{
		CountDownLatch inner = new CountDownLatch(1);
		CLSInvoker.InvocationNotifier<Integer> outer = CLSInvoker.invoke(() -> {
			CLSInvoker.invoke(() -> { inner.countDown(); return 0; });
			return inner.await(5, TimeUnit.SECONDS) ? 1 : 0;
		});
		assertEquals(Integer.valueOf(1), outer.waitForValue());
	}

	@Test(timeout = 20000)
	public void failingTaskLeavesThePoolWorking() throws Exception
	{
		CLSInvoker.setMaxThreadCount(1);
		try
		{
			CLSInvoker.invoke(() -> { throw new IllegalStateException("task failed"); });
			Thread.sleep(200);
			assertEquals(Integer.valueOf(42), CLSInvoker.invokeAndWait(() -> 42));
		}
		finally
		{
			CLSInvoker.setMaxThreadCount(CLSInvoker.DEFAULT_MAX_THREADS);
		}
	}

	@Test(timeout = 20000)
	public void invocationThreadRunsQueuedWorkAndStops() throws Exception
	{
		CLSInvocationThread thread = new CLSInvocationThread("worker");
		thread.start();
		CLSInvoker.InvocationNotifier<Integer> queued = thread.invoke(sleeping(100, 7));
		assertEquals(Integer.valueOf(42), thread.invokeAndWait(() -> 42));
		assertEquals(Integer.valueOf(7), queued.waitForValue());
		thread.stopInvoking();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test(timeout = 20000)
	public void monitorEvaluatesTasksUntilTheyStop() throws Exception
	{
		AtomicInteger fast = new AtomicInteger();
		AtomicInteger once = new AtomicInteger();
		CLSMonitor monitor = new CLSMonitor();
		monitor.addTask(new CLSMonitoringTask("fast", 100)
		{
			@Override
			public boolean evaluate()
			{
				return fast.incrementAndGet() < 5;
			}
		});
		monitor.addTask(new CLSMonitoringTask("once", 50)
		{
			@Override
			public boolean evaluate()
			{
				once.incrementAndGet();
				return false;
			}
		});
		Thread.sleep(1500);
		assertEquals(5, fast.get());
		assertEquals(1, once.get());
		assertFalse(monitor.isActive());
	}

	@Test(timeout = 20000)
	public void taskRunsOnTheEventThread() throws Exception
	{
		final boolean[] onEdt = new boolean[1];
		CLSTask.dispatch(new CLSTask(true, true)
		{
			@Override
			public void runTask()
			{
				onEdt[0] = SwingUtilities.isEventDispatchThread();
			}
		});
		assertTrue(onEdt[0]);
		final AtomicInteger here = new AtomicInteger();
		new CLSTask()
		{
			@Override
			public void runTask()
			{
				here.set(SwingUtilities.isEventDispatchThread() ? 2 : 1);
			}
		}.run();
		assertEquals(1, here.get());
	}
}
