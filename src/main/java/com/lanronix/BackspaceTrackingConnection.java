/*
 * Keeps a bounded history of text committed through this input connection and turns deletions from
 * the input method into DEL key events. deleteSurroundingText only adds its left length to a
 * pending count. The next commitText compares the text it is about to commit with the tail of the
 * history, sends backspaces only for the part that differs and commits just the new suffix.
 * finishComposingText sends any still-pending count as backspaces. The history is capped at 2048
 * characters and trimmed from the front.
 */
package com.lanronix;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

class BackspaceTrackingConnection extends BaseInputConnection {
	private StringBuffer textHistory;
	private int pendingDeleteCount;
	
	/**
	 * Counts how many leading characters of committedText match the history starting charCount
	 * characters from its end. For example, with history "hello", charCount 2 and text "lp", 'l'
	 * matches and 'p' differs from 'o', so the result is 1. The result is 0 when charCount is not
	 * positive or the history is shorter than charCount.
	 */
	private int commonPrefixLength(CharSequence committedText, int charCount) {
		int res = 0;
		if(charCount > 0) {
			int historyLen = textHistory.length();
			if(historyLen < charCount) return 0;
			
			int textLen = committedText.length();
			int pos = historyLen - charCount;
			while(pos < historyLen && res < textLen && committedText.charAt(res) == textHistory.charAt(pos)) {
				res++;
				pos++;
			}
		}
		return res;
	}
	
	private void truncateHistory(int charCount) {
		int len = textHistory.length()-charCount;
		if(len < 0) len = 0;
		textHistory.setLength(len);
	}
	
	private void appendToHistory(CharSequence text) {
		int historyLen = textHistory.length();
		// For example, 2000 characters of history plus 100 new ones gives 52, so the first 52 are
		// dropped and exactly 2048 remain.
		int removeFirstCount = historyLen+text.length()-2048;
		if(removeFirstCount > 0) {
			// trim from begin
			if(removeFirstCount >= historyLen)				
				textHistory.setLength(0);
			else
				textHistory.delete(0, removeFirstCount);
		}
		textHistory.append(text);
	}	

	public BackspaceTrackingConnection(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		textHistory = new StringBuffer(2048);
		pendingDeleteCount = 0;
	}	
	
	private void sendBackspaces(int count) {
		long downKeyTimeMs = SystemClock.uptimeMillis();
		// A single down event carries count as its repeat count instead of count separate presses.
		KeyEvent event = new KeyEvent(downKeyTimeMs, downKeyTimeMs, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, count);
		sendKeyEvent(event);

        event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
        sendKeyEvent(event);		
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		if(pendingDeleteCount <= 0) {
			appendToHistory(text);
			return super.commitText(text, newCursorPosition);
		} else {
			int deleteCount = pendingDeleteCount;
			// This resets the pending count to zero, because the whole deletion is settled by this
			// commit.
			pendingDeleteCount -= deleteCount;
			
			int textLen = text.length();
			int commonLen = commonPrefixLength(text, deleteCount);
			// There is no overlap with the deleted tail, so every pending character is deleted and
			// the full text is committed.
			if(commonLen <= 0 && textLen > 0) {
				sendBackspaces(deleteCount);
				truncateHistory(deleteCount);
				appendToHistory(text);
				return super.commitText(text, newCursorPosition);
			} else {
				// Example: pending 3 over history "cat" and text "cab" gives a common length of 2,
				// so one backspace is sent and only "b" is committed. With text "ca", one
				// backspace is sent and an empty commit follows.
				if(deleteCount > commonLen) {
					sendBackspaces(deleteCount-commonLen); // send delta only
					truncateHistory(deleteCount-commonLen);
				}
				if(textLen == commonLen) {
					return super.commitText("", newCursorPosition); // send empty commit
				} else {
					CharSequence deltaText = text.subSequence(commonLen, textLen);
					appendToHistory(deltaText);
					return super.commitText(deltaText, newCursorPosition);
				}
			} 
		}
	}

	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		// Left lengths add up across calls until the next commitText or finishComposingText
		// consumes them.
		pendingDeleteCount += leftLength;
		return super.deleteSurroundingText(leftLength, rightLength);
	}

	@Override
	public boolean finishComposingText() {
		if(pendingDeleteCount > 0) {
			sendBackspaces(pendingDeleteCount);
			truncateHistory(pendingDeleteCount);
			pendingDeleteCount = 0;						
		}
		return super.finishComposingText();
	}

}
