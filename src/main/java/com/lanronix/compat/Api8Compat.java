package com.lanronix.compat;

/**
 * Variant for API level 8; it adds nothing to the multi-touch pointer access.
 */
class Api8Compat
	extends PointerCompat
{
	Api8Compat()
	{
	}
}
