/*
 * Holds attribute arrays and the index constants used to read styled attributes. Each index
 * constant is a position in its matching array; for example, CustomMenuItemView_android_src is 1,
 * which selects android.R.attr.src.
 */
package com.lanronix.resources;

public final class ResourceIds
{
	public static final int MyScrollingLayout_maxMotionJump = 0;
	public static final int[] MyScrollingLayout = { 2130771968 };
	
	public static final int CustomMenuItemView_android_checked = 0;
    public static final int CustomMenuItemView_android_src = 1;
    public static final int CustomMenuItemView_android_checkable = 2;
    public static final int CustomMenuItemView_android_contentDescription = 3;
    public static final int[] CustomMenuItemView = { android.R.attr.checked,
    	android.R.attr.src, android.R.attr.checkable, android.R.attr.contentDescription };
}
