package com.calrolia.util;

/**
 * Monitoring task to be refreshed at specified intervals.
 * 
 *
 */
public abstract class CLSMonitoringTask
{
	private final String name;
	/** Maximum interval of time to wait (in milliseconds) to refresh. */
	private final long interval;
	public CLSMonitoringTask(String name, long interval)
	{
		this.name = name;
		this.interval = interval;
	}
	public String getName()
	{
		return this.name;
	}
	/** How often do we need to update in milliseconds? */
	public long getMonitorInterval()
	{
		return this.interval;
	}
	/** How many milliseconds remain before we should be ready to be refreshed again? */
	long getTimeRemaining(long lastUpdateTime)
	{
		// 0 means never updated, which yields the full interval.
		if(lastUpdateTime == 0)
			return interval;
		else
			return Math.max(interval - (System.currentTimeMillis() - lastUpdateTime), 0L);
	}
	public boolean isReady(long lastUpdateTime)
	{
		return getTimeRemaining(lastUpdateTime) <= 0L;
	}
	/** @return True if the given monitor should continue monitoring. */
	boolean refresh(CLSMonitor monitor) throws CLSMonitor.MonitorException
	{
		try
		{
			return evaluate();
		}
		catch(Exception e)
		{
			throw new CLSMonitor.MonitorException(monitor, this, e, "Error evaluating monitor " + getName());
		}
	}
	/** @return True if this task should continue to live afterwards. */
	public abstract boolean evaluate() throws Exception;
	/** @return Hash code for this task. */
	@Override
	public int hashCode()
	{
		// For example, an interval of 1000 contributes 4000, and only the low 32 bits are kept.
		// Since equals is identity, equal tasks always share a hash.
		if(name == null)
			return (int)(interval << 2);
		else
			return name.hashCode() ^ (int)(interval << 2);
	}
	/** @return String-describeable version. */
	@Override
	public String toString()
	{
		return "MonitoringTask[" + getName() + "]";
	}
	/** @return True if an object equals this one. */
	@Override
	public boolean equals(Object obj)
	{
		// Identity equality: two tasks with the same name and interval stay distinct entries in
		// sets and maps.
		if(obj == null || !(obj instanceof CLSMonitoringTask))
			return false;
		else
			return obj == this;//only the same task may be equal
	}
}
