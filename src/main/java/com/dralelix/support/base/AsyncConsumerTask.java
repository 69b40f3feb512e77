package com.dralelix.support.base;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Helper class to run async task by using one thread.
 * <p>For different consumer, use different AsyncConsumerTask object.</p>
 */

public class AsyncConsumerTask<E> {

    /**
     * Internal consumer thread, null while no thread is running
     */
    private Thread worker = null;

    /**
     * Queue of pending elements
     */
    private final Queue<E> queue = new LinkedList<>();

    /**
     * thread wait time for next task, 17s by default
     */
    private final int waitMillis;

    /**
     * The function which consumes the objects polled from the queue
     */
    private final ConsumerCallback<E> callback;

    /**
     * A function interface used to consume the element of the queue.
     */
    public interface ConsumerCallback<E> {
        void onConsume(E element);
    }

    /**
     * Null is dropped because poll returning null would be indistinguishable from an empty queue.
     */
    public void enqueue(E elem) {
        if (elem == null) {
            return;
        }

        synchronized (queue) {
            queue.offer(elem);

            // The worker starts lazily and is restarted after an idle one has exited.
            if (worker == null) {
                startWorker();
            }
            // The worker can still be null after an OutOfMemoryError. The element then stays
            // queued until a later enqueue starts a thread.
            if (worker != null) {
                queue.notify();
            }
        }
    }

    private void startWorker() {
        try {
            worker = new Thread("ConsumerThread") {
                @Override
                public void run() {
                    while (true) {
                        E elem;

                        synchronized (queue) {
                            if (queue.isEmpty()) {
                                try {
                                    // After waitMillis with nothing queued (17 s by default), the
                                    // thread clears worker under the lock and exits, so the next
                                    // enqueue starts a new one.
                                    queue.wait(waitMillis);
                                    // An early wakeup with an empty queue also ends the thread.
                                    if (queue.isEmpty()) {
                                        worker = null;
                                        return;
                                    }
                                } catch (InterruptedException e) {
                                    worker = null;
                                    return;
                                }
                            }
                            elem = queue.poll();
                        }

                        // The callback runs outside the lock so enqueue never waits on it.
                        // Elements are consumed one at a time, in FIFO order.
                        if (callback != null) {
                            try {
                                callback.onConsume(elem);
                            } catch (RuntimeException e) {
                                // This thread ends here; hand the remaining elements to a new one.
                                synchronized (queue) {
                                    worker = null;
                                    if (!queue.isEmpty()) {
                                        startWorker();
                                    }
                                }
                                throw e;
                            }
                        }
                    }
                }
            };
        } catch (OutOfMemoryError e) {
            worker = null;
        }

        if (worker != null) {
            worker.start();
        }

    }

    /**
     * Instances are created only through Builder.
     */
    private AsyncConsumerTask(Builder<E> builder) {
        this.waitMillis = builder.waitMillis;
        this.callback = builder.callback;
    }

    public static class Builder<E> {

        private int waitMillis = 17 * 1000;
        private ConsumerCallback<E> callback = null;

        public AsyncConsumerTask<E> build() {
            return new AsyncConsumerTask<>(this);
        }

        public Builder<E> setWaitMillis(int waitMillis) {
            // Zero is rejected because Object.wait(0) would block with no timeout, and negative
            // values make wait throw.
            if (waitMillis <= 0) {
                throw new IllegalArgumentException("The wait time should be positive integer.");
            }
            this.waitMillis = waitMillis;
            return this;
        }

        public Builder<E> setCallback(ConsumerCallback<E> callback) {
            this.callback = callback;
            return this;
        }
    }

}
