// Stand-in for firebase-components' DependencyException (obfuscated "e"; not served here): an
// unsatisfied or circular component dependency.
package com.google.firebase.components;

public class e extends RuntimeException {
    public e(String message) {
        super(message);
    }
}
