/*
 * Runs one external command through Apache Commons Exec, collects its standard output and error as
 * lines in memory and feeds it lines of input through a pipe. The command line, substitutions,
 * environment, working directory and success codes are set before start. start hands the command
 * to the executor without waiting. The executor's launch override stores the child Process and
 * replays lines queued by writeLine, and its result handler calls processCompleted, which clears
 * bRunning and wakes waiters. Callers then use waitForTermination, readLine, readErrorLine and
 * getExitCode, which share this object's monitor, while most static helpers build, run, wait for
 * and destroy a process in one call.
 */
package com.calrolia;

import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.InputStreamPumper;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.StreamPumper;
import org.apache.commons.exec.environment.DefaultProcessingEnvironment;

public class CLSProcess 
{
	public static final long 					PROCESS_INTERRUPT_TIMEOUT = 1000;
	
	/**
	 * Shared by every instance; loadDefaultEnv merges its getProcEnvironment result into each new
	 * env map.
	 */
	private static final DefaultProcessingEnvironment currentEnv = new DefaultProcessingEnvironment();
	
	/**
	 * Static and null until setLog is called; every logging call in this class checks for null
	 * first, so without a logger errors are dropped silently.
	 */
	private static CLSLog						log = null;
	/**
	 * One per instance; its launch override writes the child Process into proc and calls
	 * processStarted.
	 */
	private final CLSProcessExecutor			executor = new CLSProcessExecutor();
	
	/**
	 * A volatile variable.  Thread-safe.
	 */
	private volatile Process					proc = null;
	
	/**
	 * A non-volatile variable.  Not thread safe.
	 */
	private boolean								bStarted = false;						// Set only to true within a thread-safe method, otherwise it must be protected by the object lock.
	
	/**
	 * A non-volatile variable.  Thread safe.
	 */
	private boolean								bRunning = false;						// Set only in thread-safe methods, or where it is protected by the object lock.
	
	/**
	 * A non-volatile variable.  Thread safe.
	 */
	private boolean								bInterrupted = false;					// Set only in thread-safe methods, or where it is protected by the object lock.
	/**
	 * Holds the value given to processCompleted, or 1 after processInterrupted; getExitCode
	 * returns it only once bStarted is set and bRunning is clear.
	 */
	private int									exitCode = 0;
	
	/**
	 * Cannot be modified once process has started.
	 */
	private CommandLine							cmd;
	/**
	 * Given to cmd as its substitution map by each public constructor; substitute adds entries to
	 * it.
	 */
	private final Map<String,String>			substitutions = new HashMap<String,String>();
	
	/**
	 * Starts with the system and current process environment, then setEnvironment or the copying
	 * constructor add or replace entries; the whole map is passed to the executor at start.
	 */
	private final Map<String,String>			env = new HashMap<String,String>();
	/**
	 * Built anew in startInternal, which decides which collectors and input source the child's
	 * streams use.
	 */
	private PumpStreamHandler					streamHandler;							// Set only once before process launches, thereafter is thread-safe.
	/**
	 * Filled from the front by the stdout collector on a pump thread and drained by readLine; both
	 * sides lock the list itself.
	 */
	private final LinkedList<String>			outputLines = new LinkedList<String>();
	/**
	 * Filled by the stderr collector and drained by readErrorLine, locking the list itself.
	 */
	private final LinkedList<String>			errorLines = new LinkedList<String>();
	private final LinkedList<String>			writeBuffer = new LinkedList<String>();	// Contains buffered data, which will be processed once process has started producing an input stream, signaled by processStarted.
	/**
	 * Write end of a pipe connected to inStream in the private constructor; inputWriter writes
	 * into it and the input pump forwards inStream to the child's stdin.
	 */
	private PipedOutputStream 					inputBuf = null;
	private PrintWriter							inputWriter = null;
	/**
	 * Notified by processStarted once buffered input has been written to the child.
	 */
	private final Object						startupNotifier = new Object();
	
	private LogOutputStream 					outStream = null;
	private LogOutputStream 					errStream = null;
	/**
	 * Read end of the input pipe; given to PumpStreamHandler as the child's input source unless
	 * stderr is redirected.
	 */
	private PipedInputStream 					inStream = null;
	
