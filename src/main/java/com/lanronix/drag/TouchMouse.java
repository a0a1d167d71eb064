package com.lanronix.drag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanronix.client.ViewportController;
import com.lanronix.guiclient.R;

/**
 * Simulates mouse based on input from android screen (stylus or finger)
 * Short press -> left click
 * Long press + release -> right click
 * Long press + move -> drag with left mouse button held down
 */
public class TouchMouse extends DragTarget {
    /**
     * delay in milliseconds after which the device vibrates on long press
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    /**
     * pointer coordinates
     */
    private float pointerX = -1, pointerY = -1;
    /**
     * which buttons are currently pressed: firstBit - left. secondBit - middle,
     * thirdBit - right.
     */
    private int buttonState = 0;
    /**
     * short press simulator states</br> 0: not pressed</br> 1: pressed, waiting</br>
     * 2: pressed for longer, still waiting</br> 3: pressed and released</br>
     * 6: simple click</br> 7: simple right click
     */
    int pressState = 0;
    /**
     * distance the finger may move before the touch counts as moved
     */
    private int touchSlop = 0;
    /**
     * raw x position of the last ACTION_DOWN, used to detect movement
     */
    private float rawDownX;
    /**
     * raw y position of the last ACTION_DOWN, used to detect movement
     */
    private float rawDownY;
    /**
     * pointer position at the last ACTION_DOWN
     */
    private float downX, downY;
    /**
     * if user already moved finger
     */
    private boolean moved = false;



    // ================================================================================================
    /**
     * Independently of buttonState, this variable stores reached long press state of the Drag source.
     * Reset in onDown() and when operation ends (in onTouch()).
     */
    volatile boolean longPressed = false;

    /**
     * Task that executes at the time when it is time to vibrate device - created in setView(), posted on ACTION_DOWN
     */
    private Runnable vibrateTask = null;

    // scrolling support
    ScrollThread scroller = null;





    /**
     * rectangle returned by getHitRect() and getContentRect()
     */
    private Rect visibleRect = new Rect(0, 0, 0, 0);




    /**
     * cursor size
     */
    int cursorLeft, cursorRight, cursorTop, cursorBottom;

    // actual cursor scrolling
    /**
     * handler to execute some code in UI thread
     */
    Handler handler = new ScrollHandler2(this);

    // short press simulator
    /**
     * short press simulator task
     */
    private Runnable shortPressTask = new ShortPressTask(this);
    /**
     * checks if press was pressed for more than 1 s
     */
    Runnable rightClickTask = new RightClickTask(this);





    /**
     * Returns the last touch position, clamped into the desktop bounds when the touch left them.
     */
    @Override
	public float getX() {
        return pointerX;
    }

    @Override
	public float getY() {
        return pointerY;
    }

    @Override
	public void setPosition(float x, float y) {
        // nemeni pozici v ploose
        // shouldn't be used
    }

    /**
     * desktop bounds the pointer is kept in
     */
    private RectF bounds = new RectF();




    @Override
	public void draw(Canvas canvas) {
        // zadna vykreslovaci tlacitka
        // shouldn't be automatically drawn
    }

    /**
     * which buttons are currently pressed: firstBit - left. secondBit - middle,
     * thirdBit - right.
     */
    @Override
    public int getFlags() {
        // Bit 0 is set for a left click or drag and bit 2 for a right click; all bits are cleared
        // when the finger is lifted.
        return buttonState;
    }

    @Override
	public Rect getHitRect() {
        return visibleRect;
    }

    @Override
    public Rect getContentRect() {
        return visibleRect;
    }
    


    @Override
    public void setView(View view) {
        super.setView(view);
        if(view != null) {
            Context c = view.getContext();

            ViewConfiguration configuration = ViewConfiguration.get(c);
            // The touch slop is the travel a finger may make before a press counts as a move; a
            // negative value is clamped to 0 so any motion counts.
            touchSlop = configuration.getScaledTouchSlop();
            if (touchSlop < 0) touchSlop = 0;

            Resources res = c.getResources();
            // Left and right margins share the cursor width, and top and bottom share its height;
            // these margins keep the pointer away from the view edges while scrolling.
            cursorLeft = cursorRight = res.getDimensionPixelSize(R.dimen.mouse_width);
            cursorTop = cursorBottom = res.getDimensionPixelSize(R.dimen.mouse_height);

            // The vibrate task is created only once, so later calls to setView keep the context
            // from the first view.
            if(vibrateTask == null)
                vibrateTask = new VibrateTask(this, c);
        }
    }


