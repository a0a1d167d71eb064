/*
 * Wraps a context so that getResources returns the supplied Resources object, while every other
 * call goes to the base context.
 */
package com.lanronix;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class ResourcesContextWrapper extends ContextWrapper {
    private Resources customResources;
    
	public ResourcesContextWrapper(Context base, Resources customResources) {
		super(base);
		this.customResources = customResources;
	}

	@Override
	public Resources getResources() {
		return customResources;
	}
	
}
