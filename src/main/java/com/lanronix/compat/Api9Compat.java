package com.lanronix.compat;

/**
 * Variant for API levels 9 and 10.
 */
class Api9Compat
	extends Api8Compat
{
	Api9Compat()
	{
	}
}
