/*
 * Redraws keyboard keys through KeyboardView's own invalidation methods, either every key or the
 * one at a given index.
 */
package com.lanronix.compat;

import android.inputmethodservice.KeyboardView;

class KeyboardViewCompat
	extends PlatformCompat
{
	@Override
	public void invalidateKeys(KeyboardView keyboardView)
	{
		keyboardView.invalidateAllKeys();
	}

	@Override
	public void invalidateKey(KeyboardView keyboardView, int index)
	{
		keyboardView.invalidateKey(index);
	}
}
