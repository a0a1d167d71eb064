/*
 * Keeps one node of a window tree: position, size, a flag word, child windows in stacking order,
 * an optional label band and a handler for painting and drag callbacks. Drawing goes down the tree
 * from draw, which translates the canvas into each child. Repainting goes up: rectangles become
 * visible regions, are cut by opaque windows stacked above, and pass through invalidateRegion to
 * the desktop held by ViewportController. Pointer handling is a sequence: setPressedCode records
 * the part pressed, toggleState tracks whether the pointer is still over it, and handleClick posts
 * a message to the InputDispatcher and resets that state; startDrag, dragTo and clearDragStart
 * move the window in the same step-by-step way.
 */
package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/* Internal representation of a window
 */
public class Window2 {
	/**
	 * Skins set on this window; when null, the getters fall back to the widget's normal and hover
	 * sprites.
	 */
	private Sprite frontSkin;
	private Sprite overlaySkin;
	
	/**
	 * Bit word: 0x10000000 is visibility, 0x20000000 and 0x1000000 select the background or
	 * foreground layer, 0x40000000 makes geometry map through the parent, and 0x8000000 masks the
	 * window; the predicates below test other bits.
	 */
	private int flags;
	private int extraFlags;
	
	private String name;
	
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	/**
	 * Null for windows attached to the desktop instead of a parent.
	 */
	private Window2 parent;
	/**
	 * Children in stacking order: later entries are drawn later and hit-tested first, so they lie
	 * on top.
	 */
	private List children;
	private LabelList labels;
	private CommandHandler handler;
	private OverlayLayout viewState;
	private InputDispatcher manager; 
    private Thread thread; 
    private Widget layoutInfo;
    /**
     * Last pointer position of a drag, or null when no drag is in progress.
     */
    Point dragStart;
    /**
     * Part code from the view state that was pressed; -2 means none.
     */
    private int pressedCode;
    /**
     * Whether the pointer is currently over the pressed part, kept current by toggleState.
     */
    private boolean pressed; 
    /**
     * Set while the caret is shown in this window; the caret methods repaint only when it is set.
     */
    private boolean highlighted;
    
    /**
     * Sets up state, registers as a listener with the widget and the dispatcher, and attaches
     * itself to the tree, so the window is live once constructed.
     */
    public Window2(int extraFlags, String windowClass, String name,int flags,int offsetX,int offsetY,int width,int height, Window2 parent,LabelList labels, InputDispatcher manager, Object source) {
    	frontSkin = null;
    	overlaySkin = null;
    	children = new ArrayList();
    	dragStart = null;
    	pressedCode = -2;
    	pressed = false;
    	highlighted = false;
    	handler = null;
    	
    	this.flags = flags;
    	this.extraFlags = extraFlags;
    	// Widget looked up by class name; it may supply the default skins and the handler.
    	layoutInfo =  manager==null?null:manager.getWidget(windowClass);
    	if (layoutInfo!=null) {
    		layoutInfo.addListener(this);
    		
    		handler = layoutInfo.getHandler();
    	}
    	// A handler always exists after construction, so handler needs no null checks elsewhere;
    	// setHandler keeps this by rejecting null.
    	if (handler==null) handler = new CommandHandler();
    	
    	this.name = name;
    	    	
    	this.offsetX = offsetX;
    	this.offsetY = offsetY;
    	
    	this.width = width;
    	this.height = height;
    	
    	this.parent = parent;
    	this.labels = labels;
    	
    	this.manager = manager;
    	if (manager!=null) manager.addListener(this);
    	
    	thread = Thread.currentThread();
    	if (labels!=null) labels.setWindow(this);
    	// A window is attached to its parent, or else to the desktop unless its class is "#32769".
    	if (this.parent!=null) this.parent.addChild(this);
    	else if (!"#32769".equals(windowClass)) {
    		ViewportController.getInstance().getDesktop().addChild(this);
		}
    	
    	viewState = new OverlayLayout(this);
    }    
    
    /**
     * Clears the visible bit and repaints only when the bit changes, so repeated hides do no work.
     */
    private void hide() {if (isVisible()) {
    	flags&= 0xefffffff;
	redraw();
    }}
    
