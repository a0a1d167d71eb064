/*
 * Scrolls a single first child in both directions inside a FrameLayout, by finger drag, by fling
 * and by bringing focused views or requested rectangles into view. Every position passes through
 * clampScrollOffset, so the offset stays between zero and the child's size minus the padded view
 * size. scrollTo records each requested position as pending, and onLayout replays it once the
 * child has its real size. A Scroller carries flings and animated scrolls, and computeScroll
 * advances it on each frame. Scroll and size changes are reported to the two optional listeners.
 */
package com.lanronix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.lanronix.compat.PlatformCompat;
import com.lanronix.resources.ResourceIds;

public class MyScrollingLayout extends FrameLayout {
   /**
    * Reused scratch rectangle for converting a focused child's bounds into this layout's
    * coordinates.
    */
   private final Rect visibleRect = new Rect();
   private ViewLayoutListener resizeListener;
   private ViewSizeListener scrollViewListener;
   private Scroller scroller;
   private int touchSlop;
   /**
    * Time of the last animateScrollBy call. A new request that comes within 250 ms of it jumps
    * instead of animating.
    */
   private long lastScrollTime;
   private boolean firstLayout = true;
   /**
    * If this is set at layout time and the view is still inside this layout, onLayout scrolls it
    * into view and then clears it.
    */
   private View pendingFocusView = null;
   /**
    * Set only by a DOWN that arrives while the scroller is still running, so that
    * onInterceptTouchEvent takes the rest of that gesture from the children.
    */
   private boolean isDragging = false;
   private VelocityTracker velocityTracker = null;

   /**
    * When positive, a single MOVE step at least this long is not scrolled, though the anchor point
    * still moves to the new position. Zero turns the check off.
    */
   private float dragThreshold = 0.0f;
   private float lastTouchX = 0.0f;
   private float lastTouchY = 0.0f;
   /**
    * Id of the pointer that drives dragging, or -1 when no gesture is active.
    */
   private int activePointerId = -1;

   /**
    * Last position passed to scrollTo, which onLayout reapplies; -1 means none has been requested
    * yet.
    */
   private int pendingScrollX = -1;
   private int pendingScrollY = -1;

   /**
    * Returns 0 when the content fits or pos is negative, and otherwise caps pos at contentWidth -
    * viewWidth. For a 400 px view over 1000 px of content, pos 700 gives 600, pos 300 stays 300,
    * and any pos with 300 px of content gives 0.
    */
   private int clampScrollOffset(final int pos, final int viewWidth, final int contentWidth) {
      if(viewWidth >= contentWidth || pos < 0)
         return 0;
      else if(viewWidth + pos > contentWidth)
         return contentWidth - viewWidth;
      else
         return pos;
   }

   private void initialize() {
      scroller = new Scroller(getContext());

      // ViewGroups skip their own drawing by default; clearing the flag lets this layout's draw
      // pass run.
      setWillNotDraw(false);

      final ViewConfiguration configuration = ViewConfiguration.get(getContext());
      touchSlop = configuration.getScaledTouchSlop();
   }

   private void readAttributes(final Context context, final AttributeSet attrs) {
      final TypedArray a = context.obtainStyledAttributes(attrs,
            ResourceIds.MyScrollingLayout);

      final float th = a.getDimension(0, 0.0f);
      // Dimensions under 10 px are treated as no threshold. For example, 6 px becomes 0 while 24
      // px is kept.
      dragThreshold = th >= 10 ? th : 0.0f;

      a.recycle();
   }


   /**
    * Moves the view at once, without animation, so that the child's drawing rect, converted into
    * this layout's coordinates, becomes visible.
    */
   private void scrollToView(final View child) {
      child.getDrawingRect(visibleRect);
      offsetDescendantRectToMyCoords(child, visibleRect);

      final int deltaX = computeHorizontalDelta(visibleRect);
      final int deltaY = computeVerticalDelta(visibleRect);
      if(deltaY == 0 && deltaX == 0)
         return;

      scrollBy(deltaX, deltaY);


   }

