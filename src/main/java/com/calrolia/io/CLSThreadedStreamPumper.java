/*
 * Drains input streams on background threads, reading each one to its end, discarding the bytes
 * and closing it. Queued streams are shared: each worker keeps taking the next stream until the
 * queue is empty or the worker is interrupted, then removes itself from the worker list. That
 * list, locked on itself, caps the pool at the capacity and is what isActive reports on.
 */
package com.calrolia.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class CLSThreadedStreamPumper {

	private int maxThreadCount;
	private final LinkedList<StreamWorker> threads = new LinkedList<StreamWorker>();

	private final LinkedList<InputStream> streams = new LinkedList<InputStream>();

	public CLSThreadedStreamPumper(int maxThreads, InputStream... inputStreams) {
		for (InputStream inputStream : inputStreams) {
			if (inputStream != null) {
				streams.add(inputStream);
			}
		}
		setThreadPoolCapacity(maxThreads);
	}

	public CLSThreadedStreamPumper(InputStream... inputStreams) {
		this(4, inputStreams);
	}

	public CLSThreadedStreamPumper(Process proc) {
		// Two workers let standard output and standard error be drained at the same time.
		this(2, proc.getInputStream(), proc.getErrorStream());
	}

	public void start() {
		synchronized (threads) {
			if (!threads.isEmpty()) {
				return;
			}
		}
		// With capacity 2 and three queued streams, two workers are created, and the third stream
		// goes to whichever worker asks for a stream next.
		while (hasMoreStreams() && (getThreadPoolSize() != getThreadPoolCapacity())) {
			createWorker(true);
		}
	}

	public boolean isAlive() {
		return isActive();
	}

	public void interrupt() {
		synchronized (threads) {
			while (!threads.isEmpty()) {
				// Workers leave the list at once, so isActive turns false even though a thread
				// checks its flag only before taking its next stream.
				StreamWorker worker = threads.removeFirst();
				worker.interrupt();
			}
		}
	}

	public int getThreadPoolCapacity() {
		return maxThreadCount;
	}

	public void setThreadPoolCapacity(int maxThreads) {
		maxThreadCount = maxThreads;
	}

	public int getThreadPoolSize() {
		synchronized (threads) {
			return threads.size();
		}
	}

	public boolean isActive() {
		return (getThreadPoolSize() > 0);
	}

	protected StreamWorker createWorker(boolean bStart) {
		StreamWorker worker;
		synchronized (threads) {
			if (threads.size() == maxThreadCount) {
				return null;
			}
			// A started worker counts at once, so the size check sees it before it runs.
			worker = new StreamWorker();
			if (bStart) {
				threads.addLast(worker);
			}
		}
		if (bStart) {
			worker.start();
		}
		return worker;
	}

	public void consume(InputStream in) {
		if (in == null) {
			throw new NullPointerException("Cannot consume a 'null' input stream");
		}
		synchronized (streams) {
			streams.add(in);
		}
		// When the pool is full no worker is made, and the stream stays queued for a running
		// worker to take.
		createWorker(true);
	}

	public boolean hasMoreStreams() {
		synchronized (streams) {
			return !streams.isEmpty();
		}
	}

	protected InputStream getNextInputStream() {
		synchronized (streams) {
			return (streams.isEmpty()) ? null : streams.removeFirst();
		}
	}

	@Override
	public String toString() {
		return "StreamPumper(" + hashCode() + ":T=" + getThreadPoolSize() + "/" + getThreadPoolCapacity() + ")";
	}

	protected class StreamWorker extends Thread {
		private final int terminator;
		private final boolean bCloseAfter;

		public StreamWorker(int terminator, boolean bCloseAfter) {
			this.terminator = terminator;
			this.bCloseAfter = bCloseAfter;
		}

		public StreamWorker(boolean bCloseAfter) {
			this(-1, bCloseAfter);
		}

		public StreamWorker() {
			this(-1, true);
		}

		@Override
		public void run() {
			synchronized (threads) {
				if (!threads.contains(this)) {
					threads.addLast(this);
				}
				setName(CLSThreadedStreamPumper.this.toString() + ":Worker" + threads.size()); //$NON-NLS-1$
			}
			// Interruption is checked only between streams, so a stream already being read is read
			// up to the terminator first.
			for (InputStream in; !isInterrupted() && (in = getNextInputStream()) != null;) {
				try {
					// The terminator is -1 unless set otherwise, so each stream is read to its
					// end; an IOException ends that stream early.
					for (int b; (b = in.read()) != terminator;) {
						;
					}
				} catch (IOException e) {
				} finally {
					if (bCloseAfter) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
			synchronized (threads) {
				threads.remove(this);
			}
		}
	}
}
