// Stand-in for firebase-components' Component (obfuscated "a"; not served here), under the member
// names that this package's g and i call: a(instance, iface, more...) makes a component that hands
// out a ready instance; a() its interfaces, b() its dependencies, c() its factory, e() eager
// always, f() eager in the default app.
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class a<T> {
    private static final int LAZY = 0;
    private static final int ALWAYS_EAGER = 1;
    private static final int EAGER_IN_DEFAULT_APP = 2;

    private final Set<Class<? super T>> a_3;
    private final Set<b> b_3;
    private final int c_3;
    private final ComponentFactory<T> d_3;

    private a(Set<Class<? super T>> interfaces, Set<b> dependencies, int instantiation,
            ComponentFactory<T> factory) {
        this.a_3 = Collections.unmodifiableSet(interfaces);
        this.b_3 = Collections.unmodifiableSet(dependencies);
        this.c_3 = instantiation;
        this.d_3 = factory;
    }

    /** A lazy component with no dependencies whose factory returns instance. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> a<T> a(T instance, Class<T> anInterface,
            Class<? super T>... additionalInterfaces) {
        Set<Class<? super T>> interfaces = new LinkedHashSet<>();
        interfaces.add(anInterface);
        Collections.addAll(interfaces, additionalInterfaces);
        return new a<>(interfaces, new HashSet<b>(), LAZY, (ComponentFactory<T>) g.a(instance));
    }

    /** What the factory of a(instance, ...) returns: the instance itself. */
    static Object access$700(Object instance) {
        return instance;
    }

    public Set<Class<? super T>> a() {
        return a_3;
    }

    public Set<b> b() {
        return b_3;
    }

    public ComponentFactory<T> c() {
        return d_3;
    }

    public boolean e() {
        return c_3 == ALWAYS_EAGER;
    }

    public boolean f() {
        return c_3 == EAGER_IN_DEFAULT_APP;
    }

    @Override
    public String toString() {
        return "Component<" + a_3 + ">{" + c_3 + ", deps=" + b_3 + "}";
    }
}
