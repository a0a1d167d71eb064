package com.lanronix.client;

/**
 * A zoom level used by ZoomController. Each level has a value and edges
 * around it: the outer edges bound the range that belongs to the level, the
 * inner edges bound the range that snaps to the level. Edges of neighbouring
 * levels are negotiated so that the levels do not overlap.
 */
abstract class ZoomLevel implements Comparable{

	/**
	 * Fixed at construction; only the edges may change.
	 */
	private final float level;

	/**
	 * Constructor is protected to disallow instantiating this class directly.
	 */
	protected ZoomLevel(float level) {
		this.level = level;
	}

	/**
	 * Returns the simple level value of this level.
	 */
	public float getLevel() {
		return this.level;
	}

	/**
	 * Compares (like a compareTo method of a comparable object) two zoom levels.
	 */
	public int compareLevels(ZoomLevel levelObject) {
		float trial = levelObject.getLevel();
		// Returns -1 when the other level is smaller, so sorting is in descending order of level.
		return (trial < this.level) ? -1 : ((trial > this.level) ? 1 : 0);
	}

	/**
	 * Returns true if specified zoom is at or below the lower edge of this level.
	 */
	public abstract boolean isBelowRange(float trialZoom);

	/**
	 * Returns true if specified zoom is at or above the upper edge of this level.
	 */
	public abstract boolean isAboveRange(float trialZoom);

	/**
	 * Returns true if the edges of this zoom level and specified level need
	 * to be negotiated.
	 */
	public abstract boolean overlaps(ZoomLevel levelObject);

	/**
	 * Adjusts the edges of this zoom level and specified zoom level so that
	 * they meet between the two levels.
	 */
	public abstract void negotiate(ZoomLevel levelObject);

	/**
	 * Returns true if the zoom lies between the outer edges of this level.
	 */
	public abstract boolean isInsideRange(float trialZoom);

	/**
	 * Returns true if the zoom lies on or beyond an outer edge of this level.
	 */
	public abstract boolean isOutsideRange(float trialZoom);

	/**
	 * Returns true if the zoom lies between the inner edges of this level.
	 */
	public abstract boolean isInnerRange(float trialZoom);

	/**
	 * Compare implementation. Used for levels sorting.
	 */
	public int compareTo(Object obj) {
		// Throws ClassCastException for an object that is not a ZoomLevel.
		return this.compareLevels((ZoomLevel) obj);
	}

	/**
	 * Sets a new value to the lower edge of this level (must be smaller than the
	 * level value).
	 */
	abstract void setLowerEdge(float newValue);

	/**
	 * Sets a new value to the upper edge of this level (must be greater than the
	 * level value).
	 */
	abstract void setUpperEdge(float newValue);
}
