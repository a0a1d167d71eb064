package com.lanronix.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanronix.guiclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out its children as fixed slots: index 0 is the start child, index 1 the center child,
 * indexes 2 to count-2 the middle items, and the last child is the trailing overflow control.
 * Children that do not fit are laid out at zero size, and the trailing child is shown only when
 * some middle items are collapsed.
 */
public class CustomActionBar extends LinearLayout {
	
	private boolean startEnabled = true; //orientation-independent, "start" is the top of the bar in vertical orientation and the left of the bar in horizontal
	private boolean centerEnabled = true;
	
	/**
	 * The number of middle children that are not laid out because they do not fit. It is reset to
	 * 0 in every onMeasure() and is above 0 only when the trailing child is shown.
	 */
	int collapsedCount = 0;
	
	/**
	 * The index of the last visible child in the middle section.
	 */
	int visibleEnd = 0;
	
    View trailingChild;
    /**
     * The space in use along the orientation, computed in measure and read by layoutHorizontal()
     * to push the middle items to the right end.
     */
    private int totalSize = 0;
    
    private View.OnClickListener overflowClickListener = new BarClickListener(this);
    /**
     * The scheduled popup.
     */
    Runnable pendingPopup;
    OverflowPopup popupController;
    
	public CustomActionBar(Context context) {
		this(context, null);
	}
	
