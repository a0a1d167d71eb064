/*
 * Boolean handed from the dialog listeners to a waiting thread; it is false until set.
 */
package com.lanronix;

public class DialogResult {

	private boolean result = false;
	
	public DialogResult() {
	}
	
	final void setResult(boolean res) {
		result = res;
	}
	
	public boolean getResult() {
		return result;
	}

}