   /**
    * Returns true when a scroll was needed. immediate chooses a jump over animateScrollBy.
    */
   private boolean scrollToRect(final Rect rect, final boolean immediate) {
      final int deltaX = computeHorizontalDelta(rect);
      final int deltaY = computeVerticalDelta(rect);
      final boolean scroll = deltaY != 0 || deltaX != 0;
      if(scroll) {
         if(immediate)
            scrollBy(deltaX, deltaY);
         else
            animateScrollBy(deltaX, deltaY);
      }
      return scroll;
   }

   /**
    * Walks up the parent chain and stops with false at the first parent that is not a ViewGroup,
    * such as the view root.
    */
   private boolean isDescendantOf(final View child, final View parent) {
      if(child == parent)
         return true;
      else {
         final ViewParent p = child.getParent();
         return p instanceof ViewGroup ? isDescendantOf((View)p, parent) : false;
      }
   }

   /**
    * Skips zero deltas so that a no-op does not refresh lastScrollTime inside animateScrollBy.
    */
   private void scrollByDelta(final int dx, final int dy) {
      if(dx != 0 || dy != 0)
         animateScrollBy(dx, dy);
   }

   public MyScrollingLayout(final Context context) {
      super(context);
      initialize();
   }

   public MyScrollingLayout(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      initialize();
      // Only the attribute-based constructors read the threshold, so the plain constructor leaves
      // dragThreshold at 0.
      readAttributes(context, attrs);
   }

   public MyScrollingLayout(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      initialize();
      readAttributes(context, attrs);
   }

   /**
    * Returns the x scroll needed to bring rect, in content coordinates, inside the visible width.
    * Edges are inset by the fading edge unless rect touches the child's edge. With width 400,
    * scrollX 0, no fading edge and a rect from 500 to 600, the delta is 600 - 400 = 200. With
    * scrollX 300 and a rect from 100 to 200, the delta is -(300 - 100) = -200.
    */
   protected int computeHorizontalDelta(final Rect rect) {
      int delta = 0;

      if(getChildCount() == 0)
         return 0;

      final int width = getWidth();

      int screenLeft = getScrollX();
      int screenRight = screenLeft + width;

      final int fadingEdge = getHorizontalFadingEdgeLength();

      if(rect.left > 0) {
         screenLeft += fadingEdge;
      }

      if(rect.right < getChildAt(0).getWidth()) {
         screenRight -= fadingEdge;
      }

      if(rect.right > screenRight && rect.left > screenLeft) {
         // A rect wider than the view is aligned by its left edge, so that its start is shown.
         if(rect.width() > width) {
            delta += rect.left - screenLeft;
         }
         else {
            delta += rect.right - screenRight;
         }
         // The delta is capped so the view never scrolls past the child's right edge.
         delta = Math.min(delta, getChildAt(0).getRight() - screenRight);
         return delta;
      }

      if(rect.left < screenLeft && rect.right < screenRight) {
         if(rect.width() > width) {
            delta -= screenRight - rect.right;
         }
         else {
            delta -= screenLeft - rect.left;
         }
         // The delta is bounded so the scroll position cannot go below zero.
         delta = Math.max(delta, -getScrollX());
         return delta;
      }

      return 0;

   }

   /**
    * Requires a child, which onTouchEvent checks before calling. The maximum scroll is the child's
    * size minus the padded view size.
    */
   public void fling(final float velocityX, final float velocityY) {
      final int height = getHeight() - getPaddingBottom() - getPaddingTop();
      final int childHeight = getChildAt(0).getHeight();
      final int width = getWidth() - getPaddingLeft() - getPaddingRight();
      final int childWidth = getChildAt(0).getWidth();

      scroller.fling(getScrollX(), getScrollY(), (int)velocityX, (int)velocityY, 0, childWidth - width, 0, childHeight - height);

      // The invalidate leads to computeScroll calls that step the fling.
      invalidate();
   }