	/**
	 * args[0] is the executable and any further elements are added as arguments with
	 * handleQuoting; null or empty args throws.
	 */
	public CLSProcess(String[] args, boolean handleQuoting) throws IllegalArgumentException
	{
		this();
		
		// Build command line for execution.
		if ((args == null) || (args.length == 0))
			throw new IllegalArgumentException("Cannot construct process with no arguments or executable");
		
		cmd = new CommandLine(args[0]);
		cmd.setSubstitutionMap(substitutions);
		
		// Guarded because addArguments rejects an offset at or past the array length, which a
		// one-element array would hit.
		if (args.length > 1)
		{
			addArguments(args, 1, handleQuoting);
		}
	}
	
	/**
	 * Builds a command line from the File with no arguments.
	 */
	public CLSProcess(File executable)
	{
		this();
			
		cmd = new CommandLine(executable);
		cmd.setSubstitutionMap(substitutions);
	}
	
	/**
	 * Copies the executable, arguments and substitutions of src; env is loaded from the defaults
	 * as for any new process and then also takes src.env, overriding on equal names, only when
	 * bInheritEnv is set. Streams, state and exit code start fresh.
	 */
	public CLSProcess(CLSProcess src, boolean bInheritEnv)
	{
		this();
		
		// Keeps the executable as a File when src's was one, so both command lines are built the
		// same way.
		if (src.cmd.isFile())
			cmd = new CommandLine(new File(src.cmd.getExecutable()));
		else
			cmd = new CommandLine(src.cmd.getExecutable());
		// Arguments from src are added with quote handling off.
		cmd.addArguments(src.getArguments(), false);
		substitutions.putAll(src.substitutions);
		cmd.setSubstitutionMap(substitutions);
		
		if (bInheritEnv)
			env.putAll(src.env);
	}
	
	/**
	 * Cuts what is written to it into lines and adds each whole line to lines, under its monitor.
	 */
	private static LogOutputStream lineCollector(final LinkedList<String> lines)
	{
		return new LogOutputStream() 
		{
			@Override
			protected void processLine(String line, int level) 
			{
				synchronized(lines)
				{
					lines.addLast(line);
				}
			}
		};
	}
	
	/**
	 * Shared setup for every public constructor: loads the environment, builds the stdout and
	 * stderr line collectors and connects the input pipe. A failed connect is only logged.
	 */
	private CLSProcess()
	{		
		loadDefaultEnv();
		
		outStream = lineCollector(outputLines);
		errStream = lineCollector(errorLines);
		
		inStream = new PipedInputStream();
        inputBuf = new PipedOutputStream();
        try
        {
			inputBuf.connect(inStream);
        }
        catch (IOException ioe)
        {
        	if (log!=null) log.logError(ioe, "Unable to open piped input stream: " + ioe.getMessage());
        }
        // inputWriter is the only writer to the pipe; writeLine and execAndWait use it.
        inputWriter = new PrintWriter(inputBuf);
	}
	
	/**
	 * Loads the system environment and the current process environment.
	 */
	private void loadDefaultEnv()
	{
		// System variables go in first so that entries from the current process environment, added
		// next, win on duplicate names.
		env.putAll(System.getenv());
		
		try
		{
			env.putAll(currentEnv.getProcEnvironment());
		}
		catch (IOException ioe)
		{
			if (log != null) 
				log.logError(ioe, "Unable to determine process' environmental variables: " + ioe.getMessage());
		}
	}
	
	/**
	 * Sets the logger used by every instance and the static helpers; null turns logging off.
	 */
	public synchronized static void setLog(CLSLog logger)
	{
		log = logger;
	}
	
	/**
	 * Throws IllegalStateException once start has run; returns this for chaining.
	 */
	public CLSProcess addArgument(String arg, boolean bHandleQuoting) throws IllegalStateException
	{
		if (bStarted)
			throw new IllegalStateException("Cannot modify arguments after starting process");
		
		cmd.addArgument(arg, bHandleQuoting);
		
		return this;
	}
	
	public CLSProcess addArgument(String arg) throws IllegalStateException
	{
		return addArgument(arg, true);
	}