    @Override
    public void refreshView() {
    }

    @Override
    public void onViewSizeChanged(View view, int w, int h, int oldw, int oldh) {
        // while a button is held, move the pointer along with the size change
        if (buttonState != 0) {
            // Only shifts the pointer while a button is held; for example, if the width grows from
            // 800 to 900, the held pointer moves 100 px right.
            int dx = w - oldw;
            int dy = h - oldh;
            if (dx != 0 || dy != 0) {
                // display size changed
                pointerX += dx;
                pointerY += dy;
                // Sends the moved pointer position as a drag update.
                notifyDragStarted();
            }
        }
    }

    /**
     * Move page so that cursor lies inside visible part
     */
    private void scrollToPointer() {
        // scrolling
        int scrX = 0, scrY = 0;
        // Auto-scroll only happens while a button is held.
        if (buttonState != 0 && parentView != null) {
            int cursPosX = parentView.getScrollX();
            int cursPosY = parentView.getScrollY();
            int viewWidth = parentView.getWidth();
            int viewHeight = parentView.getHeight();

            // if pointer is within content, start seeking it
            if (!hitX) {
                // An axis starts to scroll only after the pointer has once been inside its
                // margins, so a drag that begins in a margin does not scroll at once.
                if (pointerX >= cursPosX + cursorLeft &&
                    pointerX <= cursPosX + viewWidth - cursorRight)
                    hitX = true;
            }
            if (!hitY) {
                if (pointerY >= cursPosY + cursorTop &&
                    pointerY <= cursPosY + viewHeight - cursorBottom)
                    hitY = true;
            }
            if (hitX) {
                // A negative scrX means the pointer is past the left margin. For example, a
                // pointer at 30 with scroll 0 and margin 40 gives floor(-10) = -10, which scrolls
                // left.
                scrX = (int) FloatMath.floor(getX() - cursPosX - cursorLeft);
                if (scrX > 0) {
                    // not past the left margin, check the right one
                    scrX = (int) FloatMath.ceil(getX() - cursPosX - viewWidth + cursorRight);
                    if (scrX < 0)
                        scrX = 0; // inside the visible part
                }
            }
            if (hitY) {
                scrY = (int) FloatMath.floor(getY() - cursPosY - cursorTop);
                if (scrY > 0) {
                    // not past the top margin, check the bottom one
                    scrY = (int) FloatMath.ceil(getY() - cursPosY - viewHeight + cursorBottom);
                    if (scrY < 0)
                        scrY = 0; // inside the visible part
                }
            }

            // constraint that only single animation is active at a time
            synchronized(this) {
                // Only the signs of scrX and scrY are used; ScrollThread picks the direction from
                // them and scrolls to the content edge.
                if(scrX == 0 && scrY == 0) {
                    // no scroll
                    if(scroller != null)
                        scroller.cancel();
                } else if(scroller == null) {
                    // start new scroller
                    scroller = new ScrollThread(this, parentView);
                    // The first direction is set before start() so that run() sees a non-zero
                    // delta; otherwise the thread would exit at once.
                    scroller.startScroll(scrX, scrY);
                    scroller.start();
                } else {
                    // reuse existing thread
                    scroller.startScroll(scrX, scrY);
                }
            }
        }
    }

    /**
     * whether the pointer has been inside the horizontal scroll margins
     */
    private boolean hitX;

    /**
     * whether the pointer has been inside the vertical scroll margins
     */
    private boolean hitY;
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        pointerX = ev.getX();
        pointerY = ev.getY();

        int action = ev.getAction();

        // need to know desktop bounds
        ViewportController controller = ViewportController.getInstance();
        controller.getDesktop().toRectF(bounds);
        controller.mapRect(bounds);

        // The desktop bounds are fetched again on every event because the desktop may have moved
        // or resized.
        if(!bounds.contains(getX(), getY())) {
            // Must not start new drags when out of drawing bounds.
            if(action == MotionEvent.ACTION_DOWN)
                return false;

            // Make sure pointerX and pointerY are inside visible desktop
            if(pointerX < bounds.left)
                pointerX = bounds.left;
            else if(pointerX > bounds.right)
                pointerX = bounds.right;

            if(pointerY < bounds.top)
                pointerY = bounds.top;
            else if(pointerY > bounds.bottom)
                pointerY = bounds.bottom;
        }

