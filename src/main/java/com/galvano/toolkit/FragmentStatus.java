package com.galvano.toolkit;

/**
 * A page of a FragmentLayout that wants to know its state: 1 current, 2 scrolling, 3 left,
 * 4 paused.
 */
public interface FragmentStatus {
    void onStatusChanged(int status);
}
