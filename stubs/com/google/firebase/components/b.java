// Stand-in for firebase-components' Dependency (obfuscated "b"; not served here), under the member
// names that this package's i calls: a() the interface depended on, b() whether it is required.
package com.google.firebase.components;

public final class b {
    private final Class<?> a_3;
    private final boolean b_3;

    b(Class<?> anInterface, boolean required) {
        this.a_3 = anInterface;
        this.b_3 = required;
    }

    public Class<?> a() {
        return a_3;
    }

    public boolean b() {
        return b_3;
    }

    @Override
    public String toString() {
        return "Dependency{anInterface=" + a_3 + ", required=" + b_3 + "}";
    }
}