        // distance by which PageView is scrolled from left or top
        int scrx, scry;
        if (parentView == null) {
            // The -1 values are never used as a shift, because the parent view is null whenever
            // the event is not passed on.
            scrx = scry = -1; // value for out-of-bounds, easy to recognize
        } else {
            scrx = parentView.getScrollX();
            scry = parentView.getScrollY();
        }

        // whether we want to send event to current listener for further processing
        boolean callPrevious = true;

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            moved = false;
            rawDownX = ev.getRawX();
            rawDownY = ev.getRawY();

            // Stores the clamped down position, which becomes the drag start point if a long press
            // turns into a drag.
            downX = pointerX;
            downY = pointerY;

            if (parentView == null) {
                hitX = hitY = false;
            } else {
                if (pointerX >= cursorLeft + scrx &&
                    pointerX <= parentView.getWidth() + scrx - cursorRight)
                    hitX = true;
                else
                    hitX = false;

                if (pointerY >= cursorTop + scry &&
                    pointerY <= parentView.getHeight() + scry - cursorBottom)
                    hitY = true;
                else
                    hitY = false;
            }

            synchronized(this) {
                if (vibrateTask != null) {
                    // after some time it should vibrate to indicate long click
                    handler.removeCallbacks(vibrateTask);
                    longPressed = false;
                    // Restarts the long-press timer. longPressed becomes true only when the
                    // vibrate task actually runs.
                    handler.postDelayed(vibrateTask, longPressTimeout);
                }
                callPrevious = true; // the parent view also gets the down event

            }

            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE: {
            // finger lifted
            synchronized(this) {
                if(scroller != null) {
                    scroller.cancel();
                    scroller = null;
                }
                if(vibrateTask != null) {
                    handler.removeCallbacks(vibrateTask);
                }
            }

            // A press that did not move and was released becomes a click; the timer decides which
            // one: left if released early, right if the long-press vibration already fired.
            if (!moved && buttonState == 0 && action == MotionEvent.ACTION_UP) {
                if (longPressed) {
                    // long press + quick release
                    buttonState |= 1 << 2;
                    notifyAction(3);

                    callPrevious = false;
                } else {
                    // short press
                    buttonState |= 1 << 0;
                    notifyAction(1);

                    callPrevious = false;
                }
            }

            // end processing of all pressed buttons
            for (int i = 0; i < 8; i++) {
                if ((buttonState & (1 << i)) != 0) {
                    buttonState &= ~(1 << i);
                    notifyActionEnd(i + 1);
                }
            }

            moved = false;
            longPressed = false;

            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (!moved) {
                // not being moved until now
                if(Math.hypot(rawDownX - ev.getRawX(), rawDownY - ev.getRawY()) > touchSlop) {
                    moved = true;
                    synchronized(this) {
                        if(vibrateTask != null) {
                            handler.removeCallbacks(vibrateTask);
                        }
                    }

                    // After a long press, the first real move presses the left button at the
                    // original down point and then restores the current position, so the drag
                    // starts where the finger went down.
                    if (longPressed && buttonState == 0) {
                        // long press followed by move -> begin drag at the down position
                        buttonState |= 1 << 0;
                        float scrx_old = pointerX;
                        float scry_old = pointerY;

                        pointerX = downX;
                        pointerY = downY;
                        notifyAction(1);

                        pointerX = scrx_old;
                        pointerY = scry_old;
                    }

                }
            }
            if (buttonState != 0) {
                notifyDragStarted();

                // finger dragged while pressed
                callPrevious = false;

            } else {
                // long pressed but no button down yet
                if (longPressed)
                    callPrevious = false;
                else {
                    // nothing pressed so far
                }
            }
            // scrolling
            scrollToPointer();

            break;
        }
        }

        if (callPrevious && parentView!=null) {
            // the event is in screen space, shift it into the scrolled view's coordinates
            ev.offsetLocation(-scrx,-scry);
            parentView.onTouchEvent(ev);
            ev.offsetLocation(scrx,scry);
        }

        return true;
    }

}
