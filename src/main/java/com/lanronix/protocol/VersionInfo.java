package com.lanronix.protocol;

import android.os.Build;

import java.nio.ByteBuffer;

/** A 16-byte version record. The static fields hold the Android release
 * version parsed from {@link Build.VERSION#RELEASE}.
 * 
 */
public class VersionInfo extends ByteStruct
{
	public static int major;
	public static int minor;
	public static int patch;

	// parses up to three dot-separated leading numbers; missing parts become 0
	static
	{
		int n;
		// This runs once when the class loads.
		final String release = Build.VERSION.RELEASE;
		final int len = release.length();
		if(len > 0 && Character.isDigit(release.charAt(0)))
		{
			n = 1;
			while(n < len && Character.isDigit(release.charAt(n)))
				n++;
			// A digit run cannot be empty here, but a very long one makes parseInt throw.
			major = Integer.parseInt(release.substring(0, n));

			n++;
			// Example: "4.4.2" gives major 4, minor 4 and patch 2; "9" and "12a" give 0 for the
			// parts not found.
			if(n < len && release.charAt(n - 1) == '.' && Character.isDigit(release.charAt(n)))
			{
				int m = n + 1;
				while(m < len && Character.isDigit(release.charAt(m)))
					m++;
				minor = Integer.parseInt(release.substring(n, m));
				
				n = m + 1;
				if(n < len && release.charAt(m) == '.' && Character.isDigit(release.charAt(n)))
				{
					m = n + 1;
					while(m < len && Character.isDigit(release.charAt(m)))
						m++;
					patch = Integer.parseInt(release.substring(n, m));
				}
				else
					patch = 0;
			}
			else
				minor = patch = 0;
		}
		else
			major = minor = patch = 0;
	}

/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 */
	public VersionInfo()
	{
		super(16);
	}


	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 */
	public VersionInfo(ByteBuffer buffer)
	{
		super(buffer, 16);
	}

	public void setMajor(int major)
	{
		// The four ints are written in the order major, minor, build and revision.
		writeInt(0, major);
	}

	public void setMinor(int minor)
	{
		writeInt(4, minor);
	}

	public void setBuild(int build)
	{
		writeInt(8, build);
	}

	public void setRevision(int revision)
	{
		writeInt(12, revision);
	}
}
