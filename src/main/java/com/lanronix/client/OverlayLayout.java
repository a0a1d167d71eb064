/*
 * Lays out and paints a Window2's frame and maps points to frame parts. Each part is a
 * window-local rectangle in slots at the index of its hit code, null when absent. updateMode picks
 * mode 0 (no frame) for a non-drawable host, 1 (one-pixel border) for a drawable unlocked one,
 * else 2 (skinned frame from the viewport's FrameImages), rebuilding slots only on a mode change.
 * updateOffsets then adapts slots to a new host size, hitTest reads them, and draw paints the
 * current mode.
 */
package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Canvas.EdgeType;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.util.Arrays;

class OverlayLayout {

	/**
	 * Starts at -1 so the constructor's updateMode always builds the first layout.
	 */
	private int mode = -1;
	private Window2 host;
	/**
	 * Indexed by hit code 0 to 21.
	 */
	private Rect slots[];
	/**
	 * Frame thickness per side, stored as left, top, right, bottom insets rather than a rectangle;
	 * mode 1 gives (1,1,1,1).
	 */
	private Rect bounds;
	/**
	 * Host size at the last rebuild or resize; updateOffsets computes its deltas from it.
	 */
	private Point size;

	public OverlayLayout(Window2 _host) {
		this.size = null;
		this.slots = new Rect[22];
		this.bounds = new Rect();
		if (_host == null) {
			throw new NullPointerException();
		}
		this.host = _host;
		updateMode();
	}

	private void drawTiledBounds(Canvas c, Bitmap tile, int left, int top,
			int right, int bottom) {
		BitmapDrawable d = new BitmapDrawable(tile);
		d.setTileModeX(TileMode.REPEAT);
		d.setTileModeY(TileMode.REPEAT);
		d.setBounds(left, top, right, bottom);
		d.draw(c);
	}

	private void drawTiledRect(Canvas c, Bitmap tile, Rect bounds) {
		BitmapDrawable d = new BitmapDrawable(tile);
		d.setTileModeX(TileMode.REPEAT);
		d.setTileModeY(TileMode.REPEAT);
		d.setBounds(bounds);
		d.draw(c);
	}

	private void drawLabel(Canvas c, Rect bounds) {
		if (c.quickReject(bounds.left, bounds.top, bounds.right, bounds.bottom,
				EdgeType.AA) == false) {
			String capText = host.getName();
			if (capText != null && capText.length() > 0) {
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				float textWidth = paint.measureText(capText);
				// ascent is negative, so this centers the text vertically: a height of 20 with
				// ascent -11 and descent 3 puts the baseline at top + 14.
				float textY = bounds.top
						+ ((float) bounds.height() - paint.ascent() - paint
								.descent()) / 2f;
				// A caption wider than its area is left-aligned and clipped to it; otherwise it is
				// centered horizontally.
				if (textWidth > (float) bounds.width()) {
					c.save();
					c.clipRect(bounds);
					c.drawText(capText, bounds.left, textY, paint);
					c.restore();
				} else {
					c.drawText(capText, bounds.exactCenterX() - textWidth / 2f,
							textY, paint);
				}
			}
		}
	}

	private void drawFrame(Canvas c, FrameImages images) {
		if (slots[3] != null
				&& c.quickReject(slots[3].left, slots[3].top, slots[3].right,
						slots[3].bottom, EdgeType.AA) == false) {
			drawTiledRect(c, images.title2, slots[3]);
			// The icon comes from the front skin, then the overlay skin, and the stock menu bitmap
			// only when neither exists.
			Sprite sprite = host.getFrontSkin();
			if (sprite == null) {
				sprite = host.getOverlaySkin();
			}
			if (sprite == null) {
				c.drawBitmap(host.matchesPressed(3) ? images.menuPressed : images.menu,
						slots[3].left, slots[3].top + 1, null);
			} else {
				// Shrinks the slot one pixel top and bottom, then cuts a centered square: 16 wide
				// by 20 tall moves the top down 2 and keeps height 16; 24 wide by 18 tall moves
				// the left in by 3 and keeps width 18.
				Rect b = new Rect(slots[3]);
				b.top++;
				b.bottom--;
				int d = b.height() - b.width();
				if (d > 0) {
					b.top += d / 2;
					b.bottom = b.top + b.width();
				} else if (d < 0) {
					b.left -= d / 2;
					b.right = b.left + b.height();
				}
				sprite.drawInto(c, b);
			}
		}
	}

