/*
 * Holds a set of ThreadContext objects and finds one by thread id with a linear scan.
 */
package com.lanronix.protocol;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ThreadContextSet implements Iterable {

    Set threads;

    public ThreadContextSet() {
        super();
        this.threads = new HashSet();
    }

    /**
     * Returns 0 in every case, including when the context is already in the set.
     */
    public int addThread(final ThreadContext thread) {
        this.threads.add(thread);
        return 0;
    }

    /**
     * HashSet order is unspecified, so when two contexts share an id, either one may be returned;
     * null means no match.
     */
    public ThreadContext findThread(final long n) {
        final Iterator iterator = this.threads.iterator();
        while (iterator.hasNext()) {
            final ThreadContext context = (ThreadContext) iterator.next();
            if (context.threadId == n) {
                return context;
            }
        }
        return null;
    }

    @Override
    public Iterator iterator() {
        return this.threads.iterator();
    }

}