    private void show() {if (!isVisible()) {
    	flags|= 0x10000000;
	redraw();
    }}
    
    /**
     * Only hands this window to the viewport as its modal window.
     */
    private void detachFromRoot() {
    	ViewportController.getInstance().setModalWindow(this);
    }
    
    /**
     * Leaves the layer bits as background only (0x20000000 set, 0x1000000 clear); does nothing if
     * they already are.
     */
    private void setBackgroundLayer() {if ((flags&0x21000000)!=0x20000000) {
    	flags&= 0xfeffffff;
    	flags|= 0x20000000;
    	if (isVisibleInTree()) redraw();
    }}
    
    /**
     * Mirror of setBackgroundLayer: afterwards only 0x1000000 remains set.
     */
    private void setForegroundLayer() {if ((flags&0x21000000)!=0x1000000) {
    	flags&= 0xdfffffff;
    	flags|= 0x1000000;
    	if (isVisibleInTree()) redraw();
    }}
    
    /**
     * Clears both layer bits and repaints the window's visible area.
     */
    private void invalidateBounds() {if ((flags&0x21000000)!=0) {
    	Rect rect = getGlobalRect();
    	flags&= 0xdeffffff;
    	if (isVisibleInTree()) {
    		rect.union(getGlobalRect());
    		invalidateRegion(visibleRegion(rect));
    	}
    }}
    
    /**
     * Cuts from clip, in place, every opaque sibling stacked above context at each level up to the
     * desktop, returning false once nothing is left.
     */
    private boolean isVisibleAbove(Region clip, Window2 context) {
    	Window2 side = parent==null?ViewportController.getInstance().desktop:parent;
    	if (side==null) return true; //no desktop to clip against
    	// Ancestors are handled first, so an area hidden behind a parent's siblings is cut before
    	// this level's siblings are checked.
    	if (side!=this) {if (!side.isVisibleAbove(clip, this)) return false;}
    		
    	//skip the children below and including the context window
    	Iterator it = children.iterator();
    	// Advances the iterator past context, so only later, higher siblings remain.
    	while(it.hasNext() && it.next()!=context) {}
    	
    	//the remaining children are stacked above the context and cover parts of the clip
    	while(it.hasNext()) {
    		Window2 win = (Window2)it.next();
    		if (!win.isOpaque()) continue;
    		    			
    		// Region.op returns false when the result is empty, meaning the clip is fully covered.
    		if (!clip.op(win.getGlobalRect(), Region.Op.DIFFERENCE)) {
    			return false; //fully covered
    		}
    	}
    	return true;
    }
    
    public static boolean isFocusable(int flags,int extraFlags) {
    	// True if either bit of 0xc00000 is set; extraFlags is not consulted.
    	return (flags&0xc00000)!=0;
    }
    
    /**
     * Takes a rect in the window's content coordinates, trims it to the content area, moves it to
     * global coordinates and returns the part that can be seen.
     */
    private Region clipRegion(Rect rect) {
    	Rect visibleRect = new Rect(rect);
    	Region region;
    	if (!visibleRect.intersect(getLocalBounds()))
    		region = new Region();
    	else {
    		toParentRect(visibleRect);
    		
    		region = visibleRegion(visibleRect);
    	}
    	return region;
    }
    
    public static boolean isInteractive(int flags,int extraFlags) {
    	return (flags&0x440000)!=0 || (extraFlags&1)!=0;
    }
    
    /**
     * Takes a global rect and returns the part inside this window that is not covered by opaque
     * windows above it or its ancestors; the result is empty when there is no parent and no
     * desktop.
     */
    private Region visibleRegion(Rect rect) {
    	Rect visibleRect = new Rect(rect);
    	Region region;
    	if (!visibleRect.intersect(getGlobalRect()))
    		region = new Region();
    	else {
    		region = new Region(visibleRect);
        	Window2 side = parent==null?ViewportController.getInstance().desktop:parent;
        	if (side==null) region = new Region();
        	else if (side==this || side.isVisibleAbove(region, this)) {
        		// Only windows with bit 0x40000000 also lose the area of their own opaque
        		// children.
        		if ((flags&0x40000000)==0) return region;
        		
    			Iterator it = children.iterator();
    			while(it.hasNext()) {
      	    		Window2 win = (Window2)it.next();
      	    		if (!win.isOpaque()) continue;
      	    			
      	    		if (!region.op(win.getGlobalRect(), Region.Op.DIFFERENCE)) return region;
      	    	}
    		}
    	}
    	
    	return region;
    }
    
