/*
 * Holds the input dispatcher, the launch options and a Connection built from them, plus a map of
 * loaded resources by id; release disconnects that connection.
 */
package com.lanronix.protocol;

import com.lanronix.client.Element;
import com.lanronix.client.InputDispatcher;
import com.lanronix.core.LaunchOptions;

import java.util.HashMap;
import java.util.Map;

abstract public class ResourceContext {
    protected ResourceContext(InputDispatcher dispatcher, LaunchOptions options, Callback callback, ProgressListener listener) {
        if(dispatcher == null || options == null || callback == null || listener == null) throw new NullPointerException();
        this.dispatcher = dispatcher;
        this.options = options;
        this.pipeline = new Connection(dispatcher, callback, listener);
    }
    public Element getImage(short id) {
        Element image = null;
        // Id 0, an unknown id or a resource without content gives null. The short id is boxed to
        // Short, so entries must be keyed by Short to be found.
        if(id != 0) {
            AppListTask resource = (AppListTask) resources.get(id);
            if(resource != null) image = resource.content;
        }
        return image;
    }
    public void release() {
        if(pipeline != null)
            pipeline.disconnect();
    }

    public final InputDispatcher dispatcher;
    public final LaunchOptions options;
    public final Connection pipeline;
    public Map resources = new HashMap();
}