	/**
	 * Adds args from offset to the end in order. Throws if started, if args is null or if offset
	 * is not below args.length, so an empty array throws even at offset 0.
	 */
	public CLSProcess addArguments(String[] args, int offset, boolean handleQuoting) 
									throws IllegalArgumentException, 
											IllegalStateException
	{		
		if (bStarted)
			throw new IllegalStateException("Cannot modify arguments after starting process");
		
		// Add arguments.
		if (args == null)
			throw new IllegalArgumentException("Cannot add null args array to command line of process");
		
		if (offset >= args.length)
			throw new IllegalArgumentException("Cannot start at index '" + offset + "' when adding only " + args.length + " arguments");
		
		for (int i = offset; i < args.length; i++)
			cmd.addArgument(args[i], handleQuoting);
		
		return this;
	}
	
	/**
	 * Adds every element with quote handling; an empty array throws.
	 */
	public CLSProcess addArguments(String[] args) 
			throws IllegalArgumentException, 
					IllegalStateException
	{
		return addArguments(args, 0, true);
	}
	
	/**
	 * Without bOverwrite, a name already present throws with the current value in the message;
	 * with it, the value is replaced.
	 */
	public CLSProcess substitute(String varName, String varValue, boolean bOverwrite) throws IllegalArgumentException
	{
		if (!bOverwrite && 
				substitutions.containsKey(varName))
			throw new IllegalArgumentException("Cannot substitute variable '" + varName + "' because it has already been substituted with the value: '" + substitutions.get(varName) + "'");
		
		substitutions.put(varName, varValue);
		
		return this;
	}
	
	public CLSProcess substitute(String varName, String varValue) throws IllegalArgumentException
	{
		return substitute(varName, varValue, false);
	}
	
	/**
	 * Returns the field itself, not a copy, so the caller's edits change the map cmd was given;
	 * after start it throws.
	 */
	public Map<String,String> getSubstitutions()
	{
		if (bStarted)
			throw new IllegalStateException("You cannot get the substitution map after the process has been started");
		
		return substitutions;
	}
	
	public String[] getArguments()
	{
		return cmd.getArguments();
	}
	
	public String getCommandLine()
	{
		return cmd.toString();
	}
	
	/**
	 * Returns the env map itself, raw-typed; entries changed through it before start reach the
	 * child.
	 */
	public Map getEnvironment()
	{
		return env;
	}
	
	/**
	 * Adds or replaces one variable; the map is read when startInternal passes it to the executor.
	 */
	public CLSProcess setEnvironment(String name, String value)
	{
		env.put(name, value);
		return this;
	}
	
	/**
	 * Called from the executor's result handler when the child exits or fails; it needs this
	 * object's lock, so it waits while startInternal still holds it, then wakes threads blocked in
	 * waitForTermination.
	 */
	protected synchronized void processCompleted(int exitCode, Throwable error)
	{
		this.exitCode = exitCode;
		bRunning = false;
		notifyAll();
	}
	
	/**
	 * Starts with separate stdout and stderr collectors and the input pipe attached.
	 */
	public CLSProcess start() throws IllegalStateException, IOException
	{
		return startInternal(false);
	}
	
	/**
	 * With redirectErrToOut, stderr is cut into lines by a collector of its own that adds each whole
	 * line to outputLines, and no input stream is given, so the child's stdin is closed.
	 */
	private synchronized CLSProcess startInternal(boolean redirectErrToOut) throws IllegalStateException, IOException
	{
		try
		{
			// The redirect case uses a second collector over outputLines rather than outStream
			// itself, so partial lines from the two streams are buffered apart and never joined
			// into one line.
			if (redirectErrToOut)
				streamHandler = new PumpStreamHandler(outStream, lineCollector(outputLines));
			else
				streamHandler = new PumpStreamHandler(outStream, errStream, inStream);

			// The executor attaches this handler to the child's streams when it launches.
			executor.setStreamHandler(streamHandler);

			// Set before execute so that from here on argument changes are refused and writeLine
			// sends to the pipe instead of writeBuffer.
			bStarted = true;
			// With a result handler, execute returns without waiting for the child; its end is
			// reported through processCompleted.
			executor.execute(cmd, env,
					new ExecuteResultHandler()
					{

						@Override
						public void onProcessComplete(int exitValue) 
						{
							processCompleted(exitValue, null);
						}

						@Override
						public void onProcessFailed(ExecuteException e) 
						{
							processCompleted(e.getExitValue(), e);				
						}
					});
				// Set while this object's lock is still held, so processCompleted, which also
				// takes the lock, cannot clear bRunning before this line.
				bRunning = true;
		}
		catch (ExecuteException ee)
		{
			// The error is only logged and this is returned; bStarted stays set and bRunning
			// clear, so the process reads as finished.
			if (log!=null) log.logError(ee, "Failed to execute process");
		}
		
		return this;
	}
	