	public CustomActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_action_bar, this, true);
	}
	
	/**
	 * Hide the popup and cancel the scheduled popup.
	 */
	final void cancelPending() {
		if (pendingPopup != null) {
			removeCallbacks(pendingPopup);
			pendingPopup = null;
		}
		if (popupController != null) {
			popupController.dismiss();
		}
	}
	
	/**
	 * Posts showing the popup, unless it is already showing or scheduled.
	 */
	final void schedulePopup() {
		// pendingPopup is cleared by PopupShowRunnable once the popup has opened, and by
		// cancelPending(), not here.
		if ((popupController == null || !popupController.isShowing())
				&& pendingPopup == null) {
			OverflowPopup popup = new OverflowPopup(this, getContext());
			pendingPopup = new PopupShowRunnable(this, popup);
			post(pendingPopup);
		}
	}
	
	private void layoutVertical(int height) {
		int topPos = 0;
		int count = getChildCount();
		if (count <= 0) {
			return;
		}
		
		// Must come before getReorderedChildren() below, because it may reset the pinned indexes
		// that the reordering relies on.
		recordLayoutInputs(LinearLayout.VERTICAL, height);
		
		View child = getChildAt(0);
		if (child != null && child.getVisibility() != View.GONE) {
			if (startEnabled) {
				int childHeight = child.getMeasuredHeight();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(0, topPos + params.topMargin, child.getMeasuredWidth(),
						topPos + params.topMargin + childHeight);
				topPos += childHeight + params.topMargin + params.bottomMargin;
			}
			else {
				// A disabled slot is laid out at zero size rather than skipped, so that bounds
				// from an earlier pass do not keep it on screen.
				child.layout(0, 0, 0, 0);
			}
		}
		if (count <= 1) {
			return;
		}

		child = getChildAt(1);
		if (child != null && child.getVisibility() != View.GONE) {
			if (centerEnabled) {
				int childHeight = child.getMeasuredHeight();
				int childWidth = child.getMeasuredWidth();
				// The center child is centered across the bar's width.
				int childLeft = (getWidth() - childWidth) / 2;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(childLeft, topPos + params.topMargin, childLeft + childWidth,
						topPos + params.topMargin + childHeight);
				topPos += childHeight + params.topMargin + params.bottomMargin;
			}
			else {
				child.layout(0, 0, 0, 0);
			}
		}
		if (count <= 2) {
			return;
		}
		
		if (pinnedItem != null && getPinnedChild() != null) {
			//find the destination index
			//first check if it doesn't move (takes care when the rest are hidden or the child is inside its own subregion)
			if (topPos == pinnedItem.position) {
				pinnedTargetIndex = 2;
			}
			else {
				int finalPos = topPos + ((LinearLayout.LayoutParams) getPinnedChild().getLayoutParams()).topMargin;
				int finalDelta = Math.abs(finalPos - pinnedItem.position);

				// Counting starts at 2 as if the pinned child had already been removed from its
				// place. The loop then moves the target one slot past each child that brings the
				// pinned child closer to its saved position, and stops at the first child that
				// takes it farther away.
				pinnedTargetIndex = 2;  //source itself is deleted
				for (int i = 2; i < visibleEnd; i++) {
					child = getChildAt(i);
					if (child != null && child.getVisibility() != View.GONE) {
						if (child.getId() != pinnedItem.viewId) {
							int childHeight = child.getMeasuredHeight();
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
							// Adds the size of each child the pinned child would pass, giving the
							// position the pinned child would have if it came after that child.
							finalPos += childHeight + params.topMargin + params.bottomMargin;
							
							int newDelta = Math.abs(finalPos - pinnedItem.position);
							if (newDelta < finalDelta) {
								pinnedTargetIndex++;
								if (newDelta == 0) {
									break; //we will not make it better
								}
								finalDelta = newDelta;
							}
							else if (newDelta > finalDelta) {
								break;
							}
						}
					}
					else {
						// Gone or null children take no space, so the target index passes them
						// without changing the distance.
						pinnedTargetIndex++;
					}
				}
			}
		}
		else {
			pinnedTargetIndex = -1;
		}
		
		List<View> reordered = getReorderedChildren();
		for (int i = 2; i < count - 1; i++) {
			child = reordered.get(i);
			if (child == null || child.getVisibility() == View.GONE) {
				continue;
			}
			// visibleEnd is counted in the reordered list, so the pinned child may be the one that
			// is hidden.
			if (i > visibleEnd) {
				//middle children past the visible end are hidden
				child.layout(0, 0, 0, 0);
			}
			else {
				int childHeight = child.getMeasuredHeight();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(0, topPos + params.topMargin, child.getMeasuredWidth(), topPos + childHeight + params.topMargin);
				topPos += childHeight + params.topMargin + params.bottomMargin;
			}
		}
		
		child = reordered.get(count - 1);
		// the trailing child is shown only when some middle children are collapsed
		if (child != null && child.getVisibility() != View.GONE) {
			// The trailing child is placed directly after the last visible middle item.
			if (collapsedCount > 0) {
				int childHeight = child.getMeasuredHeight();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(0, topPos + params.topMargin, child.getMeasuredWidth(),
						topPos + params.topMargin + childHeight);
			}
			else {
				child.layout(0, 0, 0, 0);
			}
		}
	}
	
	private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        int middleLength = MeasureSpec.getSize(heightMeasureSpec);
        // With an unspecified height no child is measured here and the flags stay at the values
        // onMeasure() reset them to.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        else {
        	// Children are first measured with no height limit so that their natural sizes can be
        	// compared with the space available.
        	measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        	int height = MeasureSpec.getSize(heightMeasureSpec);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            	recordLayoutInputs(LinearLayout.VERTICAL, height);
            }
            //sum up the sizes of all visible children
            totalSize = 0;
            int startSize = 0, centerSize = 0, endSize = 0;
            List<View> reordered = getReorderedChildren();
            for (int i = 0; i < count; i++) {
                View child = reordered.get(i);
                
                if (child.getVisibility() != View.GONE) {
                	int childHeight = child.getMeasuredHeight();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    int itemHeight = childHeight + params.topMargin + params.bottomMargin;
                    if (i == 0) {
                    	startSize = itemHeight;
                    }
                    else if (i == 1) {
                    	centerSize = itemHeight;
                    }
                    else if (i == count - 1) {
                    	endSize = itemHeight;
                    }
                    
                    totalSize += itemHeight;
                }
            }
            // By default every middle item is visible: the last middle index is count - 2.
            visibleEnd = count - 2;
            
            // Items are dropped in order until the rest fit: first the trailing child, then the
            // center child, then the start child together with the center child, and as a last
            // step the middle items that do not fit. Example: height 100, start 20, center 30,
            // middle 40, trailing 25 gives a total of 115. Without the trailing child that is 90,
            // which fits, so nothing is hidden.
            if (totalSize - endSize <= height) { //everything fits, the trailing child is not needed
            	totalSize -= endSize;
            }
            else if (totalSize - endSize - centerSize <= height) { //hide the center child
            	centerEnabled = false;
            	totalSize -= endSize + centerSize;
            }
            else if (totalSize - endSize - centerSize - startSize > height) { //hide the start and center children and fit as many middle children as possible next to the trailing child
            	startEnabled = false;
            	centerEnabled = false;
            	// collapsedCount starts at the number of middle slots and is decreased below for
            	// each slot that fits or is absent, so what is left counts the items actually
            	// hidden.
            	collapsedCount = count - 3;
            	totalSize = endSize;
            	int i;
                for (i = 2; i < count - 1; i++) {
                    View child = reordered.get(i);
                    
                    if (child != null && child.getVisibility() != View.GONE) {
                    	int childHeight = child.getMeasuredHeight();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                        int itemHeight = childHeight + params.topMargin + params.bottomMargin;
                        if (totalSize + itemHeight > height) {
                        	// The first middle item that does not fit, and every item after it, is
                        	// collapsed, even if a smaller one later would fit.
                        	visibleEnd = i - 1;
                            break;
                        }
                        
                        totalSize += itemHeight;
                    }
                    collapsedCount--;
                }
                // skip all that are absent or collapsed
                for (++i; i < count - 1; i++) {
                    View child = reordered.get(i);
	                if (child == null || child.getVisibility() == View.GONE) {
	                	collapsedCount--;
	                }
                }
            	
            }
            else { //hide the start and center children
            	startEnabled = false;
            	centerEnabled = false;
            	totalSize -= startSize + centerSize + endSize;
            }
            float weightSum = 0.0f;
            // Only slots that will be shown take part in the weight sum, so hidden children get
            // none of the excess.
            for (int i = 0; i <= visibleEnd; i++) {
            	if (i == 1 && !centerEnabled) {
            		continue;
            	}
                View child = reordered.get(i);
                
                if (child != null && child.getVisibility() != View.GONE) {
                	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                	weightSum += params.weight;
                }
            }
            if (collapsedCount > 0) {
                View child = reordered.get(count - 1);              
	            if (child != null && child.getVisibility() != View.GONE) {
	            	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
	            	weightSum += params.weight;
	            }
            }
            
            int remainingExcess = middleLength - totalSize;
            // The excess can be negative, which shrinks weighted children. The loop clamps each
            // size at 0.
            if (remainingExcess != 0 && weightSum > 0.0f) {
                float weightSum2 = weightSum;
                // A weightSum set on the layout replaces the sum of the children's weights as the
                // divisor, so part of the excess can stay unused.
                if (getWeightSum() > 0.0f) {
                	weightSum2 = getWeightSum();
                }
                
                int i;
                for (i = 0; i < count; i++) {
                	if (i == 1 && !centerEnabled) {
                    	continue;
                    }
                	if (i > visibleEnd) { //the remaining excess goes to the trailing child
                    	// After the last visible middle item the loop jumps straight to the
                    	// trailing child and then ends.
                    	i = count - 1;
                    }
                	if (i == count - 1 && collapsedCount <= 0) { //the trailing child is hidden when nothing is collapsed
                		continue;
                	}
                    View child = reordered.get(i);
                    if (child == null || child.getVisibility() == View.GONE) {
                        continue;
                    }

                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    if (lp.weight > 0.0f) {

                        // Each weighted child gets its share of what is left of the excess. The
                        // divisor is then reduced by its weight, so rounding loss goes to later
                        // children. Example: excess 10 and weights 1 and 2 give a share of 3 for
                        // the first child and the full remaining 7 for the second.
                        int share = (int) (lp.weight * remainingExcess / weightSum2);
                        weightSum2 -= lp.weight;
                        remainingExcess -= share;
                        totalSize += share;
                        int childHeight = child.getMeasuredHeight() + share;
                        if (childHeight < 0) {
                            childHeight = 0;
                        }

                        child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                    }
                }
            }
        }
	}
	
	private void layoutHorizontal(int width) {
		int leftPos = 0;
		int count = getChildCount();
		if (count <= 0) {
			return;
		}
		recordLayoutInputs(LinearLayout.HORIZONTAL, width);
		
		View child = getChildAt(0);
		if (child != null && child.getVisibility() != View.GONE) {
			if (startEnabled) {
				int childWidth = child.getMeasuredWidth();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(leftPos + params.leftMargin, 0, leftPos + params.leftMargin + childWidth,
						child.getMeasuredHeight());
				leftPos += childWidth + params.leftMargin + params.rightMargin;
			}
			else {
				child.layout(0, 0, 0, 0);
			}
		}
		if (count <= 1) {
			return;
		}

		child = getChildAt(1);
		if (child != null && child.getVisibility() != View.GONE) {
			if (centerEnabled) {
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				// The center child is centered vertically inside the bar.
				int childTop = (getHeight() - childHeight) / 2;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(leftPos + params.leftMargin, childTop, leftPos + params.leftMargin + childWidth,
						childTop + childHeight);
				leftPos += childWidth + params.leftMargin + params.rightMargin;
			}
			else {
				child.layout(0, 0, 0, 0);
			}
		}
		if (count <= 2) {
			return;
		}
		
        //align at the right if have enough space
        int remainingExcess = width - totalSize;
        if (remainingExcess > 0) {
        	leftPos += remainingExcess;
        }
        
		if (pinnedItem != null && getPinnedChild() != null) {
			//find the destination index
			//first check if it doesn't move (takes care when the rest are hidden or the child is inside its own subregion)
			if (leftPos == pinnedItem.position) {
				pinnedTargetIndex = 2;
			}
			else {
				int finalPos = leftPos + ((LinearLayout.LayoutParams) getPinnedChild().getLayoutParams()).leftMargin;
				int finalDelta = Math.abs(finalPos - pinnedItem.position);

				pinnedTargetIndex = 2;  //source itself is deleted
				for (int i = 2; i < visibleEnd; i++) {
					child = getChildAt(i);
					if (child != null && child.getVisibility() != View.GONE) {
						if (child.getId() != pinnedItem.viewId) {
							int childWidth = child.getMeasuredWidth();
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
							finalPos += childWidth + params.leftMargin + params.rightMargin;
							
							int newDelta = Math.abs(finalPos - pinnedItem.position);
							if (newDelta < finalDelta) {
								pinnedTargetIndex++;
								if (newDelta == 0) {
									break; //we will not make it better
								}
								finalDelta = newDelta;
							}
							else if (newDelta > finalDelta) {
								break;
							}
						}
					}
					else {
						pinnedTargetIndex++;
					}
				}
			}
		}
		else {
			pinnedTargetIndex = -1;
		}
		
		List<View> reordered = getReorderedChildren();
		for (int i = 2; i < count - 1; i++) {
			child = reordered.get(i);
			if (child == null || child.getVisibility() == View.GONE) {
				continue;
			}
			if (i > visibleEnd) {
				//middle children past the visible end are hidden
				child.layout(0, 0, 0, 0);
			}
			else {
				int childWidth = child.getMeasuredWidth();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(leftPos + params.leftMargin, 0, leftPos + params.leftMargin + childWidth, child.getMeasuredHeight());
				leftPos += childWidth + params.leftMargin + params.rightMargin;
			}
		}
		
		child = reordered.get(count - 1);
		// the trailing child is shown only when some middle children are collapsed
		if (child != null && child.getVisibility() != View.GONE) {
			if (collapsedCount > 0) {
				int childWidth = child.getMeasuredWidth();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				child.layout(leftPos + params.leftMargin, 0, leftPos + params.leftMargin + childWidth,
						child.getMeasuredHeight());
			}
			else {
				child.layout(0, 0, 0, 0);
			}
		}
	}
	
	private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        int middleLength = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        else {
        	measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
        	int width = MeasureSpec.getSize(widthMeasureSpec);
            // The test reads the height spec even though the size it records is the width.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            	recordLayoutInputs(LinearLayout.HORIZONTAL, width);
            }
            //sum up the sizes of all visible children
            totalSize = 0;
            // The start child is never hidden horizontally, so its size is not subtracted in the
            // overflow steps.
            int centerSize = 0, endSize = 0;
            List<View> reordered = getReorderedChildren();
            for (int i = 0; i < count; i++) {
                View child = reordered.get(i);
                
                if (child != null && child.getVisibility() != View.GONE) {
                	int childWidth = child.getMeasuredWidth();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    int itemWidth = childWidth + params.leftMargin + params.rightMargin;
                    if (i == 1) {
                    	centerSize = itemWidth;
                    }
                    else if (i == count - 1) {
                    	endSize = itemWidth;
                    }
                    
                    totalSize += itemWidth;
                }
            }
            visibleEnd = count - 2;
            
            if (totalSize - endSize <= width) { //everything fits, the trailing child is not needed
            	totalSize -= endSize;
            }
            else if (totalSize - endSize - centerSize > width) { //hide the center child and fit as many middle children as possible next to the start and trailing children
            	centerEnabled = false;
            	collapsedCount = count - 3;
            	totalSize = endSize;
            	View child = reordered.get(0);
        		if (child != null && child.getVisibility() != View.GONE) {
        			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                	totalSize += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                }
            	int i;
                for (i = 2; i < count - 1; i++) {
                    child = reordered.get(i);
                    
                    if (child != null && child.getVisibility() != View.GONE) {
                    	int childWidth = child.getMeasuredWidth();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                        int itemWidth = childWidth + params.leftMargin + params.rightMargin;
                        if (totalSize + itemWidth > width) {
                        	visibleEnd = i - 1;
                            break;
                        }
                        
                        totalSize += itemWidth;
                    }
                    collapsedCount--;
                }
                // skip all that are absent or collapsed
                for (++i; i < count - 1; i++) {
                    child = reordered.get(i);
	                if (child == null || child.getVisibility() == View.GONE) {
	                	collapsedCount--;
	                }
                }
            	
            }
            else { //hide the center child
            	centerEnabled = false;
            	totalSize -= centerSize + endSize;
            }
            
            float weightSum = 0.0f;
            for (int i = 0; i <= visibleEnd; i++) {
            	if (i == 1 && !centerEnabled) {
            		continue;
            	}
                View child = reordered.get(i);
                
                if (child != null && child.getVisibility() != View.GONE) {
                	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                	weightSum += params.weight;
                }
            }
            if (collapsedCount > 0) {
                View child = reordered.get(count - 1);              
	            if (child != null && child.getVisibility() != View.GONE) {
	            	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
	            	weightSum += params.weight;
	            }
            }
            
            int remainingExcess = middleLength - totalSize;
            if (remainingExcess != 0 && weightSum > 0.0f) {
                float weightSum2 = weightSum;
                if (getWeightSum() > 0.0f) {
                	weightSum2 = getWeightSum();
                }
                
                int i;
                for (i = 0; i < count; i++) {
                	if (i == 1 && !centerEnabled) {
                    	continue;
                    }
                	if (i > visibleEnd) { //the remaining excess goes to the trailing child
                    	i = count - 1;
                    }
                	if (i == count - 1 && collapsedCount <= 0) { //the trailing child is hidden when nothing is collapsed
                		continue;
                	}
                    View child = reordered.get(i);
                    if (child == null || child.getVisibility() == View.GONE) {
                        continue;
                    }

                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    if (lp.weight > 0.0f) {

                        int share = (int) (lp.weight * remainingExcess / weightSum2);
                        weightSum2 -= lp.weight;
                        remainingExcess -= share;
                        totalSize += share;
                        int childWidth = child.getMeasuredWidth() + share;
                        if (childWidth < 0) {
                        	childWidth = 0;
                        }

                        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    }
                }
            }
        }
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops a posted popup from running and closes a shown one once the view has left the
		// window.
		cancelPending();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The layout methods use the flags and counts set by the last onMeasure(), so both must be
		// called for the same orientation.
		if (getOrientation() == LinearLayout.VERTICAL) {
            layoutVertical(b - t);
		}
		else {
            layoutHorizontal(r - l);
		}
        
        int count = getChildCount();
        // With fewer than three children there is no trailing child, so the click listener is not
        // attached to the start or center child.
        if (count >= 3) {
	        trailingChild = getChildAt(count - 1);
	        if (trailingChild != null) {
	        	trailingChild.setOnClickListener(overflowClickListener);
	        }
        }
        else {
        	trailingChild = null;
        }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Resets the hiding flags so that each measure pass starts from a bar where everything is
		// shown.
		startEnabled = true;
        centerEnabled = true;
        collapsedCount = 0;
		if (getOrientation() == LinearLayout.VERTICAL) {
            measureVertical(widthMeasureSpec, heightMeasureSpec);
		}
		else {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec);
		}
        // The bar always takes the full size of the specs, whatever the mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
        		MeasureSpec.getSize(heightMeasureSpec));
	}
	
	/**
	 * The pinned item set by setPinnedView(). While the orientation is
	 * unchanged, its child is reordered to stay as close as possible to its
	 * saved position.
	 */
	private ChildPosition savedPinnedItem = null;
	
	private ChildPosition pinnedItem = null;
	
	/**
	 * The index to which the pinned child is moved in the reordered child list.
	 */
	private int pinnedTargetIndex = -1; 
	
	/**
	 * The index of pinnedItem in the full child list of the bar.
	 */
	private int pinnedIndex = -1;
	
	/**
	 * The cached value of the layout mode, the last value which was passed
	 * to recordLayoutInputs().
	 */
	private int lastLayoutMode = -1;
	
	/**
	 * The cached value of the layout size, the last value which was passed
	 * to recordLayoutInputs().
	 */
	private int lastLayoutSize = -1;
	
	/**
	 * The cached value of the children visibility, the last value which was
	 * computed in recordLayoutInputs().
	 */
	private int lastVisibilityMap = 0;
	
	/**
	 * Update the index of pinnedItem.
	 */
	private void updatePinnedIndex() {
		//the saved item is dropped when the orientation has changed
		if (savedPinnedItem == null || savedPinnedItem.orientation == getOrientation()) {
			// The saved item is kept only while the orientation is the same as when it was pinned.
			// On a change it is discarded for good.
			pinnedItem = savedPinnedItem;	
		}
		else {
			savedPinnedItem = null;
			pinnedItem = null;
		}
		pinnedTargetIndex = -1;
		pinnedIndex = -1;
		if (pinnedItem == null) {
			return;
		}
		
		int count = getChildCount();
		//i from 2 up to count-1.
		for (int i = 2, c = count - 1; i < c; i++) {
			View child = getChildAt(i);
			if (child == null || child.getId() != pinnedItem.viewId) {
				continue;
			}
			pinnedTargetIndex = 2;
			pinnedIndex = i;
			break;
		}
	}
	
	/**
	 * Check if the layout has changed since the last known state and recalculate
	 * some extra info.
	 * @param newLayoutMode the orientation of the layout
	 * @param newLayoutSize the size of the layout along its orientation
	 */
	private void recordLayoutInputs(int newLayoutMode, int newLayoutSize) {
		int newVisibilityMap = getChildrenVisibilityMap();
		// The pinned index is updated again only when orientation, size or visibility of the
		// middle items change, so a stable layout keeps its chosen target index.
		if (newLayoutMode == lastLayoutMode &&
				newLayoutSize == lastLayoutSize &&
				newVisibilityMap == lastVisibilityMap) {
			return;
		}
		lastLayoutMode = newLayoutMode;
		lastLayoutSize = newLayoutSize;
		lastVisibilityMap = newVisibilityMap;
		
		updatePinnedIndex();
	}
	
	/**
	 * Returns the visibility values of the bar's children.
	 * @return a bit map with a bit set for each visible middle child.
	 */
	private int getChildrenVisibilityMap() {
		int count = getChildCount();
		int result = 0;
		int bit = 1;
		//i from 2 up to count-1.
		for (int i = 2, c = count - 1; i < c; i++) {
			if (getChildAt(i).getVisibility() == View.VISIBLE) {
				result |= bit;
			}
			// Each middle child has one bit, so at most 31 middle children can be handled. The
			// 32nd shift makes bit 0 and throws.
			bit <<= 1;
			if (bit == 0) {
				//the result is an int
				throw new IllegalArgumentException("Too many children of CustomActionBar, can't build their visibility map");
			}
		}
		return result;
	}
	
	private View getPinnedChild() {
		return pinnedItem == null ? null : findViewById(pinnedItem.viewId);
	}
	
	final List<View> getReorderedChildren() {
		int count = getChildCount();
		List<View> result = new ArrayList<View>();
		for (int i = 0; i < count; i++) {
			result.add(getChildAt(i));
		}
		// When an index is out of range or no move is needed, the order of the children is
		// returned unchanged.
		if (pinnedIndex < 2 || pinnedIndex >= count || pinnedTargetIndex < 2 || pinnedTargetIndex >= count
				|| pinnedIndex == pinnedTargetIndex) {
			return result;
		}
		// The pinned child is removed before it is inserted again, so the target index is counted
		// in the list without it.
		View oldPos = result.remove(pinnedIndex);
		result.add(pinnedTargetIndex, oldPos);
		return result;
	}
	
	/**
	 * Pin the view so that it is kept near its current position when the bar
	 * is laid out again.
	 * @param view if passed instance of CustomMenuItemView will remember position
	 * of this view.
	 */
	void setPinnedView(View view) {
		// Other view types are ignored, and any item pinned before is kept.
		if (view instanceof CustomMenuItemView) {
			savedPinnedItem = new ChildPosition(this, view);
		}
	}
}
