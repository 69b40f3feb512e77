// Stand-in for firebase-components' com.google.firebase.inject.Provider (not served here): hands
// out an instance on request.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
