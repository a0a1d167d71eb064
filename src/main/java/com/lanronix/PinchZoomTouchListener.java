package com.lanronix;

import android.content.res.Resources;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.lanronix.client.ViewportController;
import com.lanronix.guiclient.R;

/**
 * Controls pinch zoom gestures
 */
public class PinchZoomTouchListener implements View.OnTouchListener {
  /**
   * Both thresholds are pixel sizes read from dimension resources.
   */
  private final int maxMotionJump;
  private final int fingersTooClose;
  private View view = null;
  private View scrollTarget = null;
  private float offsetX, offsetY;
  private boolean scaling = false;
  private float lastSpan;
  private PointF startCenter = new PointF();
  private PointF currentCenter = new PointF();
  private PointF tempPoint = new PointF();
  private float currentSpan, newSpan;
  /**
   * A value below 0 means the zoom target has not been captured for the current pinch. It is set
   * on the first accepted move.
   */
  private float startScale = -1;
  /**
   * When set, the current event is also passed to the view in its own scroll coordinates.
   */
  private boolean forwardPending = false;
  private boolean tooClose = false;
  public PinchZoomTouchListener(View v) {
    view = v;
    final Resources resources = v.getResources();
    maxMotionJump = resources.getDimensionPixelSize(R.dimen.maxMotionJump);
    fingersTooClose = resources.getDimensionPixelSize(R.dimen.fingersTooClose);
  }

  private void forwardEvent(MotionEvent ev) {
    if (forwardPending && view != null) {
      int scrollX = view.getScrollX();
      int scrollY = view.getScrollY();
      // The event is shifted by the view's scroll offset and then shifted back, so the caller's
      // event comes out unchanged.
      ev.offsetLocation(-scrollX, -scrollY);
      view.onTouchEvent(ev);
      ev.offsetLocation(scrollX, scrollY);
    }
    forwardPending = false;
  }

  private void updateCenter(MotionEvent event, boolean start) {
    computeSpan(event, start, -1);
  }

  /**
   * The span is the largest distance between any two pointers, excluding ignoreIndex. The center
   * is the mean position of the remaining pointers. If any pair is closer than fingersTooClose,
   * the method sets tooClose and returns early, leaving both the span and the center fields
   * unchanged.
   */
  private void computeSpan(MotionEvent event, boolean start, int ignoreIndex) {
    float span = 0;
    float x, y, dx, dy, ds;
    float sumX = 0;
    float sumY = 0;
    int sumCount;
    int pc = event.getPointerCount();
    if (pc <= 0 || (pc==1 && ignoreIndex==0)) {
      sumCount = 0;
    } else {
      for (int i=0; i<pc; i++) {
        if (i == ignoreIndex) continue; //excluding this finger
        x = event.getX(i);
        y = event.getY(i);
        for (int j=i-1; j>=0; j--) {
          if (j == ignoreIndex) continue; //excluding this finger
          dx = event.getX(j)-x;
          dy = event.getY(j)-y;
          ds = FloatMath.sqrt(dx * dx + dy * dy);
          if (ds < fingersTooClose) {
            tooClose = true;
            return;
          } else if (ds > span) {
            span = ds;
          }
        }
        sumX += x;
        sumY += y;
      }
      if (ignoreIndex<0 || ignoreIndex>=pc || pc <=1) {
        sumCount = pc;
      } else {
        // This branch is reached only when ignoreIndex is a valid index and pc is at least 2, so
        // sumCount is at least 1.
        sumCount = pc-1; //no negative case
      }
    }
    if (start) {
      currentSpan = span;
      if (sumCount > 0) {
        startCenter.set(sumX/sumCount, sumY/sumCount);
      } else {
        startCenter.set(0, 0);
      }
    } else {
      newSpan = span;
      if (sumCount > 0) {
        currentCenter.set(sumX/sumCount, sumY/sumCount);
      } else {
        currentCenter.set(0, 0);
      }
    }
  }

  public boolean isScaling() {
    return scaling;
  }