    /**
     * Repaints the part of the frame that the view state reports for a part code; null means the
     * code has no area.
     */
    private void invalidateLayer(int pressedCode) {
    	Rect rect = viewState.getRegion(pressedCode,true);
    	if (rect!=null) {
    		// The region is relative to the window, so the offset moves it into the parent's
    		// coordinates.
    		rect.offset(offsetX,offsetY);
    		
    		invalidateRegion(visibleRegion(rect));
    	}
	}
    
    public static boolean isAnchored(int flags,int extraFlags) {
    	// Both bits of 0xc00000 must be set, unlike isFocusable.
    	return (flags&0xc00000)==0xc00000;
    }
    
	public static boolean isCheckable(int flags,int extraFlags) {
    	// Needs 0x80 set and 0x40000 clear in extraFlags: 0x80 gives true, 0x40080 gives false.
    	return (extraFlags&0x40080)==128;
    }
    
    public boolean isOnTop() {
    	// True only with the foreground bit set and the background bit clear.
    	return (flags&0x21000000)==0x1000000;
    }
    
    public InputDispatcher getManager() {
    	return manager;
    }
    
    public CommandHandler getHandler() {
    	return handler;
    }
    
    public Rect getLabelBounds() {
    	// Null when there are no labels or the labels have nothing to show.
    	return labels==null?null:labels.measure();
    }
    
	public Sprite getOverlaySkin() {return overlaySkin!=null?overlaySkin:(layoutInfo!=null?layoutInfo.getNormal():null);}
    public Sprite getFrontSkin() {return frontSkin!=null?frontSkin:(layoutInfo!=null?layoutInfo.getHover():null);}
    
    public void clearDragStart() {
    	dragStart = null;
    	// Ends a drag begun by startDrag and notifies the handler, matching the onEnter call
    	// there.
    	handler.onExit(this);
    }
    
    public boolean isDragging() {return dragStart!=null;}

    public int getPressedCode() {return pressedCode;}
    
    public void redraw() {
    	// Repaints the whole visible area through the desktop directly rather than through the
    	// parent chain.
    	Region region = visibleRegion(getGlobalRect());
    	
    	ViewportController viewport = ViewportController.getInstance();
    	if (viewport.desktop!=null) viewport.desktop.invalidateRegion(region);
    }
    
	public void moveChildren(int dx,int dy) {
		Iterator it = children.iterator();
		while(it.hasNext()) {
			Window2 child = (Window2)it.next();
			child.moveChildren(dx,dy); 
		}
	}
    
    /**
     * Repaints the area the window covered before the change, and the new area too when refresh is
     * set. The old region is captured before the fields change because it cannot be rebuilt
     * afterwards.
     */
    public void setBounds(int offsetX,int offsetY,int width,int height,boolean refresh) {
    	Region oldRegion = null; 
    	boolean isVisibleInTree = isVisibleInTree();
    	if (isVisibleInTree) oldRegion = visibleRegion(getGlobalRect());
    	
    	this.offsetX = offsetX;
    	this.offsetY = offsetY;
    	this.width = width;
    	this.height = height;
    	
    	viewState.updateOffsets();
    	if (isVisibleInTree) {
    		if (refresh) oldRegion.op(visibleRegion(getGlobalRect()), Region.Op.UNION);
    		invalidateRegion(oldRegion);
    	}
    }
	
	/**
	 * While the caret is shown, repaints its current area and the area at x2,y2 it moves to.
	 */
	public void clipTo(int x2,int y2,BlinkingCaret caret) {
		if (highlighted) {
			Rect rect = caret.getBounds();
    		invalidate(rect,false);
    		rect.offsetTo(x2,y2);
    		invalidate(rect,false);
		}
	}
	
    protected void drawSelf(Canvas canvas) {
    	viewState.draw(canvas);
    } 
	
