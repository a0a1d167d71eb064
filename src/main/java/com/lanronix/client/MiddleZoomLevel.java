package com.lanronix.client;

import android.util.FloatMath;

/**
 * MiddleZoomLevel - the common zoom level with lower and upper edges that can
 * both be negotiated. The edges start at 0.93x (outer lower), 0.96x (inner
 * lower), 1.04x (inner upper) and 1.08x (outer upper) of the level.
 */
class MiddleZoomLevel extends ZoomLevel {

	/**
	 * Ordered as outer lower < inner lower < level < inner upper < outer upper, kept by the checks
	 * in the edge setters.
	 */
	private float innerLowerEdge, innerUpperEdge, outerLowerEdge, outerUpperEdge;

	public MiddleZoomLevel(float level) {
		super(level);

		this.innerLowerEdge = 0.96f * level;
		this.outerLowerEdge = 0.93f * level;

		this.innerUpperEdge = 1.04f * level;
		this.outerUpperEdge = 1.08f * level;
	}

	public boolean isBelowRange(float trialZoom) {
		return trialZoom <= this.outerLowerEdge;
	}

	public boolean isAboveRange(float trialZoom) {
		return trialZoom >= this.outerUpperEdge;
	}

	public boolean overlaps(ZoomLevel levelObject) {
		// True only when neither range lies wholly on one side of the other.
		return !levelObject.isAboveRange(this.outerLowerEdge)
				&& !levelObject.isBelowRange(this.outerUpperEdge);
	}

	public void negotiate(ZoomLevel levelObject) {
		float trialLevel, trialZoom;

		if (this.overlaps(levelObject)) {
			trialLevel = levelObject.getLevel();
			trialZoom = this.getLevel();
			// Equal levels have no edge between them to share.
			if (trialLevel == trialZoom) {
				throw new IllegalStateException("Cannot negotiate the edges of two equal levels");
			}
			// The edges meet at the geometric mean of both levels
			trialZoom = FloatMath.sqrt(trialLevel * trialZoom);
			// The smaller level gets its upper edge moved, the greater one its lower edge.
			if (trialLevel < this.getLevel()) {
				levelObject.setUpperEdge(trialZoom);
				this.setLowerEdge(trialZoom);
			} else {
				levelObject.setLowerEdge(trialZoom);
				this.setUpperEdge(trialZoom);
			}
		}
	}

	public boolean isInsideRange(float trialZoom) {
		return (trialZoom > this.outerLowerEdge)
				&& (trialZoom < this.outerUpperEdge);
	}

	public boolean isOutsideRange(float trialZoom) {
		return (trialZoom <= this.outerLowerEdge)
				|| (trialZoom >= this.outerUpperEdge);
	}

	public boolean isInnerRange(float trialZoom) {
		return (trialZoom > this.innerLowerEdge)
				&& (trialZoom < this.innerUpperEdge);
	}

	/**
	 * Sets a new value for lower edge of this zoom level (must be smaller than level).
	 */
	void setLowerEdge(float trialValue) {
		float level = this.getLevel();
		if (trialValue >= level) {
			throw new IllegalArgumentException("New lower edge must be smaller than the level value");
		}
		this.outerLowerEdge = trialValue;
		// Example: level 2 and lower edge 1.5 give an inner edge of about 1.73.
		this.innerLowerEdge = FloatMath.sqrt(level * trialValue);
	}

	/**
	 * Sets a new value for upper edge of this zoom level (must be greater than level).
	 */
	void setUpperEdge(float trialValue) {
		float level = this.getLevel();
		if (trialValue <= level) {
			throw new IllegalArgumentException("New upper edge must be greater than the level value");
		}
		this.outerUpperEdge = trialValue;
		this.innerUpperEdge = FloatMath.sqrt(level * trialValue);
	}
}
