/*
 * Background thread that keeps a session's socket alive by writing a small ResponseHeader. About
 * every 2 seconds, or 3 after a missing socket or a failed write, it checks two things: whether
 * recvSeq has moved past lastSeq, and whether more than 15 getElapsedTime units have passed since
 * the last write. If either holds, it sends session.headerSize bytes while holding sendLock. It
 * loops until session.stopRequested is set, then clears that flag and releases the session.
 */
package com.lanronix.protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

class KeepAliveThread extends Thread
{
	private Session session;
	
	public KeepAliveThread(Session session)
	{
		super("TrmGKeepAlive");
		if(session == null)
			throw new NullPointerException();
		this.session = session;
	}
	
	@Override
	public void run()
	{
		final ResponseHeader keepAlive = new ResponseHeader();
		boolean pending = false;
		int sequence = 0;
		do
		{
			// Zeroing each cycle clears the type bit and sequence left by the previous send.
			Arrays.fill(keepAlive.getBuffer().array(), (byte)0);

			final long now = session.getElapsedTime();
			long sleepTimeout = 2000;
			if(session.enabled && now - session.connectTime > 30)
				session.connectTime = now;

			if(session.headerSize == 10)
			{
				synchronized(session.stateLock)
				{
					pending = session.recvSeq - session.lastSeq > 0;
				}
			}

			if(pending || now - session.lastWriteTime > 15)
			{
				synchronized(session.sendLock)
				{
					if(session.socket == null)
					{
						if(session.stopRequested)
							break;
						else
							sleepTimeout = 3000;
					}
					else
					{
						keepAlive.setLength(session.headerSize);
						if(session.headerSize == 10)
						{
							synchronized(session.stateLock)
							{
								// For example, with recvSeq 7 and lastSeq 5, delta is 2, so bit 0
								// of the type is set and 7 is sent. After a successful write,
								// lastSeq becomes 7.
								final int delta = session.recvSeq - session.lastSeq;
								sequence = session.recvSeq;
								if(delta > 0)
								{
									keepAlive.setType((short)(keepAlive.getType() | 1));
									keepAlive.setFlags(session.recvSeq);
								}
								else
									keepAlive.setFlags(0);
							}
						}
						
						final ByteBuffer buf = keepAlive.getBuffer();
						try
						{
							// Only the first headerSize bytes are written. lastWriteTime and
							// lastSeq advance only on success, so a failed send is tried again on
							// a later cycle.
							session.socket.getOutputStream().write(buf.array(), buf.arrayOffset(), session.headerSize);
							session.lastWriteTime = now;
							if(session.headerSize == 10)
								session.lastSeq = sequence;
						}
						catch(IOException e)
						{
							if(session.stopRequested)
								break;
							else
								sleepTimeout = 3000;
						}
					}
					pending = false;
				}
			}
			
			try
			{
				sleep(sleepTimeout);
			}
			catch(InterruptedException e)
			{
			}
		}
		while(!session.stopRequested);
		session.stopRequested = false;
		session = null;
	}
}