	/**
	 * Returns 1 when the wait was interrupted, the timeout passed (the process is then destroyed)
	 * or an IOException occurred. A timeout of zero or less waits without limit.
	 */
	public int execute(long timeout)
	{
		try
		{
			start();
			
			// waitForTermination returns true both when woken and when the timeout passes, so
			// isRunning is what tells a timeout apart.
			if (!waitForTermination(timeout) || isRunning())
			{
				destroy();
				return 1;
			}
			
			return getExitCode();
		}
		catch (IOException ioe)
		{
			if (log != null)
				log.logError(ioe, "IOException while executing process: " + ioe.getMessage());
			
			return 1;
		}
	}
	
	public synchronized boolean isRunning()
	{
		return bRunning;
	}
	
	/**
	 * Returns true when there is nothing to stop or the Process was destroyed. proc is cleared so
	 * a later call does not destroy it again, and bRunning is cleared without waiting for the
	 * child to exit.
	 */
	public synchronized boolean destroy()
	{
		// Terminate the given process. An interrupted wait marks it ended while it may still run.
		if (!bRunning && !bInterrupted)
			return true;

		try
		{
			if (proc != null)
			{
				proc.destroy();
				proc = null;
			}
			bRunning = false;

			return true;
		}
		catch (Exception e)
		{
			if (log!=null) log.logError(e, "Unable to destroy process");
		}
		
		return false;
	}
	
	/**
	 * True if the thread waiting for this process was interrupted.
	 */
	public synchronized boolean isInterrupted()
	{
		return bInterrupted;
	}
	
	/**
	 * Throws IllegalStateException, after logging, before start or while bRunning is set;
	 * otherwise returns the value stored by processCompleted or processInterrupted.
	 */
	public synchronized int getExitCode() throws IllegalStateException
	{
		if (!bStarted || bRunning)
		{
			if (log!=null) log.logError(new Throwable("Premature attempt to retrieve return code"), "Cannot return exit code because process has not yet finished running");

			throw new IllegalStateException("Cannot get exit code before process has finished running");
		}
		
		return exitCode;
	}
	
	/**
	 * Before start, lines are queued in writeBuffer for processStarted. While running they go
	 * through inputWriter into the pipe, and write failures are ignored. After the process has
	 * finished it throws.
	 */
	public synchronized void writeLine(String line) throws IllegalStateException
	{
		if (bStarted)	// Started
		{
			if (!bRunning)	// Finished
			{
				if (log!=null) log.logError("Cannot write to process after finished execution: " + line);
				throw new IllegalStateException("Cannot write to process input stream after it has finished execution");
			}
			else
			{
				try
				{
					// println adds the platform line separator and flush pushes the line into the
					// pipe at once, so the input pump can forward it.
					inputWriter.println(line);
					inputWriter.flush();
				}
				catch (Throwable t)
				{
				}
			}
		}
		else
			writeBuffer.addLast(line);
	}
	
	/**
	 * Never blocks waiting for output: it returns the oldest queued stdout line, or null. A null
	 * means the output is exhausted only when isRunning is also false. Before start it logs and
	 * returns null.
	 */
	public synchronized String readLine()
	{
		if (bStarted)
		{
			synchronized(outputLines)
			{
				if (!outputLines.isEmpty())
					return outputLines.removeFirst();
				
				if (!bRunning)
					return null;
			}
		}
		
		if (log!=null) log.logError(new Throwable("Cannot read output from unstarted process"), "Returning a null output line because process has not yet started");
		return null;
	}
	
	/**
	 * Same rules as readLine over errorLines, without taking this object's lock; with
	 * redirectErrToOut nothing is ever added here.
	 */
	public String readErrorLine()
	{
		if (bStarted)
		{
			synchronized(errorLines)
			{
				if (!errorLines.isEmpty())
					return errorLines.removeFirst();

				if (!bRunning)
					return null;
			}
		}
		
		if (log!=null) log.logError(new Throwable("(Debug) Cannot read error output from unstarted process"), "Returning a null error output line because process has not yet started");
		return null;
	}
	