    /**
     * Maps a point from this window's content area into its parent's by adding the offset, the
     * frame insets and the label band height; offset (10,20), insets left 2 and top 3, and a
     * 16-high band turn (0,0) into (12,39).
     */
    public void toParentPoint(Point pt) {
    	pt.offset(offsetX,offsetY);
    	Rect bounds = viewState.getBounds(); 
    	pt.offset(bounds.left,bounds.top);
    	if (labels!=null) {
    		Rect labelBounds = labels.measure();
        	if (labelBounds!=null) pt.y+= labelBounds.height();
    	}
    	
    	// With bit 0x40000000 set, the mapping continues through each ancestor up to global
    	// coordinates.
    	if ((flags&0x40000000)!=0 && parent!=null) parent.toParentPoint(pt);
    }
    
	protected void drawLabels(Canvas canvas) {
		labels.draw(canvas);
	}
	
	public void toParentRect(Rect bounds) {
		Point pt = new Point(0,0);
		toParentPoint(pt);
		
		bounds.offset(pt.x, pt.y);
	}
    
	/**
	 * Inverse of toParentPoint; because every step is a translation, the order of the subtractions
	 * does not matter.
	 */
	public void fromParentPoint(Point pt) {
    	pt.offset(-offsetX,-offsetY);
    	Rect bounds = viewState.getBounds(); 
    	pt.offset(-bounds.left,-bounds.top);
    	if (labels!=null) {
    		Rect labelBounds = labels.measure();
        	if (labelBounds!=null) pt.y-= labelBounds.height();
    	}
    	
    	if ((flags&0x40000000)!=0 && parent!=null) parent.fromParentPoint(pt);
    }
	
    /**
     * rect is in content coordinates, and null means the whole content area; empty regions are
     * dropped.
     */
    public void invalidate(Rect rect,boolean used) {
    	if (rect==null) rect = getLocalBounds();
    	Region region = clipRegion(rect);
    	if (!region.isEmpty()) {
    		invalidateRegion(region);
    	}
    }
    
    public void toParentRectF(RectF bounds) {
		Point pt = new Point(0,0);
		toParentPoint(pt);
		
		bounds.offset(pt.x, pt.y);
	}
    
	/**
	 * Content area at the origin: size minus frame insets minus the label band; width 200, height
	 * 100, insets 2,20,2,2 and a 16-high band give (0,0,196,62).
	 */
	public void getContentBounds(Rect contentRect) {
		Rect bounds = viewState.getBounds();
		contentRect.left = 0;
		contentRect.top = 0;
		contentRect.right = width-bounds.left-bounds.right;
		contentRect.bottom = height-bounds.top-bounds.bottom;
		
    	if (labels!=null) {
    		Rect labelBounds = labels.measure();
        	if (labelBounds!=null) contentRect.bottom-= labelBounds.height();
    	}
    }
    
    /**
     * Passes the region up the parent chain; the root hands it to the desktop, if there is one.
     */
    public void invalidateRegion(Region region) {
    	if (parent!=null) 
    		parent.invalidateRegion(region);
    	else {
    		ViewportController viewport = ViewportController.getInstance();
    		if (viewport.desktop!=null) viewport.desktop.invalidateRegion(region);
    	}
    }
    
    /**
     * Window rectangle in parent coordinates, mapped further to global ones when bit 0x40000000 is
     * set.
     */
    public void toRectF(RectF bounds) {
		bounds.left = offsetX;
		bounds.top = offsetY;
		bounds.right = offsetX+width;
		bounds.bottom = offsetY+height;
		
		if ((flags&0x40000000)!=0 && parent!=null) parent.toParentRectF(bounds);
	}
    
    public void addChild(Window2 child) {
    	if (child!=null && child!=this) {
    		// Removing first avoids duplicates and moves an existing child to the top of the
    		// stack.
    		children.remove(child);
    		children.add(child);
    	
    		if (child.isVisibleInTree()) child.redraw();
    	}
    }
    
    public void setHandler(CommandHandler handler) {
    	// Keeps the invariant that handler is never null.
    	if (handler==null) throw new NullPointerException();
    	this.handler = handler;
    }
    
