package com.galvano.browser.base;

import android.os.Message;

import com.galvano.browser.task.TaskExecutor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each sender's message to every registered observer. Dispatch type 0 calls them on the
 * sender's thread; any other type posts the calls to the UI thread.
 */
public class ObserverHub {
    private static ObserverHub instance;

    private final CopyOnWriteArrayList<IObserver> observers = new CopyOnWriteArrayList<IObserver>();

    public static synchronized ObserverHub getInstance() {
        if (instance == null) {
            instance = new ObserverHub();
        }
        return instance;
    }

    public void addObserver(IObserver observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(IObserver observer) {
        observers.remove(observer);
    }

    public void notifyObservers(final Object sender, final Message message, int directType) {
        if (directType == 0) {
            dispatch(sender, message);
        } else {
            TaskExecutor.post(0, new Runnable() {
                @Override
                public void run() {
                    dispatch(sender, message);
                }
            });
        }
    }

    private void dispatch(Object sender, Message message) {
        for (IObserver observer : observers) {
            observer.onNotify(sender, message);
        }
    }
}
