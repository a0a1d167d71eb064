package com.lanronix.drag;

public interface ScrollListener {

    /**
     * Called when scrolling starts.
     */
    public abstract void onStart(DragTarget target);

    public abstract void onStartAt(DragTarget target, int x);

    /**
     * 
     * @param x
     *            true if horizontal, false if vertical
     * @param amount
     */
    public abstract void onScroll(DragTarget target, boolean x, int amount);

    public abstract void onEnd(DragTarget target);

    public abstract void onEndAt(DragTarget target, int x);

}