    public void removeChild(Window2 child) {
    	if (child!=null && child!=this) {
    		children.remove(child);
    		
    		// Repaints the area the child covered, now that it is no longer in the list.
    		if (child.isVisibleInTree()) child.redraw();
    	}
    }
    
    public void clearHighlight(BlinkingCaret caret) {
    	highlighted = false;
    	
    	invalidate(caret.getBounds(),false);
    }
    
    /**
     * Applies a show-state code and returns whether the window was visible in the tree before it.
     * 0 hides; 4, 8 and 10 show; 1 and 5 show and make the window modal; 2 and 7 move it to the
     * background layer and show it; 3 moves it to the foreground, shows it and makes it modal; 6
     * and 11 only move it to the background; 9 clears the layer bits. Other codes do nothing.
     */
    public boolean applyAction(int code) {
    	boolean visible = isVisibleInTree();
		switch(code) {
		case 0:
			hide(); break;
		case 1:
			show();
			detachFromRoot(); break;
		case 2:
			setBackgroundLayer();
			show(); break;
		case 3:
			setForegroundLayer();
			show();
			detachFromRoot(); break;
		case 4:
			show(); break;
		case 5:
			show();
			detachFromRoot(); break;
		case 6:
			setBackgroundLayer(); break;
		case 7:
			setBackgroundLayer();
			show(); break;
		case 8:
			show(); break;
		case 9:
			invalidateBounds();
			break;
		case 10:
			show(); break;
		case 11:
			setBackgroundLayer(); break;
		}
		
		return visible;
    }

	public boolean postBitmap(Bitmap bitmap,int x,int y) {
		ViewportController.getInstance().setDragBitmap(bitmap, x, y, this);
		return true;
	}
    
	/**
	 * Only event IDs 0 and 1 are handled, by passing them with the point to the viewport; any
	 * other ID returns false.
	 */
	public boolean postEvent(short eventID,int x,int y) {
		boolean result;
	    switch(eventID) {
		case 0:
		case 1:
			ViewportController.getInstance().setOverlayKind(eventID, x, y, this);
			result = true;
			break;
		default: result = false; break;
		}
		
		return result;
	}

	/**
	 * Starts a press on a part code and repaints that part in its pressed look.
	 */
	public void setPressedCode(int pressedCode) {
    	this.pressedCode = pressedCode;
    	pressed = true;
    	invalidateLayer(pressedCode);
    }

    protected void drawLabelsUnused() {
    }

	public void setHighlight(BlinkingCaret caret) {
		highlighted = true;
		invalidate(caret.getBounds(),false);
	}

	public boolean destroy() {
		// Hiding first repaints the area before the window is unlinked.
		hide();
		handler.accepts(this);
		if (!this.children.isEmpty()) {
			// Children are swapped for an empty list before being destroyed, because each child's
			// destroy calls removeChild on this window, and removing from the list being iterated
			// would throw ConcurrentModificationException.
			List oldChildren = this.children;
			this.children = Collections.emptyList();
			for(Iterator it = oldChildren.iterator();it.hasNext();) {
				((Window2)it.next()).destroy();
			}
		}
		ViewportController viewport = ViewportController.getInstance();
		if (parent!=null) parent.removeChild(this);
		else if (viewport.desktop!=null) viewport.desktop.removeChild(this);
		viewport.onWindowRemoved(this);
		if (layoutInfo!=null) layoutInfo.removeListener(this);
		if (manager!=null) manager.removeListener(this);
		return true;
	}

    public boolean isDrawable() {
		return (flags&0xc00000)!=0;
    }
    
    public boolean matchesPressed(int pressedCode) {
		// The -2 sentinel never matches, and a press that the pointer has left does not count.
		return pressedCode==this.pressedCode && pressedCode!=-2 && pressed; 
	}
    
