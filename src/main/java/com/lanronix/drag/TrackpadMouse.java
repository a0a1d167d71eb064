package com.lanronix.drag;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.lanronix.client.ViewportController;

/**
 * Turns finger drags into horizontal and vertical scroll steps.
 */
public class TrackpadMouse extends DragTarget {
    /**
     * down position
     */
    private float downX = -1, downY = -1;
    /**
     * last position since down / move was processed
     */
    private float lastX = -1, lastY = -1;

    public TrackpadMouse() {

    }

    @Override
    public float getX() {
        return downX;
    }

    @Override
    public float getY() {
        return downY;
    }

    @Override
    public void setPosition(float x, float y) {
        // nemeni pozici v ploose
        // shouldn't be used
    }

    @Override
    public void draw(Canvas canvas) {
        // zadna vykreslovaci tlacitka
        // shouldn't be automatically drawn
    }



    /**
     * desktop bounds a touch must start in
     */
    private RectF hitBounds = new RectF();
    
    /**
     * rectangle returned by getHitRect() and getContentRect()
     */
    private Rect visibleRect = new Rect(0, 0, 0, 0);



    @Override
    public Rect getHitRect() {
        return visibleRect;
    }

    @Override
    public Rect getContentRect() {
        return visibleRect;
    }


    @Override
    public void refreshView() {
    }

    @Override
    public void onViewSizeChanged(View view, int w, int h, int oldw, int oldh) {

    }

    /**
     * which buttons are currently pressed: firstBit - left. secondBit - middle,
     * thirdBit - right.
     */
    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            lastX = downX = e.getX();
            lastY = downY = e.getY();
            ViewportController controller = ViewportController.getInstance();
            controller.getDesktop().toRectF(hitBounds);
            controller.mapRect(hitBounds);
            // A gesture is accepted only if it starts inside the desktop; returning false drops
            // the later events.
            return hitBounds.contains(getX(),getY());
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE: {
            // finger lifted
            this.notifyDragEnded();
            return false;
        }
        case MotionEvent.ACTION_MOVE: {
            float x = e.getX();
            float y = e.getY();

            float sizeScaling = ViewportController.getInstance().getZoomTarget();

            // one scroll step per this many pixels of finger movement
            float scrollFactor = 15*sizeScaling;
            int dy = Math.round((y-lastY)/scrollFactor);
            if(dy != 0) {
                // Each step sends 120 units. Vertical scroll follows the finger's direction, and
                // horizontal is inverted.
                notifyStatusChange(false,dy*120);
                // Only whole steps are consumed; the remainder carries over, so slow moves still
                // add up.
                lastY += dy*scrollFactor;
            }
            int dx = Math.round((x-lastX)/scrollFactor);
            if(dx != 0) {
                notifyStatusChange(true,-dx*120);
                lastX += dx*scrollFactor;
            }
            return true;
        }
        }

        return false;
    }




}