	/**
	 * Blocks in wait on this object until processCompleted's notifyAll, the timeout in
	 * milliseconds (zero or less meaning none) or an interrupt. Returns false only on interrupt or
	 * a monitor error; a timeout also returns true. An interrupt marks the process ended with exit
	 * code 1 through processInterrupted. Throws before start.
	 */
	public synchronized boolean waitForTermination(long timeout) throws IllegalStateException
	{
		if (!bStarted)
			throw new IllegalStateException("Cannot wait for process to finish execution before it has started");
		
		if (!bRunning)
			return !bInterrupted;	// May have already finished execution, so no need to wait.
		
		try
		{
			if ((timeout == 0) || (timeout < 0))
				wait();
			else
				wait(timeout);
			
			return true;
		}
		catch (InterruptedException ie)
		{
			if (log!=null) log.logError(ie, "Thread was interrupted while waiting for process");
			processInterrupted(ie);
			return false;
		}
		catch (IllegalMonitorStateException imse)
		{
			if (log!=null) log.logError(imse, "Unable to wait for process, monitor state error");
			return false;
		}
		finally
		{
			// Because we're throwing exceptions around the place, clear the thread's interrupted flags.
			Thread.interrupted();
		}
		
	}
	
	/**
	 * Blocks without limit until the process completes or the waiting thread is interrupted,
	 * returning at once if not started or already finished; returns this for chaining.
	 */
	public CLSProcess whileRunning()
	{
		if (!isRunning() || !bStarted)
			return this;
		
		waitForTermination(0);
		
		return this;
	}
	
	/**
	 * Ends the process as seen by this object: exit code 1, bRunning cleared, and bInterrupted
	 * set, which makes destroy still try to kill the child.
	 */
	protected synchronized void processInterrupted(InterruptedException exception)
	{
		exitCode = 1;
		bRunning = false;
		bInterrupted = true;
	}
	
	/**
	 * Runs from the executor's launch override right after the child starts: writes every line
	 * queued in writeBuffer, in order, straight to the child's stdin, then notifies
	 * startupNotifier. Does nothing while proc is null.
	 */
	protected synchronized void processStarted()
	{
		if (proc != null)
		{
			// The PrintStream is flushed but not closed, leaving the child's stdin open for the
			// input pump.
			BufferedOutputStream out = new BufferedOutputStream(proc.getOutputStream());
			PrintStream ps = new PrintStream(out);
			
			while (!writeBuffer.isEmpty())
			{
				String line = writeBuffer.removeFirst();
			
				ps.println(line);
			}
			ps.flush();
			
			synchronized(startupNotifier)
			{
				startupNotifier.notifyAll();
			}
		}
	}
	
	public File getWorkingDirectory()
	{
		return executor.getWorkingDirectory();
	}
	
	/**
	 * Read by the executor at launch, so a change after start has no effect on the running child.
	 */
	public void setWorkingDirectory(File workingDir)
	{
		executor.setWorkingDirectory(workingDir);
	}
	
	/**
	 * Makes the executor treat the given exit values as success, always including 0: an empty
	 * array becomes {0}, and an array without 0 gets 0 put first. Example: (3, 5) becomes {0, 3,
	 * 5}; (0, 3) is kept as given. Other exit values go to onProcessFailed, which still stores
	 * them as exitCode.
	 */
	public void setSuccessCodes(int... exitCodes)
	{
		if (exitCodes.length != 0)
		{
			// Ensure that this always has zero defaulted in, for success.
			boolean bHasZero = false;
			for (int i = 0; i < exitCodes.length; i++)
				if (exitCodes[i] == 0)
				{
					bHasZero = true;
					break;
				}

			if (!bHasZero)
			{
				// Rebuild the array to have zero, for success.
				int[] ec = new int[exitCodes.length + 1];
				ec[0] = 0;
				System.arraycopy(exitCodes, 0, ec, 1, exitCodes.length);
				exitCodes = ec;
			}
		}
		else
			exitCodes = new int[] { 0 };

		executor.setExitValues(exitCodes);
	}

