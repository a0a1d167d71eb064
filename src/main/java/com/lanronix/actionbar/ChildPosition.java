/*
 * Records a bar child's id with its leading edge along the bar's orientation: the left edge when
 * horizontal, the top edge when vertical.
 */
package com.lanronix.actionbar;

import android.view.View;
import android.widget.LinearLayout;

class ChildPosition {
    public final int viewId;
    public final int position;
    public final int orientation;

    public ChildPosition(CustomActionBar bar, View child) {
        this.viewId = child.getId();
        this.orientation = bar.getOrientation();
        switch(this.orientation) {
        case LinearLayout.HORIZONTAL:
            this.position = child.getLeft();
            break;
        case LinearLayout.VERTICAL:
            this.position = child.getTop();
            break;
        default:
            // Any orientation other than the two LinearLayout constants fails here, so no instance
            // holds an undefined position.
            throw new IllegalArgumentException("Illegal value for orientation");
        }
    }
}