	/**
	 * Translates the canvas and sets bounds at 0,0 so the tiling is laid out from this rectangle's
	 * top-left corner.
	 */
	private void drawTiledAt(Canvas c, Bitmap tile, Rect bounds) {
		BitmapDrawable d = new BitmapDrawable(tile);
		d.setTileModeX(TileMode.REPEAT);
		d.setTileModeY(TileMode.REPEAT);
		c.save();
		c.translate(bounds.left, bounds.top);
		d.setBounds(0, 0, bounds.width(), bounds.height());
		d.draw(c);
		c.restore();
	}

	private void drawRightSide(Canvas canvas, FrameImages frameImages) {
		// Covers the strip from the caption's right end to the close button's right end; it relies
		// on slots 2 and 20, which rebuildRegions creates only for detached mode-2 hosts, the only
		// case in which draw calls this.
		if (canvas
				.quickReject(slots[2].right, 0f, slots[20].right, slots[2].bottom,
						EdgeType.AA) == false) {
			drawTiledBounds(canvas, frameImages.title4, slots[2].right, 0, slots[20].right,
					slots[2].bottom);
			// Buttons are drawn under the same host conditions that created their slots, each
			// using its pressed bitmap when matchesPressed reports that slot.
			if (host.isModal()) {
				canvas.drawBitmap(
						host.matchesPressed(8) ? frameImages.hidePressed : frameImages.hide,
						slots[8].left, slots[8].top + 1, null);
			}
			if (host.isFocused()) {
				canvas.drawBitmap(host
						.matchesPressed(9) ? frameImages.maximizeTogglePressed : frameImages.maximizeToggled,
						slots[9].left, slots[9].top + 1, null);
			}
			if (host.isTopLevel()) {
				canvas.drawBitmap(host
						.matchesPressed(9) ? frameImages.maximizePressed : frameImages.maximize,
						slots[9].left, slots[9].top + 1, null);
			}
			canvas.drawBitmap(
					host.matchesPressed(20) ? frameImages.closePressed : frameImages.close,
					slots[20].left, slots[20].top + 1, null);
		}
	}

	private void drawTopBar(Canvas canvas, FrameImages frameImages2) {
		// The caption strip is extended up to y = 0 so the caps and tile fill the whole bar
		// height.
		Rect labelBounds = new Rect(slots[2]);
		labelBounds.top = 0;
		if (canvas
				.quickReject(labelBounds.left, labelBounds.top, labelBounds.right,
						labelBounds.bottom, EdgeType.AA) == false) {

			if (frameImages2.title1 != null) {
				canvas.drawBitmap(frameImages2.title1, labelBounds.left, labelBounds.top, null);
				// Optional left and right cap bitmaps narrow the middle area that title3 tiles and
				// the caption text uses.
				labelBounds.left += frameImages2.title1.getWidth();
			}
			if (frameImages2.title5 != null) {
				labelBounds.right -= frameImages2.title5.getWidth();
				canvas.drawBitmap(frameImages2.title5, labelBounds.right, labelBounds.top, null);
			}
			drawTiledRect(canvas, frameImages2.title3, labelBounds);
			drawLabel(canvas, labelBounds);
		}
	}