	/**
	 * Expects the canvas already translated to this window's origin, as the parent's loop below
	 * does for each child. Drawing order is frame, label band, handler content, caret overlay,
	 * then children.
	 */
	public void draw(Canvas canvas) {
		if (width>0 && height>0) {
			if (!canvas.quickReject(0, 0, width,height, Canvas.EdgeType.AA)) {
				if (isDrawable()) drawSelf(canvas);
				
				canvas.save();
				Rect bounds = viewState.getBounds();
				// Everything after the frame is drawn inside the frame insets.
				canvas.translate(bounds.left, bounds.top);
				
		    	if (labels!=null) {
		    		Rect labelBounds = labels.measure();
		        	if (labelBounds!=null) {
		        		canvas.save();
		        		// Label bounds from measure are in other coordinates, so they are moved to
		        		// the origin before clipping.
		        		labelBounds.offsetTo(0,0);
		        		
		        		if (canvas.clipRect(labelBounds))
		        			drawLabels(canvas);
		        		canvas.restore();
		        		
		        		// Content starts below the band, matching toParentPoint.
		        		canvas.translate(0, labelBounds.height());
		        	} //Label present 
		    	} //if labels present
		    	
		    	Rect contentBounds = new Rect();
		    	getContentBounds(contentBounds);
		    	
		    	// This clip is not restored before the children are drawn, so children are also
		    	// clipped to the content area.
		    	if (canvas.clipRect(contentBounds))
		    		handler.onPaint(this, canvas);
		    	
		    	if (highlighted) ViewportController.getInstance().drawWindowOverlay(this,canvas);
		    	
		    	// List order is stacking order, so later children paint over earlier ones.
		    	for(int k=0;k<children.size();k++) {
		    		Window2 child = (Window2)children.get(k);
		    		if (!child.isVisible()) continue; 
		    		
		    		canvas.save();
		    		canvas.translate(child.offsetX, child.offsetY);
		    		if (canvas.clipRect(0, 0, child.width, child.height))
		    			child.draw(canvas);
		    		canvas.restore();
				}
		    	canvas.restore();
			} //if not rejected
		} //if not empty
	}

	public void clearHighlightEvent(BlinkingCaret caret) {
		highlighted = false;
		invalidate(caret.getBounds(),false);
	}
	
	public boolean isLocked() {
		return (flags&0x440000)!=0 || (extraFlags&1)!=0;
	}

	public void updateHighlight(BlinkingCaret caret) {
		// Repaints the caret area only while the caret is shown here.
		if (highlighted) invalidate(caret.getBounds(),false);
	}

	public boolean isDetached() {return (flags&0xc00000)==0xc00000;}
	/**
	 * Repaints the old and new positions together, and repaints nothing when the offset is
	 * unchanged or the window or an ancestor is hidden.
	 */
	public void setOffset(int x,int y) {
		if (offsetX!=x || offsetY!=y) {
			if (isVisibleInTree()) {
				Region oldRegion = visibleRegion(getGlobalRect()); 
				offsetX = x; offsetY = y;
				oldRegion.op(visibleRegion(getGlobalRect()), Region.Op.UNION);
				invalidateRegion(oldRegion);
			}
			else {
				offsetX = x; offsetY = y;
			}
    	}
	}
	public boolean isHidden() {return (flags&0x80000)!=0;}
	public int hitTestCode(int x,int y) {return viewState.hitTest(x,y);}
	public boolean isSelectable() {return (flags&0x40000)!=0;}
	/**
	 * Returns the deepest visible window whose view state reports a part at (x,y), checking the
	 * topmost children first; a view state code of 0 means no part.
	 */
	public Window2 hitTest(int x,int y) {
		Window2 rec;
		//topmost children first
		for(int k=children.size();k>0;k--) {
			Window2 child = (Window2)children.get(k-1);
			if (!child.isVisible()) continue;
			rec = child.hitTest(x, y);
			if (rec!=null) return rec;
		}
		if (hitTestCode(x,y)==0) return null;
		
		return this;
	}
	
	public boolean isModal() {return (flags&0x20000)!=0;}

	public void startDrag(int x,int y) {
		// Ignored while a drag is running, so the first anchor is kept and onEnter fires once.
		if (dragStart==null) {
			dragStart = new Point(x, y);
			handler.onEnter(this);
		}
	}

	public boolean isTopLevel() {
		return (flags&0x1010000)==0x10000;
	}
	
