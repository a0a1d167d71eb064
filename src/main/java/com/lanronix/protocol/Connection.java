package com.lanronix.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanronix.crypto.CryptoException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Connection {

    private int initialBufferSize;
    private int initOption;
    private Deflater deflater;
    private Inflater inflater;
    // Message currently being built for sending
    private Message2 outMsg = new Message2();
    // Message most recently read from the receive buffer
    private Message2 inMsg = new Message2();
    public HandleTable handles = new HandleTable();
    public ConnectionSettings connectionSettings = new ConnectionSettings();
    public Map<Integer, ThreadContext> threadsByTag = new HashMap<>();
    public ThreadContextSet threadSet = new ThreadContextSet();
    DecodeThread reader = null;
    private Exception pendingError = null;
    private Queue<Message2> messageQueue = new LinkedList<>();
    private volatile int queueLimit = 1;
    private Context appContext = null;
    private String appVersion = "???";
    private final Object monitor;
    public Session tunnel;
    private int protocolMode;
    private boolean connected;
    private int compressionLevel;
    private int holdMode;
    private long lastActivity;
    private Thread ioThread;
    private short sendSeq;
    private int compressCapacity;
    private int bufferSize;
    private double growthFactor;
    private long holderId;
    private StatRecord compressBuf;
    private StatRecord recvBuf;
    private StatRecord sendBuf;
    private int recvOffset;
    private int recvIndex;
    private int holdDepth;
    private int waitDepth;
    private Decoder decoder;
    private int decodeDepth;
    private int pendingReplies;
    private boolean throttled;
    private int sendRate;
    private int recvRate;
    private int jitter;
    private int sendDelay;
    private int recvDelay;
    private boolean pendingFlush;
    public int recvCount;
    public int recvBytes;
    public int recvWireBytes;
    public int sendCount;
    public int sendBytes;
    public int sentWireBytes;
    private Lock stateLock;

    /**
     * Create a new Connection control object.
     *
     * @param sharedMonitor A synchronization object used to guard the queue
     * of received messages.
     * @param handler A Callback object passed to the underlying tunnel.
     * @param listener A ProgressListener object passed to the underlying
     * tunnel.
     */
    public Connection(Object sharedMonitor, Callback handler, ProgressListener listener) {

        // Ensure this object gets valid parameters
        if (sharedMonitor == null || handler == null ||
                listener == null) {
            throw new NullPointerException();
        }

        monitor = sharedMonitor;

        // Create the lower-level interface to communication channel
        tunnel = new Session(handler, listener);

        // Initialize other stuff..
        protocolMode = 0;
        connected = false;
        compressionLevel = 0;

        holdMode = 0;
        lastActivity = 0;
        ioThread = null;
        sendSeq = 0;
        compressCapacity = 0;
        bufferSize = 0;
        growthFactor = 1.2;
        holderId = 0;
        compressBuf = null;
        recvBuf = null;
        sendBuf = null;
        recvOffset = 0;
        recvIndex = 0;
        holdDepth = 0;
        waitDepth = 0;
        decoder = null;
        decodeDepth = 0;
        pendingReplies = 0;
        throttled = false;
        sendRate = 0;
        recvRate = 0;
        jitter = 0;
        sendDelay = 0;
        recvDelay = 0;
        pendingFlush = false;
        recvCount = 0;
        recvBytes = 0;
        recvWireBytes = 0;
        sendCount = 0;
        sendBytes = 0;
        sentWireBytes = 0;

        stateLock = new ReentrantLock();

    }

    /**
     * Assign application context.
     *
     * @param context Context object from which the application version name
     * is retrieved. Must not be null.
     */
    public void attachContext(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        appContext = context;
        if (tunnel != null) {
            tunnel.attachContext(context);
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null, which would replace the "???" default.
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "???";
        }
    }

    /**
     * Set up the send buffer and protocol parameters, using the default
     * growth factor of 1.2.
     */
    public int initialize(int mode, int option, int size) {
        return initialize(mode, option, size, 1.2);
    }

    /**
     * Set up the send buffer and protocol parameters.
     *
     * @param mode Protocol mode.
     * @param option Stored configuration value.
     * @param size Initial size of the send buffer.
     * @param growth Factor by which the send buffer grows when it is full.
     * @return Always 0.
     */
    public int initialize(int mode, int option, int size, double growth) {
        stateLock.lock();
        sendBuf = new StatRecord(size);
        initOption = option;
        // The first message starts after the 24-byte packet header in both the send and the
        // receive buffer.
        recvOffset = 24;
        recvIndex = 0;
        bufferSize = size;
        initialBufferSize = size;
        sendBuf.setCount(0);
        sendBuf.setLength(24);
        protocolMode = mode;
        growthFactor = growth;
        holdDepth = 0;
        decoder = null;
        decodeDepth = 0;
        pendingReplies = 0;
        stateLock.unlock();
        return 0;
    }

    /**
     * Pass a buffer to the tunnel. The connection is marked as connected if
     * the tunnel returns 0, otherwise as disconnected.
     *
     * @return Code returned by the tunnel.
     */
    public int sendData(Checksum ck, ByteBuffer data) throws CryptoException {
        int code = tunnel.handshake(ck, data);
        if (code != 0) {
            connected = false;
        } else {
            connected = true;
            code = 0;
        }
        return code;
    }

    /**
     * Attach a message decoder.
     *
     * <p>
     * This method replaces the decoder by the argument specified (or detaches
     * the decoder if null is specified) and returns the previous decoder.
     *
     * @param newDecoder A Decoder object to replace currently active one. May
     * be null to detach current decoder.
     * @return The previous Decoder object, or null if none was attached.
     */
    public Decoder swapDecoder(Decoder newDecoder) {
        stateLock.lock();
        Decoder result = decoder;
        decoder = newDecoder;
        stateLock.unlock();
        return result;
    }

    /**
     * Create independent copy of a Message2 object.
     *
     * <p>
     * The copy holds its own buffer with the 22-byte header, the message
     * header and the message data, the latter aligned to 8 bytes.
     *
     * @param msg The message to be duplicated.
     * @return The newly created copy of the message.
     */
    Message2 duplicate(Message2 msg) {
        int pad = 0;
        int newSize;
        ByteBuffer rec, dup;
        short headerSize = msg.getHeaderSize();

        // Calculate the size of new object, plus the padding to ensure alignment
        newSize = msg.getSize() + headerSize;
        // Example: a 10-byte message header plus the 22-byte leading header gives 32 bytes, so pad
        // is 0; with 12 bytes, 34 gives pad 6.
        if (((msg.getHeaderSize() + 22) & 0x7) != 0) {
            pad = 8 - ((msg.getHeaderSize() + 22) & 0x7);
        } else {
            pad = 0;
        }
        newSize += 22;
        rec = ByteBuffer.allocate(newSize + pad);
        rec.order(ByteOrder.LITTLE_ENDIAN);
        Message2 newMsg = new Message2(rec);

        // Copy the leading header
        dup = msg.getBuffer();
        ((Buffer) dup).position(0);
        ((Buffer) dup).limit(22);
        rec.put(dup);

        // Copy the message header
        ((Buffer) rec).limit(rec.capacity());
        ((Buffer) rec).position(22);
        dup = msg.getHandler().getBuffer();
        ((Buffer) dup).position(0);
        ((Buffer) dup).limit(msg.getHeaderSize());
        rec.put(dup);

        // Copy the message data after the padding
        ((Buffer) rec).limit(rec.capacity());
        ((Buffer) rec).position(msg.getHeaderSize() + 22 + pad);
        ((Buffer) dup).limit(msg.getHeaderSize() + msg.getSize());
        ((Buffer) dup).position(msg.getHeaderSize());
        rec.put(dup);
        ((Buffer) dup).position(0);
        ((Buffer) dup).limit(dup.capacity());

        // Adjust state of the new object's handler
        ((Buffer) rec).position(22);
        ((Buffer) rec).limit(rec.capacity());
        // The copy's handler and data are slices of the new buffer, so they stay valid after the
        // receive buffer is reused.
        newMsg.setHandler(new IconHeader(rec.slice().order(rec.order())));

        // Adjust state of the new object's data
        ((Buffer) rec).position(pad + (msg.getHeaderSize() + 22));
        newMsg.setData(rec.slice().order(rec.order()));
        ((Buffer) rec).position(0);
        newMsg.setCopyMode((short) 1);

        return newMsg;
    }

    /**
     * Return the next message from the receive buffer.
     *
     * <p>
     * When all messages of the current packet have been returned, the next
     * packet is read from the tunnel.
     *
     * @param ck A Checksum object passed to the tunnel.
     * @return The next incoming message, or null if no packet was read.
     * @throws GteException If decompression fails, or in protocol mode 2 when
     * a thread control message with code 1 arrives.
     */
    Message2 nextMessage(Checksum ck) throws GteException, CryptoException {

        if (recvBuf == null) {
            fillRecvBuffer(ck);
        } else if (recvBuf.getCount() == 0 || recvBuf.getCount() <= recvIndex) {
            recvBuf.setCount(0);
            recvBuf.setLength(24);
            recvIndex = 0;
            recvOffset = 24;
            fillRecvBuffer(ck);
        }

        Message2 msgPtr;

        if (recvBuf != null && recvBuf.getCount() != 0) {
            ByteBuffer bb;

            bb = recvBuf.getBuffer();
            int packetLength = recvBuf.getLength();
            // The receive offset must stay inside the packet and leave room for at least the
            // 8-byte fixed header, so corrupt lengths are rejected before reading.
            if (recvOffset < 24 || packetLength > bb.capacity()
                    || recvOffset > packetLength - 8) {
                throw new GteException(17, 1);
            }
            ((Buffer) bb).limit(packetLength);
            ((Buffer) bb).position(recvOffset);
            try {
                readHeader(bb.slice().order(bb.order()));
            } catch (IndexOutOfBoundsException e) {
                throw new GteException(17, 1, e);
            } finally {
                ((Buffer) bb).limit(bb.capacity());
                ((Buffer) bb).position(0);
            }
            // The size is checked as a long so a very large header plus size sum cannot overflow
            // and pass the bound check.
            if (inMsg.getSize() < 0
                    || (long) inMsg.getHeaderSize() + inMsg.getSize() > packetLength - recvOffset) {
                throw new GteException(17, 1);
            }

            recvIndex++;
            recvOffset += inMsg.getHeaderSize() + inMsg.getSize();

            // In mode 2 a thread control message with code 1 ends reading by throwing instead of
            // returning.
            if (protocolMode == 2 && inMsg.getType() == 26
                    && new GuiThreadFunParams(inMsg.getData()).getCode() == 1) {
                throw new GteException(0, 0);
            }

            msgPtr = inMsg;
        } else {
            msgPtr = null;
        }

        return msgPtr;
    }

    /**
     * Commit the current message and wait for the matching reply.
     *
     * @see #receive(Checksum, Predicate, int)
     */
    public Message2 receive(Checksum ck, Predicate filter) throws GteException, CryptoException {
        return receive(ck, filter, 0);
    }

    /**
     * Commit the current message and wait for the matching reply.
     *
     * <p>
     * The message under construction is flagged as awaiting a reply and
     * committed, which sends it at once. The method then waits until a reply
     * with the same sequence number arrives; other incoming messages are
     * passed to the decoder.
     * </p>
     *
     * @param ck A Checksum object used for sending and receiving.
     * @param filter Receive filter installed for the calling thread while
     * waiting, or null.
     * @param size Final data size of the message, or 0 to keep the size given
     * to buildMessage.
     * @return The reply message, or null if the reply carries flag 0x80.
     * @throws GteException If the message cannot be sent or received.
     */
    public Message2 receive(Checksum ck, Predicate filter, int size) throws GteException, CryptoException {
        ThreadContext ctx = threadSet.findThread(Thread.currentThread().getId());
        Predicate oldFilter;

        ByteBuffer bb = sendBuf.getBuffer();

        ((Buffer) bb).limit(bb.capacity());
        ((Buffer) bb).position(sendBuf.getLength());
        IconHeader hdr = new IconHeader(bb.slice().order(bb.order()));
        ((Buffer) bb).position(0);

        // Flag the message as awaiting a reply; this also makes commit flush it
        hdr.setWidth((short) (hdr.getWidth() | 0x800));
        // Sequence number by which the reply is recognized
        short sequence = hdr.getHeight();

        // The hold is cleared so that commit and any later flush are not held back while this
        // thread waits for the reply.
        holdDepth = 0;
        pendingReplies++;
        commit(ck, size);

        if (filter != null) {
            oldFilter = setReceiveFilter(filter);
        } else {
            oldFilter = null;
        }

        try {
            for (;;) {
                if (ctx != null) {
                    Message2 queued = ctx.takeMessage(sequence);
                    if (queued != null) {
                        if ((queued.getFlags() & 0x80) != 0) {
                            return null;
                        }
                        return queued;
                    }
                }

                if (connected) {
                    Message2 recvMsg = waitMessage(ck, filter);
                    if (recvMsg != null) {
                        // Replies carry flag 0x10
                        if ((recvMsg.getFlags() & 0x10) != 0) {
                            if (recvMsg.getSequence() == sequence) {
                                stateLock.lock();
                                pendingReplies--;
                                stateLock.unlock();
                                if ((recvMsg.getFlags() & 0x80) != 0) {
                                    return null;
                                }
                                return recvMsg;
                            }
                            // A reply with another sequence number is kept on the thread context.
                            if (ctx != null) {
                                ctx.pushMessage(recvMsg);
                            }
                            continue;
                        }
                        if (decoder != null) {
                            decoder.read(recvMsg, null);
                        }
                        continue;
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                }
            }
        } finally {
            if (filter != null) {
                setReceiveFilter(oldFilter);
            }
        }
    }

    /**
     * Replace the receive filter associated with the current thread.
     *
     * @param msg Predicate object to be associated with the current thread.
     * @return The previously associated Predicate, or null if there was none
     * or the current thread has no context.
     */
    public Predicate setReceiveFilter(Predicate msg) {
        long tag;
        ThreadContext ctx;
        Predicate oldFilter = null;

        stateLock.lock();
        tag = Thread.currentThread().getId();

        ctx = threadSet.findThread(tag);
        if (ctx != null) {
            oldFilter = ctx.owner;
            ctx.owner = msg;
        }

        stateLock.unlock();

        return oldFilter;
    }

    /**
     * Build a message to be sent to remote host.
     *
     * @see #buildMessage(Checksum, short, int, short, int, short)
     */
    public ByteBuffer buildMessage(Checksum ck, short cmd, int outSize, short pri, int num) throws GteException, CryptoException {
        return buildMessage(ck, cmd, outSize, pri, num, (short) 0);
    }

    /**
     * Build a message to be sent to remote host.
     *
     * <p>
     * The message header is written into the send buffer and the buffer for
     * the message data is returned. The state lock stays held until the
     * message is finished by {@link #commit(Checksum, int) commit()}.
     * </p>
     *
     * @param ck A Checksum object used when the send buffer must be flushed.
     * @param cmd Message type code.
     * @param outSize Length in bytes of the message data.
     * @param pri Message flags; the low four bits and flag 0x40 are kept.
     * @param num Value stored in the offset field of the message header.
     * @param override If nonzero, used as the thread tag of the message
     * instead of the tag of the current thread's context.
     * @return Buffer for the message data.
     * @throws GteException If the message cannot be built.
     */
    public ByteBuffer buildMessage(Checksum ck, short cmd, int outSize, short pri, int num, short override) throws GteException, CryptoException {
        ThreadContext ctx;

        stateLock.lock();

        // Determine the thread context
        if (override != 0 || protocolMode != 1) {
            ctx = threadSet.findThread(Thread.currentThread().getId());
        } else {
            ctx = getThread(ck);
        }

        // Make sure the send buffer can hold the message
        ensureSendRoom(ck, outSize);

        ByteBuffer sendBb = sendBuf.getBuffer();
        ((Buffer) sendBb).limit(sendBb.capacity());
        ((Buffer) sendBb).position(sendBuf.getLength());
        IconHeader hdr = new IconHeader(sendBb.slice().order(sendBb.order()));

        outMsg.setFlags((short) (pri & 0x0f));
        // Messages built while a message is being decoded get flag 0x20
        if (decodeDepth != 0) {
            outMsg.setFlags((short) (outMsg.getFlags() | 0x20));
        }

        if ((pri & 0x40) != 0) {
            outMsg.setFlags((short) (outMsg.getFlags() | 0x40));
        }
        outMsg.setType(cmd);
        outMsg.setSize(outSize);
        outMsg.setSequence(++sendSeq);
        outMsg.setOffset(num);
        if (override == 0) {
            outMsg.setThreadTag(ctx.priority);
        } else {
            outMsg.setThreadTag(override);
        }

        writeHeader(hdr);

        return outMsg.getData();
    }

    /**
     * Establish or reestablish the connection with remote host.
     *
     * <p>
     * The connection is marked as connected if the tunnel returns a buffer,
     * and as disconnected if it returns null or throws.
     * </p>
     *
     * @param address Host and port of the remote host.
     * @param auth Provider of authorization data, passed to the tunnel.
     * @param useThread Passed to the tunnel.
     * @param timeout Passed to the tunnel.
     * @return Buffer returned by the tunnel, or null.
     * @throws ProtocolException If the tunnel fails to connect.
     */
    public ByteBuffer connect(HostPort address, BufferProvider auth, boolean useThread, int timeout) throws ProtocolException, CryptoException {
        ByteBuffer authTail;

        try {
            if (appContext != null) {
                tunnel.attachContext(appContext);
            }
            authTail = tunnel.connect(address, auth, useThread, timeout);
        } catch (CryptoException e) {
            connected = false;
            throw e;
        } catch (ProtocolException e) {
            connected = false;
            throw e;
        }

        if (authTail == null) {
            connected = false;
        } else {
            connected = true;
        }

        return authTail;
    }

    /**
     * Pass received messages to the decoder.
     * <p>
     * Messages are read while the connection is up and passed to the decoder;
     * replies are skipped. Returns when no message is available or the decoder
     * returns a nonzero code.
     *
     * @param ck A Checksum object to be used for receiving.
     * @param timeout Unused.
     * @return 0, or the nonzero code returned by the decoder.
     * @throws GteException If a message cannot be received.
     */
    public int processMessages(Checksum ck, int timeout) throws GteException, CryptoException {
        int code = 0;
        Message2 msg;

        if (decoder != null) {
            // Loop while we are connected
            while (connected) {
                msg = waitMessage(ck, null);

                if (msg == null) {
                    return code;
                }

                // Replies (flag 0x10) are handled by the waiting receive() call
                if ((msg.getFlags() & 0x10) == 0) {
                    // Track that a message awaiting a reply is being decoded
                    if ((msg.getFlags() & 0x800) != 0) {
                        stateLock.lock();
                        decodeDepth++;
                        stateLock.unlock();
                    }

                    code = decoder.read(msg, null);
                    if (code != 0) {
                        return code;
                    }

                    if ((msg.getFlags() & 0x800) != 0) {
                        stateLock.lock();
                        decodeDepth--;
                        stateLock.unlock();
                    }
                }
            }
            return code;
        }

        return code;
    }

    /**
     * Stop the tunnel and the decoding thread.
     */
    public void stop() {
        if (tunnel != null) {
            tunnel.stop();
        }
        if (reader != null) {
            reader.cancel();
            reader = null;
        }
    }

    /**
     * Take a received message from the queue.
     *
     * <p>
     * The decoding thread is started on the first call. An exception reported
     * by that thread is rethrown here.
     * </p>
     *
     * @param ck Checksum object passed to the decoding thread.
     * @param filter If null, the first queued message is returned, or null if
     * the queue is empty. Otherwise the method waits until a queued message
     * matches the filter.
     * @return The message taken from the queue, or null if not connected, no
     * message is queued or the wait was interrupted.
     * @throws GteException If the decoding thread reported one.
     */
    public Message2 waitMessage(Checksum ck, Predicate filter) throws GteException, CryptoException {
        Message2 msg = null;

        if (!connected) {
            return null;
        }

        // Start the decoding thread if we haven't already..
        if (reader == null) {
            // The error is cleared before the thread starts, so an error from an earlier decoding
            // thread is not rethrown.
            pendingError = null;
            reader = new DecodeThread(this, ck);
            reader.start();
        }

        // If exception has been caught earlier by decoding thread,
        // process it...
        if (pendingError != null) {
            if (pendingError instanceof GteException) {
                throw (GteException) pendingError;
            } else if (pendingError instanceof CryptoException) {
                throw (CryptoException) pendingError;
            } else if (pendingError instanceof RuntimeException) {
                throw (RuntimeException) pendingError;
            }
            // Only checked exceptions of other types are dropped here; the three types above leave
            // the error set, so it is thrown again on every later call.
            pendingError = null;
        }

        synchronized (monitor) {
            if (filter == null) {
                msg = messageQueue.poll();
                // Polling frees a queue slot, so the decoding thread waiting in queueMessage is
                // woken.
                monitor.notify();
            } else {
                try {
                    while (true) {
                        Iterator<Message2> itr = messageQueue.iterator();
                        while (itr.hasNext()) {
                            Message2 candidate = itr.next();
                            if (filter.test(candidate)) {
                                msg = candidate;
                                break;
                            }
                        }
                        if (msg != null) {
                            messageQueue.remove(msg);
                            break;
                        }
                        // Let the decoding thread queue one more message
                        queueLimit++;
                        monitor.wait();
                    }
                } catch (InterruptedException e) {
                    return null;
                } finally {
                    queueLimit = 1;
                }
            }
        }

        return msg;
    }

    /**
     * Receive a packet from the tunnel, delaying it when throttling is on.
     *
     * @param ck Checksum object passed to the tunnel.
     * @return The received packet, or null.
     */
    public StatRecord readPacket(Checksum ck) throws GteException, CryptoException {
        StatRecord sr = tunnel.receivePacket(ck);
        if (throttled && sr != null) {
            int delay = 0;

            if (recvRate != 0) {
                delay = 0 + (sr.getPacketSize() + 60) * 8 * 1000 / (recvRate * 1024);
            }

            if (jitter != 0) {
                delay += ((int) (Math.random() * jitter) + jitter - jitter / 2 + 1) / 2;
            }

            recvDelay += delay;

            if (recvDelay > 0) {
                long start = System.currentTimeMillis();
                try {
                    Thread.sleep(recvDelay);
                } catch (InterruptedException e) {
                }
                recvDelay -= (System.currentTimeMillis() - start);
            }
        }
        return sr;
    }

    /**
     * Add a message to the receive queue, waiting while the queue is full.
     *
     * @param msg The message to be queued; null is ignored.
     */
    void queueMessage(Message2 msg) {
        if (msg != null) {
            synchronized (monitor) {
                try {
                    // The loop rechecks the size after each wake-up, so spurious or foreign
                    // notifications do not overfill the queue.
                    while (messageQueue.size() >= queueLimit) {
                        monitor.notify();
                        monitor.wait();
                    }
                    messageQueue.add(msg);
                    monitor.notify();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Send the current message as an answer and flush the send buffer.
     *
     * @see #sendAnswer(Checksum, int, int)
     */
    public void sendAnswer(Checksum ck, int sequence) throws GteException, CryptoException {
        sendAnswer(ck, sequence, 0);
    }

    /**
     * Send the current message as an answer and flush the send buffer.
     *
     * <p>
     * The message under construction is flagged as a reply to the message
     * with the given sequence number, committed and sent at once.
     * </p>
     *
     * @param ck A Checksum object used for sending.
     * @param sequence Sequence number of the message being answered.
     * @param size Final data size of the answer, or 0 to keep the size given
     * to buildMessage.
     * @throws GteException If the answer cannot be sent.
     */
    public void sendAnswer(Checksum ck, int sequence, int size) throws GteException, CryptoException {
        IconHeader hdr;
        ByteBuffer sendBb;

        stateLock.lock();

        sendBb = sendBuf.getBuffer();
        ((Buffer) sendBb).position(sendBuf.getLength());
        hdr = new IconHeader(sendBb.slice().order(sendBb.order()));
        ((Buffer) sendBb).position(0);
        // Mark the message as a reply to the given sequence number
        hdr.setWidth((short) (hdr.getWidth() | 0x10));
        hdr.setHeight((short) sequence);

        if ((outMsg.getFlags() & 0x80) != 0) {
            hdr.setWidth((short) (hdr.getWidth() | 0x80));
        }

        // Commit the answer
        commit(ck, size);

        flush(ck, "ANSWERSYNC");
        stateLock.unlock();
    }

    /**
     * Report an error from the decoding thread. Only the first error is kept.
     *
     * @param error The error to be reported.
     */
    void setError(Exception error) {
        // pendingError is checked before the monitor is taken, so two threads reporting at once
        // may both write it.
        if (pendingError == null && error != null) {
            synchronized (monitor) {
                pendingError = error;
                monitor.notify();
            }
        }
    }

    /**
     * Return state of connection.
     *
     * @return true if connected, false otherwise.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Update connection throttle settings.
     *
     * @param active Whether throttling is active. The accumulated delays are
     * reset when this state changes.
     * @param recvRate Rate limit in kiB for receiving data, or 0.
     * @param sendRate Rate limit in kiB for sending data, or 0.
     * @param jitter Maximum random additional delay.
     * @return Previous active flag.
     */
    public boolean setThrottle(boolean active, int recvRate, int sendRate, int jitter) {
        boolean oldVal = throttled;

        // Accept new values for all fields
        this.sendRate = sendRate;
        this.recvRate = recvRate;
        this.jitter = jitter;

        // Reset internal performance accumulators if activity state toggles
        if (active != throttled) {
            sendDelay = 0;
            recvDelay = 0;
            throttled = active;
        }

        // Return previous state of throttled
        return oldVal;
    }

    /**
     * Disconnect from remote host.
     *
     * <p>
     * Shuts down and closes the tunnel and marks the connection as
     * disconnected. An I/O error on shutdown is logged.
     * </p>
     *
     * @return Always 0.
     */
    public int disconnect() {
        stateLock.lock();

        try {
            tunnel.shutdown();
        } catch (RuntimeException ex) {
            AppLogger.logThrowable(3, 2, appVersion, ex);
        }

        // Close the connection
        tunnel.closeConnection();

        connected = false;

        if (pendingFlush) {
            pendingFlush = false;
        }

        stateLock.unlock();
        return 0;
    }

    /**
     * Set data compression level for communication.
     *
     * @param level Compression level between 0 and 9, as used by
     * {@link Deflater}. Value of 0 turns compression off.
     * @return Always 0.
     * @throws GteException If the level is out of range or the compressor
     * cannot be created.
     */
    public int setCompression(int level) throws GteException {

        // Ensure the level is in the acceptable range
        if (level < 0 || level > 9) {
            throw new GteException(8, 1, level);
        }

        stateLock.lock();
        try {
            compressionLevel = level;

            // Reconfigure the compressor
            if (compressionLevel > 0) {
                ensureCompressBuffer();
                try {
                    deflater = new Deflater(compressionLevel);
                    inflater = new Inflater();
                } catch (Exception e) {
                    throw new GteException(9, 1, e);
                }
            } // Remove the compressor
            else {
                compressBuf = null;
                compressCapacity = 0;
                if (deflater != null) {
                    deflater.end();
                    deflater = null;
                }
                if (inflater != null) {
                    inflater.end();
                    inflater = null;
                }
            }

        } finally {
            stateLock.unlock();
        }

        return 0;
    }

    /**
     * Specify timeout for reconnect attempts.
     *
     * @param timeout Passed to the tunnel.
     */
    public void setReconnectTimeout(int timeout) {
        tunnel.setReconnectTimeout(timeout);
    }

    /**
     * Send the messages buffered so far to remote host.
     *
     * <p>
     * The packet is compressed first if compression is on.
     *
     * @param checksum Checksum object passed to the tunnel.
     * @param reason Label of the caller.
     * @return Always 0.
     * @throws GteException If the packet cannot be sent.
     */
    public int flush(Checksum checksum, String reason) throws GteException, CryptoException {

        stateLock.lock();

        if (sendBuf.getCount() > 0) {
            int code;

            sendBuf.setFlags((short) 0);

            // Maintain the number of messages and bytes sent
            sendBytes += sendBuf.getLength();
            sendCount++;

            // Compress the buffer if compression is ON
            if (compressionLevel > 0) {
                ensureCompressBuffer();

                ByteBuffer cb = sendBuf.getBuffer();
                // Only the message bytes after the 24-byte packet header are compressed; the
                // header itself is copied uncompressed below.
                deflater.setInput(cb.array(), cb.arrayOffset() + 24, sendBuf.getLength() - 24);
                deflater.finish();
                cb = compressBuf.getBuffer();
                int offset = cb.arrayOffset() + 24;
                // The compress buffer is the send buffer size plus 8192 bytes, giving room for
                // data that deflate cannot shrink.
                int limit = compressCapacity - 24;
                while (!deflater.finished()) {
                    int written = deflater.deflate(cb.array(), offset, limit);
                    offset += written;
                    limit -= written;
                }
                deflater.reset();
                ((Buffer) cb).position(0);
                ((Buffer) cb).limit(cb.capacity());

                // Copy the packet header in front of the compressed data
                StatRecord wire = compressBuf;
                ByteBuffer sb = sendBuf.getBuffer();
                ((Buffer) sb).position(0);
                ((Buffer) sb).limit(24);
                wire.getBuffer().put(sb);
                ((Buffer) sb).position(0);
                ((Buffer) sb).limit(sb.capacity());
                // The packet size is the compressed data length plus the 24-byte header. For
                // example, 1000 free bytes with 600 left gives 400 + 24 = 424.
                wire.setPacketSize(compressCapacity - 24 - limit + 24);
                // Flag 0x1 marks a compressed packet
                wire.setFlags((short) (wire.getFlags() | 0x1));

                sentWireBytes += wire.getPacketSize();
                code = sendPacket(checksum, wire);
            } // Compression is off, send an uncompressed packet
            else {
                sendBuf.setPacketSize(sendBuf.getLength());
                sentWireBytes += sendBuf.getLength();
                code = sendPacket(checksum, sendBuf);
            }

            if (code != 0) {
                connected = false;
                // Tunnel code 19 is reported with cause 81; all other nonzero codes are reported
                // with cause 65.
                int cause = code == 19 ? 81 : 65;
                stateLock.unlock();
                throw new GteException(13, cause, tunnel.getErrorMessage(code), code);
            }

            // The buffer is reset only after a successful send; on failure the messages stay
            // buffered.
            sendBuf.setCount(0);
            sendBuf.setLength(24);
        }

        lastActivity = System.currentTimeMillis();

        stateLock.unlock();

        return 0;
    }

    /**
     * Send a packet through the tunnel, delaying it when throttling is on.
     *
     * @param checksum Checksum object passed to the tunnel.
     * @param packet The packet to be sent.
     * @return Code returned by the tunnel.
     */
    public int sendPacket(Checksum checksum, StatRecord packet) throws CryptoException {
        if (throttled) {
            int delay = 0;

            // Apply a send delay due to rate limit
            if (sendRate > 0) {
                // Delay in ms = (size + 60) bytes * 8 bits / rate in kbit/s. For example, a
                // 964-byte packet at rate 8 gives 1024 * 8000 / 8192 = 1000 ms.
                delay = 0 + (packet.getPacketSize() + 60) * 8 * 1000 / (sendRate * 1024);
            }

            // Add a random jitter
            if (jitter > 0) {
                // The jitter adds about half of a value between jitter/2 and 1.5*jitter; jitter 10
                // adds about 3 to 8 ms.
                delay += ((int) (Math.random() * jitter) + jitter - jitter / 2 + 1) / 2;
            }

            // Add any previously accumulated delay
            sendDelay += delay;

            // Apply the sending delay
            if (sendDelay > 0) {
                long start = System.currentTimeMillis();
                try {
                    Thread.sleep(sendDelay);
                } catch (InterruptedException e) {
                }
                // Oversleeping makes sendDelay negative, which credits the extra time against the
                // next packet.
                sendDelay -= (System.currentTimeMillis() - start);
            }

        }

        return tunnel.sendPacket(checksum, packet);
    }

    private void writeHeader(IconHeader hdr) {
        ByteBuffer bb = hdr.getBuffer();
        int dataOffs = 8;
        // Bits 0x1000, 0x2000, 0x4000, 0x8000 and 0x100 are recomputed below from the actual
        // values, so any such bits coming from the caller are dropped; 0xeff keeps the rest.
        short flags = (short) (outMsg.getFlags() & 0xeff);

        // If the message length and/or type don't fit the normal header,
        // extra fields are added after it and marked by flags.
        if (outMsg.getSize() <= 0xff) {
            hdr.setReserved((short) (outMsg.getSize()));
        } else if (outMsg.getSize() <= 0xffff) // Size doesn't fit, store 2 bytes instead
        {
            hdr.setReserved((short) 0);
            bb.putShort(8, (short) outMsg.getSize());
            flags |= 0x1000;
            dataOffs = 10;
        } else // Size doesn't fit even 2 bytes, store 4 bytes instead
        {
            hdr.setReserved((short) 0);
            bb.putInt(8, outMsg.getSize());
            flags |= 0x2000;
            dataOffs = 12;
        }

        // Add the type code if it fits within one byte
        if (outMsg.getType() <= 0xff) {
            // The low byte holds the one-byte size and the high byte the one-byte type; both are
            // zero-padded when extra fields are used.
            hdr.setReserved((short) (hdr.getReserved() | outMsg.getType() << 8));
        } else // Type doesn't fit, put it in the additional bytes
        {
            bb.putShort(dataOffs, outMsg.getType());
            flags |= 0x4000;
            dataOffs += 2;
        }

        // Store the offset in message
        if (outMsg.getOffset() != 0) {
            if (outMsg.getOffset() <= 0xffff) {
                bb.putShort(dataOffs, (short) outMsg.getOffset());
                flags |= 0x8000;
                dataOffs += 2;
            } else {
                bb.putInt(dataOffs, outMsg.getOffset());
                flags |= 0x100;
                dataOffs += 4;
            }
        }

        hdr.setWidth(flags);
        hdr.setHeight(outMsg.getSequence());
        hdr.setColorCount(outMsg.getThreadTag());

        // Store final parameters of the handler.
        outMsg.setFlags(flags);
        outMsg.setHeaderSize((short) dataOffs);
        outMsg.setHandler(hdr);
        ((Buffer) bb).limit(bb.capacity());
        ((Buffer) bb).position(dataOffs);
        outMsg.setData(bb.slice().order(bb.order()));
    }

    private void readHeader(ByteBuffer bb) {
        IconHeader hdr = new IconHeader(bb);
        int dataOffs = 8;
        short flags = hdr.getWidth();

        // Size is stored in the header or, when flagged, in extra fields
        if ((flags & 0x1000) != 0) {
            inMsg.setSize(bb.getShort(8) & 0xffff);
            dataOffs = 10;
        } else if ((flags & 0x2000) != 0) {
            inMsg.setSize(bb.getInt(8));
            dataOffs = 12;
        } else {
            inMsg.setSize(hdr.getReserved() & 0xff);
        }

        if ((flags & 0x4000) != 0) {
            inMsg.setType(bb.getShort(dataOffs));
            dataOffs += 2;
        } else {
            inMsg.setType((short) (hdr.getReserved() >>> 8));
        }

        inMsg.setOffset(0);
        if ((flags & 0x8000) != 0) {
            inMsg.setOffset(bb.getShort(dataOffs) & 0xffff);
            dataOffs += 2;
        } else if ((flags & 0x100) != 0) {
            inMsg.setOffset(bb.getInt(dataOffs));
            dataOffs += 4;
        }

        inMsg.setFlags(flags);
        inMsg.setSequence(hdr.getHeight());
        inMsg.setThreadTag(hdr.getColorCount());
        inMsg.setHeaderSize((short) dataOffs);
        inMsg.setHandler(new IconHeader(bb));
        ((Buffer) bb).position(dataOffs);
        inMsg.setData(bb.slice().order(bb.order()));
    }

    private void ensureCompressBuffer() throws GteException {
        int newCapacity;

        if (compressionLevel > 0) {
            newCapacity = bufferSize + 8192;
            if (compressCapacity < newCapacity) {
                if (compressBuf != null) {
                    compressBuf.resize(newCapacity);
                } else {
                    compressBuf = new StatRecord(newCapacity);
                }
                compressCapacity = newCapacity;
            }

            // Ensure the buffer is now OK to use
            if (compressBuf == null) {
                throw new GteException(7, 1, newCapacity);
            }
        }

    }

    /**
     * Grow the send buffer if a message of the given size does not fit.
     * Buffered messages are flushed first.
     */
    private void ensureSendRoom(Checksum ck, int size) throws GteException, CryptoException {
        // The 22 counts the fixed part of the message header; a message needing extra size, type
        // or offset fields can take up to 30 bytes, so this check is only approximate for long
        // headers.
        if (sendBuf.getLength() + 22 + size > bufferSize) {
            // The grown size is computed from the old capacity before flushing, so after a flush
            // the new buffer is at least 1.2 times the old one (with the default factor), e.g.
            // 1000 bytes grows to 1200.
            int grown = (int) (bufferSize * growthFactor);
            // Flushing first empties the buffer, so only the 24-byte packet header has to be
            // carried over into the new buffer.
            flush(ck, "MAKEROOM");
            int newSize = sendBuf.getLength() + 22 + size;
            if (grown >= newSize) {
                newSize = grown;
            }
            StatRecord newBuf = new StatRecord(newSize);
            // The source buffer position is 0 and its limit is its capacity here, so the whole old
            // buffer, including the packet header, is copied to the start of the new one.
            newBuf.getBuffer().put(sendBuf.getBuffer());
            sendBuf = newBuf;
            bufferSize = newSize;
        }
    }

    /**
     * Read the next packet into the receive buffer, decompressing it if
     * needed. The receive buffer is null if no packet was read.
     */
    private void fillRecvBuffer(Checksum ck) throws GteException, CryptoException {
        StatRecord packet = readPacket(ck);
        if (packet == null) {
            recvBuf = null;
        } else {
            recvCount++;
            if (compressionLevel != 0) {
                if ((packet.getFlags() & 1) != 0) {
                    int size = packet.getLength();
                    ByteBuffer src = packet.getBuffer();
                    // The compressed length must cover at least the packet header and fit in the
                    // buffer that holds it.
                    if (size < 24 || packet.getPacketSize() < 24
                            || packet.getPacketSize() > src.capacity()) {
                        throw new GteException(17, 1);
                    }
                    recvBuf = new StatRecord(size);
                    recvWireBytes += packet.getPacketSize();
                    inflater.reset();
                    inflater.setInput(src.array(), src.arrayOffset() + 24, packet.getPacketSize() - 24);
                    ByteBuffer dst = recvBuf.getBuffer();
                    int pos = dst.arrayOffset() + 24;
                    int remaining;
                    int inflated;
                    // Inflation stops once the stream ends, the buffer is full, or no progress is
                    // made; with no progress, remaining keeps the unused space.
                    for (remaining = size - 24; !inflater.finished() && remaining > 0; remaining -= inflated) {
                        try {
                            inflated = inflater.inflate(dst.array(), pos, remaining);
                        } catch (DataFormatException e) {
                            throw new GteException(17, 1, e);
                        }
                        if (inflated == 0) {
                            break;
                        }
                        pos += inflated;
                    }
                    // Copy the packet header in front of the inflated data
                    ByteBuffer header = packet.getBuffer();
                    ((Buffer) header).limit(24);
                    recvBuf.getBuffer().put(header);
                    ((Buffer) header).position(0);
                    ((Buffer) header).limit(header.capacity());
                    // Example: a 1024-byte packet that inflates to 900 data bytes leaves remaining
                    // at 100, so inflatedSize is 900.
                    int inflatedSize = size - 24 - remaining;
                    if (pendingFlush) {
                    }
                } else {
                    recvBuf = packet;
                    recvWireBytes += recvBuf.getLength();
                }
            } else {
                recvBuf = packet;
                recvWireBytes += recvBuf.getLength();
            }
            recvBytes += recvBuf.getLength();
        }
    }

    /**
     * Return the context of the current thread, creating it if needed.
     *
     * @see #getThread(Checksum, int)
     */
    public ThreadContext getThread(Checksum ck) throws GteException, CryptoException {
        return getThread(ck, 0);
    }

    /**
     * Return the context of the current thread, creating it if needed.
     *
     * <p>
     * In protocol mode 1 the new context gets its tag from the handle table
     * and, if no tag was requested, is registered with remote host. In other
     * modes the given tag is used.
     *
     * @param ck Checksum object used for sending.
     * @param tag Requested tag of the context, or 0.
     * @return The context of the current thread.
     * @throws GteException If the context cannot be created.
     */
    public ThreadContext getThread(Checksum ck, int tag) throws GteException, CryptoException {
        ThreadContext tc;

        stateLock.lock();

        try {
            long threadId = Thread.currentThread().getId();

            // Attempt to find the thread context in existing contexts
            tc = threadSet.findThread(threadId);

            if (tc == null) {
                // Be sure we don't have threads that have passed away
                cleanupThreads(ck);

                tc = new ThreadContext(Thread.currentThread(), threadId);

                if (protocolMode == 1) {
                    tc.priority = (short) handles.addHandle(tc);
                    // In mode 1 the handle table chooses the tag, so a requested tag has to match
                    // the one it hands out.
                    if (tag != 0 && tag != tc.priority) {
                        throw new GteException(22, 1);
                    }
                    if (tc.priority == 0) {
                        throw new GteException(1, 1);
                    }
                } else {
                    if (tag != 0) {
                        threadsByTag.put(tag, tc);
                    }
                    tc.priority = (short) tag;
                }

                // Actually place the thread in the thread set
                if (tc != null && threadSet.addThread(tc) != 0) {
                    throw new GteException(6, 1);
                }

                // In protocol mode 1, register the new thread with remote host
                if (protocolMode == 1 && tag == 0) {
                    // Tag override -1 keeps buildMessage from looking up the thread context again,
                    // which is not yet fully registered here.
                    ByteBuffer bb = buildMessage(ck, (short) 26, 4, (short) 0, 0, (short) -1);
                    GuiThreadFunParams cmd = new GuiThreadFunParams(bb);
                    cmd.setCode((short) 1);
                    cmd.setFlags(tc.priority);
                    commit(ck);
                }
            }
        } finally {
            stateLock.unlock();
        }

        return tc;
    }

    /**
     * Remove the contexts of threads that are no longer alive.
     *
     * <p>
     * In protocol mode 1 remote host is told about each removed thread.
     */
    public void cleanupThreads(Checksum sessionCk) throws GteException, CryptoException {
        Iterator itr;

        if (protocolMode == 1) {
            stateLock.lock();
            try {
                // Hold back sending until all unregister messages are built
                acquireHold();

                itr = threadSet.iterator();
                while (itr.hasNext()) {
                    ThreadContext ctx = (ThreadContext) itr.next();
                    if (!ctx.thread.isAlive()) {
                        ByteBuffer bb = buildMessage(sessionCk, (short) 26, 4, (short) 0, 0, ctx.priority);
                        GuiThreadFunParams cmd = new GuiThreadFunParams(bb);
                        cmd.setCode((short) 2);
                        cmd.setFlags(ctx.priority);
                        commit(sessionCk);

                        // Remove the entry from the handle table
                        handles.putHandle(ctx.priority, null);
                        // The handle slot is cleared before removal, so the tag can be reused by a
                        // new thread context.
                        itr.remove();
                    }
                }

                releaseHold(sessionCk);
            } finally {
                stateLock.unlock();
            }
        }

    }

    /**
     * Increase aggregation nesting count by one, postponing transmission of
     * pending messages.
     *
     * <p>
     * Nothing happens when not connected, or when another thread holds the
     * aggregation.
     */
    public void acquireHold() {

        if (connected) {
            stateLock.lock();

            long tag = Thread.currentThread().getId();

            // Holds nest only for the thread that took the first one; other threads are ignored
            // silently, not blocked.
            if (holdDepth == 0 || holderId == tag) {
                holderId = tag;
                holdDepth++;
            }

            stateLock.unlock();
        }
    }

    /**
     * Complete the current message and add it to the send buffer.
     *
     * @see #commit(Checksum, int)
     */
    public void commit(Checksum ck) throws GteException, CryptoException {
        commit(ck, 0);
    }

    /**
     * Complete a message and add it to current packet.
     * <p>
     * The packet is flushed if the message awaits a reply, or if aggregation
     * does not hold it back. Releases the state lock taken by
     * {@link #buildMessage(Checksum, short, int, short, int, short) buildMessage()}.
     * </p>
     *
     * @param ck Checksum object used for sending.
     * @param size Final data size of the message, or 0 to keep the size given
     * to buildMessage. Must not exceed that size.
     * @throws GteException If the size is too large or the packet cannot be
     * sent.
     */
    public void commit(Checksum ck, int size) throws GteException, CryptoException {
        IconHeader hdr;
        ByteBuffer bb;
        boolean doFlush;

        // The final size can only shrink the message, because the buffer room was reserved for the
        // size given to buildMessage.
        if (size > outMsg.getSize()) {
            throw new GteException(10, 1, size);
        }

        // Obtain the message header from sending buffer
        bb = sendBuf.getBuffer();
        ((Buffer) bb).limit(bb.capacity());
        ((Buffer) bb).position(sendBuf.getLength());
        hdr = new IconHeader(bb.slice().order(bb.order()));

        // Messages awaiting a reply are always flushed
        doFlush = (hdr.getWidth() & 0x800) != 0;

        // Rewrite the size field when the size has changed
        if (size != 0 && size != outMsg.getSize()) {
            ((Buffer) bb).limit(bb.capacity());
            ((Buffer) bb).position(sendBuf.getLength());
            ByteBuffer msgBb = bb.slice().order(bb.order());
            // The size field is rewritten in whichever encoding writeHeader chose, so a size that
            // is reduced keeps its original field width.
            if ((outMsg.getFlags() & 0x1000) != 0) {
                msgBb.putShort(8, (short) size);
            } else if ((outMsg.getFlags() & 0x2000) != 0) {
                msgBb.putInt(8, size);
            } else {
                hdr = new IconHeader(msgBb);
                // The upper byte holds the one-byte type code, so only the low byte is replaced;
                // sizes here never exceed 0xff because the flags show the short encoding was used.
                hdr.setReserved((short) ((hdr.getReserved() & 0xff00) | size));
            }
            outMsg.setSize(size);
        }

        // The send buffer length marks where the next message header starts, so it must advance
        // only once the message is complete.
        sendBuf.setLength(sendBuf.getLength() + outMsg.getHeaderSize() + outMsg.getSize());
        sendBuf.setCount(sendBuf.getCount() + 1);

        // If this is the first message in packet, set activity time to now
        if (sendBuf.getCount() == 1) {
            lastActivity = System.currentTimeMillis();
        }

        // A message awaiting a reply is always sent at once. Otherwise the packet is flushed when
        // no hold is taken or the hold belongs to another thread, and only while holdMode is 0.
        if (doFlush || (holdDepth == 0 || holderId != Thread.currentThread().getId()) && holdMode == 0) {
            flush(ck, "CLOSECMD");
        }

        stateLock.unlock();

    }

    /**
     * Decrease aggregation nesting count by one.
     *
     * <p>
     * Only the thread holding the aggregation can release it. The packet is
     * flushed when the last level is released.
     * </p>
     *
     * @param checksum Checksum object used for sending. May be null.
     */
    public void releaseHold(Checksum checksum) throws GteException, CryptoException {

        if (connected) {
            stateLock.lock();

            try {
                long callerThreadId = Thread.currentThread().getId();

                if (holderId == callerThreadId && holdDepth > 0) {
                    holdDepth--;
                    // With holdMode nonzero, releasing the last level does not flush; messages
                    // wait for another flush.
                    if (holdDepth == 0 && holdMode == 0) {
                        flush(checksum, "AGREGEND");
                    }
                }
            } finally {
                stateLock.unlock();
            }
        }
    }

}