	/**
	 * Executor whose launch records the child in the enclosing object's proc, so destroy can kill
	 * it, and replays buffered input through processStarted.
	 */
	private class CLSProcessExecutor extends DefaultExecutor
	{

		public CLSProcessExecutor()
		{
			super();
		}

		@Override
		protected Process launch(CommandLine cmd, Map env, File dir) throws IOException 
		{
			proc = super.launch(cmd, env, dir);

			// A null Process is only logged; proc stays null and processStarted is skipped.
			if (proc != null)
				processStarted();
			else if (log != null)
				log.logError("Unable to launch process, cmd: " + cmd);

			return proc;
		}
	}

	/**
	 * Connects the child's three streams: one daemon thread pumps its stdout into out, one its
	 * stderr into err, and one the in stream into its stdin. The set methods create the threads,
	 * start runs them, and stop joins them and flushes the sinks.
	 */
	public class PumpStreamHandler implements ExecuteStreamHandler 
	{
		private Thread									outputThread;
		private Thread									errorThread;
		private Thread									inputThread;

		private final OutputStream						out;
		private final OutputStream						err;
		private final InputStream						in;

		private InputStreamPumper					inputPumper;

		public PumpStreamHandler(final OutputStream out, final OutputStream err, final InputStream input) 
		{
			this.out = out;
			this.err = err;
			this.in = input;
		}

		/**
		 * No input source, so setProcessInputStream closes the child's stdin.
		 */
		public PumpStreamHandler(OutputStream out, OutputStream err) 
		{
			this(out, err, null);
		}

		/**
		 * Both streams share one sink, which stop then flushes once.
		 */
		public PumpStreamHandler(OutputStream outAndErr) 
		{
			this(outAndErr, outAndErr);
		}

		public PumpStreamHandler() 
		{
			this(System.out, System.err);
		}

		public void setProcessOutputStream(InputStream is)
		{
			if (out != null)
				createProcessOutputPump(is, out);
		}

		public void setProcessErrorStream(InputStream is) 
		{
			if (err != null)
				createProcessErrorPump(is, err);
		}

		/**
		 * With System.in as source, an InputStreamPumper is kept so stop can end it; any other
		 * source gets a plain pump. With no source, the child's stdin is closed at once so it
		 * reads end of input.
		 */
		public void setProcessInputStream(OutputStream os) 
		{
			if (in != null) 
			{
				if (in == System.in)
				{
					inputThread = createSystemInPump(in, os);
				}
				else 
				{
					// closeWhenExhausted closes the child's stdin when the pipe reaches its end.
					// The auto-flushing PrintStream passes each pumped write on to the child at once.
					inputThread = createPump(in, new PrintStream(os, true), true);
				}
			} 
			else 
			{
				try 
				{
					os.close();
				} 
				catch (IOException e) 
				{
					// ignore
				}
			}
		}

		/**
		 * Starts only the threads the set methods created.
		 */
		public void start() 
		{
			if (outputThread != null)
				outputThread.start();

			if (errorThread != null)
				errorThread.start();

			if (inputThread != null)
				inputThread.start();
		}

		/**
		 * Joins the stdout and stderr pumps so their output has reached the collectors, then ends
		 * the input pump and flushes the sinks. An interrupted join leaves that thread field set.
		 */
		public void stop() 
		{
			if (outputThread != null) 
			{
				try 
				{
					outputThread.join();
					outputThread = null;
				} 
				catch (InterruptedException e) 
				{
					// ignore
				}
			}

			if (errorThread != null) 
			{
				try 
				{
					errorThread.join();
					errorThread = null;
				} 
				catch (InterruptedException e) 
				{
					// ignore
				}
			}

			if (inputPumper != null)
				inputPumper.stopProcessing();

			if (inputThread != null)
			{
				try
				{
					synchronized(writeBuffer)
					{
						// If the system.in pump is not returning anything, and we're done, just close it.
						if (writeBuffer.isEmpty() && inputThread.isAlive())
							inputThread.interrupt();
					}

					inputThread.join();
					inputThread = null;
				}
				catch (InterruptedException e) 
				{
					// ignore
				}
			}

			// Skipped when both streams share one sink, which is flushed below.
			if ((err != null) && (err != out)) 
			{
				try 
				{
					err.flush();
				} 
				catch (IOException e) 
				{
					// ignore
				}
			}

			if (out != null) 
			{
				try 
				{
					out.flush();
				} 
				catch (IOException e) 
				{
					// ignore
				}
			}
		}