	private void rebuildRegions() {

		// Clearing first keeps slots from an earlier mode out of hit testing and drawing.
		Arrays.fill(slots, null);
		size = new Point(host.getWidth(), host.getHeight());
		switch (mode) {
		default:
			throw new IllegalStateException();
		case 0:
			slots[1] = new Rect(0, 0, size.x, size.y);
			bounds.setEmpty();
			break;
		case 1:
			// One-pixel ring: for a 100x50 host the client is (1,1,99,49), slots 10 and 11 are the
			// side columns, 12 and 15 the top and bottom rows, 13, 14, 16 and 17 the corners.
			slots[1] = new Rect(1, 1, size.x - 1, size.y - 1);
			slots[10] = new Rect(0, 1, 1, size.y - 1);
			slots[11] = new Rect(size.x - 1, 1, size.x, size.y - 1);
			slots[12] = new Rect(1, 0, size.x - 1, 1);
			slots[13] = new Rect(0, 0, 1, 1);
			slots[14] = new Rect(size.x - 1, 0, size.x, 1);
			slots[15] = new Rect(1, size.y - 1, size.x - 1, size.y);
			slots[16] = new Rect(0, size.y - 1, 1, size.y);
			slots[17] = new Rect(size.x - 1, size.y - 1, size.x, size.y);
			bounds.set(1, 1, 1, 1);
			break;
		case 2:
			// Layout sizes come from the image set for enabled hosts.
			FrameImages fi = ViewportController.getInstance().getPageSet()
					.getImages(true, host.isFixed());
			if (!host.isOnTop()) {
				if (host.isDetached()) {
					slots[13] = new Rect(0, 0, fi.topLeft.getWidth(), fi.topLeft
							.getHeight());
					slots[14] = new Rect(size.x - fi.topRight.getWidth(), 0,
							size.x, fi.topRight.getHeight());
					// Buttons are packed right to left from the top-right corner's left edge;
					// caption slot 2 gets the span left between the menu or corner and the last
					// button.
					int startOfSlot5 = slots[13].right;
					int endOfSlot5 = slots[14].left;
					int barHeight = (fi.title3 != null ? fi.title3 : fi.title1).getHeight();
					if (host.isHidden()) {
						slots[3] = new Rect(startOfSlot5, 0, startOfSlot5
								+ fi.menu.getWidth(), barHeight);
						startOfSlot5 = slots[3].right;
					}
					// Example: width 200, a 4-pixel corner and 16-pixel close and maximize bitmaps
					// put slot 20 at 180..196, slot 9 at 164..180, and the caption ends at 164.
					slots[20] = new Rect(endOfSlot5 - fi.close.getWidth(),
							0, endOfSlot5, barHeight);
					endOfSlot5 = slots[20].left;
					if (host.isTopLevel()) {
						slots[9] = new Rect(endOfSlot5
								- fi.maximize.getWidth(), 0, endOfSlot5, barHeight);
						endOfSlot5 = slots[9].left;
					}
					// Both maximize variants use slot 9; when both flags hold, this later one
					// claims it and pushes the caption further left.
					if (host.isFocused()) {
						slots[9] = new Rect(endOfSlot5
								- fi.maximizeToggled.getWidth(), 0, endOfSlot5, barHeight);
						endOfSlot5 = slots[9].left;
					}
					if (host.isModal()) {
						slots[8] = new Rect(endOfSlot5
								- fi.hide.getWidth(), 0, endOfSlot5, barHeight);
						endOfSlot5 = slots[8].left;
					}
					slots[2] = new Rect(startOfSlot5, fi.top.getHeight(),
							endOfSlot5, barHeight);
				} else {
					// Without a title bar the top corners use the plain corner bitmaps and slot 2
					// stays null.
					slots[13] = new Rect(0, 0, fi.cornerTopLeft.getWidth(), fi.cornerTopLeft
							.getHeight());
					slots[14] = new Rect(size.x - fi.cornerTopRight.getWidth(), 0,
							size.x, fi.cornerTopRight.getHeight());
				}
				slots[12] = new Rect(slots[13].right, 0,
						slots[14].left, fi.top.getHeight());
				slots[16] = new Rect(0, size.y - fi.bottomLeft.getHeight(),
						fi.bottomLeft.getWidth(), size.y);
				slots[17] = new Rect(size.x - fi.bottomRight.getWidth(), size.y
						- fi.bottomLeft.getHeight(), size.x, size.y);
				slots[10] = new Rect(0, slots[13].bottom,
						fi.left.getWidth(), slots[16].top);
				slots[11] = new Rect(size.x - fi.right.getWidth(),
						slots[14].bottom, size.x, slots[17].top);
				slots[15] = new Rect(slots[16].right, size.y
						- fi.bottom.getHeight(), slots[17].left, size.y);
				// The client starts below the caption when there is one, otherwise below the top
				// edge.
				slots[1] = new Rect(slots[10].right,
						slots[2] != null ? slots[2].bottom : slots[12].bottom, slots[11].left, slots[15].top);
				// Example: client (4,24,196,96) in a 200x100 host gives insets (4,24,4,4).
				bounds.set(slots[1].left, slots[1].top, size.x
						- slots[1].right, size.y - slots[1].bottom);
			} else if (host.isDetached()) {
				int startOfSlot5 = 0;
				int endOfSlot5 = size.x;
				int barHeight = (fi.title3 != null ? fi.title3 : fi.title1).getHeight();
				if (host.isHidden()) {
					slots[3] = new Rect(startOfSlot5, 0, startOfSlot5
							+ fi.menu.getWidth(), barHeight);
					startOfSlot5 = slots[3].right;
				}
				slots[20] = new Rect(endOfSlot5 - fi.close.getWidth(),
						0, endOfSlot5, barHeight);
				endOfSlot5 = slots[20].left;
				if (host.isTopLevel()) {
					slots[9] = new Rect(endOfSlot5
							- fi.maximize.getWidth(), 0, endOfSlot5, barHeight);
					endOfSlot5 = slots[9].left;
				}
				if (host.isFocused()) {
					slots[9] = new Rect(endOfSlot5
							- fi.maximizeToggled.getWidth(), 0, endOfSlot5, barHeight);
					endOfSlot5 = slots[9].left;
				}
				if (host.isModal()) {
					slots[8] = new Rect(endOfSlot5
							- fi.hide.getWidth(), 0, endOfSlot5, barHeight);
					endOfSlot5 = slots[8].left;
				}
				slots[2] = new Rect(startOfSlot5, fi.top.getHeight(),
						endOfSlot5, barHeight);
				// A top-most detached host gets a full-width title bar with no corners or edges,
				// so only the top inset is non-zero.
				slots[1] = new Rect(0, slots[2].bottom, size.x, size.y);
				bounds.set(0, slots[2].bottom, 0, 0);
			} else {
				slots[1] = new Rect(0, 0, size.x, size.y);
				bounds.setEmpty();
			}
			break;
		}
	}

