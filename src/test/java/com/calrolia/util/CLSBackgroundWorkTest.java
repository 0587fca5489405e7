/*
 * Checks CLSInvoker's shared worker pool, CLSInvocationThread's single-thread queue, CLSMonitor's
 * periodic tasks and which thread CLSTask runs on. The pool's thread limit is static, so the test
 * that lowers it restores the default in finally. Each test has a 20-second timeout, so a hung
 * worker fails the test rather than stalling the run.
 */
package com.calrolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class CLSBackgroundWorkTest
{
	/**
	 * Returns a task that sleeps for ms milliseconds and then yields value.
	 */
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
		// invoke returns at once rather than waiting for the one-second task.
		assertTrue(System.currentTimeMillis() - start < 500);
		assertEquals(3, first.waitForValue() + second.waitForValue());
		// Run one after the other, the two tasks would take at least 2000 ms; finishing within
		// 1800 ms shows they ran side by side.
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
			// Returns 1 only if the inner task ran while the outer one still held its worker. That
			// requires a second worker rather than a queue behind the outer task.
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
			// Workers beyond the limit leave after their next entry, so one is left.
			for (int i = 0; i < 8; i++)
				CLSInvoker.invokeAndWait(() -> 0);
			CLSInvoker.invoke(() -> { Thread.sleep(200); throw new IllegalStateException("task failed"); });
			// With one worker, this call waits behind the failing task, so getting 7 shows the
			// pool still runs work after the exception.
			assertEquals(Integer.valueOf(7), CLSInvoker.invokeAndWait(() -> 7));
			CLSInvoker.invoke(() -> { throw new IllegalStateException("task failed"); });
			// Gives the immediately failing task time to run before the next call.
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
		// stopInvoking lets the thread end; the join waits at most two seconds for it.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test(timeout = 20000)
	public void stoppedInvocationThreadFinishesTheEntryItTook() throws Exception
	{
		for (int i = 0; i < 20; i++)
		{
			CLSInvocationThread thread = new CLSInvocationThread("stopped");
			thread.start();
			// Waits until the thread idles on its empty queue, so the entry below races the stop
			// request; the loop repeats twenty times to hit that race.
			while (thread.getState() != Thread.State.WAITING)
				Thread.sleep(1);
			CLSInvoker.InvocationNotifier<Integer> entry = thread.invoke(sleeping(30, 7));
			thread.stopInvoking();
			// An entry taken before the stop must still run to completion and deliver its value.
			assertEquals(Integer.valueOf(7), entry.waitForValue());
			thread.join(2000);
			assertFalse(thread.isAlive());
		}
	}

	/** Counts its evaluations, each taking busyMs and throwing when it fails, until done. */
	static CLSMonitoringTask counting(long interval, AtomicInteger count, AtomicBoolean done, long busyMs, boolean fails)
	{
		return new CLSMonitoringTask("counting", interval)
		{
			@Override
			public boolean evaluate() throws Exception
			{
				count.incrementAndGet();
				Thread.sleep(busyMs);
				if (fails && !done.get())
					throw new IllegalStateException("evaluation failed");
				// Returning true keeps the task scheduled; once done is set, the next evaluation
				// returns false and the task stops.
				return !done.get();
			}
		};
	}

	@Test(timeout = 20000)
	public void monitorEvaluatesEachTaskAtItsOwnInterval() throws Exception
	{
		AtomicInteger fast = new AtomicInteger(), slow = new AtomicInteger();
		AtomicBoolean done = new AtomicBoolean();
		CLSMonitor monitor = new CLSMonitor();
		// The slow task keeps the monitor busy for longer than the fast task's interval.
		monitor.addTask(counting(50, fast, done, 0, false));
		monitor.addTask(counting(1000, slow, done, 80, false));
		for (int i = 0; i < 100 && slow.get() < 2; i++)
			Thread.sleep(50);
		int fastAtSecondSlow = fast.get();
		done.set(true);
		// The slow task's third run is about a second away, so exactly two runs are counted. At 50
		// ms the fast task could run about twenty times in that second, and requiring ten leaves
		// room for timing slack.
		assertEquals(2, slow.get());
		assertTrue("fast ran " + fastAtSecondSlow + " times", fastAtSecondSlow >= 10);
	}

	@Test(timeout = 20000)
	public void monitorGoesOnAfterATaskThrows() throws Exception
	{
		AtomicInteger failing = new AtomicInteger(), good = new AtomicInteger();
		AtomicBoolean done = new AtomicBoolean();
		CLSMonitor monitor = new CLSMonitor();
		monitor.addTask(counting(50, failing, done, 0, true));
		monitor.addTask(counting(50, good, done, 0, false));
		for (int i = 0; i < 100 && good.get() < 5; i++)
			Thread.sleep(50);
		done.set(true);
		assertTrue(good.get() >= 5);
		// The failing task throws on every run until done is set, so two or more runs show that a
		// throw does not drop it from the monitor.
		assertTrue(failing.get() >= 2);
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
				// Counts 1 to 5 and returns false on the fifth run, so exactly five evaluations
				// occur. At 100 ms each they take about 500 ms, well within the 1.5-second wait.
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
		// With both tasks stopped, the monitor reports itself inactive.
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
		// The flag is read right after dispatch, so the check also expects dispatch to wait until
		// the task has finished.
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
		// A task built with no arguments runs on the calling test thread, recording 1.
		assertEquals(1, here.get());
		try
		{
			new CLSTask(true, true)
			{
				@Override
				public void runTask()
				{
					throw new IllegalStateException("on the EDT");
				}
			}.run();
			fail("a blocking EDT task with logging off re-throws");
		}
		catch (IllegalStateException expected)
		{
		}
	}
}
