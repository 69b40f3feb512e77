// Stand-in for firebase-components' ComponentRegistrar (not served here): a library's list of
// components, which this package's i collects.
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
    List<a<?>> getComponents();
}
