package com.lanronix.client;

import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps a list of zoom levels built from the minimum, start, initial, target
 * and maximum zoom values, and snaps zoom changes and zoom steps to these
 * levels. Inside a level, a zoom change may be animated.
 * 
 * Besides the reference values, the levels follow a progression of
 * 1.25 and 1.5 steps over powers of two. Note that these levels are tolerated.
 */
class ZoomController {
	
	/* Class constants */

	/**
	 * The default steps for creating zoom levels.
	 */
	private static final float[] STEP_FACTORS = new float[] { 1.00f, 1.25f, 1.5f };
	

	
	
	/* Internal variables */

	private List levels = new ArrayList();

	/**
	 * Current zoom target, always clamped by applyZoom to the range from minZoom to maxZoom.
	 */
	private float zoom = 1;
	private float minZoom = 1;
	private float startZoom = 1;
	private float initialZoom = 1;
	private float targetZoom = 1;
	private float maxZoom = 8;

	private boolean atMinZoom = false;
	private boolean atStartZoom = false;
	private boolean atInitialZoom = false;
	private boolean atTargetZoom = false;

	private boolean animating = false;
	private long animStart;
	private int animDuration;
	private float animScale;

        
	/**
	 * This flag is set by a request to refresh the scene, and unset once the
	 * refresh is done after the zoom has settled.
	 */
	private boolean refreshPending = false;

	/* Constructor */

	/**
	 * Creates zoom controller with default values: zoom range from 1 to 8.
	 */
	public ZoomController() {
		super();

		this.rebuildLevels();
	}

	/**
	 * Forces zoom, with specified duration of zoom effect (0 means that zoom
	 * will be applied immediately; greater values will engage the animation).
	 */
	private void applyZoom(float trialZoom, int time) {
		// atMinZoom is set on the clamp, not by comparison, so any value at or below minZoom
		// counts as at the minimum.
		this.atMinZoom = false;
		if (trialZoom <= this.minZoom) {
			trialZoom = minZoom;
			this.atMinZoom = true;
		} else if (trialZoom > this.maxZoom) {
			trialZoom = maxZoom;
		}
		this.zoom = trialZoom;
		this.atStartZoom = (this.zoom == this.startZoom);
		this.atInitialZoom = (this.zoom == this.initialZoom);
		this.atTargetZoom = (this.zoom == this.targetZoom);
		// With a time, setZoom starts from the current engine zoom and tick() then moves it to the
		// target.
		this.animating = time > 0;

		final ViewportController ecm = ViewportController.getInstance();
		if (this.animating) {
			this.animStart = AnimationUtils.currentAnimationTimeMillis();
			this.animDuration = time;
			this.animScale = ecm.getZoomLevel();
			ecm.setZoom(this.animScale);
		} else {
			ecm.setZoom(this.zoom);
		}
	}

