package com.lanronix.protocol;

import com.lanronix.client.Element;

/**
 * Each resource registers itself in the context under its key on construction.
 */
public class AppListTask {
	protected int kind;
	public short key;
	public Element content;

	public AppListTask(ResourceContext ctx, int kind, short key){
		this.kind = kind;
		this.key = key;
		content = null;
		// A second resource with the same key replaces the first in the map.
		ctx.resources.put(key, this);
	}
	
	public void unregister(ResourceContext ctx)
	{	ctx.resources.remove(Short.valueOf(key));
	}

}