	public void dragTo(int x,int y) {
		// Moves by the distance since the last point and then makes that point the new anchor:
		// from (100,50) with offset (10,10), dragTo(105,48) sets the offset to (15,8).
		if (dragStart!=null && (x!=dragStart.x || y!=dragStart.y)) {
			setOffset(offsetX+x-dragStart.x, offsetY+y-dragStart.y);
			dragStart.set(x, y);
		}
	}

	public boolean isFocused() {return (flags&0x1010000)==android.R.attr.theme;}
	public boolean isFixed() {return (extraFlags&0x40080)==128;}

	public void toggleState(int x,int y) {
		// Flips pressed only when the pointer enters or leaves the pressed part, so repaints
		// happen only on those changes.
		if ((hitTestCode(x,y)==pressedCode) != pressed) {
			pressed = !pressed;
			invalidateLayer(pressedCode);
		}
	}

	public boolean isVisible() {return (flags&0x10000000)!=0;}
	
	/**
	 * Completes a press. If this window holds the pointer capture and the release hits the pressed
	 * part, a message 274 is posted for the part codes listed, and the capture is released either
	 * way. The pressed state is always cleared.
	 */
	public void handleClick(int x,int y) {
		ViewportController viewport = ViewportController.getInstance();
		if (viewport.getCapturedWindow()==this) {
			InputMessage msg;
			int hitCode = hitTestCode(x, y);
			if (hitCode==pressedCode) {
				msg = new InputMessage(274);
				switch(hitCode) {
				case 3: msg.index = 61584; break;
				case 8: msg.index = 61472; break;
				case 9:
					// Part 9 maps to a different index when the window is in the foreground layer.
					msg.index = isOnTop()?61488:61728; break;
				case 20: msg.index = 61536; break;
				case 21: msg.index = 61824; break;
				default: msg = null; break;
				}
				if (msg!=null) {
					msg.target = this;
					// Packs y into the high 16 bits and x into the low 16; masking x keeps a
					// negative x from spilling into y, so x=5, y=3 gives 0x30005.
					msg.extra = (y<<16)|(x&0xffff); 
					msg.position.set(x,y);
					getManager().post(msg);
				}
			}
			
			viewport.clearCapturedWindow();
		}
		
		pressed = false;
		// The old part is repainted before pressedCode is reset, since its region is looked up by
		// that code.
		invalidateLayer(pressedCode);
		
		pressedCode = -2;
	}
	
	public boolean isVisibleInTree() {
		// Visible only if this window and every ancestor have the visible bit set.
		return ((flags&0x10000000)!=0) && (parent==null || parent.isVisibleInTree());
	}

	public boolean isEnabled() {
		return true; 
	}

	public boolean isOpaque() {
		// Only visible windows outside the background layer, with extraFlags bit 0x80000 clear,
		// hide what is below them; the others are skipped when regions are cut.
		return ((flags&0x30000000)==0x10000000) && (extraFlags&0x80000)==0x0;
	}

	public boolean isAccessible() {
		// False if this window or any ancestor is masked.
		return !isMasked() && (parent==null || parent.isAccessible());
	}
	
	public boolean isMasked() {
		return (flags&0x8000000)!=0;
	}
	
    /**
     * Returns a copy so callers may iterate while the list changes.
     */
    public List getChildren() {return new ArrayList(children);}

	public Rect getLocalBounds() {
		// Client rect of the view state moved to the origin, less the label band height.
		Rect bounds = viewState.getClientRect();
		bounds.offsetTo(0, 0);
		
		if (labels!=null) {
    		Rect labelBounds = labels.measure();
        	if (labelBounds!=null) bounds.bottom-= labelBounds.height();
		}
		
		return bounds;
	}
	
    public Rect getGlobalRect() {
    	Rect rect = new Rect(offsetX,offsetY,offsetX+width,offsetY+height);
    	// Offsets are global unless bit 0x40000000 is set, in which case they are mapped through
    	// the parent.
    	if ((flags&0x40000000)!=0 && parent!=null) parent.toParentRect(rect);
    	return rect;
    }
	
	public int getWidth() {return width;}
	public int getHeight() {return height;}
	public String getName() {return name;}
	public int getFlags() {return flags;}
	public int getExtraFlags() {return extraFlags;}
	public Widget getLayoutInfo() {return layoutInfo;}
}