	// Hit codes: 1 is the client area, 10..17 are the frame edges and corners, 18 is a plain border.
	public int hitTest(int targetX, int targetY) {
		int result = 0;
		Rect globalRect = host.getGlobalRect();
		if (globalRect.contains(targetX, targetY)) {
			result = 1;
			if (host.isDrawable()) {
				// Mode-1 border: only the outer one-pixel ring reports 18.
				if (!host.isLocked()) {
					globalRect.inset(1, 1);
					if (!globalRect.contains(targetX, targetY)) {
						result = 18;
					}
				} else {
					// The host's caption bounds are compared with the point while it is still
					// global.
					Rect caption = host.getLabelBounds();
					if (caption != null && caption.contains(targetX, targetY)) {
						result = 5;
					} else {
						// The point becomes window-local to match the slots; points inside slot 1
						// keep result 1.
						targetX -= globalRect.left;
						targetY -= globalRect.top;
						if (slots[1] == null
								|| slots[1].contains(targetX, targetY) == false) {
							// The first pass takes the lowest-numbered non-edge slot under the
							// point; edge slots and code 18 are tried only when nothing else
							// matched.
							int hit = 0;
							for (hit = 0; hit < this.slots.length; hit++) {
								if (hit != 18
										&& (hit < 10 || hit > 17)
										&& this.slots[hit] != null
										&& this.slots[hit].contains(targetX,
												targetY)) {
									break;
								}
							}
							if (hit >= this.slots.length) {
								hit = 1;
							}
							if (hit == 1) {
								for (int frameHit = 0; frameHit < this.slots.length; frameHit++) {
									if ((frameHit == 18 || (frameHit >= 10 && frameHit <= 17))
											&& this.slots[frameHit] != null
											&& this.slots[frameHit].contains(
													targetX, targetY)) {
										// Hosts that are not selectable report any edge or corner
										// as the plain border 18.
										if (!host.isSelectable()
												&& frameHit >= 10
												&& frameHit <= 17) {
											frameHit = 18;
										}
										return frameHit;
									}
								}
							}
							result = hit;
							if (!host.isSelectable()
									&& hit >= 10
									&& hit <= 17) {
								result = 18;
							}
						}						
					}
				}

			}
		}
		return result;
	}

	public Rect getBounds() {
		return new Rect(bounds);
	}

	public Rect getRegion(int hitCode, boolean inFragment) {
		// Returns a copy, so callers cannot alter the layout.
		return new Rect(slots[hitCode]);
	}

