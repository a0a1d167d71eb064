package com.lanronix.protocol;

class TimeoutWatchdog extends Thread
{
	private Session session;
	private volatile boolean stopped = false;
	/**
	 * A deadline of -1 means no watch is armed, and any value at or below 0 counts as disarmed.
	 */
	private volatile long deadline = -1;
	private long extra = 0;
	private long timeout;
	private boolean armed = false;
	
	public TimeoutWatchdog(Session session)
	{
		super("SendProblemDetector");
		if(session == null)
			throw new NullPointerException();
		this.session = session;
	}
	
	public synchronized void reset()
	{
		// The deadline is the session clock plus timeout plus any extension; all three share the
		// same unit.
		deadline = session.getElapsedTime() + timeout + extra;
	}
	
	public synchronized void setTimeout(long delay)
	{
		if(delay <= 0)
			throw new IllegalArgumentException("timeout = " + delay);
		timeout = delay;
		reset();
		armed = true;
		// Wakes run() so that it begins timing with the new timeout.
		notify();
	}

	/**
	 * Arms the watch with the given timeout, as {@link #setTimeout(long)} does, unless it is
	 * already armed with that timeout: then the earlier deadline is kept.
	 */
	public synchronized void delay(long delay)
	{
		if(deadline > 0 && timeout == delay)
			return;
		setTimeout(delay);
	}

	public synchronized void clear()
	{
		deadline = -1;
		extra = 0;
	}
	
	public synchronized void extend(long extension)
	{
		if(deadline > 0)
			deadline += extension;
		// The extension is also kept in extra, so later resets and new waits include it.
		extra  = extension;
	}
	
	public synchronized void shutdown()
	{
		stopped = true;
		notify();
	}
	
	@Override
	public void run()
	{
		while(!stopped)
		{
			long delay;
			synchronized(this)
			{
				try
				{
					// Each cycle waits until setTimeout or shutdown has been called before it
					// starts timing.
					while(!armed && !stopped)
						wait();
				}
				catch(InterruptedException e)
				{
				}
				armed = false;
				// A watch that was cleared after it was armed is not timed.
				if(deadline <= 0)
					continue;
				delay = timeout + extra;
				deadline = session.getElapsedTime() + delay;
			}
			
			while(!stopped && deadline > 0 && delay > 0)
			{
				try
				{
					// The delay is multiplied by 1000 for sleep, so session time is counted in
					// seconds.
					sleep(1000L * delay);
				}
				catch(InterruptedException e)
				{
				}
				// After clear() the deadline is -1 and delay keeps its last value, so the loop
				// runs again until stopped.
				if(deadline > 0)
					delay = deadline - session.getElapsedTime();
			}
			
			// the deadline passed without being cleared: drop and re-establish the connection
			if(delay <= 0 && !stopped)
			{
				session.closeConnection();
				session.reconnect();
			}
		}
		session = null;
	}	
}
