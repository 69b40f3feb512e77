// Stand-in for firebase-components' CycleDetector (obfuscated "a$1"; not served here), under the
// member name that this package's i calls: a(components) orders the components so that each comes
// after the components it depends on, and throws e on a dependency cycle.
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class a$1 {

    private a$1() {
    }

    static List<a<?>> a(List<a<?>> components) {
        // which component provides each interface
        Map<Class<?>, List<a<?>>> providers = new HashMap<>();
        for (a<?> component : components) {
            for (Class<?> iface : component.a()) {
                List<a<?>> list = providers.get(iface);
                if (list == null) {
                    list = new ArrayList<>();
                    providers.put(iface, list);
                }
                list.add(component);
            }
        }
        // edges from a provider to the components that depend on it
        Map<a<?>, Set<a<?>>> dependents = new IdentityHashMap<>();
        Map<a<?>, Integer> pending = new IdentityHashMap<>();
        for (a<?> component : components) {
            dependents.put(component, new HashSet<a<?>>());
            pending.put(component, 0);
        }
        for (a<?> component : components) {
            for (b dependency : component.b()) {
                List<a<?>> list = providers.get(dependency.a());
                if (list == null) {
                    continue;
                }
                for (a<?> provider : list) {
                    if (dependents.get(provider).add(component)) {
                        pending.put(component, pending.get(component) + 1);
                    }
                }
            }
        }
        Deque<a<?>> ready = new ArrayDeque<>();
        for (a<?> component : components) {
            if (pending.get(component) == 0) {
                ready.add(component);
            }
        }
        List<a<?>> sorted = new ArrayList<>(components.size());
        while (!ready.isEmpty()) {
            a<?> component = ready.poll();
            sorted.add(component);
            for (a<?> dependent : dependents.get(component)) {
                int left = pending.get(dependent) - 1;
                pending.put(dependent, left);
                if (left == 0) {
                    ready.add(dependent);
                }
            }
        }
        if (sorted.size() != components.size()) {
            List<a<?>> cycle = new ArrayList<>();
            for (a<?> component : components) {
                if (pending.get(component) > 0) {
                    cycle.add(component);
                }
            }
            throw new e("Dependency cycle detected: " + cycle);
        }
        return sorted;
    }
}
