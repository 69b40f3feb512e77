// Stand-in for firebase-components' RestrictedComponentContainer (obfuscated "o"; not served
// here): the container a component's factory sees, which hands out only the interfaces that the
// component declared as dependencies.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

final class o extends f {
    private final Set<Class<?>> a_3 = new HashSet<>();
    private final ComponentContainer b_3;

    o(a<?> component, ComponentContainer container) {
        for (b dependency : component.b()) {
            a_3.add(dependency.a());
        }
        this.b_3 = container;
    }

    @Override
    public <T> Provider<T> b(Class<T> iface) {
        if (!a_3.contains(iface)) {
            throw new IllegalArgumentException(
                    String.format("Attempting to request an undeclared dependency %s.", iface));
        }
        return b_3.b(iface);
    }
}
