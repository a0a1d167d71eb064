/*
 * Abstract base for size-allocated records with an int setter and a short setter.
 */
package com.lanronix.protocol;

public abstract class ShortRecord extends ByteStruct
{

	protected ShortRecord(int size)
	{
		super(size);
	}

	public abstract void setValue(int value);

	public abstract void setShortValue(short shortValue);
}
