// Stand-in for firebase-components' ComponentContainer (not served here), under the member names
// that this package's i uses: a(iface) gets the instance, b(iface) its provider (null when no
// component declares iface).
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public interface ComponentContainer {
    <T> T a(Class<T> iface);

    <T> Provider<T> b(Class<T> iface);
}
