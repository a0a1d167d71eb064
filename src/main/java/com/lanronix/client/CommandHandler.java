/*
 * Default window behavior: every callback does nothing except onCommand and onSysCommand, which
 * turn a click on certain slots into window capture through the viewport controller, a recorded
 * pressed slot, or a drag start.
 */
package com.lanronix.client;

import android.graphics.Canvas;

public class CommandHandler {

	public void onTap(Window2 sender, int globalX, int globalY) {}
	
	public void onDrag(Window2 sender, int globalX, int globalY, int currentKeys) {}
	
	public void onCommand(Window2 sender, int slot, int command, int globalX, int globalY) {
		switch(command) {
		// Only command 1 is handled; slot 2 goes through the sender's handler's onSysCommand, the
		// other listed slots capture the window and record the pressed slot.
		case 1: switch(slot) {
			case 2:
				// 61456 (0xF010) makes the window start moving
				sender.getHandler().onSysCommand(sender, 61456, globalX, globalY);	
				break;
			case 3: case 8: case 9: case 20: case 21:
				ViewportController.getInstance().setCapturedWindow(sender);
				sender.setPressedCode(slot);
				break;
			}
			break;
		}		
	}
	
	public void onPaint(Window2 sender, Canvas canvas) {}
	
	public boolean accepts(Window2 sender) {return true;}

	public void onEnter(Window2 sender) {}

	public void onLeave(Window2 sender, int globalX, int globalY) {}

	public void onMove(Window2 sender, int globalX, int globalY, int currentKeys) {}

	public void onResize(Window2 sender, int newX,int newY, int newW, int newH) {}

	public void onExit(Window2 sender) {}

	public void onRelease(Window2 sender, int globalX, int globalY, int currentKeys) {}

	public void onSysCommand(Window2 sender, int command, int globalX, int globalY) {
		// The low four bits are masked off, so 61457 also starts a drag.
		switch(command & 0xfff0) {
		case 61456:
			ViewportController.getInstance().setCapturedWindow(sender);
			sender.startDrag(globalX, globalY);
			break;
		}
	}

}
