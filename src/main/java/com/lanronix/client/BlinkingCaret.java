/*
 * Base class for blinking carets: show and hide are counted, and only the first show and its
 * matching last hide notify the host and listener and start or stop a BlinkTask on a per-caret
 * Timer that toggles visible. Subclasses paint from left, top, width, height and visible; dispose
 * detaches the host and shuts the timer down.
 */
package com.lanronix.client;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Timer;
import java.util.TimerTask;

abstract class BlinkingCaret {

	protected int left;
	protected int top;
	/**
	 * Nesting depth of show calls; show and hide must be balanced.
	 */
	private int holdCount;
	protected boolean visible;
	private BlinkListener listener;
	private int blinkInterval; // caret blinks with interval * 2
	private Timer timer;
	private TimerTask blinkTask;
	protected int width;
	protected int height;
	Window2 host;
	
	protected BlinkingCaret(int w, int h, Window2 _host) {
		this.left = this.top = this.holdCount = 0;
		this.visible = true;
		this.listener = null;
		this.blinkInterval = 500;
		this.timer = null;
		this.blinkTask = null;
		width = w;
		height = h;
		host = _host;
	}

	private void startBlink() {
		// One timer thread per caret, created on first use and reused; any running task is
		// cancelled before a new one is scheduled.
		if(timer == null)
			timer = new Timer("Caret blink");
		else 
			if(blinkTask != null)
				blinkTask.cancel();
		visible = true;
		blinkTask = new BlinkTask(this);
		timer.schedule(blinkTask, blinkInterval, blinkInterval);
		if(host != null) host.updateHighlight(this);
	}
	
	private void stopBlink() {
		if(blinkTask != null) {
			blinkTask.cancel();
			blinkTask = null;
		}
		visible = false;
		if(host != null) host.updateHighlight(this);
	}
	
	public Rect getBounds() {
		return new Rect(left, top, left + width, top + height);
	}
	
	public void setBlinkInterval(int value) {
		if(value > 0) { 
			// The stored value is half a blink cycle: 1000 gives 500 ms per phase; 1 stays 1 and
			// values below 1 are ignored.
			if(value > 1) value /= 2;
			if(blinkInterval != value) {
				blinkInterval = value;
				// Only a caret that is blinking is restarted, so the new period applies at once.
				if(blinkTask != null) {
					blinkTask.cancel();
					blinkTask = null;
					startBlink();
				}
			}
		}
	}
	
	/**
	 * Moves the caret to the given position.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 */
	public void setPosition(int x, int y) {
		if(left != x || top != y) {
			int oldX = left, oldY = top;
			left = x; top = y;
			if(host != null) host.clipTo(oldX, oldY, this);
		}
	}
	
	public abstract void draw(Canvas canvas);
	
	public void setListener(BlinkListener value) {
		listener = value;
	}
	
	public Window2 getHost() {
		return host;
	}
	
	public void dispose() {
		if(host != null) {
			host.clearHighlight(this);
			// With host cleared, a BlinkTask run already in progress skips its host update.
			host = null;
		}
		if(listener != null) {
			listener.onHidden(this);
		}
		if(blinkTask != null) {
			blinkTask.cancel();
			blinkTask = null;
		}
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public void show() {
		if (++holdCount == 1) {
			if(host != null) host.setHighlight(this);
			if (listener != null)
				listener.onShown(this);
			startBlink();
		}
	}

	public void hide() {
		if (--holdCount == 0) {
			if(host != null) host.clearHighlightEvent(this);
			if (listener != null)
				listener.onHidden(this);
			stopBlink();
		}
	}
	
}