		protected OutputStream getErr() 
		{
			return err;
		}

		protected OutputStream getOut() 
		{
			return out;
		}

		protected void createProcessOutputPump(InputStream is,	OutputStream os) 
		{
			outputThread = createPump(is, os);
		}

		protected void createProcessErrorPump(InputStream is,	OutputStream os) 
		{
			errorThread = createPump(is, os);
		}

		protected Thread createPump(InputStream is, OutputStream os) 
		{
			return createPump(is, os, false);
		}

		/**
		 * Pump threads are daemons, so an unfinished pump does not keep the JVM running;
		 * closeWhenExhausted makes the pumper close os once is ends.
		 */
		protected Thread createPump(InputStream is, OutputStream os, boolean closeWhenExhausted) 
		{
			final Thread result = new Thread(new StreamPumper(is, os, closeWhenExhausted));
			result.setDaemon(true);

			return result;
		}

		/**
		 * Keeps the pumper in inputPumper so stop can call stopProcessing on it.
		 */
		private Thread createSystemInPump(InputStream is, OutputStream os) 
		{
			inputPumper = new InputStreamPumper(is, os);
			final Thread result = new Thread(inputPumper);
			result.setDaemon(true);
			return result;
		}
	}
	
    /**
     * Interrupting a thread blocked in waitForTermination makes that wait return false and marks
     * the process interrupted.
     */
    public class InterruptTimerTask extends TimerTask
    // Used to interrupt execution of another thread.  Spawned off by a separate timing thread.
    {
        private final Thread		interruptThread;
        
        public InterruptTimerTask(Thread t)
        {
            interruptThread = t;
        }
        
        @Override
        public void run()
        {
            // A null thread is ignored and any failure from interrupt is swallowed.
            if (interruptThread!=null)
            {
                try
                {
                	if (log != null) log.logDiag("Interrupting thread: " + interruptThread);
                    interruptThread.interrupt();
                }
                catch (Throwable t)
                {
                }
            }
        }
    }
    
    /**
     * Builds with quote handling, adds the success codes with 0 always included, and starts
     * without waiting; the caller then waits, reads and destroys.
     */
    public static CLSProcess execute(String[] args, int... additionalSuccessCodes) throws IllegalArgumentException, IOException
	{
		CLSProcess proc = new CLSProcess(args, true);
		proc.setSuccessCodes(additionalSuccessCodes);
		return proc.start();
	}
    
	/**
	 * No time limit, separate stderr and quote handling; output receives the stdout lines.
	 */
	public static int tryExecAndWait(String[] args, List<String> output, int... additionalSuccessCodes)
	{
		return tryExecAndWait2(args, output, false, true, additionalSuccessCodes);
	}
	
	/**
	 * Waits without a time limit. Construction or start failures are logged and give 1, the same
	 * value a real exit code of 1 gives.
	 */
	public static int tryExecAndWait2(String[] args, List<String> output, boolean redirectErrToOut, boolean handleQuoting, int... additionalSuccessCodes)
	{
		try
		{
			return execAndWait(args, 0, null, null, output,
					redirectErrToOut, handleQuoting, additionalSuccessCodes);
		}
		catch (IllegalArgumentException | IOException e)
		{
			if (log != null) 
				log.logError(e, "Unable to execute process: " + CLSStringUtils.join(args, " "));

			return 1;
		}
	}
	
	/**
	 * Runs command as username through su, as su - username [-s shell] -c command, leaving out -s
	 * when shell is null or empty. Quote handling is off, so command is passed as one argument as
	 * given. Only exit code 0 counts as success.
	 */
	public static int execSuCommand(String command, String username, String shell, List<String> output, boolean redirectErrToOut)
	{
		List<String> suCommand = new ArrayList<>();
		
		suCommand.add("/bin/su");
		suCommand.add("-");
		suCommand.add(username);
		
		if (shell != null && !shell.isEmpty())
		{
			suCommand.add("-s");
			suCommand.add(shell);
		}
		
		suCommand.add("-c");
		suCommand.add(command);
		
		return tryExecAndWait2(suCommand.toArray(new String[0]), output, redirectErrToOut, false);
	}
	
