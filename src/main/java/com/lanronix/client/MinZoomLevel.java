package com.lanronix.client;

import android.util.FloatMath;

/**
 * MinZoomLevel - the lowest zoom level. It has only upper edges: the inner
 * one at 1.04x and the outer one at 1.08x of the level; the lower edge cannot
 * be changed.
 */
class MinZoomLevel extends ZoomLevel {

	/**
	 * The upper edges; the inner edge always lies between the level and the outer edge.
	 */
	private float innerEdge, outerEdge;

	public MinZoomLevel(float level) {
		super(level);
		this.innerEdge = 1.04f * level;
		this.outerEdge = 1.08f * level;
	}

	public boolean isBelowRange(float trialZoom) {
		return false;
	}

	public boolean isAboveRange(float trialZoom) {
		return trialZoom >= this.outerEdge;
	}

	public boolean overlaps(ZoomLevel levelObject) {
		// Overlaps while this level's outer edge is not at or below the other's lower edge.
		return !levelObject.isBelowRange(this.outerEdge);
	}

	public void negotiate(ZoomLevel levelObject) {
		float trialLevel, trialZoom;

		if (this.overlaps(levelObject)) {
			trialLevel = levelObject.getLevel();
			trialZoom = this.getLevel();
			// Only a greater level may be negotiated with, since only the upper edge can move.
			if (trialLevel <= trialZoom) {
				throw new IllegalStateException("Minimum zoom level will not negotiate the edges with a smaller level");
			}
			// The edges meet at the geometric mean of both levels
			trialLevel = FloatMath.sqrt(trialLevel * trialZoom);
			levelObject.setLowerEdge(trialLevel);
			this.setUpperEdge(trialLevel);
		}
	}

	public boolean isInsideRange(float trialZoom) {
		return trialZoom < this.outerEdge;
	}

	public boolean isOutsideRange(float trialZoom) {
		return trialZoom >= this.outerEdge;
	}

	public boolean isInnerRange(float trialZoom) {
		return trialZoom < this.innerEdge;
	}

	void setLowerEdge(float newValue) {
		throw new IllegalStateException("Lower edge of the minimum zoom level cannot be changed");
	}

	void setUpperEdge(float newValue) {
		float level = this.getLevel();
		if (newValue <= level) {
			throw new IllegalArgumentException("New upper edge must be greater than the level value");
		}
		this.outerEdge = newValue;
		// The inner edge moves to the geometric mean of the level and the new outer edge.
		this.innerEdge = FloatMath.sqrt(level * newValue);
	}
}
