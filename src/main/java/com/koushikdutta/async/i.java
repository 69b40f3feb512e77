/*
 * Abstract DataEmitter base that keeps one data callback and one completion callback in fields,
 * and reports an ending exception to the completion callback at most once.
 */
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

/**
 * Base implementation.
 */
public abstract class i implements DataEmitter {
    DataCallback b_3;
    CompletedCallback a_3;

    public i() {
    }

    private boolean c;
    /**
     * The first call sets c even when no completion callback is set, so every later report is
     * dropped, whatever exception it carries.
     */
    protected void b(Exception e) {
        if (c)
            return;
        c = true;
        if (e_() != null)
            e_().a(e);
    }

    @Override
    final public void b(CompletedCallback handler) {
	    a_3 = handler;
    }

    @Override
    final public CompletedCallback e_() {
        return a_3;
    }

    @Override
    public void a(DataCallback callback) {
	    b_3 = callback;
    }

    @Override
    public DataCallback f() {
        return b_3;
    }
    
    @Override
    public String n() {
        return null;
    }
}
