// Stand-in for firebase-components' AbstractComponentContainer (obfuscated "f"; not served here),
// which this package's i extends: a(iface) takes the instance from the provider b(iface) gives.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public abstract class f implements ComponentContainer {

    @Override
    public <T> T a(Class<T> iface) {
        Provider<T> provider = b(iface);
        return provider == null ? null : provider.get();
    }
}
