package com.galvano.browser.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Listeners that may be added or removed while the list is being walked. Between
 * beginIteration() and the matching endIteration() a removed listener leaves a null in its slot
 * (so iterators skip nothing and callers skip the null) and a listener added meanwhile is not
 * reached by iterators already made. The nulls are dropped when the outermost iteration ends.
 */
public class ListenerList<T> implements Iterable<T> {
    private final List<T> listeners = new ArrayList<T>();
    private int iterationDepth = 0;
    private boolean hasNulls = false;

    /**
     * Null and a listener already in the list are ignored.
     */
    public void add(T listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void remove(T listener) {
        int index = listeners.indexOf(listener);
        if (listener == null || index < 0) {
            return;
        }
        if (iterationDepth > 0) {
            listeners.set(index, null);
            hasNulls = true;
        } else {
            listeners.remove(index);
        }
    }

    public boolean isEmpty() {
        for (T listener : listeners) {
            if (listener != null) {
                return false;
            }
        }
        return true;
    }

    public void beginIteration() {
        iterationDepth++;
    }

    public void endIteration() {
        iterationDepth--;
        if (iterationDepth == 0 && hasNulls) {
            listeners.removeAll(Collections.singleton(null));
            hasNulls = false;
        }
    }

    /**
     * Walks the slots that exist now; a slot emptied meanwhile gives null.
     */
    @Override
    public Iterator<T> iterator() {
        final int size = listeners.size();
        return new Iterator<T>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < size && index < listeners.size();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return listeners.get(index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