	/**
	 * (Re)builds zoom level objects based on the current zoom reference
	 * values.
	 */
	private void rebuildLevels() {
		int length, i, r;
		float trialZoom;
		boolean top, bot;
		MaxZoomLevel pattern;
		MinZoomLevel base;
		MiddleZoomLevel extra;
		ZoomLevel previous, current;

		/* Special cases - no zoom range, or minZoom == maxZoom */

		this.levels.clear();
		// With no usable range, one level at 1 accepts every zoom.
		if ((this.minZoom > this.maxZoom)
				|| ((this.minZoom == 1) && (this.maxZoom == 1))) {
			this.levels.add(new SingleZoomLevel(1));
			return;
		} else if (this.minZoom == this.maxZoom) {
			if (this.minZoom < 1) {
				this.levels.add(new MinZoomLevel(this.minZoom));
				this.levels.add(new MaxZoomLevel(1));
			} else {
				this.levels.add(new MinZoomLevel(1));
				this.levels.add(new MaxZoomLevel(this.maxZoom));
			}
			return;
		}
		pattern = new MaxZoomLevel(this.maxZoom);
		base = new MinZoomLevel(this.minZoom);
		extra = (this.startZoom > this.minZoom)
				&& (this.startZoom < this.maxZoom) && (this.startZoom != 1)
				? new MiddleZoomLevel(this.startZoom) : null;
		bot = top = false;

		if ((this.minZoom < 1f) && (this.maxZoom > 1f)) {
			this.levels.add(new MiddleZoomLevel(1f));
		}
		// Starts at 1.25, since 1 itself is added above when the range spans it.
		for (i = 1, r = 1; !(top && bot); i += 1) {
			if (i >= STEP_FACTORS.length) {
				i = 0;
				r <<= 1;
				// The shift overflows after 31 doublings; the still missing end levels are added
				// so that the loop ends.
				if (r <= 0) {
					if (!bot) {
						if (extra != null && this.startZoom < 1f) {
							this.levels.add(0, extra);
						}
						this.levels.add(0, base);
					}
					if (!top) {
						if (extra != null && this.startZoom > 1f) {
							this.levels.add(extra);
						}
						this.levels.add(pattern);
					}
					break;
				}
			}
			trialZoom = r * ZoomController.STEP_FACTORS[i];
			if (!top) {
				top = pattern.isInnerRange(trialZoom)
						|| (pattern.getLevel() < trialZoom);
				if (top) {
					if (extra != null && this.startZoom > 1f) {
						this.levels.add(extra);
						extra = null;
					}
					this.levels.add(pattern);
				} else if (extra != null && this.startZoom > 1f) {
					if (extra.isInnerRange(trialZoom)) {
						// The start level takes the place of this step
						this.levels.add(extra);
						extra = null;
					} else if (extra.getLevel() < trialZoom) {
						// The start level goes before this step
						this.levels.add(extra);
						this.levels.add(new MiddleZoomLevel(trialZoom));
						extra = null;
					} else {
						this.levels.add(new MiddleZoomLevel(trialZoom));
					}
				} else if (this.levels.isEmpty()
						|| !((ZoomLevel) this.levels.get(this.levels.size() - 1))
								.isInnerRange(trialZoom)) {
					this.levels.add(new MiddleZoomLevel(trialZoom));
				}
			}
			if (!bot) {
				// The reciprocal of the step, mirroring the step towards the minimum.
				trialZoom = 1 / trialZoom;
				bot = base.isInnerRange(trialZoom)
						|| (base.getLevel() > trialZoom);
				if (bot) {
					if (extra != null && this.startZoom < 1f) {
						this.levels.add(0, extra);
						extra = null;
					}
					this.levels.add(0, base);
				} else if (extra != null && this.startZoom < 1f) {
					if (extra.isInnerRange(trialZoom)) {
						// The start level takes the place of this step
						this.levels.add(0, extra);
						extra = null;
					} else if (extra.getLevel() > trialZoom) {
						// The start level goes before this step
						this.levels.add(0, extra);
						this.levels.add(0, new MiddleZoomLevel(trialZoom));
						extra = null;
					} else {
						this.levels.add(0, new MiddleZoomLevel(trialZoom));
					}
				} else if (this.levels.isEmpty()
						|| !((ZoomLevel) this.levels.get(0))
								.isInnerRange(trialZoom)) {
					this.levels.add(0, new MiddleZoomLevel(trialZoom));
				}
			}
		}
		length = this.levels.size();

		// Inserts the initial zoom where it lies between two levels and not close to the previous
		// one.
		if ((this.minZoom < this.initialZoom)
				&& (this.initialZoom < this.maxZoom)) {
			previous = (ZoomLevel) this.levels.get(0);
			for (i = 1; i < length;) {
				current = (ZoomLevel) this.levels.get(i);
				if (current.getLevel() == this.initialZoom) {
					break;
				} else if (current.getLevel() > this.initialZoom) {
					if (!previous.isInnerRange(this.initialZoom)) {
						this.levels.add(i, new MiddleZoomLevel(
								this.initialZoom));
						length += 1;
					}
					break;
				} 
				i += 1;
				previous = current;
			}
		}

		if ((this.minZoom < this.targetZoom)
				&& (this.targetZoom < this.maxZoom)) {
			previous = (ZoomLevel) this.levels.get(0);
			for (i = 1; i < length;) {
				current = (ZoomLevel) this.levels.get(i);
				if (current.getLevel() == this.targetZoom) {
					break;
				} else if (current.getLevel() > this.targetZoom) {
					// The target is added next to the initial zoom even when close to it, so both
					// stay reachable.
					if (!previous.isInnerRange(this.targetZoom)
							|| (previous.getLevel() == this.initialZoom)) {
						this.levels.add(i, new MiddleZoomLevel(this.targetZoom));
						length += 1;
					}
					break;
				} 
				i += 1;
				previous = current;
			}
		}

		// Moves overlapping edges of neighbours to their geometric mean, so the levels do not
		// overlap.
		previous = (ZoomLevel) this.levels.get(0);
		for (i = 1; i < length;) {
			current = (ZoomLevel) this.levels.get(i);
			if (previous.overlaps(current)) {
				previous.negotiate(current);
			}
			i += 1;
			previous = current;
		}
	}

