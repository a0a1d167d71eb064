/*
 * Maps integer handles to objects, either at keys the caller picks or at keys taken from a rising
 * counter; init empties the map and restarts the counter.
 */
package com.lanronix.protocol;

import java.util.HashMap;
import java.util.Map;

public class HandleTable {

    int minHandle;
    int maxHandle;
    private Map handles;
    int counter;

    public HandleTable() {
        super();
        this.counter = 0;
        this.init();
    }

    public synchronized int putHandle(final int key, final Object value) {
        this.handles.put(key, value);
        return 0;
    }

    /**
     * Pre-incrementing makes the first handle 1 after init. putHandle does not advance the
     * counter, so a key stored through it can later be overwritten here.
     */
    public synchronized int addHandle(final Object o) {
        this.handles.put(++this.counter, o);
        return this.counter;
    }

    public void init() {
        this.reset();
        this.handles = new HashMap();
    }

    public void reset() {
        this.handles = null;
        this.minHandle = 0;
        this.maxHandle = 0;
        this.counter = 0;
    }
}
