/*
 * Shows an adapter's items in a modal ListPopupWindow anchored to a view, sized to its widest item
 * and moved beside or above the anchor when the anchor sits in the lower half of the screen.
 * Callers set the anchor, adapter and listeners, then call show(), which builds a new popup each
 * time; the setters also forward to a popup that already exists. Items are measured off-screen
 * through adapter.getView before the popup appears. When the popup closes, onDismiss drops it and
 * passes the event on; the Menu key and a layout pass that hides the anchor both close it.
 */
package com.lanronix.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;

import com.lanronix.guiclient.R;

public class DropdownPopup
	implements OnKeyListener, OnGlobalLayoutListener, OnDismissListener, PopupController
{
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private OnDismissListener dismissListener;
	private int horizontalOffset = 0;
	private int verticalOffset = 0;
	/**
	 * Set only by setVerticalOffset; until then getMaxAvailableHeight derives the vertical offset
	 * from the background's top padding.
	 */
	private boolean hasVerticalOffset = false;
	/**
	 * Upper bound for the content width: the larger of half the screen width and the
	 * config_prefDialogWidth dimension, e.g. 540 px on a 1080 px wide screen when the dimension is
	 * smaller.
	 */
	private int maxWidth;
	/**
	 * Created lazily and used only as the parent passed to adapter.getView, so items inflate with
	 * parent-aware layout params without joining a real layout.
	 */
	private ViewGroup measureParent;
	private Context context;
	private Rect backgroundPadding = new Rect();
	private ListPopupWindow popup;
	private View anchorView;
	public DropdownPopup(Context context)
	{
		Resources resources = context.getResources();
		maxWidth = Math.max(resources.getDisplayMetrics().widthPixels / 2, resources.getDimensionPixelSize(R.dimen.config_prefDialogWidth));
		this.context = context;
	}

	/**
	 * Sums list padding, dividers and the heights of items start..end, where an end of -1 means
	 * the last item. The total is capped at maxHeight; with truncateAt at 0 or more, an overflow
	 * past it returns the height up to the last whole row. Example: no padding or divider, three
	 * 100 px rows, maxHeight 250: the third row makes 300, so truncateAt -1 gives 250 and
	 * truncateAt 0 gives 200.
	 */
	private int measureHeight(ListView listView, int itemWidthSpec, int start, int end, int maxHeight, int truncateAt) 
	{        
		ListAdapter adapter = listView.getAdapter();
		int listPadding = listView.getListPaddingTop() + listView.getListPaddingBottom();

		if (adapter == null) 
			return listPadding;
        
		final int dividerHeight = listView.getDividerHeight();
		final boolean skipChildren = (dividerHeight < 0 || listView.getDivider() == null);
		int totalHeight = listPadding;
		boolean expectpos = truncateAt >= 0;
		if (end == -1) 
			end = adapter.getCount() - 1;
		int prevHeight = 0;
		
		View itemView = null;
		int prevType = 0;
        
		int type;
		for (int i = start; i <= end; ++i) 
		{
			type = adapter.getItemViewType(i);
            /*
             * Reuse itemView for items of the same view type.
             */
			if (type != prevType) 
				itemView = null;
			prevType = type;

			if (measureParent == null) 
				measureParent = new FrameLayout(context);
            
			itemView = adapter.getView(i, itemView, measureParent);
			measureItemView(listView, itemView, i, itemWidthSpec);
			// Dividers sit between rows, so none is counted before the first item.
			if (i > 0 && !skipChildren) 
				totalHeight += dividerHeight;
            
			totalHeight += itemView.getMeasuredHeight();
            
			if (totalHeight >= maxHeight)
			{
				if (expectpos && i > truncateAt && prevHeight > 0 && totalHeight != maxHeight)
					return prevHeight;
                
				return maxHeight;
			}
			if (expectpos && i >= truncateAt)
				prevHeight = totalHeight;
		}
		return totalHeight;
	}
	
	private void measureItemView(ListView listView, View itemView, int position, int itemWidthSpec) 
	{
		// itemView is not necessarily attached to a ListView, so if it has no LayoutParams,
	      // generate them manually and set them on itemView.
		ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
		if (layoutParams == null) 
		{
			layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			itemView.setLayoutParams(layoutParams);
		} 

		// The width spec is the list's spec less its left and right padding, resolved against the
		// item's layout width. A positive fixed height is measured exactly, while MATCH_PARENT or
		// WRAP_CONTENT leave it unspecified so the item reports its natural height.
		int listWidth = listView.getListPaddingLeft() + listView.getListPaddingRight();
		int height;
		int childItemWidthSpec = ViewGroup.getChildMeasureSpec(itemWidthSpec, listWidth, layoutParams.width);
		height = layoutParams.height;
		if (height > 0) 
			height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		else 
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		itemView.measure(childItemWidthSpec, height);
	}
	  
	/**
	 * Returns the widest item measured with unconstrained specs, reusing one view while the view
	 * type stays the same; an empty adapter gives 0.
	 */
	private int measureContentWidth(ListAdapter adapter)
	{
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int max = 0;

		View itemView = null;
		int prevType = 0;
        
		int count = adapter.getCount();
		int type;
		for (int i = 0; i < count; ++i) 
		{
			type = adapter.getItemViewType(i);
			if (type != prevType) 
				itemView = null;
            
			if (measureParent == null) 
				measureParent = new FrameLayout(context);
            
			itemView = adapter.getView(i, itemView, measureParent);
			itemView.measure(widthSpec, heightSpec);
			max = Math.max(max, itemView.getMeasuredWidth());
			prevType = type;
		}
		return max;
	}
	
	/**
	 * Measures every item in a scratch ListView styled as a dropdown list, capped by the larger of
	 * the space below and above the anchor, then adds the background's vertical padding. Needs
	 * popup and anchorView, so only show() calls it. It may also set verticalOffset, which show()
	 * restores afterwards.
	 */
	private int getMaxAvailableHeight()
	{
		int paddingBottom = 0;
		Context context = this.context;
		ListView dropDownList = new ListView(context, null, android.R.attr.dropDownListViewStyle);
		dropDownList.setAdapter(adapter);
		dropDownList.setFocusable(true);
		dropDownList.setFocusableInTouchMode(true);            

		Drawable popupBackground = popup.getBackground();
		if (popupBackground != null) 
		{
			popupBackground.getPadding(backgroundPadding);
			paddingBottom = backgroundPadding.top + backgroundPadding.bottom;
			// Without an explicit offset, the popup is pulled up by the background's top padding
			// so its content lines up with the anchor.
			if (!hasVerticalOffset)
				verticalOffset = -backgroundPadding.top;
		} 
		else 
		{
			backgroundPadding.setEmpty();
		}
        
		final Rect displayFrame = new Rect();
		anchorView.getWindowVisibleDisplayFrame(displayFrame);
		
		final int[] anchorPos = new int[2];
		anchorView.getLocationOnScreen(anchorPos);
		
	    /*
	     * Use the full display height as the bottom of the frame
	     */
	    displayFrame.bottom = anchorView.getContext().getResources().getDisplayMetrics().heightPixels;
        
		// Example: display 1920 px high, frame top 60, anchor at y 1500 and 100 px tall, offset 0:
		// there are 320 px below and 1440 px above, so up to 1440 px less padding is allowed.
		final int bottomGap = displayFrame.bottom - (anchorPos[1] + anchorView.getHeight()) - verticalOffset;
		final int topGap = anchorPos[1] - displayFrame.top + verticalOffset;
		final int maxHeight = Math.max(bottomGap, topGap) - paddingBottom;
		
		int listContent;
		// A MATCH_PARENT height takes all that space; otherwise items are measured at a width that
		// follows the popup's width mode.
		if (popup.getHeight() != LayoutParams.MATCH_PARENT) 
		{
			final int childWidthSpec;
			switch (popup.getWidth()) 
			{
				case LayoutParams.WRAP_CONTENT:
					childWidthSpec = MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels - (backgroundPadding.left + backgroundPadding.right), MeasureSpec.AT_MOST);
					break;
				case LayoutParams.MATCH_PARENT:
					childWidthSpec = MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels - (backgroundPadding.left + backgroundPadding.right), MeasureSpec.EXACTLY);
					break;
				default:
					childWidthSpec = MeasureSpec.makeMeasureSpec(popup.getWidth(), MeasureSpec.EXACTLY);
					break;
			}

			listContent = measureHeight(dropDownList, childWidthSpec, 0, -1, maxHeight - 0, -1);
			// add padding only if the list has items in it, that way we don't add padding
			// if the list is empty
			if (listContent > 0)
				listContent += paddingBottom;
            
		}
		else
			listContent = maxHeight + paddingBottom;
		
		return listContent;
	}	

	
	public void setHorizontalOffset(int offset)
	{
		this.horizontalOffset = offset;
		if (popup != null)
			popup.setHorizontalOffset(offset);
	}

	@Override
	public void setPopupView(View anchorView)
	{
		this.anchorView = anchorView;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.itemClickListener = listener;
		if (popup != null)
			popup.setOnItemClickListener(listener);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		this.adapter = adapter;
		if (popup != null)
			popup.setAdapter(adapter);
	}

	@Override
	public void setOnDismissListener(OnDismissListener listener)
	{
		dismissListener = listener;
	}
	
	/**
	 * Builds and shows a new popup; it returns false and does nothing when no anchor view is set.
	 */
	@Override
	public boolean show()
	{
		boolean result = false;
		if (anchorView != null)
		{
		    // The placement below goes through the public setters, which change these fields;
		    // restoring them afterwards limits the adjustment to this one showing.
		    int baseHorizontalOffset = horizontalOffset;
		    int baseVerticalOffset = verticalOffset;
		    boolean baseHasVerticalOffset = hasVerticalOffset;
		    popup = new ListPopupWindow(context, null, android.R.attr.popupMenuStyle);
		    popup.setOnDismissListener(this);
		    if (itemClickListener != null)
		    	popup.setOnItemClickListener(itemClickListener);
		    popup.setAdapter(adapter);
		    popup.setModal(true);
		    popup.setAnchorView(anchorView);
		    popup.setHorizontalOffset(horizontalOffset);
		    if (hasVerticalOffset)
		    	popup.setVerticalOffset(verticalOffset);
		    popup.setContentWidth(Math.min(measureContentWidth(adapter), maxWidth));
		    int[] anchorPos = new int[2];
		    Rect displayFrame = new Rect();
		    anchorView.getLocationOnScreen(anchorPos);
		    anchorView.getWindowVisibleDisplayFrame(displayFrame);
		    int height = anchorView.getHeight();
		    int popupWidth = popup.getWidth();
		    // Only anchors below the middle of the visible frame move the popup: to the anchor's
		    // left if there is room, else to its right if there is room there.
		    if (anchorPos[1] > displayFrame.top + displayFrame.height() / 2)
		    {
		    	if (anchorPos[0] >= popupWidth)
		    		setHorizontalOffset(-popupWidth);
		    	else	
		    	{
		    		int spaceOnRight = displayFrame.right - anchorPos[0] - anchorView.getWidth();            
		    		if (spaceOnRight >= popupWidth) 
		    			setHorizontalOffset(anchorView.getWidth());
		    	}	
		    	// A popup too tall for the space below is shifted up. Example: frame bottom 1800,
		    	// anchor at y 1400 and 100 px tall, height 500: 500 exceeds the 300 px below and
		    	// would end at 2000, so the offset is -200. A height at least as tall as the frame
		    	// starts the popup at the frame top instead.
		    	int pos = getMaxAvailableHeight();
		    	if (pos >= displayFrame.bottom - anchorPos[1] - height)
		    	{
		    		if (pos < displayFrame.height())
		    		{
		    			int y1 = anchorPos[1] + height + pos;
		    			setVerticalOffset(displayFrame.bottom - y1);
		    		}
		    		else
			    		setVerticalOffset(-(anchorPos[1] - displayFrame.top + height));
		    	}	
		    }	
		    horizontalOffset = baseHorizontalOffset;
		    verticalOffset = baseVerticalOffset;
		    hasVerticalOffset = baseHasVerticalOffset;
		    // Marks the popup as not needing the input method, so it may cover the soft keyboard.
		    popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		    popup.show();
		    // The list view exists only once the popup is showing, so the key listener is attached
		    // after show().
		    popup.getListView().setOnKeyListener(this);
		    result = true;
		}
		return result;
	}

	@Override
	public void dismiss()
	{
		if (isShowing())
			popup.dismiss();
	}

	/**
	 * Releasing Menu while the list has focus closes the popup and consumes the event; other keys
	 * pass through.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_UP) 
            switch (keyCode) 
            {
	            case KeyEvent.KEYCODE_MENU:
	            	dismiss();
	                result = true;
	                break;
            }
		return result;
	}

	/**
	 * Marks the offset as explicit, which stops getMaxAvailableHeight from deriving one.
	 */
	public void setVerticalOffset(int offset) 
	{
	    this.verticalOffset = offset;
	    hasVerticalOffset = true;
	    if (popup != null)
	    	popup.setVerticalOffset(offset);
	}

	@Override
	public void onDismiss()
	{
		// Drops the popup so isShowing() reports false; the next open builds a new one.
		popup = null;
		if (dismissListener != null)
			dismissListener.onDismiss();
	}

	@Override
	public boolean isShowing()
	{
		return (popup != null && popup.isShowing());
	}

	/**
	 * During a layout pass while showing, closes the popup if the anchor is gone or hidden;
	 * otherwise calls show() on the same popup so it follows the anchor.
	 */
	@Override
	public void onGlobalLayout()
	{
		if (isShowing())
		{
			View anchor = anchorView;
			if (anchor == null || !anchor.isShown()) 
				dismiss();
			else if (isShowing()) 
				popup.show();
		}
	}
}