	float getInitialZoom() {
		return this.initialZoom;
	}

	void setInitialZoom(float trialZoom) {
		float newMinZoom;

		// Values below 0.05 are ignored; the minimum zoom never exceeds 1.
		if (trialZoom < 0.05f) return;
		newMinZoom = (trialZoom > 1f) ? 1 : trialZoom; 
		if ((trialZoom != this.initialZoom)
				|| (newMinZoom != this.minZoom)) {

			this.minZoom = newMinZoom;
			this.initialZoom = trialZoom;
			this.rebuildLevels();
			// When already at the target zoom, only the reference flags are updated.
			if (this.atTargetZoom && (this.zoom == this.targetZoom)) {
				/* If we are at this level, then do nothing, but update the
				 * reference points. */

				this.atStartZoom = (this.zoom == this.startZoom); 
				this.atMinZoom = (this.zoom == newMinZoom);
				this.atInitialZoom = (this.zoom == trialZoom); 
			}
			else if (this.atInitialZoom) {
				/* If we were at the initial zoom, move to the new one. */

				this.zoomTo(trialZoom, 0);
				this.atStartZoom = (this.zoom == this.startZoom); 
				this.atMinZoom = (this.zoom == newMinZoom);
				this.atTargetZoom = (this.zoom == this.targetZoom); 
			}
			if (this.atStartZoom && (this.zoom == this.startZoom)) {
				/* If we are at the level of new start zoom, then compare it
				 * with the min zoom. */

				this.atMinZoom = (this.zoom == newMinZoom);
			} else if (this.atMinZoom || (this.zoom < newMinZoom)) {
				/* If we are at or below the minimal zoom level, then zoom
				 * to the new minimal level. */

				this.zoomTo(newMinZoom, 0);
			}
		}
	}

	/**
	 * Moves to the specified zoom: stays on the current level if the zoom lies
	 * inside it, otherwise snaps to the level whose inner range holds the zoom.
	 */
	public void zoomTo(float trial, int time) {
		Iterator iterator;
		ZoomLevel level;

		for (iterator = this.levels.iterator(); iterator.hasNext();) {
			level = (ZoomLevel) iterator.next();
			// Skips levels until the one holding the current zoom; if the trial is still inside
			// that level, it stays there.
			if (!level.isInsideRange(this.zoom)) continue;
			if (level.isOutsideRange(trial)) break;
			this.applyZoom(level.getLevel(), time);
			return;
		}

		for (iterator = this.levels.iterator(); iterator.hasNext();) {
			level = (ZoomLevel) iterator.next();
			if (level.isInnerRange(trial)) {
				this.applyZoom(level.getLevel(), time);
				return;
			}
		}

		// A zoom outside every inner range is applied as is, still clamped.
		this.applyZoom(trial, time);
	}

	/**
	 * Moves one zoom level in or out.
	 */
	public void step(boolean zoomIn, int time) {
		int length, index;
		ZoomLevel previous;

		// Levels are searched from the lowest, so the first level at or above the zoom decides the
		// step.
		for (length = this.levels.size(), index = 0; index < length; index += 1) {
			previous = (ZoomLevel) this.levels.get(index);
			if (previous.isInsideRange(this.zoom)) {
				if (zoomIn) {
					this.applyZoom((index + 1 < length) ? ((ZoomLevel) this.levels
							.get(index + 1)).getLevel()
							: previous.getLevel(), time);
				} else {
					this.applyZoom((index > 0) ? ((ZoomLevel) this.levels
							.get(index - 1)).getLevel() : previous.getLevel(),
							time);
				}
				break;
			}
			// The zoom lies in a gap below this level: zooming in lands on it, zooming out on the
			// level before.
			if (zoomIn && previous.isBelowRange(this.zoom)) {
				this.applyZoom(previous.getLevel(), time);
				break;
			} else if (!zoomIn && !previous.isAboveRange(this.zoom)) {
				this.applyZoom((index > 0) ? ((ZoomLevel) this.levels
						.get(index - 1)).getLevel() : previous.getLevel(),
						time);
				break;
			}
		}
	}

