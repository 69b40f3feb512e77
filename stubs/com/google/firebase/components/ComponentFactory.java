// Stand-in for firebase-components' ComponentFactory (not served here), under the member name that
// this package's g calls: a(container) creates the component's instance.
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T a(ComponentContainer container);
}