	/**
	 * Keeps only stdout lines whose trimmed text contains grepValue; otherwise like the other
	 * tryExecAndWait.
	 */
	public static int tryExecAndWait(String[] args, String grepValue, List<String> output, int... additionalSuccessCodes)
	{
		try
		{
			return execAndWait(args, 0, null, grepValue, output,
					false, true, additionalSuccessCodes);
		}
		catch (IllegalArgumentException | IOException e)
		{
			if (log != null) 
				log.logError(e, "Unable to execute process: " + CLSStringUtils.join(args, " "));

			return 1;
		}
	}
	
	/**
	 * Reads all stdout with no prefix filter.
	 */
	public static String tryExecAndRead(String[] args, long timeout, int... additionalSuccessCodes)
	{
		return tryExecAndRead(args, timeout, null, additionalSuccessCodes);
	}
	
	/**
	 * Joins the kept stdout lines with newlines and trims the whole result; lines "  a" and "b "
	 * give "a\nb". With no lines kept it returns "" for exit code 0 and null otherwise, so a
	 * timeout, which leaves output empty and gives 1, yields null, as do construction or start
	 * failures.
	 */
	public static String tryExecAndRead(String[] args, long timeout, String filterStartsWith, int... additionalSuccessCodes)
	{		
		try
		{
			List<String> output = new ArrayList<String>();
			
			// If exit code is "0" it's success but if there is no data in output it means that process already exited. So this is not failed code, returns empty string
			int exitCode = CLSProcess.execAndWait(args, timeout, filterStartsWith, null, output, false, true, additionalSuccessCodes);
			
			if (!output.isEmpty())
				return CLSStringUtils.join(output.toArray(new String[output.size()]), "\n").trim();
			
			return exitCode == 0 ? "" : null;
		}
		catch (IllegalArgumentException | IOException e)
		{
			if (log != null) 
				log.logError(e, "Unable to execute process: " + CLSStringUtils.join(args, " "));

			return null;
		}
	}
	
	/**
	 * Waits for the process, then collects stdout lines into output, replacing its contents.
	 * Returns 1 when interrupted or still running after the timeout. destroy always runs, even
	 * when an exception is thrown.
	 */
	public static int execAndWait(String[] args, long timeout, String filterStartsWith, String grepValue,
			List<String> output, boolean redirectErrToOut, boolean handleQuoting, int... additionalSuccessCodes) throws IllegalArgumentException, IOException
	{
		CLSProcess proc = new CLSProcess(args, handleQuoting);
		proc.setSuccessCodes(additionalSuccessCodes);
		// startInternal only logs an ExecuteException, so a failed launch carries on here as a
		// finished process.
		proc.startInternal(redirectErrToOut);
		// Nothing writes to the child from here, so it sees end of input.
		proc.inputWriter.close();

		try
		{		
			// A timeout of zero or less waits without limit.
			proc.waitForTermination(timeout);

			// Still running after the timeout: destroyed in the finally block below.
			if (proc.isInterrupted() || proc.isRunning())
			{							
				if (log != null) 
					log.logWarn("Process was interupted: " + proc.toString());

				return 1;
			}

			if (output != null)
			{
				output.clear();
				String line;

				// readLine returns null once the queue is empty and the process is no longer
				// running, which ends the loop.
				while ((line = proc.readLine()) != null)
				{
					String trimmedLine = line.trim();

					// Drops a line whose trimmed text starts with filterStartsWith or lacks
					// grepValue, and keeps the untrimmed line. With "#" and "ok": "  # ok" is
					// dropped, "x ok " is kept as is, "x" is dropped.
					if (!((filterStartsWith != null &&
							trimmedLine.startsWith(filterStartsWith)) ||
							(grepValue != null && !trimmedLine.contains(grepValue))))
						output.add(line);
				}
			}

			// Exit values outside the success codes are returned too; the success codes only
			// decide which result handler method ran.
			return proc.getExitCode();
		}
		finally
		{
			// Runs on every path, including a timeout, so a child still running is killed.
			proc.destroy();
		}
	}
}
