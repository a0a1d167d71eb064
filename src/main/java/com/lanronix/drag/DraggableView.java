/*
 * Makes a drawable draggable inside a scrolling parent. onTouch turns down, move and up events
 * into a position, a pressed shadow, click and long-press actions and listener notifications, and
 * setPosition moves it from code. Each position change invalidates the old area, updates
 * posX/posY, then invalidates the new area, so refreshView has to run on both sides of the update.
 * When a drag pushes past the parent's visible area, a ScrollAnimator thread starts and sends
 * messages to handler, which scrolls the parent on the handler's thread. The scroller field,
 * longPressed and the long-press callback are shared across threads under this object's lock.
 */
package com.lanronix.drag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanronix.client.Cursor;

public class DraggableView extends DragTarget
{
    /**
     * Milliseconds a finger must stay down before longPressAction runs; read once and shared by
     * all instances.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
	private Drawable drawable; private Paint shadowPaint;
	/** cached shadow image, only created on API 11 and above */
	private Bitmap shadowBitmap = null;
	private float startX, startY;							// point from where movements have started
	private float posX = 0, posY = 0;						// drag target position
    private int originX, originY;							// offset of the touchable and shadowed area within the drawable
    private int marginX, marginY;							// offset of the drag position within the drawable
    int contentWidth, contentHeight;							// dimensions of the draggable view (represented by drawable)
    
    private float touchOffsetX = 0, touchOffsetY = 0;	// touch position relative to the drag position
    /**
     * Bits of actions reported to the listener and not yet ended; bit i stands for action i+1, so
     * a long-press release sets 4 and is reported as action 3.
     */
    private int state = 0;
    private boolean scrollingHorizontal = false;
	private boolean scrollingVertical = false;
    private boolean pressed = false;
    Rect contentRect;	// content bounds inset by marginX, marginY
    /**
     * Written by LongPressRunnable on the handler's thread and read by onTouch, hence volatile;
     * reset on each down event.
     */
    volatile boolean longPressed = false;
    private int touchSlop = 0;
    
    /**
     * Current scroll thread, or null; replaced here only under this object's lock, and cleared by
     * the thread itself when its run ends if it is still current.
     */
    ScrollAnimator scroller = null;
    /**
     * Set once a move goes beyond touchSlop from the start position; a release while it is false
     * counts as a click or a long-press release.
     */
    private boolean dragged = false;
    
    private int shadowRadius = 0;
    private int shadowColor = 0;
    
    /**
     * Created together with this object, so it posts to the constructing thread's looper; it
     * carries both the long-press callback and the scroll messages.
     */
    Handler handler = new ScrollHandler(this);
	private LongPressRunnable longPressAction = null;
    