   /**
    * Animates only when more than 250 ms have passed since the previous request. Requests closer
    * together than that abort any running animation and jump, so rapid requests do not queue up
    * competing animations.
    */
   public final void animateScrollBy(final int dx, final int dy) {
      final long duration = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
      if(duration > 250) {
         scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
         invalidate();
      }
      else {
         if(!scroller.isFinished()) {
            scroller.abortAnimation();
         }
         scrollBy(dx, dy);
      }
      lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
   }

   /**
    * Vertical mirror of computeHorizontalDelta, using height, scrollY and the child's top and
    * bottom.
    */
   protected int computeVerticalDelta(final Rect rect) {
      int delta = 0;

      if(getChildCount() == 0)
         return 0;

      final int height = getHeight();

      int screenTop = getScrollY();
      int screenBottom = screenTop + height;

      final int fadingEdge = getVerticalFadingEdgeLength();

      if(rect.top > 0) {
         screenTop += fadingEdge;
      }

      if(rect.bottom < getChildAt(0).getHeight()) {
         screenBottom -= fadingEdge;
      }

      if(rect.bottom > screenBottom && rect.top > screenTop) {
         if(rect.height() > height) {
            delta += rect.top - screenTop;
         }
         else {
            delta += rect.bottom - screenBottom;
         }
         delta = Math.min(delta, getChildAt(0).getBottom() - screenBottom);
         return delta;
      }

      if(rect.top < screenTop && rect.bottom < screenBottom) {
         if(rect.height() > height) {
            delta -= screenBottom - rect.bottom;
         }
         else {
            delta -= screenTop - rect.top;
         }
         delta = Math.max(delta, -getScrollY());
         return delta;
      }

      return 0;
   }

   @Override
   protected int computeHorizontalScrollRange() {
      return getChildCount() == 0 ? getWidth() : getChildAt(0).getRight();
   }

   @Override
   public void computeScroll() {
      // computeScrollOffset stays true while a fling or animated scroll runs. Each step is clamped
      // the same way scrollTo clamps.
      if(scroller.computeScrollOffset()) {
         final int oldX = getScrollX();
         final int oldY = getScrollY();
         final int x = scroller.getCurrX();
         final int y = scroller.getCurrY();

         if(getChildCount() > 0) {
            final View child = getChildAt(0);

            final int viewWidth = getWidth() - getPaddingRight() - getPaddingLeft();
            final int childWidth = child.getWidth();

            final int viewHeight = getHeight() - getPaddingBottom() - getPaddingTop();
            final int childHeight = child.getHeight();

            final int fx = clampScrollOffset(x, viewWidth, childWidth);
            final int fy = clampScrollOffset(y, viewHeight, childHeight);

            scrollTo(fx, fy);
         }
         else {
            // With no child, the overridden scrollTo only records the position as pending.
            scrollTo(x, y);
         }

         if(oldX != getScrollX() || oldY != getScrollY()) {
            onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
         }
         // Keeps frames coming until the scroller finishes.
         postInvalidate();
      }
   }

   @Override
   protected int computeVerticalScrollRange() {
      /*
       * With a child, the scroll range is the child's bottom edge. Otherwise, our scroll range is the same as our height.
       */
      return getChildCount() == 0 ? getHeight() : getChildAt(0).getBottom();
   }

   @Override
   protected float getBottomFadingEdgeStrength() {
      if(getChildCount() == 0) {
         return 0.0f;
      }

      final int length = getVerticalFadingEdgeLength();
      final int bottomEdge = getHeight() - getPaddingBottom();
      // span is how far the child's bottom extends below the visible bottom. With a 20 px edge and
      // a span of 5, the strength is 0.25.
      final int span = getChildAt(0).getBottom() - getScrollY() - bottomEdge;
      if(span < length) {
         return (float)span / (float)length;
      }

      return 1.0f;
   }