	public void draw(Canvas canvas) {
		if (host.isVisibleInTree() && host.isDrawable()) {
			Rect globalRect = host.getGlobalRect();
			// quickReject uses the window's size at the canvas origin, so the canvas must already
			// be in window-local coordinates, as the slot rectangles are.
			if (globalRect.isEmpty() == false
					&& canvas.quickReject(0f, 0f, globalRect.width(),
							globalRect.height(), EdgeType.AA) == false) {

				globalRect.offsetTo(0, 0);
				switch (mode) {
				default:
					throw new IllegalStateException();
				case 0:
					break;
				case 1:
					Paint blackBrush = new Paint();
					blackBrush.setColor(Color.BLACK);
					blackBrush.setStyle(Paint.Style.STROKE);

					// A stroked rectangle covers its right and bottom coordinates, so they are
					// pulled in by one: a 100x50 window is outlined at (0,0,99,49).
					--globalRect.right;
					--globalRect.bottom;
					canvas.drawRect(globalRect, blackBrush);
					break;
				case 2:
					FrameImages frameImages = ViewportController.getInstance().getPageSet()
							.getImages(host.isEnabled(), host.isFixed());
					// A top-most detached host paints only its title bar; a top-most attached one
					// paints nothing.
					if (host.isOnTop()) {
						if (host.isDetached()) {
							drawFrame(canvas, frameImages);
							drawRightSide(canvas, frameImages);
							drawTopBar(canvas, frameImages);
						}
					} else {
						if (host.isDetached()) {
							canvas.drawBitmap(frameImages.topLeft,
									slots[13].left, slots[13].top,
									null);
							// Title bar pieces are skipped when the strip between the top corners,
							// down to the caption's bottom, is clipped out.
							if (canvas
									.quickReject(slots[13].right,
											slots[13].top,
											slots[14].left,
											slots[2].bottom,
											EdgeType.AA) == false) {
								drawFrame(canvas, frameImages);
								drawRightSide(canvas, frameImages);
								drawTopBar(canvas, frameImages);
							}
							canvas.drawBitmap(frameImages.topRight,
									slots[14].left, slots[14].top,
									null);
						} else {
							canvas.drawBitmap(frameImages.cornerTopLeft,
									slots[13].left, slots[13].top,
									null);
							drawTiledRect(canvas, frameImages.top,
									slots[12]);
							canvas.drawBitmap(frameImages.cornerTopRight,
									slots[14].left, slots[14].top, null);
						}
						drawTiledRect(canvas, frameImages.left, slots[10]);
						canvas.drawBitmap(frameImages.bottomLeft, slots[16].left,
								slots[16].top, null);
						canvas.drawBitmap(frameImages.bottomRight, slots[17].left,
								slots[17].top, null);
						drawTiledAt(canvas, frameImages.right, slots[11]);
						drawTiledAt(canvas, frameImages.bottom, slots[15]);
					}
					break;
				}
			}
		}
	}

	public Rect getClientRect() {
		// Every mode sets slot 1, so after a rebuild this copies a real rectangle.
		return new Rect(slots[1]);
	}

	public void updateOffsets() {
		// Adapts the current slots to a new host size without a rebuild; needs size, which
		// rebuildRegions sets.
		int xOff = host.getWidth() - size.x;
		int yOff = host.getHeight() - size.y;
		if (xOff != 0 || yOff != 0) {
			// Example: 200x100 to 240x110 gives xOff 40 and yOff 10; right-side slots shift right
			// 40, bottom slots shift down 10, and spanning slots such as 1, 2 and 12 stretch.
			size.offset(xOff, yOff);
			if (slots[1] != null) {
				slots[1].right += xOff;
				slots[1].bottom += yOff;
			}
			if (slots[2] != null)
				slots[2].right += xOff;
			if (slots[4] != null)
				slots[4].offset(xOff, yOff);
			if (slots[5] != null)
				slots[5].right += xOff;
			if (slots[6] != null) {
				slots[6].top += yOff;
				slots[6].right += xOff;
				slots[6].bottom += yOff;
			}
			if (slots[7] != null) {
				slots[7].left += xOff;
				slots[7].bottom += yOff;
				slots[7].right += xOff;
			}
			if (slots[8] != null)
				slots[8].offset(xOff, 0);
			if (slots[9] != null)
				slots[9].offset(xOff, 0);
			if (slots[10] != null)
				slots[10].bottom += yOff;
			if (slots[11] != null) {
				slots[11].left += xOff;
				slots[11].right += xOff;
				slots[11].bottom += yOff;
			}
			if (slots[12] != null)
				slots[12].right += xOff;
			if (slots[14] != null)
				slots[14].offset(xOff, 0);
			if (slots[15] != null) {
				slots[15].top += yOff;
				slots[15].right += xOff;
				slots[15].bottom += yOff;
			}
			if (slots[16] != null)
				slots[16].offset(0, yOff);
			if (slots[17] != null)
				slots[17].offset(xOff, yOff);
			if (slots[20] != null)
				slots[20].offset(xOff, 0);
			if (slots[21] != null)
				slots[21].offset(xOff, 0);
		}
	}

	public void updateMode() {
		int newMode = 0;

		if (host.isDrawable() == false)
			newMode = 0;
		else if (host.isLocked() == false)
			newMode = 1;
		else
			newMode = 2;

		// Only a mode change rebuilds, so other host flags the layout reads take effect at the
		// next mode change, and size changes go through updateOffsets.
		if (newMode != this.mode) {
			this.mode = newMode;
			rebuildRegions();
		}
	}

}