	float getTargetZoom() {
		return this.targetZoom;
	}

	/**
	 * Sets the target zoom, derives the start zoom from it and rebuilds the
	 * zoom levels.
	 */
	void setTargetZoom(float trial) {
		float newStartZoom;

		// Values below 0.05 are ignored; the start zoom is the target limited to 1.
		if (trial < 0.05f) return;
		newStartZoom = (trial > 1f) ? 1 : trial; 
		if ((trial != this.targetZoom) || (newStartZoom != this.startZoom)) {

			if (this.atStartZoom && !this.atMinZoom) {
				// Setting minZoom to 0 lets the rebuilt levels reach below the old minimum.
				this.minZoom = 0;
			} else if (this.atTargetZoom && !this.atInitialZoom) {
				this.minZoom = 0;
			}

			this.startZoom = newStartZoom;
			this.targetZoom = trial;
			this.rebuildLevels();
			if (this.atStartZoom) {
				this.zoomTo(newStartZoom, 0);

			} else if (this.atTargetZoom) {
				this.zoomTo(trial, 0);
			}
		}
	}

	float getZoom() {
		return this.zoom;
	}

	/**
	 * Sets a new max zoom value for this controller, limited to the range
	 * from 1 to 100.
	 */
	void setMaxZoom(float newValue) {
		if (newValue > 100) {
			newValue = 100;
		} else if (newValue < 1) {
			newValue = 1;
		}

		if (newValue != this.maxZoom) {
			this.maxZoom = newValue;
			this.rebuildLevels();

			if (this.zoom > newValue) {
				this.zoomTo(newValue, 0);
			}
		}
	}

	/**
	 * Returns the view to the target zoom.
	 */
	public void reset() {
		this.zoomTo(this.getTargetZoom(), 0);

		// Flags are set after zoomTo so only the target counts as reached, even where the levels
		// coincide.
		this.atTargetZoom = true;
		this.atMinZoom = false;
		this.atStartZoom = false;
		this.atInitialZoom = false;
	}

	/**
	 * Returns true if zoom animation is ongoing, and the tick() method must be
	 * invoked periodically.
	 */
	public boolean isAnimating() {
		return this.animating;
	}

	/**
	 * Advances the zoom animation, and performs a pending refresh once the
	 * zoom has settled.
	 */
	public void tick() {
		long time;
		float position;

		// Time elapsed since the animation started
		time = AnimationUtils.currentAnimationTimeMillis() - this.animStart;
		// Once the duration passes, the final zoom is set and a pending refresh runs.
		if (time >= this.animDuration) {
			this.animating = false;
		}

		final ViewportController ecm = ViewportController.getInstance();
		if (this.animating) {
			position = (float) time / this.animDuration;

			// (1 - A) / B + A / C = 1 / X, where
			// A - animation position,
			// B - animation scale value,
			// C - zoom target value,
			// X - calculated value.
			ecm.setZoom(1f / ((1f - position) / this.animScale + position
					/ this.zoom));
		} else {
			ecm.setZoom(this.zoom);
			if (this.refreshPending) {
				// Refresh scene
				ecm.endPan();
				this.refreshPending = false;
			}
		}
	}

	/**
	 * Requests a refresh of the scene: immediately if no animation is running,
	 * and again once the zoom has settled.
	 */
	public void requestRefresh() {
		if (!this.animating) {
			// Scene will be refreshed immediately
			ViewportController.getInstance().endPan();
		}
		// Kept set even after an immediate refresh, so the next settled tick refreshes again.
		this.refreshPending = true;
	}
}
