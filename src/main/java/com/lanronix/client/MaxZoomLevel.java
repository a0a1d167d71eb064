package com.lanronix.client;

import android.util.FloatMath;

/**
 * MaxZoomLevel - the highest zoom level. It has only lower edges: the outer
 * one at 0.93x and the inner one at 0.96x of the level; the upper edge cannot
 * be changed.
 */
class MaxZoomLevel extends ZoomLevel {

	/**
	 * The lower edges; the inner edge always lies between the outer edge and the level.
	 */
	private float innerEdge, outerEdge;

	public MaxZoomLevel(float level) {
		super(level);
		this.innerEdge = 0.96f * level;
		this.outerEdge = 0.93f * level;
	}

	public boolean isBelowRange(float trialZoom) {
		return trialZoom <= this.outerEdge;
	}

	public boolean isAboveRange(float trialZoom) {
		return false;
	}

	public boolean overlaps(ZoomLevel levelObject) {
		// Overlaps while this level's outer edge is not at or beyond the other's upper edge.
		return !levelObject.isAboveRange(this.outerEdge);
	}

	public void negotiate(ZoomLevel levelObject) {
		float trialLevel, trialZoom;

		if (this.overlaps(levelObject)) {
			trialLevel = levelObject.getLevel();
			trialZoom = this.getLevel();
			// Only a smaller level may be negotiated with, since only the lower edge can move.
			if (trialLevel >= trialZoom) {
				throw new IllegalStateException("Maximum zoom level will not negotiate the edges with a greater level");
			}
			// The edges meet at the geometric mean of both levels
			trialLevel = FloatMath.sqrt(trialLevel * trialZoom);
			levelObject.setUpperEdge(trialLevel);
			this.setLowerEdge(trialLevel);
		}
	}

	public boolean isInsideRange(float trialZoom) {
		return trialZoom > this.outerEdge;
	}

	public boolean isOutsideRange(float trialZoom) {
		return trialZoom <= this.outerEdge;
	}

	public boolean isInnerRange(float trialZoom) {
		return trialZoom > this.innerEdge;
	}

	void setLowerEdge(float newValue) {
		float level = this.getLevel();
		if (newValue >= level) {
			throw new IllegalArgumentException("New lower edge must be smaller than the level value");
		}
		this.outerEdge = newValue;
		// The inner edge moves to the geometric mean of the level and the new outer edge.
		this.innerEdge = FloatMath.sqrt(level * newValue);
	}

	void setUpperEdge(float newValue) {
		throw new IllegalStateException("Upper edge of the maximum zoom level cannot be changed");
	}
}