    public DraggableView(Drawable drawable, int originX, int originY, int shadowRadius, int shadowColor)
    {
        this.originX = originX;
        this.originY = originY;
        this.shadowRadius = shadowRadius;
        this.shadowColor = shadowColor;
        this.marginX = 0;
        this.marginY = 0;
		contentWidth = drawable.getMinimumWidth();
		contentHeight = drawable.getMinimumHeight();
		this.drawable = drawable;
		if (marginX > 0 && marginY > 0)
		{
			marginX--;
			marginY--;
		}
		else
		{	// default offsets
			if (marginX < 0)
				marginX = contentWidth / 2;
			if (marginY < 0)
				marginY = 0;
		}
       	// Both margins are zero at this point, so contentRect spans the whole drawable, from (0,0)
       	// to (contentWidth, contentHeight).
       	contentRect = new Rect(marginX, marginY, (contentWidth - marginX), (contentHeight - marginY));
       	shadowPaint = new Paint();
    	// A blur is added only for a radius above 1, using half the radius as the blur radius.
    	if (shadowRadius > 1)
    		shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius / 2, BlurMaskFilter.Blur.NORMAL));
    	shadowPaint.setColor(shadowColor);
    	
        // On API 11 and above the shadow is rendered once into a bitmap and shadowPaint is
        // dropped; below that, draw paints the blurred rectangle with shadowPaint every frame.
        // Example: contentWidth 40, originX 4 and radius 6 give a bitmap 48 pixels wide whose
        // rectangle is inset by 3 on each side.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 11)
        {
	    	Rect shadowRect = new Rect(0, 0, contentWidth - originX + shadowRadius * 2,
	            contentHeight - originY + shadowRadius * 2);
	    	shadowBitmap = Bitmap.createBitmap(shadowRect.width(), shadowRect.height(), Bitmap.Config.ARGB_8888);
	    	Canvas shadowCanvas = new Canvas(shadowBitmap);
	    	shadowRect.inset(shadowRadius / 2, shadowRadius / 2);
	    	shadowCanvas.drawRect(shadowRect, shadowPaint);
	    	shadowPaint = null;
        }
    }
    
    @Override
    public float getX() { return posX; }
    @Override
    public float getY() { return posY; }
    @Override
	public void setPosition(float newX, float newY)
	{
		// Clamps to the bounds; an upper bound applies only when it is above zero, so bounds left
		// at zero limit only from below.
		if (newX < minX)
			newX = minX;
		else if (maxX > 0 && newX > maxX)
			newX = maxX;
		if (newY < minY)
			newY = minY;
		else if (maxY > 0 && newY > maxY)
			newY = maxY;
    	
		float deltaX = posX - newX;
		float deltaY = posY - newY;
    	// Moves of under a quarter pixel on both axes are dropped entirely, with no redraw, scroll
    	// or notification.
    	if (deltaX > -0.25 && deltaX < 0.25 && deltaY > -0.25 && deltaY < 0.25)
    		return;
    	
    	// Off the UI thread, the call is reposted through the activity as a MoveRunnable that
    	// repeats it on the UI thread; if the view has no activity context, it continues on the
    	// calling thread.
    	boolean uiThread = Looper.myLooper() == Looper.getMainLooper();
    	if (!uiThread)
    	{	// invalidating has to happen on the UI thread
			Context context = view == null ? null : view.getContext();
	    	if (context instanceof Activity)
	    	{
		    	((Activity)context).runOnUiThread(new MoveRunnable(this, newX, newY));
		    	return;
	    	}
		}
    	
    	// Invalidating before and after the update repaints both the vacated area and the newly
    	// covered one.
    	refreshView();
    	posX = newX;
		posY = newY;
		refreshView();
		
		if (!scrollingHorizontal && !scrollingVertical && parentView != null)
		{	// only scroll the parent view when no scroll animation is running
			int width = parentView.getWidth();
			int height = parentView.getHeight();
			if (width > 0 && height > 0)
			{
				Rect rect = getHitRect();
				if (rect.height() > height)
					rect.bottom = rect.top + height;
				if (rect.width() > width)
					rect.right = rect.left + width;
				// The visible window in content coordinates starts at the parent's scroll offset
				// minus contentRect.left, and the hit rect, clipped to the parent's size, is
				// brought inside it. Example: width 300, scrollX 100 and left 0 give the window
				// 100..400, so a hit rect ending at 420 scrolls by 20.
				int scrollX = 0;
				int scrollY = 0;
				int currentMinX = parentView.getScrollX() - contentRect.left;
				int currentMaxX = currentMinX + width;
				if (rect.right > currentMaxX)
					scrollX = rect.right - currentMaxX;
				else if (rect.left < currentMinX)
					scrollX = rect.left - currentMinX;
				int currentMinY = parentView.getScrollY() - contentRect.top;
				int currentMaxY = currentMinY + height;
				if (rect.bottom > currentMaxY)
					scrollY = rect.bottom - currentMaxY;
				else if (rect.top < currentMinY)
					scrollY = rect.top - currentMinY;
				parentView.scrollBy(scrollX, scrollY);
			}
		}
		
    	// The listener's onStart fires on every accepted position change, not only the first.
    	notifyDragStarted();
	}
	@Override
	public void draw(Canvas canvas)
	{
		if (drawable != null)
		{
			if (pressed && shadowRadius > 1)
			{	// shadow under the drawable while it is pressed
				if (shadowBitmap != null)
				{
					// The bitmap includes the blur margin, so it is placed radius pixels up and to
					// the left of the touchable corner at originX, originY.
					canvas.drawBitmap(shadowBitmap, posX - marginX + originX - shadowRadius,
						posY - marginY + originY - shadowRadius, null);
				}
				else
				{
					int halfRadius = shadowRadius / 2;
					canvas.drawRect(posX - marginX + originX - halfRadius, posY - marginY + originY - halfRadius,
						posX - marginX + contentWidth + halfRadius, posY - marginY + contentHeight + halfRadius, shadowPaint);
				}
			}
			// Bounds are rounded to whole pixels on every frame because the position is
			// fractional.
			drawable.setBounds(Math.round(posX - marginX), Math.round(posY - marginY),
				Math.round(posX - marginX + contentWidth), Math.round(posY - marginY + contentHeight));
			drawable.draw(canvas);
		}
		
		// The overlay is drawn last, on top of the drawable, anchored at the drag position itself.
		if (overlay != null)
			overlay.draw(canvas, posX, posY);
	}
	@Override
	public void setView(View view)
	{
		super.setView(view);
		if (view != null)
		{
			Context context = view.getContext();
			// Touch slop is the device's scaled distance that a move must exceed to count as a
			// drag; negative values are raised to zero.
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			if (touchSlop < 0)
				touchSlop = 0;
			
			// The long-press callback is created once, with the context of the first non-null
			// view, and kept for later views.
			if (longPressAction == null)
				longPressAction = new LongPressRunnable(this, context);
		}
	}
	@Override
	public void setOverlay(Cursor newOverlay)
	{
		if (overlay != newOverlay)
		{
	    	// The old overlay is kept so its area can be invalidated after the swap;
	    	// postInvalidate works from any thread, and both the old and new cursor boxes are
	    	// repainted around their hot spots.
	    	Cursor temp = overlay;
	    	super.setOverlay(newOverlay);
	    	if (view != null)
	    	{
		    	if (temp != null)
		    		view.postInvalidate((int)FloatMath.floor(posX - temp.getHotSpotX()), (int)FloatMath.floor(posY - temp.getHotSpotY()),
		    			(int)FloatMath.ceil(posX + temp.getWidth() - temp.getHotSpotX()), (int)FloatMath.ceil(posY + temp.getHeight() - temp.getHotSpotY()));
		    	if (overlay != null)
		    		view.postInvalidate((int)FloatMath.floor(posX - overlay.getHotSpotX()), (int)FloatMath.floor(posY - overlay.getHotSpotY()),
		    			(int)FloatMath.ceil(posX + overlay.getWidth() - overlay.getHotSpotX()), (int)FloatMath.ceil(posY + overlay.getHeight() - overlay.getHotSpotY()));
	    	}
		}
	}
	
	@Override
	public void onViewSizeChanged(View view, int w, int h, int oldw, int oldh)
	{	// the difference needs subtracting, so the contentRect corresponds to local coordinates with origin at the actual view's origin
		int viewWidth = w - contentRect.left;
		int viewHeight = h - contentRect.top;
		int scrollX = 0;
		int scrollY = 0;
		if (drawable != null)
		{
			Rect hit = getHitRect();
			int controlWidth = parentView.getWidth();
			int controlHeight = parentView.getHeight();
			if (hit.height() > controlHeight)
				hit.bottom = hit.top + controlHeight;
			if (hit.width() > controlWidth)
				hit.right = hit.left + controlWidth;
			// While an animation scrolls horizontally, the target moves by w - oldw, since
			// viewWidth already subtracts contentRect.left. Otherwise its right edge is pulled
			// back to at most view width plus viewWidth, then its left edge is pushed to at least
			// viewWidth, and the second check wins when both apply.
			if (scrollingHorizontal)
				scrollX = viewWidth - oldw + contentRect.left;
			else
			{	// keep the hit rectangle inside the view
				if (hit.right > view.getWidth() + viewWidth)
					scrollX = view.getWidth() + viewWidth - hit.right;
				
				if (hit.left + scrollX < viewWidth)
					scrollX = viewWidth - hit.left;
			}
			
			if (scrollingVertical)
				scrollY = viewHeight - oldh + contentRect.top;
			else
			{
				if (hit.bottom > view.getHeight() + viewHeight)
					scrollY = view.getHeight() + viewHeight - hit.bottom;
				
				if (hit.top + scrollY < viewHeight)
					scrollY = viewHeight - hit.top;
			}
			
			// The shift goes through setPosition, so it is clamped to the bounds and can scroll
			// the parent like any other move.
			if (scrollX != 0 || scrollY != 0)
			{
				setPosition(scrollX + getX(), scrollY + getY());
			}
		}
	}
	@Override
	public int getFlags()
	{
		return state;
	}
	@Override
	public Rect getHitRect()
	{
		// The drawable box is widened to whole pixels with floor and ceil; with no drawable it
		// stays empty, so the overlay box is used on its own instead of a union.
		Rect rect = new Rect();
		if (drawable != null)
			rect.set((int)FloatMath.floor(posX - marginX), (int)FloatMath.floor(posY - marginY),
				(int)FloatMath.ceil(posX + contentWidth - marginX), (int)FloatMath.ceil(posY + contentHeight - marginY));
		Cursor overlay = getOverlay();
		if (overlay != null)
		{	// create a rectangle containing both the drawable extents and the overlay extents (the current cursor)
			if (rect.isEmpty())
				rect.set((int)FloatMath.floor(posX - overlay.getHotSpotX()), (int)FloatMath.floor(posY - overlay.getHotSpotY()),
					(int)FloatMath.ceil(posX + overlay.getWidth() - overlay.getHotSpotX()), (int)FloatMath.ceil(posY + overlay.getHeight() - overlay.getHotSpotY()));
			else
			{
				rect.union(Math.round(posX - overlay.getHotSpotX()), Math.round(posY - overlay.getHotSpotY()));
				rect.union(Math.round(posX + overlay.getWidth() - overlay.getHotSpotX()), Math.round(posY + overlay.getHeight() - overlay.getHotSpotY()));
			}
		}
		return rect;
	}
	@Override
	public Rect getContentRect()
	{
		return contentRect;
	}
	@Override
	public void refreshView()
	{
		if (view != null)
		{
			if (drawable != null)
			{
				// While pressed, the invalidated area grows by the full shadow radius on every
				// side so it covers the shadow.
				if (pressed && shadowRadius > 0)
					view.invalidate((int)FloatMath.floor(posX - marginX - shadowRadius), (int)FloatMath.floor(posY - marginY - shadowRadius),
						(int)FloatMath.ceil(posX + contentWidth - marginX + shadowRadius), (int)FloatMath.ceil(posY + contentHeight - marginY + shadowRadius));
				else
					view.invalidate((int)FloatMath.floor(posX - marginX), (int)FloatMath.floor(posY - marginY),
						(int)FloatMath.ceil(posX + contentWidth - marginX), (int)FloatMath.ceil(posY + contentHeight - marginY));
			}
			if (overlay != null)
	    		view.invalidate((int)FloatMath.floor(posX - overlay.getHotSpotX()), (int)FloatMath.floor(posY - overlay.getHotSpotY()),
	    			(int)FloatMath.ceil(posX + overlay.getWidth() - overlay.getHotSpotX()), (int)FloatMath.ceil(posY + overlay.getHeight() - overlay.getHotSpotY()));
		}
	}
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean processed = false;
		if (drawable != null)
		{
			// Touch coordinates are shifted by the margins into the same space as posX, posY and
			// the touch offsets.
			float eventX = event.getX() - marginX;
			float eventY = event.getY() - marginY;
			// Only a down event is checked against the drawable: with zero margins, its raw point
			// has to lie from (posX+originX, posY+originY) to (posX+contentWidth,
			// posY+contentHeight), which leaves the origin strip untouchable; every other action
			// is always processed.
			int touchAction = event.getAction();
			// ignore clicks outside dragable bounds
			if (touchAction != MotionEvent.ACTION_DOWN || !(eventX < posX - marginX + originX
				|| eventY < posY - marginY + originY || eventX > posX + contentWidth - marginX
				|| eventY > posY + contentHeight - marginY))
			{
				if (parentView != null && (posX < parentView.getScrollX() || posY < parentView.getScrollY()))
				{	// keep the drag target's top left corner scrolled into view
					// Math.min means the parent only ever scrolls back here, never forward.
					parentView.scrollTo(Math.min((int)posX, parentView.getScrollX()), Math.min((int)posY, parentView.getScrollY()));
				}
				
				switch (touchAction)
				{
					case MotionEvent.ACTION_DOWN:
						// pressed is set before refreshing so the invalidated area already
						// includes the shadow margin.
						pressed = true; refreshView();
						// The offset keeps the grab point fixed under the finger during later
						// moves.
						touchOffsetX = eventX - posX;
						touchOffsetY = eventY - posY;
						startX = posX; startY = posY;
						dragged = false;
						// Any pending long press from an earlier gesture is cancelled before a
						// fresh one is posted, under the lock that LongPressRunnable also takes.
						synchronized (this)
						{
							handler.removeCallbacks(longPressAction);
							longPressed = false;
							handler.postDelayed(longPressAction, longPressTimeout);
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						// Refreshing before pressed is cleared invalidates the larger shadow area,
						// so the shadow gets erased.
						refreshView();
						pressed = false;
						scrollingHorizontal = false;
						scrollingVertical = false;
						synchronized (this)
						{
							// The scroll thread is asked to stop and forgotten here; the thread
							// itself clears the field only if it still holds that instance.
							if (scroller != null)
							{
								scroller.requestStop();
								scroller = null;
							}
							if (longPressAction != null)
								handler.removeCallbacks(longPressAction);
						}
						if (!dragged)
						{
							// Only a real UP with no active action reports a new action; CANCEL
							// and OUTSIDE report nothing new but still end the active bits below.
							if (state == 0 && touchAction == MotionEvent.ACTION_UP)
							{
								if (!longPressed)
								{	// no motion and no long press means click event
									state |= 1;
									notifyAction(1);
								}
								else
								{	// released after a long press without motion
									state |= 4;
									notifyAction(3);
								}
							}
						}
						else
							dragged = false;
						// Each set bit among the low eight is cleared and ended as action i+1; for
						// example, state 4 ends action 3 and state 1 ends action 1.
						for (int i = 0; i < 8; i++)
						{
							if ((state & (1 << i)) != 0)
							{
								state &= ~(1 << i);
								notifyActionEnd(i + 1);
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// Unlike setPosition, these clamps apply maxX and maxY even when they are
						// zero.
						float newX = eventX - touchOffsetX;
						float newY = eventY - touchOffsetY;
						if (newX < minX)
							newX = minX;
						else if (newX > maxX)
							newX = maxX;
						if (newY < minY)
							newY = minY;
						else if (newY > maxY)
							newY = maxY;
						
						// An unchanged position skips everything below, including any scroll
						// update.
						if (posX == newX && posY == newY)
							break;
						else if (!dragged && Math.hypot(startX - newX, startY - newY) > touchSlop)
						{
							dragged = true;
							synchronized (this)
							{
								if (longPressAction != null)
									handler.removeCallbacks(longPressAction);
							}
							if (longPressed && state == 0)
							{	// report the action at the position where the long press happened
								state |= 1;
								// The position is swapped to the start point only for the
								// notification, so a listener reading getX and getY sees where the
								// long press happened.
								float tempX = posX;
								float tempY = posY;
								posX = startX;
								posY = startY;
								notifyAction(1);
								posX = tempX;
								posY = tempY;
							}
						}
						int motionX = 0;	// relative horizontal scroll
						int motionY = 0;	// relative vertical scroll
						if (parentView != null)
						{
							// Local minX and maxX shadow the bound fields here. The allowed range
							// runs from the parent's scroll offset to that offset plus any room
							// the parent's width leaves beyond contentWidth. Example: scrollX 100,
							// width 300 and contentWidth 40 allow 100..360, so newX 375 gives
							// motionX 15 and newX 360.
							int minX = parentView.getScrollX();
							if (newX < minX)
							{	// scrolls left edge out of view
								// Overshoot is floored when negative and ceiled when positive, so
								// any nonzero overshoot yields at least one pixel of scroll.
								motionX = (int)FloatMath.floor(newX - minX);
								newX = minX;
							}
							else
							{
								int maxX = minX;
								if (parentView.getWidth() > contentWidth)
									maxX += parentView.getWidth() - contentWidth;
								if (newX > maxX)
								{
									motionX = (int)FloatMath.ceil(newX - maxX);
									newX = maxX;
								}
							}
							int minY = parentView.getScrollY();
							if (newY < minY)
							{
								motionY = (int)FloatMath.floor(newY - minY);
								newY = minY;
							}
							else
							{
								int maxY = minY;
								if (parentView.getHeight() > contentHeight)
									maxY += parentView.getHeight() - contentHeight;
								if (newY > maxY)
								{
									motionY = (int)FloatMath.ceil(newY - maxY);
									newY = maxY;
								}
							}
						}
						if (posX != newX || posY != newY)
						{
							refreshView();
							posX = newX;
							posY = newY;
							refreshView();
							notifyDragStarted();
						}
						// These flags also keep setPosition and onViewSizeChanged from
						// auto-scrolling while the animation runs.
						scrollingHorizontal = motionX != 0;
						scrollingVertical = motionY != 0;
						synchronized (this)
						{
							if (scrollingHorizontal || scrollingVertical)
							{
								// A new thread gets its direction before start so that run can
								// build the animations, and an existing one is redirected instead.
								// With no overshoot the thread is only asked to stop, and the
								// field is left for the thread to clear.
								if (scroller == null)
								{
									scroller = new ScrollAnimator(this, parentView);
									scroller.startScroll(motionX, motionY);
									scroller.start();
								}
								else
									scroller.startScroll(motionX, motionY);
							}
							else if (scroller != null)
								scroller.requestStop();
						}
						break;
					default:
						break;
				}
				// Returning true consumes the event.
				processed = true;
			}
		}
		return processed;
	}
}