  /**
   * Mark that next event should be forwarded to target view as well
   */
  public void markForward() {
    forwardPending = true;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // While scaling, every event is forwarded to the view as well.
    if (scaling) {
      forwardPending = true;
    }
    float ds;
    int action=event.getAction();
    switch (action & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_OUTSIDE:
      // Releasing or cancelling ends the pinch and closes the pan when one is active.
      startScale = -1; //deactivate
      if (scaling) {
        scaling = false;
        forwardEvent(event);
        ViewportController.getInstance().endPan();
        return true;
      }
      break;
    case MotionEvent.ACTION_DOWN:
      scaling = false;
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
      // A pinch needs two pointers. Fingers that are too close do not start one.
      if (event.getPointerCount() >= 2) {
        tooClose = false;
        updateCenter(event, true);
        if (!tooClose) {
          ViewportController pc = ViewportController.getInstance();
          startScale = -1; //deactivate
          lastSpan = currentSpan;
          //let's fix last center position
          if (scaling) {
            //emulating temp viewport move from possible previous pan
            startCenter.offset(offsetX, offsetY);
            if (view != null) {
              startCenter.offset(-view.getScrollX(), -view.getScrollY());
            }
          }
          pc.toContentCoords(startCenter);
          if (!scaling) {
            if (view != null) {
              offsetX = view.getScrollX();
              offsetY = view.getScrollY();
              //let's avoid any movement before second pointer went down
              event.setAction(MotionEvent.ACTION_CANCEL);
              view.onTouchEvent(event);
              event.setAction(action);
            } else {
              offsetX = offsetY = 0;
            }
            scaling = true;
          }
          pc.beginPan();
        }
      }
      break;
    case MotionEvent.ACTION_POINTER_UP:
      {
        int pointerCount = event.getPointerCount();
        if (pointerCount >= 2) {
          startScale = -1; //deactivate
          //recomputing center without the released finger
          computeSpan(event, true,
              (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
          lastSpan = currentSpan;
          startCenter.offset(offsetX, offsetY);
          if (view != null) {
            // When two fingers go down to one, the view gets a synthetic ACTION_DOWN so it can
            // track the remaining finger, forwarded like every other event. forwardPending is
            // cleared so that UP is not delivered to the view as well.
            if (pointerCount == 2) {
              //the remaining finger starts a new gesture on the view
              event.setAction(MotionEvent.ACTION_DOWN);
              markForward();
              forwardEvent(event);
              event.setAction(action);
              forwardPending = false;
            }
            startCenter.offset(-view.getScrollX(), -view.getScrollY());
          }
          ViewportController.getInstance().toContentCoords(startCenter);
        }
      }
      break;
    case MotionEvent.ACTION_MOVE:
      switch (event.getPointerCount()) {
      case 0:
        forwardEvent(event);
        return scaling;
      case 1:
        //start dragging original view if scaling mode on
        if (scaling) {
          tempPoint.set(startCenter);
          ViewportController pc = ViewportController.getInstance(); 
          pc.toScreenCoords(tempPoint);
          // With one finger left during a pinch, the viewport is panned so the content anchor
          // stays under that finger.
          float x = event.getX()-view.getScrollX();
          float y = event.getY()-view.getScrollY();
          offsetX = tempPoint.x-x;
          offsetY = tempPoint.y-y;
          pc.scrollTo(offsetX, offsetY);
        }
        forwardEvent(event);
        return scaling;
      default:
        // Moves are ignored while the fingers are too close or no starting span has been recorded.
        if (!tooClose && currentSpan > 0) {
          if (!scaling) {
            if (view != null) {
              //let's avoid any movement before second pointer went down
              event.setAction(MotionEvent.ACTION_CANCEL);
              view.onTouchEvent(event);
              event.setAction(action);
            }
            scaling = true;
          }
          updateCenter(event, false);

          if (!tooClose) {
            //ignore obvious jumps of the span
            ds = lastSpan-newSpan;
            // A span change larger than maxMotionJump in a single step is treated as a glitch and
            // skipped, and lastSpan is not updated.
            boolean badMoves = ds>maxMotionJump || -ds>maxMotionJump;
            if (!badMoves) {
              lastSpan = newSpan;
              ViewportController pc = ViewportController.getInstance();
              //we should start animation from this
              if (startScale < 0) {
                startScale = pc.getZoomTarget();
              }
              //new point - remove last window offset
              currentCenter.offset(-view.getScrollX(), -view.getScrollY());
              // The zoom is startScale times newSpan divided by currentSpan. For example, with
              // startScale 1, a start span of 100 px and a new span of 150 px, the zoom animates
              // to 1.5 over 175 ms.
              pc.zoomTo(startScale*newSpan/currentSpan, 175);
              pc.getZoomTarget();
              //emulation of scroll that will be set after animation completes
              tempPoint.set(startCenter);
              pc.toScreenCoords(tempPoint); //for scaled view now
              //remove current center part
              offsetX = tempPoint.x-currentCenter.x;
              offsetY = tempPoint.y-currentCenter.y;
              pc.scrollTo(offsetX, offsetY);
            }
          }
        }
        forwardEvent(event);
        return scaling;
      }
    }
    forwardEvent(event);
    return scaling;
  }
}
