/*
 * Stores one value at creation and, when asked for an instance, returns a.access$700 applied to
 * that value, ignoring the container.
 */
package com.google.firebase.components;

final class g implements ComponentFactory {
  private final Object a_3;

  private g(final Object value) {
    this.a_3 = value;
  }

  public static ComponentFactory a(final Object value) {
    return new g(value);
  }

  @Override
  public final Object a(final ComponentContainer container) {
    return a.access$700(a_3);
  }
}
