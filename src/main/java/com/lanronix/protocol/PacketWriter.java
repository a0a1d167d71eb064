package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Lays out the body of command 10 (ApplicationStart) in the buffer given.
 * The layout depends on the negotiated version of the command:
 * <pre>
 *   @0    MainRecord   240 bytes (system metrics; the channel)
 *   @240  InputRecord  48 (v1), ExtendedRecord2 52 (v2) or FullRecord 60 (v3) bytes (the sink)
 *   then  SlotTable    228 bytes (v2 and v3 only; display record)
 *   then  CounterRecord 24 bytes, the geometry: ints origin x, origin y, extent x, extent y,
 *         resolution x, resolution y
 *   then  short value count, short length of the name list with its NUL
 *   then  10 bytes zero
 *   then  UTF-16 text: comma-separated names, NUL, the NUL-terminated values
 * </pre>
 * giving the fixed sizes 326 (v1), 558 (v2) and 566 (v3).
 */
public abstract class PacketWriter extends BaseSession
{
	public final CounterRecord geometry;

	protected PacketWriter(ByteBuffer buffer)
	{
		super(buffer, MainRecord.SIZE + InputRecord.SIZE + 38);
		geometry = request;
	}

	/** Size of the input record of this version. */
	protected abstract int inputSize();

	/** Size of the display record of this version, 0 if none. */
	protected abstract int displaySize();

	/** Creates the input record of this version on the given view. */
	protected abstract InputRecord createInput(ByteBuffer view);

	/** Offset of the geometry record. */
	protected int tail()
	{
		return MainRecord.SIZE + inputSize() + displaySize();
	}

	@Override
	protected void init()
	{
		channel = new MainRecord(part(0));
		sink = createInput(part(MainRecord.SIZE));
		request = new CounterRecord(part(tail()));
		text = part(tail() + 38).asCharBuffer();
	}

	/** A view of the buffer from the given offset on, in the buffer's byte order. */
	protected ByteBuffer part(int offset)
	{
		ByteBuffer buf = getBuffer();
		((Buffer) buf).position(offset);
		ByteBuffer view = buf.slice().order(buf.order());
		((Buffer) buf).position(0);
		return view;
	}

	public MainRecord getScreenRecord()
	{
		return channel;
	}

	public InputRecord getInputRecord()
	{
		return (InputRecord) sink;
	}

	/** Writes the number of environment values. */
	@Override
	public void setValueCount(int count)
	{
		writeShort(tail() + 24, (short) count);
	}

	/** Writes the length of the name list in characters, with its NUL. */
	@Override
	public void setNameListLength(int length)
	{
		writeShort(tail() + 26, (short) length);
	}
}
