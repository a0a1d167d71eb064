/*
 * Dialog show, dismiss and remove hooks an activity can supply by id.
 */
package com.lanronix;

public interface DialogHost {
	public void showDialog2(int dialogId);
	public void dismissDialog2(int dialogId);
	public void removeDialog2(int dialogId);
}
