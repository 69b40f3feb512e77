/*
 * A process-wide singleton that passes old/new value changes to listeners registered per channel.
 * Three channels exist. Broadcast listeners receive every post made to the other channels, ahead
 * of that channel's own listeners, and posting to the broadcast channel itself throws
 * InvalidParameterException. Listeners are called synchronously on the posting thread.
 */
package com.galvano.browser.service;

import com.galvano.browser.utils.ListenerList;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

public class NotificationService {
    public static final int CHANNEL_BROADCAST = 0;
    public static final int CHANNEL_PAGE = 1;
    public static final int CHANNEL_TAB = 2;
    public static final int CHANNEL_COUNT = 3;

    /**
     * Night mode is posted where its listeners wait, on the page channel; settings changes are
     * posted on the tab channel.
     */
    public static final int CHANNEL_NIGHT_MODE = CHANNEL_PAGE;
    public static final int CHANNEL_SETTINGS = CHANNEL_TAB;

    public interface Listener {
        public void notify(int channel, Object oldValue, Object newValue);
    }

    private static NotificationService instance;
    private ArrayList<ListenerList<Listener>> channels = new ArrayList<ListenerList<Listener>>(CHANNEL_COUNT);

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static NotificationService getInstance() {
        if (instance == null)
            instance = new NotificationService();
        return instance;
    }

    /**
     * The channel must be from 0 to CHANNEL_COUNT - 1; any other value makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public void addListener(int channel, Listener listener) {
        channels.get(channel).add(listener);
    }

    public void removeListener(int channel, Listener listener) {
        channels.get(channel).remove(listener);
    }

    public void post(int channel, Object oldValue, Object newValue) {
        if (channel == CHANNEL_BROADCAST) {
            throw new InvalidParameterException();
        }

        // Broadcast listeners receive the real channel number, so they can tell which channel a
        // change came from.
        ListenerList<Listener> broadcast = channels.get(CHANNEL_BROADCAST);
        if (!broadcast.isEmpty()) {
            notifyListeners(broadcast, channel, oldValue, newValue);
        }

        ListenerList<Listener> channelListeners = channels.get(channel);
        if (!channelListeners.isEmpty()) {
            notifyListeners(channelListeners, channel, oldValue, newValue);
        }
    }

    /**
     * One list is created per channel, so every valid index in get(channel) finds a list from the
     * start.
     */
    private NotificationService() {
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            channels.add(new ListenerList<NotificationService.Listener>());
        }
    }

    /**
     * endIteration sits in finally, so it is paired with beginIteration even when a listener
     * throws. Null entries are skipped.
     */
    private void notifyListeners(ListenerList<Listener> listeners, int channel, Object oldValue, Object newValue) {
        listeners.beginIteration();
        try {
            Iterator<Listener> iter = listeners.iterator();
            while (iter.hasNext()) {
                Listener listener = iter.next();
                if (listener != null) {
                    listener.notify(channel, oldValue, newValue);
                }
            }
        } finally {
            listeners.endIteration();
        }
    }
}
