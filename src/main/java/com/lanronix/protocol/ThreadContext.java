/*
 * Per-thread record that pairs a Thread and its id with drawing state (back buffer bitmap and clip
 * rectangle) and a message queue that can be searched by level.
 */
package com.lanronix.protocol;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThreadContext {

    public long threadId;
    Thread thread;
    private int stateFlags;
    public short priority;
    StatRecord stack;
    private int waitCount;
    private int timeSlice;
    int quantum;
    int suspendCount;
    private double scale;
    Predicate owner;
    private List queue;
    private List messages;
    public Bitmap backBuffer;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;

    public ThreadContext(final Thread thread, final long threadId) {
        super();
        this.threadId = threadId;
        this.thread = thread;
        this.stateFlags = 0;
        this.priority = 0;
        this.stack = null;
        this.waitCount = 0;
        this.timeSlice = 0;
        this.quantum = 24;
        this.suspendCount = 0;
        this.scale = 1.2;
        this.owner = null;
        this.queue = new ArrayList();
        this.messages = new ArrayList();
        this.backBuffer = null;
        this.clipLeft = 0;
        this.clipTop = 0;
        this.clipRight = 0;
        this.clipBottom = 0;
    }

    /**
     * Scans from the front and removes the first message whose level equals n, or returns null
     * when none matches. pushMessage inserts at index 0, so the most recently pushed message of
     * that level is returned. Returning right after remove means the iterator is never used on the
     * changed list.
     */
    public Message2 takeMessage(final int n) {
        final Iterator<Message2> iterator = (Iterator<Message2>) this.queue.iterator();
        while (iterator.hasNext()) {
            final Message2 message = iterator.next();
            if (message.getLevel() == n) {
                this.queue.remove(message);
                return message;
            }
        }
        return null;
    }

    public void pushMessage(final Message2 message) {
        this.queue.add(0, message);
    }
}
