// Stand-in for firebase-components' Lazy (obfuscated "m"; not served here): a provider that asks
// the factory for the instance on first use and keeps it.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

class m<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();

    private volatile Object a_3 = UNINITIALIZED;
    private ComponentFactory<T> b_3;
    private final ComponentContainer c_3;

    m(ComponentFactory<T> factory, ComponentContainer container) {
        this.b_3 = factory;
        this.c_3 = container;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object result = a_3;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = a_3;
                if (result == UNINITIALIZED) {
                    result = b_3.a(c_3);
                    a_3 = result;
                    b_3 = null;
                }
            }
        }
        return (T) result;
    }
}
