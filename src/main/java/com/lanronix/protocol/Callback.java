/*
 * Four hooks: result, progress and error reports with an object, and a completion query.
 */
package com.lanronix.protocol;

/** A callback interface.
 * 
 */
public interface Callback
{
	public void onResult(Object o);
	public void onProgress(Object o, int i);
	public boolean isDone();
	public void onError(Object o, int i);
}
