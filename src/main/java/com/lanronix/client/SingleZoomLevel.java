/*
 * Zoom level without edges. Every zoom is inside and inner range, none is below, above or outside,
 * and it overlaps any level.
 */
package com.lanronix.client;

/**
 * SingleZoomLevel - the only zoom level when there is no zoom range.
 */
class SingleZoomLevel extends ZoomLevel {

	public SingleZoomLevel(float level) {
		super(level);
	}

	public boolean isBelowRange(float trialZoom) {
		return false;
	}

	public boolean isAboveRange(float trialZoom) {
		return false;
	}

	public boolean overlaps(ZoomLevel levelObject) {
		return true;
	}

	/**
	 * Negotiating or forcing edges always throws IllegalStateException. This is why
	 * ZoomController.rebuildLevels adds this level alone and returns before its negotiation pass.
	 */
	public void negotiate(ZoomLevel levelObject) {
		throw new IllegalStateException("Cannot negotiate the edges of a zoom level which is a single level");
	}

	public boolean isInsideRange(float trialZoom) {
		return true;
	}

	public boolean isOutsideRange(float trialZoom) {
		return false;
	}

	public boolean isInnerRange(float trialZoom) {
		return true;
	}

	void setLowerEdge(float newValue) {
		throw new IllegalStateException("Cannot force the edges of a zoom level which is a single level");
	}

	void setUpperEdge(float newValue) {
		throw new IllegalStateException("Cannot force the edges of a zoom level which is a single level");
	}
}
