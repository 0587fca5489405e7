package com.calrolia.util;

import com.calrolia.logging.CLSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Root of a monitoring based on a timer: tasks are accumulated and evalutated
 * when the timer is expired according to each task's update frequency.
 * 
 *
 */
public class CLSMonitor
	extends TimerTask
{
	private CLSLog log;
	private final Set<CLSMonitoringTask> tasks = new HashSet<CLSMonitoringTask>();
	/**
	 * A false result marks a task as retired, and run() skips it from then on.
	 */
	private final Map<CLSMonitoringTask, Boolean> lastEvaluation = new HashMap<CLSMonitoringTask, Boolean>();
	private final Map<CLSMonitoringTask, Long> lastEvaluationTime = new HashMap<CLSMonitoringTask, Long>();
	private final Timer updateTimer = new Timer();
	private TimerTask pendingUpdate; //the one scheduled evaluation of this monitor
	private long lastUpdateTime;
	public CLSMonitor(CLSLog log)
	{
		this.log = log;
	}
	public CLSMonitor()
	{
		this(null);
	}
	public CLSLog getLog()
	{
		return this.log;
	}
	public void setLog(CLSLog log)
	{
		this.log = log;
	}
	public Set<CLSMonitoringTask> getTasks()
	{
		return Collections.unmodifiableSet(tasks);
	}
	/**
	 * Adds a task and evaluates the tasks that are due at once; from then on the task is evaluated
	 * about every getMonitorInterval() ms until it returns false.
	 */
	public void addTask(CLSMonitoringTask task)
	{
		synchronized(tasks)
		{
			tasks.add(task);
		}
		schedule(0);
	}
	/**
	 * Replaces the scheduled evaluation: a TimerTask runs only once, so each evaluation is a new
	 * one that calls run().
	 */
	private synchronized void schedule(long delay)
	{
		if(pendingUpdate != null)
			pendingUpdate.cancel();
		pendingUpdate = new TimerTask()
		{
			@Override
			public void run()
			{
				CLSMonitor.this.run();
			}
		};
		updateTimer.schedule(pendingUpdate, delay);
	}
	//returns the tasks ordered by the time remaining until their next evaluation
	private LinkedList<CLSMonitoringTask> getOrderedTasks()
	{
		LinkedList<CLSMonitoringTask> result;
		synchronized(tasks)
		{
			// Works on a snapshot so the set is not iterated while it is being read elsewhere.
			CLSMonitoringTask[] tasksArray = tasks.toArray(new CLSMonitoringTask[tasks.size()]);
			result = new LinkedList<CLSMonitoringTask>();
			// Buckets tasks by remaining milliseconds. Within one bucket, order follows set
			// iteration.
			Map<Long, List<CLSMonitoringTask>> remaining = new HashMap<Long, List<CLSMonitoringTask>>();
			for(CLSMonitoringTask task: tasksArray)
			{
				Long lastUpdated = lastEvaluationTime.get(task);
				long remainder = (lastUpdated == null ? task.getMonitorInterval() : task.getTimeRemaining(lastUpdated.longValue()));
				List<CLSMonitoringTask> remainingTasks = remaining.get(remainder);
				if(remainingTasks == null)
				{
					remainingTasks = new ArrayList<CLSMonitoringTask>();
					remaining.put( remainder, remainingTasks );
				}
				remainingTasks.add(task);
			}
			List<Long> remainingTimes = new ArrayList<Long>();
			remainingTimes.addAll(remaining.keySet());
			Collections.sort(remainingTimes);
			for(Long time: remainingTimes)
			{
				long remainder = time.longValue();
				List<CLSMonitoringTask> remainingTasks = remaining.get(remainder);
				for(CLSMonitoringTask task: remainingTasks)
					result.addLast(task);
			}
		}
		return result;
	}
	public boolean isActive()
	{
		synchronized(tasks)
		{
			for(CLSMonitoringTask task: tasks)
			{
				Boolean lastEval = lastEvaluation.get(task);
				if(lastEval == null)
				{
					if(log != null)
						log.logWarn("Unable to resolve last evaluation for monitor (" + task.getName() + ") when checking if monitor is active");
					continue;
				}
				else if(lastEval.booleanValue())
					return true;
			}
		}
		return false;
	}
	/**
	 * Evaluate all tasks.
	 * @note Do not invoke this manually !!!
	 */
	@Override
	public void run()
	{
		LinkedList<CLSMonitoringTask> queue = getOrderedTasks();
		// lastUpdateTime is recorded after ordering and before any task runs.
		lastUpdateTime = System.currentTimeMillis();
		while(!queue.isEmpty())
		{
			CLSMonitoringTask task = queue.getFirst();
			Long lastEvalTime = lastEvaluationTime.get(task);
			Boolean lastEval = lastEvaluation.get(task);
			// Stops at the first task that is not ready, since the tasks after it had at least
			// as much time remaining when the list was ordered. A task never evaluated counts
			// as ready.
			if(lastEvalTime != null && !task.isReady(lastEvalTime))
				break;//task is not ready yet
			queue.removeFirst();
			// A task that returned false earlier is dropped from the queue and never evaluated
			// again.
			if(lastEval != null && !lastEval.booleanValue())
				continue;
			try
			{
				boolean bResult = task.refresh(this);
				if(log != null)
					log.logDiag("Evaluated monitoring task [" + task.getName() + "] := " + bResult);
				lastEvaluation.put(task, bResult);
			}
			catch(MonitorException me)
			{
				if(log != null)
				{
					if(me.getTask() != null)
						log.logError(me, "Error evaluating monitor[" + me.getTask().getName() + "]");
					else
						log.logError(me, "Error evaluating monitoring task");
				}
			}
			// A task that threw is evaluated again after its interval, and the others go on.
			lastEvaluationTime.put(task, System.currentTimeMillis());
		}
		// The next delay is the smallest time remaining over every task still monitored; a task
		// that is due now is evaluated at once.
		queue = getOrderedTasks();
		queue.removeIf(retired -> Boolean.FALSE.equals(lastEvaluation.get(retired)));
		if(queue.isEmpty())
			return;//every task retired: nothing left to monitor
		schedule(queue.getFirst().getTimeRemaining(lastEvaluationTime.getOrDefault(queue.getFirst(), 0L)));
	}
	/**
	 * Carries the monitor and the failing task. The task may be null.
	 */
	public static class MonitorException
		extends Exception
	{
		public final CLSMonitor monitor;
		public final CLSMonitoringTask task;
		public MonitorException(CLSMonitor monitor, CLSMonitoringTask task, Throwable cause, String message)
		{
			super(message, cause);
			this.monitor = monitor;
			this.task = task;
		}
		public MonitorException(CLSMonitor monitor, CLSMonitoringTask task, Throwable cause)
		{
			super(cause);
			this.monitor = monitor;
			this.task = task;
		}
		public MonitorException(CLSMonitor monitor, CLSMonitoringTask task, String message)
		{
			super(message);
			this.monitor = monitor;
			this.task = task;
		}
		public MonitorException(CLSMonitor monitor, CLSMonitoringTask task)
		{
			this.monitor = monitor;
			this.task = task;
		}
		public CLSMonitor getMonitor()
		{
			return this.monitor;
		}
		public CLSMonitoringTask getTask()
		{
			return this.task;
		}
	}
}
