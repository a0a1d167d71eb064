package com.lanronix.protocol;

import com.lanronix.client.Element;
import com.lanronix.client.InputDispatcher;
import com.lanronix.core.LaunchOptions;

import java.util.HashMap;
import java.util.Map;

abstract public class ResourceContext {
    protected ResourceContext(InputDispatcher fileReader, LaunchOptions cache, Callback callback, ProgressListener listener) {
        if(fileReader == null || cache == null || callback == null || listener == null) throw new NullPointerException();
        this.fileReader = fileReader;
        this.cache = cache;
        this.pipeline = new Connection(fileReader, callback, listener);
    }
    public Element getImage(short id) {
        Element image = null;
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

    public final InputDispatcher fileReader;
    public final LaunchOptions cache;
    public final Connection pipeline;
    public Map resources = new HashMap();
}
