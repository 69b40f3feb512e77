/*
 * Builds a component container. The constructor first adds a component exposing its k instance
 * under k, Subscriber and Publisher. It then adds every registrar's components and the extra ones,
 * passes the list through a$1.a, and registers one shared m provider per component under each of
 * that component's interfaces. Finally it checks dependencies.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class i extends f {
  private final Map<Class<?>, m<?>> b = new HashMap<>();
  private final k c;
  private final List<a<?>> a_3;

  public i(final Executor executor,
      final Iterable<ComponentRegistrar> registrars,
      final a<?>... components) {

    this.c = new k(executor);

    final List<a<?>> allComponents = new ArrayList<>();

    allComponents.add(
        a.a(c, k.class, Subscriber.class, Publisher.class));

    for (ComponentRegistrar registrar : registrars) {
      allComponents.addAll(registrar.getComponents());
    }

    Collections.addAll(allComponents, components);

    this.a_3 = Collections.unmodifiableList(a$1.a(allComponents));

    for (a<?> component : this.a_3) {
      a(component);
    }

    // Runs after every component is registered, so a dependency may be listed before the component
    // that provides it; any dependency whose b() is true and whose interface is unregistered
    // throws e.
    a();
  }

  @Override
  public final <T> Provider<T> b(final Class<T> iface) {
    Preconditions.checkNotNull(iface, "Null interface requested.");
    // Returns null for an interface that no component registered.
    return (Provider<T>) b.get(iface);
  }

  /**
   * Requests the first interface of each component for which e() is true, or f() is true and
   * immediately is set, then calls c.a().
   */
  public final void a(final boolean immediately) {
    for (a<?> component : a_3) {
      if (component.e() || (component.f() && immediately)) {
        final Class<?> anInterface = (Class<?>) (component.a().iterator().next());
        a(anInterface);
      }
    }

    this.c.a();
  }

  private <T> void a(final a<T> component) {
    final m<?> provider =
        new m<>(component.c(), new o(component, this));
    for (Class<? super T> iface : component.a()) {
      // A later component with the same interface replaces the earlier entry.
      b.put(iface, provider);
    }
  }

  private void a() {
    for (a<?> component : a_3) {
      for (b dependency : component.b()) {
        if (dependency.b() && !b.containsKey(dependency.a())) {
          throw new e(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.a()));
        }
      }
    }
  }
}
