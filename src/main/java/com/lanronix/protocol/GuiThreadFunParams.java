package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * A structure of GUI thread function parameters.
 * Both constructors always throw because the structure is not complete.
 * 
 */
public class GuiThreadFunParams extends ByteStruct
{
/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 * @throws RuntimeException always
 */
	public GuiThreadFunParams()
	{
		// The buffer is set up by the superclass before the throw, so no usable instance ever
		// reaches a caller.
		super(4);
		// Any attempt to construct this type fails here with a RuntimeException.
		throw new RuntimeException("GuiThreadFunPars is not implemented completely.\nIf you can see this message please report to the authors.");
	}

	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 * @throws RuntimeException always
	 */
	public GuiThreadFunParams(ByteBuffer buffer)
	{
		super(buffer, 4);
		throw new RuntimeException("GuiThreadFunPars is not implemented completely.\nIf you can see this message please report to the authors.");
	}

	/**
	 * Retrieves the {@code code} field
	 * of the underlying buffer.
	 * @return the value of the field read.
	 */
	public short getCode()
	{
		// The code is a short at offset 0 and the flags a short at offset 2, which fills the 4
		// bytes.
		return readShort(0);
	}

	/**
	 * Writes the {@code code} field
	 * of the underlying buffer.
	 * @param code the value to write.
	 */
	public void setCode(short code)
	{
		writeShort(0, code);
	}

	/**
	 * Writes the {@code flags} field
	 * of the underlying buffer.
	 * @param flags the value to write.
	 */
	public void setFlags(short flags)
	{
		writeShort(2, flags);
	}
}
