package com.galvano.browser.data_manage.manager.update;

import java.util.ArrayList;
import java.util.List;

/**
 * The update handlers keyed by their type index. A later handler of the same type replaces the
 * earlier one.
 */
public class HandlerRegistry {
    private final List<IUpdateHandler> handlers = new ArrayList<IUpdateHandler>();

    public synchronized void add(IUpdateHandler handler) {
        IUpdateHandler old = get(handler.getTypeIndex());
        if (old != null) {
            handlers.remove(old);
        }
        handlers.add(handler);
    }

    /**
     * Null when no handler has this type index.
     */
    public synchronized IUpdateHandler get(int typeIndex) {
        for (IUpdateHandler handler : handlers) {
            if (handler.getTypeIndex() == typeIndex) {
                return handler;
            }
        }
        return null;
    }

    public synchronized List<IUpdateHandler> getAll() {
        return new ArrayList<IUpdateHandler>(handlers);
    }
}