   @Override
   protected float getTopFadingEdgeStrength() {
      /*
       * Linear gradient going from 0.0 to 1.0 once the fading edge length has been scrolled past.
       */
      if(getChildCount() == 0) {
         return 0.0f;
      }

      final int length = getVerticalFadingEdgeLength();
      // With a 20 px edge and scrollY 10, the strength is 0.5.
      if(getScrollY() < length) {
         return (float)getScrollY() / (float)length;
      }

      return 1.0f;
   }

   @Override
   protected void measureChild(final View child, final int parentWidthMeasureSpec, final int parentHeightMeasureSpec) {
      final ViewGroup.LayoutParams lp = child.getLayoutParams();

      // Each axis is resolved from the parent spec minus this layout's padding and the child's
      // requested size.
      final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
      final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);

      child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
   }

   @Override
   protected void measureChildWithMargins(final View child, final int parentWidthMeasureSpec, final int widthUsed, final int parentHeightMeasureSpec, final int heightUsed) {
      final MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();

      // The child's margins and the space already used are subtracted as well.
      final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
      final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height);

      child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
   }

   @Override
   public boolean onInterceptTouchEvent(final MotionEvent ev) {
      switch(ev.getAction()) {
         case MotionEvent.ACTION_MOVE:
            if(isDragging) {
               return true;
            }
            break;
         case MotionEvent.ACTION_DOWN:
            lastTouchX = ev.getX();
            lastTouchY = ev.getY();

            // Intercepting a DOWN while a fling runs sends that DOWN to onTouchEvent, which stops
            // the fling.
            isDragging = scroller.isFinished() ? false : true;
            break;
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
            isDragging = false;
            break;
      }

      // Outside that case, events reach children first and come to onTouchEvent only when no child
      // consumes them.
      return isDragging;
   }

   @Override
   protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
      super.onLayout(changed, l, t, r, b);

      firstLayout = false;

      if(pendingFocusView != null && isDescendantOf(pendingFocusView, this)) {
         scrollToView(pendingFocusView);
      }

      pendingFocusView = null;

      // Runs after super.onLayout has sized the child, so the clamp uses real sizes. A
      // scrollTo(500, 0) made while the child was 0 px wide clamps to 0 then, but is reapplied
      // here as 500 if it fits.
      scrollTo((pendingScrollX >= 0 ? pendingScrollX : getScrollX()), (pendingScrollY >= 0 ? pendingScrollY : getScrollY()));
   }

   @Override
   protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      if(scrollViewListener != null)
         scrollViewListener.onViewSizeChanged(this, l, t, oldl, oldt);
   }

   @Override
   protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

      super.onSizeChanged(w, h, oldw, oldh);

      if(resizeListener != null)
         resizeListener.onViewLayout(this, w, h, oldw, oldh);

      // Without a focused descendant there is nothing to keep visible.
      final View currentFocused = findFocus();
      if(null == currentFocused || this == currentFocused)
         return;

      // Scroll so that the focused view stays visible with the new size.
      currentFocused.getDrawingRect(visibleRect);
      offsetDescendantRectToMyCoords(currentFocused, visibleRect);
      // Animated, unless another scroll was requested within 250 ms.
      scrollByDelta(computeHorizontalDelta(visibleRect), computeVerticalDelta(visibleRect));
   }

   @Override
   public boolean onTouchEvent(final MotionEvent ev) {
      // Obtained lazily and recycled on UP, so each gesture starts with a fresh tracker.
      if(velocityTracker == null)
         velocityTracker = VelocityTracker.obtain();

      velocityTracker.addMovement(ev);

      final PlatformCompat api = PlatformCompat.getInstance();
      // Masking strips the pointer index bits, so that POINTER_UP for any finger matches its case.
      switch(ev.getAction() & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN: {
            if(!scroller.isFinished()) {
               scroller.abortAnimation();
            }

            lastTouchX = ev.getX();
            lastTouchY = ev.getY();

            activePointerId = api.getPointerId(ev, 0);

            break;
         }
         case MotionEvent.ACTION_MOVE: {
            final int ap = api.getPointerIndex(ev, activePointerId);
            if(ap >= 0) {
               final float x = api.getPointerX(ev, ap);
               final float y = api.getPointerY(ev, ap);
               // The view scrolls opposite to the finger: a move from x 100 to 80 gives
               // scrollBy(20). Fractions are truncated, and because the anchor moves to x anyway,
               // those remainders are lost.
               if(dragThreshold <= 0.0f || Math.hypot(lastTouchX - x, lastTouchY - y) < dragThreshold) {
                  scrollBy((int)(lastTouchX - x), (int)(lastTouchY - y));
               }

               lastTouchX = x;
               lastTouchY = y;
            }
            break;
         }
         case MotionEvent.ACTION_UP: {
            final VelocityTracker velocityTracker = this.velocityTracker;
            // 1000 makes the velocity pixels per second.
            velocityTracker.computeCurrentVelocity(1000);

            final float x = velocityTracker.getXVelocity();
            final float y = velocityTracker.getYVelocity();

            if(Math.hypot(x, y) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() && getChildCount() > 0) {
               // Negated because the scroll position moves opposite to the finger.
               fling(-x, -y);
            }

            if(this.velocityTracker != null) {
               this.velocityTracker.recycle();
               this.velocityTracker = null;
            }

            activePointerId = -1;
            break;
         }
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_OUTSIDE: {
            if(!scroller.isFinished()) {
               scroller.abortAnimation();
            }

            activePointerId = -1;
            break;
         }
         case MotionEvent.ACTION_POINTER_UP: {
            // Index of the lifted pointer, taken from the action's index bits.
            final int pi = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            final int pid = api.getPointerId(ev, pi);
            if(pid == activePointerId) {
               // When the driving finger lifts, control passes to the other of the first two
               // pointers. Resetting the anchor to that pointer avoids a jump.
               final int newIndex = pi == 0 ? 1 : 0;

               lastTouchX = api.getPointerX(ev, newIndex);
               lastTouchY = api.getPointerY(ev, newIndex);

               activePointerId = api.getPointerId(ev, newIndex);
            }

            break;
         }
      }

      // Always consumes the event, so the whole gesture stays with this layout.
      return true;
   }

   @Override
   public boolean requestChildRectangleOnScreen(final View child, final Rect rectangle, final boolean immediate) {
      // Converts the rectangle from the child's coordinates into this layout's content
      // coordinates.
      rectangle.offset(child.getLeft() - child.getScrollX(), child.getTop() - child.getScrollY());
      return scrollToRect(rectangle, immediate);
   }

   @Override
   public void scrollTo(final int x, final int y) {
      // Recorded before the child check, so a request made with no child, or before sizing, is
      // replayed by onLayout.
      pendingScrollX = x;
      pendingScrollY = y;

      if(getChildCount() > 0) {
         final View child = getChildAt(0);

         final int viewWidth = getWidth() - getPaddingRight() - getPaddingLeft();
         final int childWidth = child.getWidth();

         final int viewHeight = getHeight() - getPaddingBottom() - getPaddingTop();
         final int childHeight = child.getHeight();

         final int fx = clampScrollOffset(x, viewWidth, childWidth);
         final int fy = clampScrollOffset(y, viewHeight, childHeight);

         // Skips super.scrollTo when the clamped position is unchanged.
         if(fx != getScrollX() || fy != getScrollY()) {
            super.scrollTo(fx, fy);
         }
      }
   }

   public void setOnResizeListener(final ViewLayoutListener resizeListener) {
      this.resizeListener = resizeListener;
   }

   public void setScrollViewListener(final ViewSizeListener scrollViewListener) {
      this.scrollViewListener = scrollViewListener;
   }

}
