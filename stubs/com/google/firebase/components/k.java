// Stand-in for firebase-components' EventBus (obfuscated "k"; not served here), which this
// package's i registers as Subscriber and Publisher: a() opens it for delivery on the executor.
package com.google.firebase.components;

import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.concurrent.Executor;

class k implements Subscriber, Publisher {
    private final Executor a_3;
    private boolean b_3;

    k(Executor defaultExecutor) {
        this.a_3 = defaultExecutor;
    }

    /** Enables delivery; called once every eager component has been created. */
    synchronized void a() {
        b_3 = true;
    }
}
