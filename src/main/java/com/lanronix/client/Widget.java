/*
 * Holds one control's index, command handler, position, images, cursor, brush and names for an
 * InputDispatcher. Its set of window listeners decides whether the dispatcher may remove it.
 */
package com.lanronix.client;

import java.util.HashSet;
import java.util.Set;

public class Widget
{
    private int index;
    private CommandHandler handler;
    private int posX, posY;
    // dispatcher that created the widget
    private InputDispatcher owner;
    private Sprite normal;
    private Sprite hover;
    private Cursor cursor;
    // basic control brush
    private LogBrush brush;
    // active window listeners
    private Set listeners = new HashSet();
    private final String name;
    // key of the widget in the dispatcher
    private final String caption;
    
    /**
     * Package-private, so widgets come from code in this package such as
     * InputDispatcher.createWidget, which also registers them under the caption.
     */
    Widget(int index, CommandHandler handler, int posX, int posY,
           InputDispatcher owner, Sprite normal, Sprite hover,
           Cursor cursor, LogBrush brush, String name, String caption)
    {
        this.index = index;
        this.handler = handler;
        this.posX = posX;
        this.posY = posY;
        this.owner = owner;
        this.normal = normal;
        this.hover = hover;
        this.cursor = cursor;
        this.brush = brush;
        this.name = name;
        this.caption = caption;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * The listeners are a HashSet, so adding the same window twice keeps one entry and a single
     * removeListener call drops it.
     */
    void addListener(Window2 listener)
    {
        listeners.add(listener);
    }

    public CommandHandler getHandler()
    {
        return handler;
    }

    void removeListener(Window2 listener)
    {
        listeners.remove(listener);
    }

    public Sprite getNormal()
    {
        return normal;
    }

    public Sprite getHover()
    {
        return hover;
    }

    /**
     * InputDispatcher.removeWidget refuses removal while this returns true.
     */
    public boolean hasListeners()
    {
        return !listeners.isEmpty();
    }
}
